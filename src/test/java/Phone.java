import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: runs the MIDlet in headless MicroEmulator and presses keys on its current canvas. */
final class Phone {
    /**
     * MIDP key codes: FIRE is the '5' key, POUND is '#' and STAR is '*'.
     */
    static final int FIRE = 53;
    static final int POUND = 35;
    static final int STAR = 42;

    private Phone() {
    }

    /** Starts the MIDlet as the phone does and waits until the menu takes keys, past both splashes. */
    static MenuCanvas start() {
        // The system class loader makes the MIDlet's classes, and their static fields, the same
        // ones the tests read.
        Headless.main(new String[] {"--usesystemclassloader", "AppMidlet"});
        // The menu takes keys only once the splashes are over, input is unlocked and it runs.
        waitFor("the menu after the splashes", () -> current() instanceof MenuCanvas && !MenuCanvas.splashPhase
                && !((MenuCanvas) current()).inputLocked && ((MenuCanvas) current()).running);
        return (MenuCanvas) current();
    }

    static Displayable current() {
        AppMidlet midlet = AppMidlet.instance;
        // Returns null once the MIDlet has ended and instance has fallen to null.
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static MenuCanvas menu() {
        waitFor("the menu", () -> current() instanceof MenuCanvas && ((MenuCanvas) current()).running);
        return (MenuCanvas) current();
    }

    /** Presses and releases each key on the current canvas, as the phone's keypad does. */
    static void press(int... keys) {
        for (int key : keys) {
            Displayable shown = current();
            if (shown instanceof MenuCanvas) {
                MenuCanvas menu = (MenuCanvas) shown;
                // A menu key is sent only after the previous one has been handled, so no key is
                // dropped.
                waitFor("the menu to take a key", () -> !menu.handlingKey && menu.pendingKey == 0);
                ((MenuCanvas) shown).keyPressed(key);
                pause(40);
                ((MenuCanvas) shown).keyReleased(key);
                pause(260);
            } else {
                GameCanvas game = (GameCanvas) shown;
                game.keyPressed(key);
                pause(40);
                game.keyReleased(key);
                // A game key is taken once keyCode is back to 126, the frame is idle and no key is
                // pending, or once the game is no longer shown.
                waitFor("the game to take the key", () -> current() != game
                        || game.keyCode == 126 && game.frameIdle && !game.keyPending);
                pause(120);
            }
        }
    }

    /** Names the current player slot "A" and stores it, from the SELECT PLAYER entry. */
    static void namePlayer() {
        // Fire once for each name character fills the whole name.
        press(FIRE, FIRE, '8');
        for (int i = 0; i < GameSave.nameLength; i++) {
            press(FIRE);
        }
    }

    /** From a named player's main menu: NEW GAME, the level, then on as {@link #newGameFromLevelChoice}. */
    static GameCanvas newGame(int level) {
        MenuCanvas menu = menu();
        // Steps left until entry 0, NEW GAME.
        while (menu.menuIndex != 0) {
            press('4');
        }
        press(FIRE);
        // The level choice opens at Level 1, and each 6 moves on one level.
        for (int i = 1; i < level; i++) {
            press('6');
        }
        return newGameFromLevelChoice();
    }

    /** From the level choice: 5 shows the introduction, a key starts the game; returns it running. */
    static GameCanvas newGameFromLevelChoice() {
        MenuCanvas menu = menu();
        press(FIRE);
        // The key that starts the game is sent only after the introduction, menuType 2, has begun
        // to scroll.
        waitFor("the introduction", () -> menu.pageShown && menu.menuType == 2 && menu.scrollTick > 0);
        press(FIRE);
        return game();
    }

    /** Waits until the game has loaded its level and runs. */
    static GameCanvas game() {
        // The planner exists and phase is 1 only after loading has finished.
        waitFor("the game", () -> current() instanceof GameCanvas && ((GameCanvas) current()).planner != null
                && ((GameCanvas) current()).phase == 1);
        return (GameCanvas) current();
    }

    /** Opens the pause menu with #, sets up a position while the game stands still, and closes it with #. */
    static void whilePaused(GameCanvas game, Runnable setUp) {
        press(POUND);
        waitFor("the pause menu", () -> game.menuOpen);
        // Gives a frame under way time to end before the setup changes fields.
        pause(100);
        setUp.run();
        press(POUND);
        waitFor("the game to go on", () -> !game.menuOpen);
    }

    /** Puts a unit, idle and facing down, on a free cell. */
    static void place(GameCanvas game, int unit, int x, int y) {
        // The unit's old cell is cleared first, so placing a unit on its own cell passes the
        // free-cell check.
        leaveCells(game, unit);
        assertTrue("free cell " + x + "," + y, game.occupancy[x][y] == 0);
        game.units[1][unit] = x;
        game.units[2][unit] = y;
        game.units[3][unit] = 0;
        game.units[4][unit] = 0;
        game.units[5][unit] = 0;
        game.units[7][unit] = 0;
        game.units[9][unit] = 3;
        game.units[12][unit] = -1;
        // Occupancy holds the unit index plus one, so 0 means a free cell.
        game.occupancy[x][y] = (byte) (unit + 1);
    }

    /** Waits until the game has shown its closing message and takes the key that leaves it. */
    static void waitForMessage(GameCanvas game) {
        waitFor("the closing message", () -> game.shuttingDown && !game.gameOver);
    }

    private static void leaveCells(GameCanvas game, int unit) {
        for (int x = 0; x <= game.mapMaxX; x++) {
            for (int y = 0; y <= game.mapMaxY; y++) {
                if (game.occupancy[x][y] == unit + 1) {
                    game.occupancy[x][y] = 0;
                }
            }
        }
    }

    /** Takes every unit and base of a side off the map (bases turn neutral). */
    static void removeSide(GameCanvas game, int team) {
        // The side's units leave their cells and their field 0 drops to 0, and its bases drop to
        // owner 0.
        for (int i = 0; i < game.unitCap; i++) {
            if (game.units[0][i] > 0 && game.units[8][i] == team) {
                leaveCells(game, i);
                game.units[0][i] = 0;
            }
        }
        for (int i = 0; i < game.baseCap; i++) {
            if (game.bases[5][i] == team) {
                game.bases[5][i] = 0;
            }
        }
    }

    /** The menu's lines as it last built them: the label of each entry, or the page's text lines. */
    static String[] lines(MenuCanvas menu) {
        // lines is private, so it is read by reflection.
        return (String[]) field(menu, "lines");
    }

    /** The single record of a record store, as the game stores it. */
    static byte[] record(String name) {
        try {
            // Opening with false never creates the store, so a missing store fails the test.
            // Record ids start at 1.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls a no-argument method by name, private ones too. Only methods declared in the owner's
     * own class are found.
     */
    static Object call(Object owner, String name) {
        try {
            java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a field by name, private ones too. Only fields declared in the owner's own class are
     * found.
     */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 20 ms for up to 30 s, then fails naming what it waited for.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /**
     * An interrupted sleep fails the test rather than cutting the wait short unnoticed.
     */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
