/*
 * With level 2 unlocked, NEW GAME opens the level choice at Level 1. '6' and '4' step through the
 * two unlocked levels, wrapping at both ends, and choosing Level 2 starts it on an 18 by 18 map.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class NewGameTest {
    @Test
    public void newGameStartsAtLevelOneOffersTheUnlockedLevelsAndStartsTheChosenOne() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        GameSave.level = 2;
        GameSave.highestLevel = 2;
        Phone.press(Phone.FIRE);
        assertEquals(1, menu.screen);
        assertEquals("Level 1", Phone.lines(menu)[0]);
        Phone.press('6');
        assertEquals("Level 2", Phone.lines(menu)[0]);
        // '6' from the last unlocked level wraps to Level 1.
        Phone.press('6');
        assertEquals("Level 1", Phone.lines(menu)[0]);
        Phone.press('4');
        assertEquals("Level 2", Phone.lines(menu)[0]);

        GameCanvas game = Phone.newGameFromLevelChoice();
        assertSame(game, Phone.current());
        assertEquals(2, GameSave.level);
        assertEquals(6 * 3 - 1, game.mapMaxX);
        assertEquals(6 * 3 - 1, game.mapMaxY);
    }
}
