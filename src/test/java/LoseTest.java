/*
 * Removing every unit and base of side 1 loses level 1. The loss offers no next level, requests
 * records, keeps level and highestLevel at 1 and leaves byte 3 of level 1's best time at 0. FIRE
 * then leads back to the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoseTest {
    @Test
    public void withNoPlayerUnitOrBaseLeftTheLevelIsLost() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        Phone.whilePaused(game, () -> Phone.removeSide(game, 1));
        Phone.waitForMessage(game);
        assertFalse(MenuCanvas.offerNextLevel);
        assertTrue(MenuCanvas.recordsRequested);
        assertEquals(1, GameSave.level);
        assertEquals(1, GameSave.highestLevel);
        assertEquals(0, GameSave.readBestTime(1)[3]);

        Phone.press(Phone.FIRE);
        Phone.menu();
    }
}
