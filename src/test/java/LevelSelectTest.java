/*
 * Checks mode select and level select on a fresh phone: down and up set playMode, fire in level
 * mode opens level select at level 0, right steps the level through five values, and fire starts
 * only an open level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode select and level select: the five levels browse round; a locked one does not start, an open one does. */
public class LevelSelectTest {
    @Test
    public void browsesTheLevelsAndStartsOnlyAnOpenOne() throws Exception {
        Phone.toModeSelect();
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("GameCanvas", "playMode"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("GameCanvas", "playMode"));
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        assertEquals(0, Phone.num("GameCanvas", "level"));
        // Five steps give 1, 2, 3, 4 and then 0, the fifth wrapping round as i % 5.
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.RIGHT);
            Phone.frames(15);
            assertEquals(i % 5, Phone.num("GameCanvas", "level"));
        }
        Phone.press(Phone.RIGHT);
        Phone.frames(15);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals("level 2 is locked", 10, Phone.state());
        Phone.press(Phone.LEFT);
        Phone.frames(15);
        assertEquals(0, Phone.num("GameCanvas", "level"));
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        Phone.assertCleanLog();
    }
}
