import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help, about and the rank list open from the main menu, help scrolls, and each goes back. */
public class InfoScreensTest {
    @Test
    public void helpAboutAndRankListOpenAndGoBack() throws Exception {
        Phone.start(true, false);
        // Item 1, continue, is skipped without a save, so three rights from 0 reach 4, help.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitState(22);
        Phone.hold(Phone.DOWN, 20);
        int scrolled = Phone.num("MenuRenderer", "scrollPos");
        assertTrue("held down scrolls", scrolled > 0);
        // A drag upward by 50 pixels carries the text further down.
        Phone.drag(120, 200, 120, 150);
        assertTrue("dragged up scrolls on", Phone.num("MenuRenderer", "scrollPos") > scrolled);
        // Sixty frames is enough to reach the top, and the scroll stops at 0.
        Phone.hold(Phone.UP, 60);
        assertEquals(0, Phone.num("MenuRenderer", "scrollPos"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(4);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitState(19);                       // about
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(4);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitState(16);                       // rank list
        // The bottom-right corner of the screen.
        Phone.touch(220, 310);                     // its back key, by touch
        Phone.waitState(4);
        Phone.assertCleanLog();
    }
}
