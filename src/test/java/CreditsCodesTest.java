import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreditsCodesTest {
    @Test
    public void codesOnTheCreditsPageUnlockEveryLevelAndReachTheNextGame() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        Phone.press(54, 54, 54, 54, Phone.FIRE);
        assertEquals(1, menu.menuType);
        Phone.press(Phone.POUND, 50, Phone.POUND, 55, Phone.POUND, 56, Phone.POUND, 57, Phone.FIRE);
        assertEquals(GameCanvas.itemCount, GameSave.version);

        menu.menuIndex = 0;
        Phone.press(Phone.FIRE, 52);
        assertEquals("Level 10", ((String[]) Phone.field(menu, "lines"))[0]);
        Phone.press(54);
        GameCanvas game = Phone.newGameFromLevelChoice();
        assertEquals(1, GameSave.rank);
        assertTrue(GameCanvas.bonusUnlocked);
        assertTrue(GameCanvas.fastAttacks);
        assertTrue(GameCanvas.lockedUnits);
        assertTrue(game.planner != null);
    }
}
