import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Every file the game opens is there and parses as the game's own loading code reads it. */
public class ResourcesTest {
    /**
     * Each name is loaded as "/name.png".
     */
    static final String[] IMAGES = {"title", "clipLine", "yes", "no", "yes2", "ok", "exit", "cm", "MGame", "weite",
        "dyLogo", "dyLogo2", "logo2", "logo5", "logo51", "logo52", "logo_bg1", "logo_bg2", "menu_bg", "score", "nums",
        "sceneLock", "level", "level0", "difficulty"};
    // each animation file, its a.bin entry (num has none, entry 14 no file), and how many modules are drawn from it
    static final String[] ANIMATIONS = {"load", "SoulBall", "remove_heng", "remove_xie", "remove_feng", "remove_huo",
        "remove_lei", "remove_shui", "remove_tu", "attack_feng", "attack_huo", "attack_lei", "attack_shui", "attack_tu",
        "num", "enemySkillEffect", "addhp", "widget", "text", "all_ball"};
    /**
     * Entry a is the minimum module count of ANIMATIONS[a], checked against the file's frameCount.
     */
    static final int[] MODULES = {2, 16, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 31, 2, 1, 20, 25, 5};

    @Test
    public void everyFileOpensAndParses() throws Exception {
        Phone.boot(true);   // at the sound question the game draws no animation: nothing shares FrameAnimation's statics
        for (String name : IMAGES) {
            assertNotNull(name, Phone.call("Util", "loadImage", "/" + name + ".png"));
        }
        // Worked example for k = 2: /player2_0 to /player2_2, /scene_2, /smallMap_21 and
        // /smallMap_22. k = 0 has player images only.
        for (int k = 0; k <= 5; k++) {
            String n = k == 0 ? "" : "_" + k;
            for (int pose = 0; pose < 3; pose++) {
                assertNotNull(Phone.call("Util", "loadImage", "/player" + k + "_" + pose + ".png"));
            }
            if (k > 0) {
                assertNotNull(Phone.call("Util", "loadImage", "/scene" + n + ".png"));
                assertNotNull(Phone.call("Util", "loadImage", "/smallMap" + n + "1.png"));
                assertNotNull(Phone.call("Util", "loadImage", "/smallMap" + n + "2.png"));
            }
        }
        Image nums = (Image) Phone.call("Util", "loadImage", "/nums.png");
        // 10 digits of width 18 make 180.
        assertEquals("ten 18x23 digits", 180, nums.getWidth());
        assertEquals(23, nums.getHeight());

        for (Object p : (Object[]) Phone.get("GameCanvas", "musicPlayers")) {
            assertTrue(((Player) p).getState() >= Player.REALIZED);
        }

        String[] strings = (String[]) Phone.get("GameCanvas", "stringTable");
        // More than 121 entries, so index 121 below is in range.
        assertTrue(strings.length > 121);
        for (int i : new int[] {96, 104, 110, 114, 121}) {
            assertNotEquals("string " + i, "", strings[i]);
        }

        // each animation file through FrameAnimation's reader, every module drawn; then a.bin, as loadResources
        // read it at start, every frame of every sequence drawn with its file: one entry a slot, each with the
        // sequences the game plays
        ClassLoader host = Phone.type("GameCanvas").getClassLoader();
        Object[] layers = (Object[]) Phone.get("GameCanvas", "spriteLayers");
        assertEquals(20, layers.length);
        Image screen = Phone.screen();
        Graphics g = screen.getGraphics();
        Phone.call("FrameAnimation", "initCache", 2, 100);
        for (int a = 0; a < ANIMATIONS.length; a++) {
            // The file name is the bare animation name, read through the game's own class loader.
            Object anim = Phone.make("FrameAnimation", new DataInputStream(host.getResourceAsStream(ANIMATIONS[a])));
            int modules = (Integer) Phone.of(anim, "frameCount");
            assertTrue(ANIMATIONS[a] + " modules", modules >= MODULES[a]);
            Phone.callOn(anim, "useCache", 2);
            Phone.call("FrameAnimation", "initCache", 2, 0);
            for (int m = 0; m < modules; m++) {
                int w = (Integer) Phone.callOn(anim, "getFrameWidth", m);
                int h = (Integer) Phone.callOn(anim, "getFrameHeight", m);
                g.setColor(0x123456);
                // The known fill colour lets the check below tell whether the module drew over the
                // centre.
                g.fillRect(0, 0, 240, 320);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the module spans (0, 0) to (w, h).
                Phone.callOn(anim, "draw", g, m, 0, 0, 0, 20);
                assertNotEquals(ANIMATIONS[a] + " module " + m, 0x123456, Phone.pixel(screen, w / 2, h / 2));
            }
            Object layer = layers[a];
            byte[] lengths = (byte[]) Phone.of(layer, "lengths");
            assertTrue("a.bin entry " + a, lengths.length > 0 && lengths[0] > 0);
            if (a == 14) {
                continue;   // the bomb's effect: sequence 0 and no file, never drawn
            }
            Object before = Phone.of(layer, "frameSet");
            // The layer draws with the animation just read; its own frameSet is restored after.
            Phone.put(layer, "frameSet", anim);
            for (byte[] seq : (byte[][]) Phone.of(layer, "data")) {
                // Sequences hold pairs of bytes, and the first of each pair is the frame. & 0xff
                // reads it as 0 to 255.
                for (int f = 0; f < seq.length; f += 2) {
                    Phone.callOn(layer, "draw", 0, seq[f] & 0xff, 120, 160, false, false);
                }
            }
            Phone.put(layer, "frameSet", before);
        }
        assertTrue("a ball kind's two sequences and the bomb's", ((byte[]) Phone.of(layers[1], "lengths")).length >= 17);
        assertTrue("the anti-diagonal clear", ((byte[]) Phone.of(layers[2], "lengths")).length >= 2);
        Phone.assertCleanLog();

        // the game field loads every file itself and draws with it
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(4);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(8);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        Object[] loaded = (Object[]) Phone.get("GameCanvas", "resources");
        for (int i = 0; i < 20; i++) {
            // Entries 14 and 19 may stay empty in the game field.
            assertTrue("resource " + i, i == 14 || i == 19 || loaded[i] != null);   // all_ball is the menu's
        }
        Phone.frames(20);
        Phone.assertCleanLog();
        // This proves the log captures the game's output, so the clean-log checks are not passing
        // on an empty log.
        assertTrue("the game's output is read", Phone.log().contains("Can not open line"));
    }
}
