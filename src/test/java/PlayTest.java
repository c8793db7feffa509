/*
 * Plays level mode through the Phone harness and checks the board rules against GameCanvas's
 * statics: balls go from the slots onto the 5x5 board by keys or drags, * locks them and clears
 * lines, the side item covers a ball, key 1 or a touch spends the attack charge, and the opponent
 * acts when its cooldown runs out. Most cases first use arrange, which pauses in the in-game menu,
 * lays the board and resumes. They then press a key and compare the board as a 25-character
 * string. Each test starts from a fresh phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Playing a level: placing balls, * and its clears, the side item, the attack, the opponent, winning and losing. */
public class PlayTest {
    /**
     * Fetched on each call, so it reads whatever object the game holds as its opponent at that
     * moment.
     */
    static Object foe() throws Exception {
        return Phone.get("GameCanvas", "opponent");
    }

    /** The board after *: '.' for an empty cell, the kind for a ball. */
    static String afterStar(String layout) throws Exception {
        Phone.arrange(() -> Phone.layout(layout));
        Phone.press(Phone.STAR);
        return Phone.kinds(Phone.board());
    }

    @Test
    public void placesBallsByKeysAndByTouchAndStarLocksThem() throws Exception {
        Phone.play(false);
        // A copy, so the starting balls stay at hand after the game empties their slots.
        Object[] slots = Phone.slots().clone();
        for (Object s : slots) {
            assertTrue(Phone.kind(s) >= 1 && Phone.kind(s) <= 5);
        }
        // Cell 12 is the centre of the 5x5 board: row 2, column 2, 2*5+2.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);     // the cursor's slot, up to the centre, down
        assertSame(slots[2], Phone.board()[12]);
        assertNull(Phone.slots()[2]);
        Phone.dragTo(slots[0], 6);
        assertSame(slots[0], Phone.board()[6]);
        Phone.dragTo(slots[1], 12);
        // The drop onto a taken cell fails, so the dragged ball stays in slot 1.
        assertSame("an occupied cell refuses", slots[2], Phone.board()[12]);
        assertSame(slots[1], Phone.slots()[1]);
        Phone.press(Phone.STAR);
        assertEquals(true, Phone.of(slots[2], "locked"));
        Phone.dragTo(slots[2], 13);
        assertSame("a locked ball stays", slots[2], Phone.board()[12]);
        Phone.assertCleanLog();
    }

    @Test
    public void starClearsFullLinesOfOneKindAndCrossesOfFiveKinds() throws Exception {
        Phone.play(false);
        // Cells 0 to 4 are all kind 1, a full row, and the clear raises attackLevel from 0 to 1.
        assertEquals("a row", ".........................", afterStar("11111...................."));
        assertEquals(1, Phone.num("GameCanvas", "attackLevel"));
        // Cells 4, 9, 14, 19 and 24 form the last column, and the kind 1 ball on cell 11 stays.
        assertEquals("a column", "...........1.............", afterStar("....2....2.1..2....2....2"));
        // Cells 0, 6, 12, 18 and 24 form the diagonal.
        assertEquals("the diagonal", ".........................", afterStar("3.....3.....3.....3.....3"));
        // Cells 4, 8, 12, 16 and 20 form the other diagonal.
        assertEquals("the other diagonal", ".........................", afterStar("....4...4...4...4...4...."));
        // Row 2, cells 10 to 14, holds four 5s around a 0 and still clears.
        assertEquals("item 0 stands for any kind", ".........................", afterStar("..........55055.........."));
        // Five clears in a row (row, column, both diagonals and the row with the item) take
        // attackLevel from 1 to 5.
        assertEquals(5, Phone.num("GameCanvas", "attackLevel"));
        // Cells 7, 11, 12, 13 and 17 are the centre and its four neighbours, holding kinds 2, 3,
        // 1, 4 and 5; the clear gives one side item.
        assertEquals("a cross of five kinds", ".........................", afterStar(".......2...314...5......."));
        assertEquals(1, Phone.num("GameCanvas", "sideCount"));
        // Row 0 holds a stone (6), row 3 mixes kinds 1 and 2, and row 4 has a gap, so nothing
        // clears.
        assertEquals("a stone, two kinds, a gap", "11161..........1121.1.111", afterStar("11161..........1121.1.111"));
        // The cross holds kinds 2, 3, 1, 2 and 5, with 2 twice, so it stays and sideCount is still
        // 1.
        assertEquals("a cross with a kind twice", ".......2...312...5.......", afterStar(".......2...312...5......."));
        assertEquals(1, Phone.num("GameCanvas", "sideCount"));

        @SuppressWarnings("unchecked")
        Vector<Object> effects = (Vector<Object>) Phone.get("GameCanvas", "effectQueue");
        Object[] ending = {Phone.make("FrameAnimator", 120, 160, 0, 2), Phone.make("FrameAnimator", 120, 190, 0, 2)};
        // The setup runs while painted holds the game between frames, so its single paint is the
        // first frame to see these effects.
        Phone.painted(() -> {
            for (Object effect : ending) {
                Phone.put(effect, "tick", 1000);               // two clears' effects at their last frame's end
                Phone.put(effect, "frame", 1000);
                effects.addElement(effect);
            }
        });
        assertFalse("effects that end in one frame all leave in it", effects.contains(ending[0]) || effects.contains(ending[1]));
        Phone.assertCleanLog();
    }

