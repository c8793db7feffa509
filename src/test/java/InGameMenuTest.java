/*
 * Walks the in-game menu through the Phone harness: the left soft key opens it, up and down move
 * the cursor, fire picks, the right soft key backs out, and every step waits for the game's state
 * number. Level mode lists level select as item 2, while score mode and the menu opened from level
 * select step past it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-game menu: resume, sound, level select (asked first), help, main menu (asked, then the save prompt). */
public class InGameMenuTest {
    /**
     * Reads the cursor straight from GameCanvas's static field, so no drawing is needed to check
     * it.
     */
    static int item() throws Exception {
        return Phone.num("GameCanvas", "menuIndex");
    }

    @Test
    public void eachItemLeadsWhereItSays() throws Exception {
        Phone.play(false);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(12);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);                            // resume
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(12);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(13);                           // sound
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12);
        // Backing out of sound left the cursor on item 1, so two steps down reach help at item 3.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitState(22);                           // help
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12);
        // Up from help lands on level select, item 2, which asks a question before it leaves.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitState(21);                           // level select, asked first
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12);
        assertEquals(2, item());
        Phone.press(Phone.FIRE);
        Phone.waitState(21);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);

        Phone.press(Phone.RIGHT_SOFT);                 // the menu again, from level select
        Phone.waitState(12);
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Two steps down reach item 3 here, as they do in score mode, because level select is left
        // out.
        assertEquals("no level select from level select", 3, item());
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(21);                           // main menu, asked first
        Phone.press(Phone.FIRE);
        Phone.waitState(11);                           // then: save?
        Phone.press(Phone.RIGHT_SOFT);
        // Declining the save prompt goes to the main menu, state 4, and leaves the record count at
        // 0.
        Phone.waitState(4);
        assertEquals("nothing saved", 0, Phone.num("GameCanvas", "recordCount"));
        Phone.assertCleanLog();
    }

    @Test
    public void scoreModeHasNoLevelSelectItem() throws Exception {
        Phone.play(true);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(12);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(3, item());
        Phone.press(Phone.UP);
        // Up from 3 gives 1, so item 2 is skipped in both directions.
        assertEquals(1, item());
    }
}
