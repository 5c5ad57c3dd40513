/*
 * In the pause menu, '2' wraps the selection up from entry 0 to entry 4. FIRE there ends the
 * MIDlet, leaves musicPlayer null and leaves bytes 8 and 9 of SS0's record at 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PauseExitTest {
    @Test
    public void exitInThePauseMenuSavesTheGameAndEndsTheMidlet() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        Phone.press(Phone.POUND, '2');
        assertEquals(4, game.menuSel);
        game.keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> AppMidlet.instance == null);
        assertNull(GameCanvas.musicPlayer);
        byte[] saved = Phone.record("SS0");
        assertEquals(1, saved[8]);
        assertEquals(1, saved[9]);
    }
}
