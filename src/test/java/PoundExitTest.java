/*
 * Presses POUND on the main menu after naming a player, then waits until the MIDlet instance and
 * the music player are cleared.
 */
import org.junit.Test;

import static org.junit.Assert.assertNull;

public class PoundExitTest {
    @Test
    public void poundOnTheMainMenuEndsTheMidletToo() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        menu.keyPressed(Phone.POUND);
        Phone.waitFor("the MIDlet to end", () -> AppMidlet.instance == null);
        assertNull(GameCanvas.musicPlayer);
    }
}
