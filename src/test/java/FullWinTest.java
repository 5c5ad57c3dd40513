/*
 * Stores a best time for level 10, unlocks every level and starts the last one, reached by '4'
 * wrapping from Level 1. The level is won at once by removing side 2. The win offers no next
 * level, requests no records, keeps level and highestLevel at levelCount, clears savedGame and
 * leaves the stored time as it was. FIRE then leads to the main menu with no page shown.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FullWinTest {
    @Test
    public void winningTheLastLevelIsTheFullWinAndASlowerTimeLeavesTheRecord() {
        Phone.start();
        Phone.namePlayer();
        // The four-byte time is written before the run, so the win's own time must not replace it.
        byte[] fast = {0, 0, 1, 4};
        GameSave.writeBestTime(10, fast);
        GameSave.highestLevel = GameCanvas.levelCount;
        MenuCanvas menu = Phone.menu();
        Phone.press(Phone.FIRE, '4');
        GameCanvas game = Phone.newGameFromLevelChoice();
        // mapMaxX 41 is a width of 6 * 7 cells.
        assertEquals(6 * 7 - 1, game.mapMaxX);
        Phone.whilePaused(game, () -> Phone.removeSide(game, 2));
        Phone.waitForMessage(game);
        assertFalse(MenuCanvas.offerNextLevel);
        assertFalse(MenuCanvas.recordsRequested);
        assertEquals(GameCanvas.levelCount, GameSave.highestLevel);
        assertEquals(GameCanvas.levelCount, GameSave.level);
        assertEquals(0, GameSave.savedGame);
        assertArrayEquals(fast, GameSave.readBestTime(10));

        Phone.press(Phone.FIRE);
        MenuCanvas next = Phone.menu();
        Phone.pause(300);
        assertFalse(next.pageShown);
        assertEquals(0, next.screen);
    }
}
