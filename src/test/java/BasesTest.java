/*
 * Plays level 1 with the enemy frozen and checks three things: a neutral base turns to a side only
 * while that side alone has a unit beside it, spawn ticks come 4000 ms apart at the starting speed
 * and 2000 ms apart at speed 1, and owned bases spawn in turn by spawnerIndex. Every edit of the
 * unit arrays happens inside Phone.whilePaused, so the game loop does not move units while they
 * are changed.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BasesTest {
    /**
     * Counts live slots, those with a positive units[0], whose units[8] equals the given side.
     */
    private static int unitsOf(GameCanvas game, int team) {
        int count = 0;
        for (int i = 0; i < game.unitCap; i++) {
            if (game.units[0][i] > 0 && game.units[8][i] == team) {
                count++;
            }
        }
        return count;
    }

    /**
     * Times nothing until one change of lastSpawnTime has passed, so the gap is measured between
     * two whole ticks. It must lie in [delay, delay + 600), for example 4000 to 4599 ms for a
     * delay of 4000.
     */
    private static void assertSpawnInterval(GameCanvas game, long delay) {
        long tick = game.lastSpawnTime;
        Phone.waitFor("a spawn tick", () -> game.lastSpawnTime != tick);
        long first = game.lastSpawnTime;
        Phone.waitFor("the next spawn tick", () -> game.lastSpawnTime != first);
        long interval = game.lastSpawnTime - first;
        assertTrue("interval " + interval, interval >= delay && interval < delay + 600);
    }

    @Test
    public void aBaseTurnsToTheOnlySideBesideItAndOwnedBasesSpawnInTurn() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        GameCanvas.frozenEnemy = true;
        // Base 3 starts neutral, and unit 0 on the cell above it turns it to side 1.
        int base = 3;
        int x = game.bases[1][base];
        int y = game.bases[2][base];
        assertEquals(0, game.bases[5][base]);
        Phone.whilePaused(game, () -> Phone.place(game, 0, x, y - 1));
        Phone.waitFor("the base to turn to the player", () -> game.bases[5][base] == 1);

        Phone.whilePaused(game, () -> {
            // Unit 0 goes below the base and enemy unit 3 above it, so both sides are beside it
            // and the base keeps owner 1 through the 2.5 s wait.
            Phone.place(game, 0, x, y + 1);
            Phone.place(game, 3, x, y - 1);
        });
        Phone.pause(2500);
        assertEquals("both sides beside it", 1, game.bases[5][base]);

        // Moving unit 0 away leaves only unit 3 beside the base, so the base turns to side 2.
        Phone.whilePaused(game, () -> Phone.place(game, 0, x, y - 4));
        Phone.waitFor("the base to turn to the enemy", () -> game.bases[5][base] == 2);

        assertSpawnInterval(game, 4000);
        // In the pause menu, two downs reach the speed entry and two FIREs leave the speed at 1,
        // which halves the spawn interval.
        Phone.whilePaused(game, () -> Phone.press('8', '8', Phone.FIRE, Phone.FIRE));
        assertEquals(1, GameCanvas.speed);
        assertSpawnInterval(game, 2000);
        // The count is taken while another base has the turn, so the return of spawnerIndex to 1
        // must add exactly one unit of side 1.
        Phone.waitFor("a turn of another base", () -> game.spawnerIndex != 1);
        int players = unitsOf(game, 1);
        Phone.waitFor("the player's base's turn", () -> game.spawnerIndex == 1);
        assertEquals(players + 1, unitsOf(game, 1));

        Phone.whilePaused(game, () -> {
            // Fills every empty slot with a side-2 unit, each put on the next free cell scanned
            // leftward from the bottom-right corner. At x 0 the scan goes up a row and sets x to
            // mapMaxX + 1, which the loop's decrement brings back to mapMaxX.
            int freeX = game.mapMaxX;
            int freeY = game.mapMaxY;
            for (int i = 0; i < game.unitCap; i++) {
                if (game.units[0][i] <= 0) {
                    for (; game.occupancy[freeX][freeY] != 0; freeX--) {
                        if (freeX == 0) {
                            freeX = game.mapMaxX + 1;
                            freeY--;
                        }
                    }
                    game.units[0][i] = 2;
                    game.units[8][i] = 2;
                    game.units[10][i] = 100;
                    game.units[11][i] = 1;
                    Phone.place(game, i, freeX, freeY);
                }
            }
        });
        Phone.waitFor("a turn of another base", () -> game.spawnerIndex != 1);
        Phone.waitFor("a round of every base's turn", () -> game.spawnerIndex == 1);
        // With every slot filled, a full round of spawn turns must leave index unitCap, one past
        // the last slot, without a live unit.
        assertEquals("no unit past the last slot", 0, game.units[0][game.unitCap]);
    }
}
