/*
 * Sets up a game in progress, saves it from the in-game menu, restarts on the same record store
 * and continues the game. Then it checks that the board, the slots, the counters, the high score
 * and the opponent's state all come back. A last restart starts a new game over the save and
 * checks that the record store is closed again after writing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Progress and high scores go to the record store; after a restart "continue" brings the game back. */
public class SaveContinueTest {
    @Test
    public void savesThenContinuesAfterARestart() throws Exception {
        Phone.play(true);
        // Each value set here is read back after the restart, so changing one here means changing
        // its assertion below.
        Phone.arrange(() -> {
            Phone.layout("1234.....6........5......");
            Phone.set("GameCanvas", "sideCount", 2);
            Phone.set("GameCanvas", "attackLevel", 3);
            Phone.set("GameCanvas", "level", 2);
            Phone.set("GameCanvas", "totalScore", 2000);
            Phone.set("GameCanvas", "unlockedLevels", 3);
            ((int[]) Phone.get("GameCanvas", "highScores"))[0] = 500;
            Phone.put(PlayTest.foe(), "health", 123);
            Phone.put(PlayTest.foe(), "cooldown", 700);
        });
        // The board and slot kinds are taken after arranging and before saving, so the continued
        // game is compared with exactly what was saved.
        String board = Phone.kinds(Phone.board());
        String slots = Phone.kinds(Phone.slots());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(12);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);   // main menu (no level select in score mode)
        Phone.waitState(21);
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        Phone.press(Phone.LEFT_SOFT);                                  // save
        Phone.waitState(4);

        Phone.start(false, false);                   // restarted, on the same record store
        assertEquals("continue is offered", 1, Phone.num("GameCanvas", "menuIndex"));
        assertEquals(500, ((int[]) Phone.get("GameCanvas", "highScores"))[0]);
        assertEquals(3, Phone.num("GameCanvas", "unlockedLevels"));
        Phone.press(Phone.FIRE);
        Phone.waitState(8);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(9);
        Phone.frames(5);
        assertEquals(board, Phone.kinds(Phone.board()));
        assertEquals(slots, Phone.kinds(Phone.slots()));
        assertEquals(2, Phone.num("GameCanvas", "sideCount"));
        assertEquals(3, Phone.num("GameCanvas", "attackLevel"));
        assertEquals(2, Phone.num("GameCanvas", "level"));
        assertEquals(2000, Phone.num("GameCanvas", "totalScore"));
        assertEquals("the opponent's health", 123, Phone.of(PlayTest.foe(), "health"));
        // The level field is zero-based: 2 here is level 3, just as ScoreModeTest reads level 1 as
        // the opponent of level 2.
        assertEquals("out of level 3's", 300, Phone.of(PlayTest.foe(), "maxHealth"));
        int cooldown = (Integer) Phone.of(PlayTest.foe(), "cooldown");
        // The five frames played since continuing may lower the saved 700, so the check accepts
        // any value in (600, 700] rather than 700 exactly.
        assertTrue("its cooldown goes on from " + cooldown, cooldown > 600 && cooldown <= 700);

        Phone.start(false, false);
        Phone.press(Phone.LEFT, Phone.FIRE);                   // a new game over the save writes the store
        Phone.waitState(14);
        // After writing a new game over the save, the store is found closed.
        assertEquals("and closes it", false, Phone.callOn(Phone.get("GameCanvas", "recordStore"), "isOpen"));
        Phone.assertCleanLog();
    }
}
