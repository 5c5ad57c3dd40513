import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
    private static String label(MenuCanvas menu) {
        return ((String[]) Phone.field(menu, "lines"))[menu.menuIndex];
    }

    private static byte[] playerRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SS0", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void eachToggleShowsItsStateAndIsStoredAtOnceAndSoundStopsAndRestartsTheMusic() throws Exception {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        Phone.press(54, 54, Phone.FIRE);
        assertEquals(2, menu.screen);
        assertEquals("SOUND ON", label(menu));

        Phone.press(Phone.FIRE);
        assertEquals("SOUND OFF", label(menu));
        assertEquals(0, playerRecord()[1]);
        assertNull(GameCanvas.musicPlayer);
        Phone.press(Phone.FIRE);
        assertEquals("SOUND ON", label(menu));
        assertEquals(1, playerRecord()[1]);
        assertNotNull(GameCanvas.musicPlayer);
        assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());

        Phone.press(54, Phone.FIRE);
        assertEquals("VIBRO OFF", label(menu));
        assertFalse(GameSave.vibrateOn);
        assertEquals(0, playerRecord()[2]);

        Phone.press(54, Phone.FIRE);
        assertEquals("LIGHT OFF", label(menu));
        assertFalse(GameSave.soundOn);
        assertEquals(0, playerRecord()[3]);

        Phone.press(54);
        assertEquals("BACK", label(menu));
        Phone.press(Phone.FIRE);
        assertEquals(0, menu.screen);
        assertEquals(2, menu.menuIndex);
        assertTrue(GameSave.musicOn);
    }
}
