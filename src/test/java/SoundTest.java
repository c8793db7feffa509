/*
 * Turns the music on and off through the sound question, the sound screen and the in-game menu. It
 * checks which music player is running on each screen it passes. The two helpers draw a text
 * module at a known point and read the same point on the game's painted screen, so the test can
 * tell which module the game is showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** The sound question and the sound screen switch the music; each screen's player starts and stops with it. */
public class SoundTest {
    /**
     * Only STARTED counts as playing: a player that is realized but stopped reads as quiet.
     */
    static boolean playing(int i) throws Exception {
        return ((Player[]) Phone.get("GameCanvas", "musicPlayers"))[i].getState() == Player.STARTED;
    }

    /** The centre of text module m drawn alone at (120, y), and of the screen the game paints. */
    static int module(int m, int y) throws Exception {
        Image img = Phone.screen();
        // Entry 18 of the resources is the text animation, the same entry ResourcesTest draws as
        // "text".
        Object text = ((Object[]) Phone.get("GameCanvas", "resources"))[18];
        // The last argument 3 is Graphics.HCENTER | VCENTER, so the pixel read at (120, y) is the
        // module's centre.
        Phone.callOn(text, "draw", img.getGraphics(), m, 120, y, 0, 3);
        return Phone.pixel(img, 120, y);
    }

    static int shown(int y) throws Exception {
        // This reads the same point on the frame the game last painted, to be compared with
        // module().
        return Phone.pixel(Phone.painted(), 120, y);
    }

    @Test
    public void soundScreensSwitchTheMusicOfTheMenuAndTheGame() throws Exception {
        Phone.boot(true);
        Phone.press(Phone.LEFT_SOFT);                 // yes to music
        Phone.waitState(0);
        assertEquals("the logo's tune", 0, Phone.num("GameCanvas", "musicIndex"));
        Phone.waitState(4);
        assertTrue("the menu's tune", playing(1));
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);    // sound, past continue (no save yet)
        Phone.waitState(13);
        // Modules 16 and 17 must differ at their centre, or the on and off checks below could not
        // tell them apart.
        assertNotEquals(module(16, 160), module(17, 160));
        assertEquals("on: text module 17", module(17, 160), shown(160));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCanvas", "soundOn"));
        assertEquals("off: text module 16", module(16, 160), shown(160));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(4);
        // Leaving the sound screen with sound off leaves the menu's player stopped.
        assertFalse(playing(1));
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        // Here the left soft key switches the sound back on, where FIRE switched it off above.
        Phone.press(Phone.LEFT_SOFT);                 // on again, with the left soft key
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(4);
        assertTrue(playing(1));

        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);     // new game
        Phone.waitState(14);
        assertEquals("the tutorial question: text module 15", module(15, 150), shown(150));
        Phone.touch(220, 310);                         // no, by touch
        Phone.waitState(8);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        // Level select plays nothing even though the menu's tune was on.
        assertFalse("level select is quiet", playing(1));
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        assertTrue("the game's tune", playing(2));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(12);
        assertFalse("the in-game menu is quiet", playing(2));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(13);
        // FIRE turns the sound off from the sound screen opened in the game; going back to play
        // must not restart the game's player.
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitState(12);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitState(9);
        assertFalse("switched off in the game", playing(2));
        Phone.assertCleanLog();
    }
}
