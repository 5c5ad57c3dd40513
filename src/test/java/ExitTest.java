/*
 * From the main menu, two '4' presses wrap from entry 0 to entry 6. FIRE there ends the MIDlet,
 * clearing AppMidlet.instance, and leaves GameCanvas.musicPlayer null.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ExitTest {
    @Test
    public void theExitEntryStopsTheMusicAndEndsTheMidlet() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        Phone.press('4', '4');
        assertEquals(6, menu.menuIndex);
        // Only a key press is sent here, with no release.
        menu.keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> AppMidlet.instance == null);
        assertNull(GameCanvas.musicPlayer);
    }
}
