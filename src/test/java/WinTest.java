/*
 * Wins level 1 by removing side 2 while paused, then checks the flags, the unlocked level and the
 * best-time record. It then views the records page and starts level 2.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WinTest {
    @Test
    public void withNoEnemyLeftTheLevelIsWonABetterTimeIsRecordedAndTheNextLevelIsUnlocked() {
        Phone.start();
        Phone.namePlayer();
        // A prior best of 0 and 59 in the first two bytes lets the win write a lower time over it.
        GameSave.writeBestTime(1, new byte[] {0, 59, 0, 4});
        GameCanvas game = Phone.newGame(1);
        Phone.whilePaused(game, () -> Phone.removeSide(game, 2));
        Phone.waitForMessage(game);
        assertTrue(MenuCanvas.offerNextLevel);
        assertTrue(MenuCanvas.recordsRequested);
        assertEquals(2, GameSave.level);
        assertEquals(2, GameSave.highestLevel);
        byte[] record = GameSave.readBestTime(1);
        // Byte 3 of a record holds the slot number plus one.
        assertEquals(GameSave.saveSlot + 1, record[3]);
        assertArrayEquals(new byte[] {0, 0}, new byte[] {record[0], record[1]});

        Phone.press(Phone.FIRE);
        MenuCanvas menu = Phone.menu();
        assertTrue(MenuCanvas.offerNextLevel);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the records page", () -> menu.pageShown && menu.menuType == 3 && menu.lineCount == 10);
        String first = Phone.lines(menu)[0];
        assertTrue(first, first.contains(GameSave.formatName((byte) 0).trim()));
        Phone.press(Phone.FIRE, Phone.FIRE);
        GameCanvas next = Phone.game();
        assertEquals(2, GameSave.level);
        // Pressing FIRE twice leaves the records page and loads level 2, whose map is checked by
        // its width bound.
        assertEquals(6 * 3 - 1, next.mapMaxX);
    }
}
