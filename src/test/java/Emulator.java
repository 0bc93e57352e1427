import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator, as the README's start command does but
 * headless, and drives it with keys the way the device delivers them.
 */
public class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MainCanvas mainCanvas;

    /** Launches the MIDlet (once) and returns its main canvas after the intro, on the main menu. */
    public static synchronized MainCanvas launch() throws Exception {
        if (mainCanvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "-d", "phone/device.xml", "Start", "--propertiesjad", "Kart.jad"});
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    return current() instanceof MainCanvas;
                }
            }, 5000);
            mainCanvas = (MainCanvas) current();
        }
        return mainCanvas;
    }

    public static Displayable current() {
        if (MIDletBridge.getMIDletAccess() == null) {
            return null;
        }
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the named int field of o has the value. */
    public static void waitForInt(final Object o, final String name, final int value, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Number) get(o, name)).intValue() == value;
            }
        }, millis);
    }

    /** Whether the tone with this number is playing (the Sound stand-in keeps that state). */
    public static boolean tonePlaying(MainCanvas main, int tone) throws Exception {
        Object[] sounds = (Object[]) get(main.sound, "sounds");
        return ((Boolean) get(sounds[tone], "playing")).booleanValue();
    }

    public static void waitMainMenu(final MainCanvas main) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return current() == main && getInt(main, "state") == 20;
            }
        }, 8000);
    }

    /** With the in-game menu open: quit (row 2), confirm with Yes, and wait for the main menu. */
    public static void quitRace(MainCanvas main) throws Exception {
        set(main, "indexChosen", 2);
        key(FIRE);
        waitForInt(main, "state", 26, 2000);
        key(FIRE);
        try {
            waitMainMenu(main);
        } catch (AssertionError e) {
            GameCanvas g = (GameCanvas) get(main, "gameScreen");
            throw new AssertionError("quit did not reach the main menu: current " + current()
                + ", race state " + get(g, "state") + ", paused " + get(g, "paused"));
        }
    }

    /** Waits until the game's records table (reloaded by another thread) lists name for the track. */
    public static String[] waitForRecord(final GameCanvas game, final int track, final String name) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return name.equals(game.getRecords()[track][0]);
                } catch (NullPointerException e) {
                    return false;
                }
            }
        }, 2000);
        return game.getRecords()[track];
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    public static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    private static Field field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
