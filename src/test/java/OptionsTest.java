/*
 * Opens OPTIONS and toggles each setting in turn. Each label changes at once, and record 1 of
 * store SS0 holds sound, vibration and light in bytes 1, 2 and 3, with 0 for off. Turning sound
 * off leaves musicPlayer null, and turning it on again starts a new player. BACK returns to the
 * main menu on entry 2.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
    @Test
    public void eachToggleShowsItsStateAndIsStoredAtOnceAndSoundStopsAndRestartsTheMusic() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        // Two '6' presses move from entry 0 to entry 2.
        Phone.press('6', '6', Phone.FIRE);
        assertEquals(2, menu.screen);
        assertEquals("SOUND ON", Phone.lines(menu)[menu.menuIndex]);

        Phone.press(Phone.FIRE);
        assertEquals("SOUND OFF", Phone.lines(menu)[menu.menuIndex]);
        assertEquals(0, Phone.record("SS0")[1]);
        assertNull(GameCanvas.musicPlayer);
        Phone.press(Phone.FIRE);
        assertEquals("SOUND ON", Phone.lines(menu)[menu.menuIndex]);
        assertEquals(1, Phone.record("SS0")[1]);
        assertNotNull(GameCanvas.musicPlayer);
        // The player created when sound is turned back on is already started.
        assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());

        Phone.press('6', Phone.FIRE);
        assertEquals("VIBRO OFF", Phone.lines(menu)[menu.menuIndex]);
        assertFalse(GameSave.vibrateOn);
        assertEquals(0, Phone.record("SS0")[2]);

        // Light is the third toggle, after one more '6'.
        Phone.press('6', Phone.FIRE);
        assertEquals("LIGHT OFF", Phone.lines(menu)[menu.menuIndex]);
        assertFalse(GameSave.lightOn);
        assertEquals(0, Phone.record("SS0")[3]);

        Phone.press('6');
        assertEquals("BACK", Phone.lines(menu)[menu.menuIndex]);
        Phone.press(Phone.FIRE);
        // The main menu comes back with its cursor on entry 2, and sound stays on as it was left.
        assertEquals(0, menu.screen);
        assertEquals(2, menu.menuIndex);
        assertTrue(GameSave.soundOn);
    }
}
