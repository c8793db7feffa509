import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound question and the sound screen switch the music; each screen's player starts and stops with it. */
public class SoundTest {
    static boolean playing(int i) throws Exception {
        return ((Player[]) Phone.get("GameCanvas", "musicPlayers"))[i].getState() == Player.STARTED;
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
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCanvas", "soundOn"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(4);
        assertFalse(playing(1));
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        Phone.press(Phone.LEFT_SOFT);                 // on again, with the left soft key
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(4);
        assertTrue(playing(1));

        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);     // new game
        Phone.waitState(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(8);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        assertFalse("level select is quiet", playing(1));
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        assertTrue("the game's tune", playing(2));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(12);
        assertFalse("the in-game menu is quiet", playing(2));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(13);
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitState(12);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitState(9);
        assertFalse("switched off in the game", playing(2));
        Phone.assertCleanLog();
    }
}
