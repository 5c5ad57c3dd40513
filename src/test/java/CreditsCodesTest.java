/*
 * Opens the credits page, menuType 1, and enters four codes, each as # and a digit. Together they
 * raise highestLevel to levelCount and set the three GameCanvas flags, which still hold in the
 * next game started from the level choice.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreditsCodesTest {
    @Test
    public void codesOnTheCreditsPageUnlockEveryLevelAndReachTheNextGame() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        Phone.press('6', '6', '6', '6', Phone.FIRE);
        assertEquals(1, menu.menuType);
        Phone.press(Phone.POUND, '2', Phone.POUND, '7', Phone.POUND, '8', Phone.POUND, '9', Phone.FIRE);
        assertEquals(GameCanvas.levelCount, GameSave.highestLevel);

        // Sets menuIndex back to NEW GAME by hand. In the level choice, '4' wraps from Level 1
        // back to the last level.
        menu.menuIndex = 0;
        Phone.press(Phone.FIRE, '4');
        assertEquals("Level 10", Phone.lines(menu)[0]);
        // '6' wraps forward to Level 1 again, so the game started is level 1.
        Phone.press('6');
        GameCanvas game = Phone.newGameFromLevelChoice();
        assertEquals(1, GameSave.level);
        assertTrue(GameCanvas.lossCountsAsWin);
        assertTrue(GameCanvas.harmlessEnemy);
        assertTrue(GameCanvas.frozenEnemy);
        assertTrue(game.planner != null);
    }
}
