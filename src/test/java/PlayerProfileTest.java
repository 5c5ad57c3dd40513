/*
 * Drives the profile flow through simulated key presses. From the main menu it opens screen 7 and
 * picks slot 1, then enters a name on screen 8 and confirms it with FIRE. It then checks the bytes
 * written to the SS record and that a store named SS1 now exists.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayerProfileTest {
    @Test
    public void aPlayerChoosesASlotNamesItAndGetsARecordOfTheirOwn() throws Exception {
        MenuCanvas menu = Phone.start();
        Phone.press(Phone.FIRE, Phone.POUND);
        assertEquals(0, menu.screen);
        assertEquals(7, menu.menuIndex);

        Phone.press(Phone.FIRE, '6');
        assertEquals(7, menu.screen);
        assertEquals(1, GameSave.saveSlot);
        assertEquals("2. " + GameSave.formatName((byte) 1), Phone.lines(menu)[menu.menuIndex]);

        Phone.press(Phone.FIRE, '8', '8', '6', '8');
        assertEquals(8, menu.screen);
        assertTrue(Phone.lines(menu)[menu.menuIndex], Phone.lines(menu)[menu.menuIndex].startsWith("2. B<A>"));
        // Presses FIRE nameLength - 1 times; after the last press the menu must be back on screen
        // 0.
        for (int i = 1; i < GameSave.nameLength; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, menu.screen);
        assertEquals(0, menu.menuIndex);

        byte[] stored = Phone.record("SS");
        // Names sit nameLength bytes apart from namesStart, so slot 1's name begins one entry in.
        int name = GameSave.namesStart + GameSave.nameLength;
        assertEquals(1, stored[10]);
        assertEquals(2, stored[name]);
        assertEquals(1, stored[name + 1]);
        assertEquals(GameSave.lastLetter, stored[name + GameSave.nameLength - 1]);
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("SS1"));
    }
}
