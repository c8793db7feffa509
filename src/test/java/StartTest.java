import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The game started as the host starts it goes title, sound question, logo, loading, main menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        // The main menu is state 4.
        Phone.start(true, true);
        assertEquals(4, Phone.state());
        assertNotNull(Phone.get("GameCanvas", "imgMenuBg"));
        assertNotNull(((Object[]) Phone.get("GameCanvas", "resources"))[18]);
        assertEquals("the empty record store is closed again", false, Phone.callOn(Phone.get("GameCanvas", "recordStore"), "isOpen"));
        // Twenty more frames of the menu must log nothing.
        Phone.frames(20);
        Phone.assertCleanLog();
    }
}
