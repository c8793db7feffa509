import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu: left and right walk its eight items, past "continue" without a save; each opens its screen. */
public class MainMenuTest {
    @Test
    public void walksTheItemsAndOpensEach() throws Exception {
        Phone.start(true, false);
        assertEquals(0, Phone.num("GameCanvas", "menuIndex"));
        Phone.press(Phone.RIGHT);
        // Index 1 is continue, which is skipped without a saved game.
        assertEquals("no save: continue is skipped", 2, Phone.num("GameCanvas", "menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("GameCanvas", "menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals("round to exit", 7, Phone.num("GameCanvas", "menuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num("GameCanvas", "menuIndex"));

        // Each pair is a menu index and the state its screen opens in.
        int[][] items = {{3, 13}, {4, 22}, {5, 19}, {6, 16}, {7, 21}};    // menu item, its screen
        for (int[] item : items) {
            while (Phone.num("GameCanvas", "menuIndex") != item[0]) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            Phone.waitState(item[1]);
            // On the exit question (21) FIRE answers no; the other screens go back with the right
            // soft key.
            Phone.press(item[1] == 21 ? Phone.FIRE : Phone.RIGHT_SOFT);    // the exit question: no
            Phone.waitState(4);
            assertEquals("back on its item", item[0], Phone.num("GameCanvas", "menuIndex"));
        }
        // The loop ends on item 7, exit, so this touch opens the exit question.
        Phone.touch(120, 280);                          // the footer's middle: the item, by touch
        Phone.waitState(21);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        // Right from 7 wraps to 0, new game. 14 is the tutorial.
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);      // new game, with the left soft key
        Phone.waitState(14);
        Phone.assertCleanLog();
    }
}
