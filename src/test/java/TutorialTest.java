/*
 * Enters the tutorial and plays its script by watching the head of ScriptGuide's queue. For each
 * exercise the head asks for, the test presses keys or arranges and drags balls, and it dismisses
 * every text box while the game is paused. The run must end in mode select with autoMode cleared.
 * The second test checks that KEY_9 leaves the tutorial early.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** New game, yes to the tutorial: the script in s.bin played through ScriptGuide as a new player plays it. */
public class TutorialTest {
    /**
     * Either answers yes to the tutorial question with the left soft key or touches the
     * bottom-left corner; SoundTest answers no at the bottom-right.
     */
    static void enterTutorial(boolean byTouch) throws Exception {
        Phone.start(true, true);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        if (byTouch) {
            Phone.touch(20, 310);
        } else {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitState(9);
        assertTrue((Boolean) Phone.get("GameCanvas", "autoMode"));
    }

    @Test
    public void runsFromTheFirstBoxToModeSelect() throws Exception {
        enterTutorial(false);
        boolean hintSeen = false;
        // A sixty-second wall-clock limit stops the loop if the script stalls; the assertions
        // after it then fail.
        long end = System.currentTimeMillis() + 60000;
        while (Phone.state() == 9 && System.currentTimeMillis() < end) {
            if ((Boolean) Phone.get("GameCanvas", "paused")) {
                Phone.frames(12);           // let the box open, read it, close it
                Phone.press(Phone.FIRE);
                continue;
            }
            Vector<?> queue = (Vector<?>) Phone.get("ScriptGuide", "scripts");
            // The head is read only when no script is active and the queue is not empty; otherwise
            // it is empty and the loop just runs a frame.
            String head = Phone.get("ScriptGuide", "activeScript") == null && !queue.isEmpty() ? (String) queue.get(0) : "";
            if (head.startsWith("Active=SoulBallQueue>1")) {
                Phone.press(Phone.KEY_0, Phone.FIRE, Phone.UP, Phone.FIRE);     // first slot ball to the centre, by keys
            } else if (head.startsWith("Active=KeyStar|CheckRemove")) {
                if (!hintSeen) {
                    Phone.press(Phone.STAR);
                    // The first * without a clear shows the hint: its text is whatever follows the
                    // seven characters of "script=" in the head.
                    assertEquals(head.substring(head.indexOf("script=") + 7), Phone.get("GameCanvas", "pendingText"));
                    hintSeen = true;
                    continue;
                }
                arrange();
                Phone.press(Phone.STAR);
                // After the board is arranged, * must clear it and move the queue on, so the head
                // changes.
                assertFalse("cleared and went on", head.equals(queue.isEmpty() ? "" : queue.get(0)));
            } else if (head.startsWith("Active=KeyStar")) {
                Phone.press(Phone.STAR);
            } else if (head.startsWith("Active=KeySkill")) {
                Phone.press(Phone.KEY_1);
            } else {
                Phone.frames(1);
            }
        }
        assertTrue("a * without a clear showed the hint", hintSeen);
        Phone.waitState(8);
        assertFalse((Boolean) Phone.get("GameCanvas", "autoMode"));
        Phone.assertCleanLog();
    }

    /** What each exercise asks: five of a kind in row 2, five kinds in a cross round the centre, the side item into the gap. */
    private static void arrange() throws Exception {
        // Builds a bitmask of the kinds in the slots. For example, slots of kinds 1 and 3 give
        // 0b1010, which has two bits set and so selects the cross.
        Object[] slots = Phone.slots();
        int kinds = 0;
        for (Object s : slots) {
            kinds |= s == null ? 0 : 1 << Phone.kind(s);
        }
        // With one kind, the targets are row 2, cells 10 to 14. With several kinds, the targets
        // are the centre 12 and its neighbours 7, 11, 13 and 17.
        int[] cells = Integer.bitCount(kinds) == 1 ? new int[] {10, 11, 12, 13, 14} : new int[] {12, 7, 11, 13, 17};
        // Empty slots mean the exercise uses the side item; the gap is the first empty cell from
        // 10 along row 2.
        if (kinds == 0) {
            int gap = 10;
            while (Phone.board()[gap] != null) {
                gap++;
            }
            Phone.press(Phone.POUND, Phone.FIRE, Phone.UP);     // the side item, by keys, to the centre and along row 2
            // This steps from the centre column 12 toward the gap, one press each: a gap at 10
            // takes two LEFT presses.
            for (int c = 12; c != gap; c += gap < 12 ? -1 : 1) {
                Phone.press(gap < 12 ? Phone.LEFT : Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            return;
        }
        int next = 0;
        // Each filled slot is dragged to the next target cell that is still empty, skipping target
        // cells the board already fills; empty slots are skipped.
        for (Object s : slots) {
            while (s != null && Phone.board()[cells[next]] != null) {
                next++;
            }
            if (s != null) {
                Phone.dragTo(s, cells[next]);
            }
        }
    }

    /**
     * After one text box is read and closed, KEY_9 goes straight to mode select and clears both
     * the tutorial and the pause.
     */
    @Test
    public void key9LeavesForModeSelect() throws Exception {
        enterTutorial(true);
        Phone.frames(20);
        Phone.press(Phone.FIRE);
        Phone.frames(20);
        Phone.press(Phone.KEY_9);
        Phone.waitState(8);
        assertFalse((Boolean) Phone.get("GameCanvas", "autoMode"));
        assertFalse((Boolean) Phone.get("GameCanvas", "paused"));
    }
}
