/*
 * HELP, entry 3, shows a page beginning "MENU" with more lines than fit on screen. '8' and '2'
 * scroll it one line at a time, and # closes it back onto entry 3. On the CREDITS page, entry 4, #
 * does not close the page, while FIRE closes it onto entry 4.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PagesTest {
    @Test
    public void helpAndCreditsShowTheirTextScrollAndReturn() {
        MenuCanvas menu = Phone.start();
        Phone.namePlayer();
        Phone.press('6', '6', '6', Phone.FIRE);
        assertTrue(menu.pageShown);
        assertEquals(0, menu.menuType);
        String[] lines = Phone.lines(menu);
        assertTrue(lines[0], lines[0].startsWith("MENU"));
        // There must be more lines than are visible, or the scroll keys would have nothing to
        // move.
        assertTrue(menu.lineCount > menu.visibleCount);
        Phone.press('8', '8');
        assertEquals(2, menu.scrollOffset);
        Phone.press('2');
        assertEquals(1, menu.scrollOffset);
        Phone.press(Phone.POUND);
        assertFalse(menu.pageShown);
        assertEquals(0, menu.screen);
        assertEquals(3, menu.menuIndex);

        Phone.press('6', Phone.FIRE);
        assertTrue(menu.pageShown);
        assertEquals(1, menu.menuType);
        assertTrue(lines[0], lines[0].startsWith("A real-time strategy game"));
        // # stays on the credits page.
        Phone.press(Phone.POUND);
        assertTrue(menu.pageShown);
        Phone.press(Phone.FIRE);
        assertFalse(menu.pageShown);
        assertEquals(4, menu.menuIndex);
    }
}
