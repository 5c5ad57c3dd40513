/*
 * Drives the in-game keypad: 2, 4, 6 and 8 move the cursor one cell up, left, right and down, and
 * 1, 3, 7 and 9 move it diagonally, with the view following. 0 jumps to unit 1. FIRE picks a unit
 * or, on free ground, sets dragTarget for a box. # drops the selection. * steps the minimap from
 * scale 2 to off to scale 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CursorSelectionTest {
    /**
     * Besides its coordinates, the cursor must lie inside the window from viewX and viewY spanning
     * viewWidthCells by viewHeightCells.
     */
    private static void assertCursor(GameCanvas game, int x, int y) {
        assertEquals("cursor x", x, game.cursorX);
        assertEquals("cursor y", y, game.cursorY);
        assertTrue(game.viewX <= x && x < game.viewX + game.viewWidthCells);
        assertTrue(game.viewY <= y && y < game.viewY + game.viewHeightCells);
    }

    @Test
    public void keysMoveTheCursorJumpToUnitsSelectByUnitOrBoxAndStepTheMinimap() {
        Phone.start();
        Phone.namePlayer();
        GameCanvas game = Phone.newGame(1);
        assertCursor(game, game.units[1][0], game.units[2][0]);
        int x = game.cursorX;
        int y = game.cursorY;
        int viewY = game.viewY;
        Phone.press('4');
        assertCursor(game, x - 1, y);
        // '1' goes up-left, from (x-1,y) to (x-2,y-1).
        Phone.press('1');
        assertCursor(game, x - 2, y - 1);
        // '3' goes up-right and '9' down-right, so (x-2,y-1) becomes (x+1,y-2).
        Phone.press('3', '3', '9');
        assertCursor(game, x + 1, y - 2);
        Phone.press('7');
        assertCursor(game, x, y - 1);
        // Six ups, one down and one right give (x+1,y-6), far enough up that viewY must decrease.
        Phone.press('2', '2', '2', '2', '2', '2', '8', '6');
        assertCursor(game, x + 1, y - 6);
        assertTrue(game.viewY < viewY);

        Phone.press('0');
        assertCursor(game, game.units[1][1], game.units[2][1]);
        // FIRE on a unit's cell sets dragTarget to that unit's index and its units[15] to 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.dragTarget);
        assertEquals(1, game.units[15][1]);
        Phone.press(Phone.POUND);
        assertFalse(game.menuOpen);
        assertEquals(-1, game.dragTarget);
        assertEquals(0, game.units[15][1]);

        // Moves the cursor onto a free cell, where FIRE sets dragTarget to 77. Three down-right
        // steps, one right and FIRE then give 120 and mark units 0 to 2 with units[15] 1.
        Phone.press('4', '4', '4', '1');
        assertEquals(0, game.occupancy[game.cursorX][game.cursorY]);
        Phone.press(Phone.FIRE);
        assertEquals(77, game.dragTarget);
        Phone.press('9', '9', '9', '6');
        Phone.press(Phone.FIRE);
        assertEquals(120, game.dragTarget);
        for (int unit = 0; unit < 3; unit++) {
            assertEquals(1, game.units[15][unit]);
        }

        // The minimap turns on by itself after the level starts.
        Phone.waitFor("the minimap", () -> game.minimapOn);
        Phone.press(Phone.STAR);
        assertTrue(game.minimapOn);
        assertEquals(2, game.minimapScale);
        Phone.press(Phone.STAR);
        assertFalse(game.minimapOn);
        Phone.press(Phone.STAR);
        assertTrue(game.minimapOn);
        assertEquals(1, game.minimapScale);
    }
}