    @Test
    public void theSideItemCoversABallAndNoMoreThanThreeStandOnTheBoard() throws Exception {
        Phone.play(false);
        Phone.arrange(() -> {
            Phone.layout("............2............");
            Phone.set("GameCanvas", "sideCount", 1);
        });
        Object ball = Phone.board()[12];
        // The drag starts at the side item's place on screen and ends on cell 12, over the kind 2
        // ball.
        Phone.drag(180, 230, Phone.cell(12)[0], Phone.cell(12)[1]);
        Object item = Phone.board()[12];
        assertEquals(0, Phone.kind(item));
        assertSame(ball, Phone.of(item, "coveredCard"));
        assertEquals(0, Phone.num("GameCanvas", "sideCount"));
        // Moving the item on to cell 13 puts the ball it covered back on cell 12.
        Phone.dragTo(item, 13);
        assertSame("uncovered", ball, Phone.board()[12]);
        assertSame(item, Phone.board()[13]);

        Phone.arrange(() -> {
            Phone.layout("0.0.0....................");
            // Three items already stand on cells 0, 2 and 4, and fillCount says the same.
            Phone.set("GameCanvas", "fillCount", 3);
            Phone.set("GameCanvas", "sideCount", 1);
        });
        Phone.drag(180, 230, Phone.cell(12)[0], Phone.cell(12)[1]);
        assertNull("a fourth is refused", Phone.board()[12]);
        assertEquals(1, Phone.num("GameCanvas", "sideCount"));

        // A board full of stones loses on *, with sideCount still 1 from the refused drop.
        Phone.arrange(() -> Phone.layout("6666666666666666666666666"));
        Phone.press(Phone.STAR);                               // lost with the item unused
        Phone.waitState(15);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        Phone.press(Phone.FIRE);
        Phone.dealt();
        // The same drag after the new deal places nothing, because sideCount starts the new game
        // at 0.
        Phone.drag(180, 230, Phone.cell(12)[0], Phone.cell(12)[1]);
        assertEquals("the next game starts with no item", ".........................", Phone.kinds(Phone.board()));
        assertEquals(0, Phone.num("GameCanvas", "sideCount"));
        Phone.assertCleanLog();
    }

