import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayerProfileTest {
    private static String label(MenuCanvas menu) {
        return ((String[]) Phone.field(menu, "lines"))[menu.menuIndex];
    }

    @Test
    public void aPlayerChoosesASlotNamesItAndGetsARecordOfTheirOwn() throws Exception {
        MenuCanvas menu = Phone.start();
        Phone.press(Phone.FIRE, Phone.POUND);
        assertEquals(0, menu.screen);
        assertEquals(7, menu.menuIndex);

        Phone.press(Phone.FIRE, 54);
        assertEquals(7, menu.screen);
        assertEquals(1, GameSave.saveSlot);
        assertEquals("2. " + GameSave.formatGlyph((byte) 1), label(menu));

        Phone.press(Phone.FIRE, 56, 56, 54, 56);
        assertEquals(8, menu.screen);
        assertTrue(label(menu), label(menu).startsWith("2. B<A>"));
        for (int i = 1; i < GameSave.glyphWidth; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, menu.screen);
        assertEquals(0, menu.menuIndex);

        RecordStore table = RecordStore.openRecordStore("SS", false);
        byte[] stored = table.getRecord(1);
        table.closeRecordStore();
        int name = GameSave.glyphBase + GameSave.glyphWidth;
        assertEquals(1, stored[10]);
        assertEquals(2, stored[name]);
        assertEquals(1, stored[name + 1]);
        assertEquals(GameSave.escapeByte, stored[name + GameSave.glyphWidth - 1]);
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("SS1"));
    }
}
