/*
 * Plays score mode on arranged boards, pressing * to check for clears. One test scores a single
 * line, ends the game on a board of stones and finds that score in the high scores after a
 * restart. The other test pushes the score over each level threshold and checks that the level and
 * the opponent follow.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Score mode: clears score, the score raises the level, game over enters the high scores, kept and shown. */
public class ScoreModeTest {
    /**
     * Five of kind 2 fill the top row of the 5 by 5 board: one line to clear.
     */
    static final String ROW = "22222" + "....." + "....." + "....." + ".....";
    /**
     * All 25 cells hold kind 6; with this board, * leads to state 15, where FIRE ends the game.
     */
    static final String STONES = "6666666666666666666666666";

    @Test
    public void clearsScoreAndGameOverEntersTheHighScores() throws Exception {
        Phone.play(true);
        assertEquals(1, Phone.num("GameCanvas", "playMode"));
        Phone.arrange(() -> Phone.layout(ROW));
        Phone.press(Phone.STAR);
        assertEquals("one line: 10, and 20 for one clear", 30, Phone.num("GameCanvas", "totalScore"));

        Phone.arrange(() -> Phone.layout(STONES));
        Phone.press(Phone.STAR);
        Phone.waitState(15);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        Phone.start(false, false);                   // restarted, on the same record store
        // The 30 from the single clear above is entered as the top score and survives the restart.
        assertEquals(30, ((int[]) Phone.get("GameCanvas", "highScores"))[0]);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);    // from continue: new game, exit, rank list
        Phone.waitState(16);
        Phone.assertCleanLog();
    }

    @Test
    public void theScoreRaisesTheLevelOneStepAtEachThreshold() throws Exception {
        Phone.play(true);
        Phone.arrange(() -> {
            Phone.layout(ROW);
            Phone.set("GameCanvas", "totalScore", 990);
        });
        Phone.press(Phone.STAR);
        Phone.frames(5);
        // 990 plus the 30 for one line gives 1020, which crosses the first threshold of 1000.
        assertEquals(1020, Phone.num("GameCanvas", "totalScore"));
        assertEquals("past 1000", 1, Phone.num("GameCanvas", "level"));
        assertEquals("the opponent of level 2", 830, Phone.of(Phone.get("GameCanvas", "opponent"), "maxCooldown"));
        Phone.arrange(() -> {
            Phone.layout(ROW);
            // 1870 plus 30 lands exactly on 1900, so reaching the threshold is enough to raise the
            // level.
            Phone.set("GameCanvas", "totalScore", 1870);
        });
        Phone.press(Phone.STAR);
        Phone.frames(5);
        assertEquals("past 1000 + 900", 2, Phone.num("GameCanvas", "level"));
    }
}
