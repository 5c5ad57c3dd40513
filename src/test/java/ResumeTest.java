/*
 * Saves a game mid-play, returns to the menu and resumes it. It then compares the saved unit, base
 * and stats rows, the cursor and view, and the elapsed play time against snapshots taken at the
 * moment of saving.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResumeTest {
    /**
     * Clones each selected row so the snapshot stays fixed while the live game keeps changing its
     * tables.
     */
    private static int[][] rows(int[][] table, int[] fields) {
        int[][] copy = new int[fields.length][];
        for (int i = 0; i < fields.length; i++) {
            copy[i] = table[fields[i]].clone();
        }
        return copy;
    }

    @Test
    public void continueBringsTheSavedGameBack() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        Phone.press('4', '4', '1');
        // Each edit lands in a row that is compared later, so these values match after resuming
        // only if the save really stores them.
        Phone.whilePaused(game, () -> {
            game.units[10][1] = 37;
            game.missionStats[1][1] = 2;
            game.bases[5][3] = 1;
        });
        Phone.press(Phone.POUND, '2', '2', Phone.FIRE);
        int[] unitFields = {0, 1, 2, 8, 10};
        int[] baseFields = {0, 1, 2, 5};
        int[][] units = rows(game.units, unitFields);
        int[][] bases = rows(game.bases, baseFields);
        int[][] stats = {game.missionStats[0].clone(), game.missionStats[1].clone()};
        // Elapsed time is taken now, before the message wait and the menu trip, so the later check
        // shows that time spent outside play is not counted.
        long elapsed = System.currentTimeMillis() - game.startTime;
        int[] view = {game.cursorX, game.cursorY, game.viewX, game.viewY, GameCanvas.terrainVariant};
        Phone.waitForMessage(game);
        Phone.press(Phone.FIRE);

        MenuCanvas menu = Phone.menu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> !menu.pageShown && menu.screen == 0);
        assertEquals(1, menu.menuIndex);
        Phone.press(Phone.FIRE);
        GameCanvas resumed = Phone.game();
        assertTrue(resumed.resumed);
        assertArrayEquals(units, rows(resumed.units, unitFields));
        assertArrayEquals(bases, rows(resumed.bases, baseFields));
        assertArrayEquals(stats, new int[][] {resumed.missionStats[0], resumed.missionStats[1]});
        assertArrayEquals(view, new int[] {resumed.cursorX, resumed.cursorY, resumed.viewX, resumed.viewY,
            GameCanvas.terrainVariant});
        long resumedElapsed = System.currentTimeMillis() - resumed.startTime;
        assertTrue(elapsed + " / " + resumedElapsed, Math.abs(resumedElapsed - elapsed) < 2000);
    }
}
