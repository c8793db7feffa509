import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games hands the portal to the phone and ends; exit asks, then ends; hiding the game opens its menu. */
public class ExitTest {
    /**
     * The address the game hands to the phone for more games. Requests are counted by how often it
     * appears in the log.
     */
    static final String PORTAL = "http://portal.example/go/more";

    static void waitEnded() throws Exception {
        // Polls for about 10 seconds (2000 times 5 ms).
        for (int i = 0; i < 2000 && !Phone.ended(); i++) {
            Thread.sleep(5);
        }
        assertTrue("the MIDlet ended", Phone.ended());
    }

    static int portalRequests() {
        // The -1 keeps trailing empty pieces, so a log ending in the address still counts.
        // Occurrences are the pieces minus one.
        return Phone.log().split(PORTAL, -1).length - 1;
    }

    @Test
    public void moreGamesAndExitEndTheGameAndHidingItOpensTheMenu() throws Exception {
        Phone.start(true, false);
        Phone.press(Phone.RIGHT, Phone.FIRE);        // more games
        waitEnded();
        Thread.sleep(1500);                          // the task that asked does not ask again
        assertEquals(1, portalRequests());

        Phone.start(false, false);                   // restarted, on the same record store
        Phone.press(Phone.LEFT, Phone.FIRE);         // exit
        Phone.waitState(21);
        Phone.press(Phone.RIGHT_SOFT);               // yes
        Phone.waitState(20);
        // The log is shared by every restart in this JVM, so counts compare against this baseline.
        int before = portalRequests();
        Phone.press(Phone.RIGHT_SOFT);               // leave without the portal
        waitEnded();
        assertEquals(before, portalRequests());

        Phone.start(false, false);                   // restarted, on the same record store
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitState(21);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(20);
        Phone.press(Phone.LEFT_SOFT);                // the portal on the way out
        waitEnded();
        for (int i = 0; i < 2000 && portalRequests() == before; i++) {
            Thread.sleep(5);                         // the host hands the address on from a thread of its own
        }
        assertEquals(before + 1, portalRequests());

        Phone.play(false);
        Phone.interrupt();                           // a call comes in mid-game
        // 12 is the in-game menu.
        assertEquals(12, Phone.state());
        Phone.assertCleanLog();
    }
}