    @Test
    public void theAttackSpendsTheChargeAndEmptyingTheOpponentWinsTheNextLevel() throws Exception {
        Phone.play(false);
        Phone.arrange(() -> Phone.set("GameCanvas", "attackLevel", 2));
        Phone.press(Phone.KEY_1);
        // attackLevel 2 takes the opponent's health from 100 to 70 and spends all the charge.
        assertEquals("level 2's attack", 100 - 30, Phone.of(foe(), "health"));
        assertEquals(0, Phone.num("GameCanvas", "attackLevel"));
        Phone.press(Phone.KEY_1);
        assertEquals("no charge, no attack", 70, Phone.of(foe(), "health"));

        Phone.arrange(() -> {
            Phone.put(foe(), "health", 15);
            Phone.set("GameCanvas", "attackLevel", 1);
        });
        // A touch at this point fires the attack, and with health at 15 the charge of 1 ends the
        // level as a win (state 15).
        Phone.touch(20, 230);                                  // the attack, on the touch screen
        Phone.waitState(15);
        assertEquals("won", 2, Phone.of(Phone.get("GameCanvas", "player"), "state"));
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        // Level select then reports three levels open, where the loss below leaves one.
        assertEquals(3, Phone.num("GameCanvas", "unlockedLevels"));
        Phone.assertCleanLog();
    }

    /** The opponent's turn comes when its cooldown runs out; the skill is chosen as the tutorial chooses it. */
    static void opponentActs(final int skill, final String layout) throws Exception {
        // arrange parked the cooldown at 100000, and this setup sets it to 2 so the turn comes
        // within the thirty frames that follow.
        Phone.arrange(() -> {
            Phone.layout(layout);
            Phone.put(foe(), "cooldown", 2);
            Phone.set("ScriptGuide", "enemyCoolDown", 1);
            Phone.set("ScriptGuide", "enemySkill", skill);
        });
        Phone.frames(30);
    }

    @Test
    public void theOpponentDropsStonesSwapsBallsAndHeals() throws Exception {
        Phone.play(false);
        opponentActs(0, ".........................");
        int stone = -1;
        // The loop fails on a second ball, so it proves that exactly one stone (kind 6) landed.
        for (int i = 0; i < 25; i++) {
            if (Phone.board()[i] != null) {
                assertEquals(-1, stone);
                assertEquals(6, Phone.kind(Phone.board()[i]));
                stone = i;
            }
        }
        assertNotEquals(-1, stone);
        Object ball = Phone.slots()[0];
        // Dragging a slot ball onto the stone leaves it in slot 0.
        Phone.dragTo(ball, stone);
        assertSame("a stone refuses a ball", ball, Phone.slots()[0]);

        // Skill 1 swaps the ball on cell 1 (kind 1) with the one on cell 24 (kind 4).
        opponentActs(1, ".1......................4");
        assertEquals(4, Phone.kind(Phone.board()[1]));
        assertEquals(1, Phone.kind(Phone.board()[24]));

        Phone.arrange(() -> Phone.put(foe(), "health", 50));
        opponentActs(2, ".........................");
        // From 50, skill 2 brings health to 60, a gain of 10.
        assertEquals("half the player's attack back", 60, Phone.of(foe(), "health"));
        Phone.assertCleanLog();
    }

    @Test
    public void aFullBoardOrAnAllLockedOneLoses() throws Exception {
        Phone.play(false);
        Phone.arrange(() -> Phone.layout("6666666666666666666666666"));
        Phone.press(Phone.STAR);
        Phone.waitState(15);
        // The opponent's state reads 2 here, just as the player's did after the win above.
        assertEquals("lost", 2, Phone.of(foe(), "state"));
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        assertEquals("no level opened", 1, Phone.num("GameCanvas", "unlockedLevels"));
        Phone.press(Phone.FIRE);
        Phone.waitState(9);

        // Only cell 16 is empty; the stone fills it, and with nothing locked the game stays in
        // state 9.
        opponentActs(0, "1212121212121212.21212121");    // the last cell fills; nothing locked, play goes on
        assertEquals(9, Phone.state());
        // The same layout with every ball locked: the stone's fill leaves no move, so the game is
        // lost.
        Phone.arrange(() -> {
            Phone.layout("1212121212121212.21212121");
            for (Object s : Phone.board()) {
                if (s != null) {
                    Phone.put(s, "locked", true);
                }
            }
            Phone.put(foe(), "cooldown", 2);
            Phone.set("ScriptGuide", "enemyCoolDown", 1);
            Phone.set("ScriptGuide", "enemySkill", 0);
        });
        Phone.waitState(15);
        assertEquals("the stone filled an all-locked board: lost", 2, Phone.of(foe(), "state"));
        Phone.assertCleanLog();
    }
}
