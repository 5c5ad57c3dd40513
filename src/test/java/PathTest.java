/*
 * Holds the game in the pause menu and puts unit 0 at (2,8), left of the wall of cells holding 100
 * at x 3, y 7 to 10. It then asks the planner directly for a path to (4,8). The path takes 6 steps
 * around the wall's top end, and 8 steps once unit 1 stands at (3,6).
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PathTest {
    /** Checks the unit's planned path: cell by cell from its place to the goal, over free cells only. */
    private static int walk(GameCanvas game, int unit, int goalX, int goalY) {
        // findPath must leave units[12] at 0, where place set it to -1. The walk ends only on
        // reaching the goal.
        assertEquals(0, game.units[12][unit]);
        int x = game.units[1][unit];
        int y = game.units[2][unit];
        int steps = 0;
        while (x != goalX || y != goalY) {
            int nx = game.pathX[steps][unit];
            int ny = game.pathY[steps][unit];
            assertEquals("one cell a step", 1, Math.abs(nx - x) + Math.abs(ny - y));
            assertTrue("free cell " + nx + "," + ny, game.occupancy[nx][ny] == 0 || nx == goalX && ny == goalY);
            x = nx;
            y = ny;
            steps++;
        }
        return steps;
    }

    @Test
    public void findPathGoesRoundAnObstacleAndRoundAUnitInTheWay() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        // The pause is entered with # alone and never left, so the game stays still while findPath
        // runs on the test thread.
        Phone.press(Phone.POUND);
        Phone.waitFor("the pause menu", () -> game.menuOpen);
        Phone.pause(100);

        Phone.place(game, 0, 2, 8);
        for (int y = 7; y <= 10; y++) {
            assertEquals(100, game.occupancy[3][y]);
        }
        game.planner.findPath(0, 4, 8);
        // The shortest route is up 2 to (2,6), right 2 to (4,6) and down 2 to (4,8), 6 steps.
        assertEquals(6, walk(game, 0, 4, 8));

        // Unit 1 at (3,6) closes that row, so either way round takes one more row out and back, 3
        // + 2 + 3 = 8 steps.
        Phone.place(game, 1, 3, 6);
        game.planner.findPath(0, 4, 8);
        assertEquals(8, walk(game, 0, 4, 8));
    }
}
