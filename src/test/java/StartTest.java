/*
 * Starts the MIDlet and checks that it lands on main menu screen 0 with index 7 selected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void theMidletPassesBothSplashesAndOpensTheMenuOnSelectPlayer() {
        MenuCanvas menu = Phone.start();
        assertEquals(0, menu.screen);
        assertEquals(7, menu.menuIndex);
    }
}
