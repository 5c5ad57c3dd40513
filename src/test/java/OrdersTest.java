/*
 * Freezes the enemy and puts unit 3 at (10,9), with the cursor on unit 0 at (10,15). FIRE, two ups
 * and FIRE send unit 0 to (10,13), stored in units[13] and units[14], and it gets there. A second
 * order onto unit 3's cell sets units[7] to 4, and unit 0 moves up toward it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OrdersTest {
    @Test
    public void aSelectedUnitWalksToTheCursorAndAttacksTheUnitThere() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        GameCanvas.frozenEnemy = true;
        Phone.whilePaused(game, () -> Phone.place(game, 3, 10, 9));
        assertEquals(10, game.cursorX);
        assertEquals(15, game.cursorY);

        Phone.press(Phone.FIRE, '2', '2', Phone.FIRE);
        assertEquals(10, game.units[13][0]);
        assertEquals(13, game.units[14][0]);
        Phone.waitFor("unit 0 at the cursor's cell", () -> game.units[1][0] == 10 && game.units[2][0] == 13
                && game.units[9][0] < 8);

        // Four ups from (10,13) put the cursor on unit 3 at (10,9).
        Phone.press(Phone.FIRE, '2', '2', '2', '2', Phone.FIRE);
        assertEquals(4, game.units[7][0]);
        Phone.waitFor("unit 0 to close in", () -> game.units[2][0] < 13);
    }
}
