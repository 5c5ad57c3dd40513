/*
 * With frozenEnemy set before the level starts, enemy unit 3 placed beside unit 0 still shoots,
 * yet it stays at (10,13) with units[12] -1 and units[7] 0, and the planner never runs, so
 * lastTick stays 0. Once harmlessEnemy is also set, unit 0 keeps its 100 while its own shots bring
 * unit 3 down to 60 or less.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreditsCodesInPlayTest {
    @Test
    public void codeNineHoldsTheEnemyStillAndCodeEightTakesTheDamageOutOfItsShots() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas.frozenEnemy = true;
        GameCanvas game = Phone.newGame(1);
        Phone.whilePaused(game, () -> {
            Phone.place(game, 3, 10, 13);
            game.units[10][0] = 100;
        });
        Phone.waitFor("an enemy shot", () -> game.units[10][0] < 100);
        assertEquals(10, game.units[1][3]);
        assertEquals(13, game.units[2][3]);
        assertEquals(-1, game.units[12][3]);
        assertEquals(0, game.units[7][3]);
        assertEquals(0, game.planner.lastTick);

        GameCanvas.harmlessEnemy = true;
        Phone.whilePaused(game, () -> {
            game.units[10][0] = 100;
            game.units[10][3] = 100;
        });
        Phone.waitFor("the player's shots", () -> game.units[10][3] <= 60);
        assertEquals(100, game.units[10][0]);
        assertTrue(game.units[0][0] > 0);
    }
}
