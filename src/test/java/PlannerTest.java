/*
 * Waits for an enemy unit sent to neutral base 2, then times two planner runs, which must be apart
 * by at least 133 + (levelCount - 1) * 500 ms and less than 700 ms more. It then gives bases 2 to
 * 5 to the enemy, copies unit 3 into slot 6 and places the player's unit 0 at (7,4). After that,
 * an enemy unit must be sent to base 4.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class PlannerTest {
    /**
     * A unit counts as sent when it is a live side-2 unit whose target, units[13] and units[14],
     * is the base's cell.
     */
    private static boolean enemySentTo(GameCanvas game, int base) {
        for (int i = 0; i < game.unitCap; i++) {
            if (game.units[0][i] > 0 && game.units[8][i] == 2 && game.units[13][i] == game.bases[1][base]
                    && game.units[14][i] == game.bases[2][base]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theEnemyPlansAtTheLevelsPaceForNeutralBasesThenForAThreatenedBaseOfItsOwn() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        Phone.waitFor("an enemy unit sent to the neutral base (1,7)", () -> enemySentTo(game, 2));
        long first = game.planner.lastTick;
        Phone.waitFor("the next plan", () -> game.planner.lastTick != first);
        long interval = game.planner.lastTick - first;
        // The pace depends on levelCount even on level 1. For example, with a levelCount of 10 it
        // is 133 + 9 * 500 = 4633 ms.
        long pace = 133 + (GameCanvas.levelCount - 1) * 500;
        assertTrue("interval " + interval, interval >= pace && interval < pace + 700);

        Phone.whilePaused(game, () -> {
            for (int base = 2; base < 6; base++) {
                game.bases[5][base] = 2;
            }
            // Copies every field of slot 3 into slot 6 to make a second enemy unit. Both units are
            // then moved with place, which clears their old cells.
            for (int field = 0; field < game.units.length; field++) {
                game.units[field][6] = game.units[field][3];
            }
            Phone.place(game, 3, 3, 12);
            Phone.place(game, 6, 5, 12);
            Phone.place(game, 0, 7, 4);
        });
        Phone.waitFor("an enemy unit sent to its threatened base (9,2)", () -> enemySentTo(game, 4));
    }
}
