/*
 * After level 1 loads, the progress must reach loadTotal, which is 6 + imageCount + 28. The map
 * must be 12 by 18 cells, with two four-cell lines holding 100 at row 3 and column 3. The map must
 * hold six bases, owned 1, 2 and four neutral, with slots 6 and 7 empty and paired bases mirrored
 * through the map, and the minimap must turn on.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LevelStartTest {
    @Test
    public void aLevelLoadsItsMapPlacesMirroredBasesWithTheirUnitsAndShowsTheMinimap() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        assertEquals(6 + game.imageCount + 28, game.loadTotal);
        assertEquals(game.loadTotal, game.loadProgress);

        assertEquals(6 * 2 - 1, game.mapMaxX);
        assertEquals(6 * 3 - 1, game.mapMaxY);
        for (int x = 7; x <= 10; x++) {
            assertEquals(100, game.occupancy[x][3]);
        }
        for (int y = 7; y <= 10; y++) {
            assertEquals(100, game.occupancy[3][y]);
        }

        int[] owners = new int[8];
        for (int i = 0; i < 8; i++) {
            // -1 marks a slot with no base, one whose bases[0] is not positive; otherwise the
            // entry is the owner.
            owners[i] = game.bases[0][i] > 0 ? game.bases[5][i] : -1;
        }
        assertArrayEquals(new int[] {1, 2, 0, 0, 0, 0, -1, -1}, owners);
        // Bases 0 and 1, and 2 and 3, mirror each other. For example, with mapMaxX 11 a base at x
        // 2 pairs with one at x 9.
        for (int pair = 0; pair < 4; pair += 2) {
            assertEquals(game.mapMaxX - game.bases[1][pair], game.bases[1][pair + 1]);
            assertEquals(game.mapMaxY - game.bases[2][pair], game.bases[2][pair + 1]);
        }

        // countUnits is private and is called by reflection.
        assertArrayEquals(new int[] {3, 1, 1, 1}, (int[]) Phone.call(game, "countUnits"));
        Phone.waitFor("the minimap", () -> game.minimapOn);
    }
}
