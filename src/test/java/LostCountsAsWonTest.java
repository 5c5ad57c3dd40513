/*
 * With lossCountsAsWin set before the level starts, the same loss of side 1 offers the next level
 * and moves both level and highestLevel to 2.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LostCountsAsWonTest {
    @Test
    public void withCreditsCodeSevenALostLevelCountsAsWon() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas.lossCountsAsWin = true;
        GameCanvas game = Phone.newGame(1);
        Phone.whilePaused(game, () -> Phone.removeSide(game, 1));
        Phone.waitForMessage(game);
        assertTrue(MenuCanvas.offerNextLevel);
        assertEquals(2, GameSave.level);
        assertEquals(2, GameSave.highestLevel);
    }
}
