/*
 * Stores a best time for level 3 and opens the records page at menu index 5, then checks the ten
 * lines for filled and empty levels.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordsTest {
    @Test
    public void theRecordsPageListsEachLevelWithItsHolderAndTimeOrDashes() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        GameSave.writeBestTime(3, new byte[] {0, 1, 5, 1});
        GameSave.saveTable();
        Phone.press('4', '4', '4');
        assertEquals(5, menu.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the records page", () -> menu.pageShown && menu.menuType == 3 && menu.lineCount == 10);
        String[] lines = Phone.lines(menu);
        assertTrue(lines[0], lines[0].matches(" +1\\. -+ +00:00"));
        // Spaces in the name become optional, so padding trimmed by the page still matches; the
        // stored bytes 1 and 5 show as 01:05.
        assertTrue(lines[2], lines[2].matches(" +3\\. " + GameSave.formatName((byte) 0).replace(" ", " ?") + " +01:05"));
        assertTrue(lines[9], lines[9].matches(" *10\\. -+ +00:00"));
    }
}
