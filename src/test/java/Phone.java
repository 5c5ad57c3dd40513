import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: runs the MIDlet in headless MicroEmulator and presses keys on its current canvas. */
final class Phone {
    static final int FIRE = 53;
    static final int POUND = 35;
    static final int STAR = 42;

    private Phone() {
    }

    /** Starts the MIDlet as the phone does and waits until the menu takes keys, past both splashes. */
    static MenuCanvas start() {
        Headless.main(new String[] {"--usesystemclassloader", "AppMidlet"});
        waitFor("the menu after the splashes", () -> current() instanceof MenuCanvas && !MenuCanvas.splashPhase
                && !((MenuCanvas) current()).inputLocked && ((MenuCanvas) current()).running);
        return (MenuCanvas) current();
    }

    static Displayable current() {
        AppMidlet midlet = AppMidlet.instance;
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
                ((MenuCanvas) shown).keyPressed(key);
                pause(40);
                ((MenuCanvas) shown).keyReleased(key);
            } else {
                ((GameCanvas) shown).keyPressed(key);
                pause(40);
                ((GameCanvas) shown).keyReleased(key);
            }
            pause(260);
        }
    }

    /** Names the current player slot "A" and stores it, from the SELECT PLAYER entry. */
    static void namePlayer() {
        press(FIRE, FIRE, 56);
        for (int i = 0; i < GameSave.glyphWidth; i++) {
            press(FIRE);
        }
    }

    /** From a named player's main menu: NEW GAME, the level, then on as {@link #newGameFromLevelChoice}. */
    static GameCanvas newGame(int level) {
        MenuCanvas menu = menu();
        while (menu.menuIndex != 0) {
            press(52);
        }
        press(FIRE);
        for (int i = 1; i < level; i++) {
            press(54);
        }
        return newGameFromLevelChoice();
    }

    /** From the level choice: 5 shows the introduction, a key starts the game; returns it running. */
    static GameCanvas newGameFromLevelChoice() {
        MenuCanvas menu = menu();
        press(FIRE);
        waitFor("the introduction", () -> menu.introActive && menu.menuType == 2 && menu.scrollTick > 0);
        press(FIRE);
        return game();
    }

    /** Waits until the game has loaded its level and runs. */
    static GameCanvas game() {
        waitFor("the game", () -> current() instanceof GameCanvas && ((GameCanvas) current()).planner != null
                && ((GameCanvas) current()).phase == 1);
        return (GameCanvas) current();
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
