/*
 * Puts enemy unit 3 beside the player's unit with a low units[10] and waits for it to fall. It
 * then checks that the player's unit lost some of its 100, that the kill went into
 * missionStats[1][1] and not [1][0], and that the fallen unit's cell holds a mark in effectLayer
 * and no longer holds slot 3's occupancy value 4.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CombatTest {
    @Test
    public void unitsInRangeFireHitPointsFallAndAFallenUnitLeavesItsMarkAndCountsAsAKill() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        Phone.whilePaused(game, () -> {
            Phone.place(game, 3, 10, 13);
            // A low value ends the fight quickly.
            game.units[10][3] = 30;
        });
        Phone.waitFor("the enemy unit to fall", () -> game.units[0][3] == 0);
        assertTrue(game.units[10][0] < 100);
        assertEquals(1, game.missionStats[1][1]);
        assertEquals(0, game.missionStats[1][0]);
        int x = game.units[1][3];
        int y = game.units[2][3];
        byte mark = game.effectLayer[x][y];
        // Either of two mark values is accepted.
        assertTrue("mark " + mark, mark == 33 || mark == 37);
        assertTrue(game.occupancy[x][y] != 4);
    }
}
