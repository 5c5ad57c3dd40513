/*
 * With no level to continue, FIRE on entry 1 leaves the menu showing with screen 0. Once
 * GameSave.level and highestLevel are set to 2, the same key starts level 2 at once, whose map has
 * mapMaxX 17, that is 6 * 3 cells wide.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class ContinueTest {
    @Test
    public void continueIsInertWithNothingToContinueAndOtherwiseStartsTheGame() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        Phone.press('6');
        assertEquals(1, menu.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        assertSame(menu, Phone.current());
        assertFalse(menu.finished);
        assertEquals(0, menu.screen);

        // The statics are set directly, so no stored record is needed.
        GameSave.level = 2;
        GameSave.highestLevel = 2;
        Phone.press(Phone.FIRE);
        GameCanvas game = Phone.game();
        assertEquals(2, GameSave.level);
        assertEquals(6 * 3 - 1, game.mapMaxX);
    }
}
