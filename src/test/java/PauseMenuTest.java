/*
 * # opens the pause menu on entry 0. Entry 1 toggles sound, and entry 2 steps the speed to 0 and
 * then to 1. Resuming moves startTime forward by at least the time spent paused. Entry 3 shuts the
 * game down with a message and writes 1 into bytes 8 and 9 of SS0, and FIRE after the message
 * leads to the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest {
    @Test
    public void thePauseMenuResumesTogglesSoundAndSpeedAndSavesOnMenu() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        long started = game.startTime;
        Phone.press(Phone.POUND);
        // Taken after the menu has opened, so the paused time measured is less than the real one
        // and the check holds.
        long opened = System.currentTimeMillis();
        assertTrue(game.menuOpen);
        assertEquals(0, game.menuSel);
        Phone.press('8', Phone.FIRE);
        assertFalse(GameSave.soundOn);
        Phone.press(Phone.FIRE);
        assertTrue(GameSave.soundOn);
        Phone.press('8', Phone.FIRE);
        assertEquals(0, GameCanvas.speed);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.speed);
        // Two ups from entry 2 return to entry 0, the resume entry.
        Phone.press('2', '2');
        long paused = System.currentTimeMillis() - opened;
        Phone.press(Phone.FIRE);
        assertFalse(game.menuOpen);
        assertTrue("Resume leaves the paused time out of the mission time", game.startTime - started >= paused);

        // Two ups from entry 0 wrap to entry 3.
        Phone.press(Phone.POUND, '2', '2');
        assertEquals(3, game.menuSel);
        Phone.press(Phone.FIRE);
        assertTrue(game.shuttingDown);
        assertNotNull(game.messageImage);
        byte[] saved = Phone.record("SS0");
        assertEquals(1, saved[8]);
        assertEquals(1, saved[9]);

        Phone.waitForMessage(game);
        Phone.press(Phone.FIRE);
        Phone.menu();
    }
}
