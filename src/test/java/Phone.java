import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as a phone runs it: MicroEmulator's Headless host started in this JVM with the MIDlet,
 * which the host loads through its own class loader (the only way the suite's resources open).
 * Keys go in through GameCanvas's own handlers, the pointer through the host's display; what the player would see or keep
 * is read back from the game's statics by reflection. The record store lives on disk under
 * user.home, which the build points into target/.
 */
final class Phone {
    /**
     * Negative codes as phones send them for the direction and soft keys; the handlers get them
     * unchanged.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = '*', POUND = '#', KEY_0 = '0', KEY_1 = '1', KEY_9 = '9';

    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static Object midlet;
    private static ClassLoader loader;
    private static Object canvas;

    static {
        // Output from the game's threads and the host's arrives together, so writes are serialised
        // on the buffer. Both streams go only to the buffer.
        PrintStream tee = new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true);
        System.setOut(tee);
        System.setErr(tee);
    }

    /** Starts the game (a running one ends first: a restart), answers the sound question, waits for the main menu. */
    static void start(boolean fresh, boolean sound) throws Exception {
        boot(fresh);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(4);
    }

    /** Starts the game and waits at the sound question; a fresh phone has no record store. */
    static void boot(boolean fresh) throws Exception {
        // The host runs one MIDlet at a time, so a running game is ended first and awaited until
        // the bridge reports another MIDlet.
        if (midlet != null && !ended()) {
            call("GameCanvas", "exitGame");
            while (!ended()) {
                Thread.sleep(2);
            }
        }
        if (fresh) {
            // Removing the host's directory drops the record store, so nothing saved carries over.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // A 240x320 device with a file-backed record store, so saves survive a restart within the
        // suite.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "Midlet"});
        fitScreen();
        midlet = MIDletBridge.getCurrentMIDlet();
        // The game's classes come from this loader; every reflective lookup below goes through it.
        loader = midlet.getClass().getClassLoader();
        canvas = get("Midlet", "game");
        set("GameCanvas", "frameDelayMs", 5);     // the same frames, sooner
        // 2 is the sound question.
        waitState(2);
    }

    /**
     * The host's painter for an ended game outlives it and paints through the newest device; a frame of
     * it that lands while a restart's device still has its default size gives the host's screen that size
     * for good, and the new game's dialogs then draw past its edge. Such a screen gives way to one the
     * size the device now has.
     */
    private static void fitScreen() throws Exception {
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        DisplayComponent screen = ((EmulatorContext) field(display.getClass(), "context").get(display)).getDisplayComponent();
        Image image = screen.getDisplayImage();
        if (image != null && (image.getWidth() != display.getFullWidth() || image.getHeight() != display.getFullHeight())) {
            field(screen.getClass(), "displayImage").set(screen, new J2SEMutableImage(display.getFullWidth(), display.getFullHeight()));
        }
    }

    /** A fresh phone, sound off, from the main menu's new game past the tutorial to mode select. */
    static void toModeSelect() throws Exception {
        start(true, false);
        press(FIRE);
        waitState(14);
        press(RIGHT_SOFT);
        waitState(8);
    }

    /** A fresh phone played into a new game: level mode (the first level) or score mode. */
    static void play(boolean scoreMode) throws Exception {
        toModeSelect();
        if (scoreMode) {
            press(DOWN);
        }
        press(FIRE);
        if (!scoreMode) {
            waitState(10);
            press(FIRE);
        }
        dealt();
    }

    /** Waits until a new game has started and dealt its balls. */
    static void dealt() throws Exception {
        waitState(9);
        while ((Boolean) get("GameCanvas", "dealing")) {
            frames(1);
        }
    }

    interface Setup {
        void run() throws Exception;
    }

    /** Sets the game up from its in-game menu, where the board stands still, then resumes; the opponent waits. */
    static void arrange(Setup setup) throws Exception {
        press(LEFT_SOFT);
        waitState(12);
        Object foe = get("GameCanvas", "opponent");
        put(foe, "maxCooldown", 100000);     // first: a frame drawn between the two never sees the bar past its end
        put(foe, "cooldown", 100000);
        setup.run();
        press(FIRE);
        waitState(9);
    }

    /** The board as 25 characters, row by row: '.' empty, a digit the kind of ball. */
    static void layout(String cells) throws Exception {
        call("GameCanvas", "clearBoard");
        for (int i = 0; i < 25; i++) {
            if (cells.charAt(i) != '.') {
                ball(cells.charAt(i) - '0', i);
            }
        }
    }

    /** The MIDlet has been destroyed: the host runs no game any more. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Children go first because a directory that is not empty cannot be deleted.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    // ---- reflection into the game's classes, as the host loaded them ----

    static Class<?> type(String name) throws Exception {
        // The host's loader, not the test's: a class loaded by the test's loader would be a
        // separate class with separate statics.
        return loader.loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // Static fields only: the owner passed is null.
        return field(type(cls), name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    static Object of(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    static void put(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    static Object callOn(Object obj, String name, Object... args) throws Exception {
        return invoke(obj.getClass(), obj, name, args);
    }

    private static Object invoke(Class<?> c, Object obj, String name, Object[] args) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Takes the first declared method, walking up through superclasses, whose name and
                // arity match and whose parameters accept the arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            // Boxed Integer and Boolean are accepted for int and boolean parameters, since
            // isInstance is false for primitive classes. Other primitive types never match.
            boolean primitive = t == int.class && args[i] instanceof Integer || t == boolean.class && args[i] instanceof Boolean;
            if (!primitive && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static Object make(String cls, Object... args) throws Exception {
        for (Constructor<?> k : type(cls).getDeclaredConstructors()) {
            // Chooses by argument count alone, so two constructors of the same arity make the
            // choice depend on reflection's order.
            if (k.getParameterTypes().length == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    /** The screen point of board cell i. */
    static int[] cell(int i) throws Exception {
        return ((int[][]) get("GameCanvas", "cellCoords"))[i];
    }

    /** A ball of the given kind standing on board cell i, as the game places one. */
    static Object ball(int kind, int i) throws Exception {
        Object s = make("Sprite", kind);
        int[] xy = cell(i);
        callOn(s, "setOrigin", xy[0], xy[1]);
        put(s, "index", i);
        put(s, "cursorMode", 1);
        put(s, "cursorIndex", i);
        board()[i] = s;
        return s;
    }

    static Object[] board() throws Exception {
        return (Object[]) get("GameCanvas", "boardCards");
    }

    static Object[] slots() throws Exception {
        return (Object[]) get("GameCanvas", "slotCards");
    }

    static int kind(Object sprite) throws Exception {
        return (Integer) of(sprite, "kind");
    }

    /** Balls as the player sees them: '.' for none, else the kind. */
    static String kinds(Object[] balls) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object s : balls) {
            b.append(s == null ? "." : String.valueOf(kind(s)));
        }
        return b.toString();
    }

    static int state() throws Exception {
        return num("GameCanvas", "state");
    }

    // ---- the player's hands ----

    static void press(int key) throws Exception {
        // Press and release back to back, then settle waits until the game has taken the key.
        callOn(canvas, "keyPressed", key);
        callOn(canvas, "keyReleased", key);
        settle();
    }

    static void press(int... keys) throws Exception {
        for (int k : keys) {
            press(k);
        }
    }

    /** Holds a key down for some frames, as a scroll wants. */
    static void hold(int key, int frames) throws Exception {
        callOn(canvas, "keyPressed", key);
        frames(frames);
        callOn(canvas, "keyReleased", key);
        settle();
    }

    /** The pointer through the host's display, which hands it to the canvas on its event thread, never during a paint; waits till it has. */
    private static void pointer(Consumer<DisplayAccess> event) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
        event.accept(display);
        CountDownLatch handed = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch falls once the pointer
        // event has been delivered. A wait past 5 seconds is not reported.
        display.getDisplay().callSerially(handed::countDown);
        handed.await(5, TimeUnit.SECONDS);
    }

    static void touch(int x, int y) throws Exception {
        pointer(d -> d.pointerPressed(x, y));
        frames(2);
        pointer(d -> d.pointerReleased(x, y));
        settle();
    }

    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        pointer(d -> d.pointerPressed(x1, y1));
        frames(2);
        // The midpoint gives the game two separate moves to see.
        pointer(d -> d.pointerDragged((x1 + x2) / 2, (y1 + y2) / 2));
        pointer(d -> d.pointerDragged(x2, y2));
        frames(2);
        pointer(d -> d.pointerReleased(x2, y2));
        settle();
    }

    /** Drags a ball from where it stands to board cell i. */
    static void dragTo(Object ball, int i) throws Exception {
        drag((Integer) of(ball, "x"), (Integer) of(ball, "y"), cell(i)[0], cell(i)[1]);
    }

    /** The phone hides the canvas (a call comes in), then shows it again. */
    static void interrupt() throws Exception {
        callOn(canvas, "hideNotify");
        frames(3);
        callOn(canvas, "showNotify");
        frames(3);
    }

    /** Waits until the game has taken every queued key and drawn the frame after it. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Equal head and tail means the key queue is empty. The wait is capped at 5 seconds.
        while (num("GameCanvas", "queueHead") != num("GameCanvas", "queueTail") && !ended() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        frames(2);
    }

    static void frames(int n) throws Exception {
        // The deadline grows by 100 ms per frame. Counting stops without failing when the game
        // ends or time runs out.
        long end = System.currentTimeMillis() + 5000L + n * 100L;
        int last = num("GameCanvas", "tick");
        while (n > 0 && !ended() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
            int now = num("GameCanvas", "tick");
            if (now != last) {
                last = now;
                n--;
            }
        }
    }

    static void waitState(int s) throws Exception {
        // Fails after 20 seconds, showing the end of the log.
        long end = System.currentTimeMillis() + 20000;
        while (state() != s) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("state " + state() + ", waited for " + s + "\n" + tail());
            }
            Thread.sleep(2);
        }
        frames(2);
    }

    /** A blank 240x320 screen to draw on. */
    static Image screen() {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        // A fill the game would not leave in place, so pixel checks can tell painted from
        // untouched.
        g.setColor(0x123456);
        g.fillRect(0, 0, 240, 320);
        return img;
    }

    /** What the game paints for its state, onto a blank screen, while its thread waits between two frames. */
    static Image painted() throws Exception {
        return painted(() -> { });
    }

    /** The same, with the setup run first, in that wait: the one paint is the first frame to see it. */
    static Image painted(Setup setup) throws Exception {
        set("GameCanvas", "frameDelayMs", 1000);
        // With a 1-second delay, one tick followed by a short sleep leaves the game's thread
        // waiting, so setup and paint see no other frame.
        frames(1);
        Thread.sleep(100);
        setup.run();
        Image img = screen();
        callOn(canvas, "paint", img.getGraphics());
        set("GameCanvas", "frameDelayMs", 5);
        return img;
    }

    /** One pixel of an image, as RGB. */
    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off.
        return p[0] & 0xffffff;
    }

    // ---- what the game printed ----

    static String log() {
        synchronized (out) {
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String tail() {
        String l = log();
        // The last 3000 characters, or all of a shorter log.
        return l.substring(Math.max(0, l.length() - 3000));
    }

    /** No DebugTrace.logException line and no exception, but the host's "no audio line" for MIDI. */
    static void assertCleanLog() {
        StringBuilder bad = new StringBuilder();
        for (String line : log().split("\n")) {
            // Lines opening with an exception or error class name, optionally after "Caused by: ".
            boolean exception = line.matches("^(Caused by: )?[\\w.$]+(Exception|Error)\\b.*");
            // The host has no audio line for MIDI, so these lines are tolerated.
            boolean midi = line.contains("MidiUnavailableException") || line.contains("No line matching");
            if (line.contains("!!!") || exception && !midi) {
                bad.append(line).append('\n');
            }
        }
        Assert.assertEquals("errors in the game's log", "", bad.toString());
    }
}
