import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class NewGameTest {
    private static String label(MenuCanvas menu) {
        return ((String[]) Phone.field(menu, "lines"))[0];
    }

    @Test
    public void newGameStartsAtLevelOneOffersTheUnlockedLevelsAndStartsTheChosenOne() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        GameSave.rank = 2;
        GameSave.version = 2;
        Phone.press(Phone.FIRE);
        assertEquals(1, menu.screen);
        assertEquals("Level 1", label(menu));
        Phone.press(54);
        assertEquals("Level 2", label(menu));
        Phone.press(54);
        assertEquals("Level 1", label(menu));
        Phone.press(52);
        assertEquals("Level 2", label(menu));

        GameCanvas game = Phone.newGameFromLevelChoice();
        assertSame(game, Phone.current());
        assertEquals(2, GameSave.rank);
        assertEquals(6 * 3 - 1, game.mapMaxX);
        assertEquals(6 * 3 - 1, game.mapMaxY);
    }
}
