import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import com.nokia.mid.ui.DirectUtils;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Racing, finishing, records and the in-game menu, driven through the real MIDlet with keys
 * (jobs 4, 5, 6 of the kart notes) plus two regressions. Fields are set only to skip driving time:
 * the kart's distance is moved near a curve or the finish line, and the game's own code drives
 * it across.
 *
 * Each finishing test uses its own track so records from one never decide another: track 0
 * (country 0) for the race itself, track 2 (country 1) for the record, track 4 (country 2) for
 * the second regression. Every test starts from the main menu (see home()).
 */
public class RaceTest {

    private static MainCanvas main;

    // ---------------------------------------------------------------------------------- job 4

    @Test
    public void raceLightsDrivingAndFinish() throws Exception {
        GameCanvas g = startRace(0);
        // Start lights: beeps (tone 0) during the countdown, then tone 1 at the green light.
        assertFalse(Emulator.tonePlaying(main, 0));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.tonePlaying(main, 0);
            }
        }, 3000);
        assertEquals(49, Emulator.getInt(g, "state"));
        assertFalse("go tone before the last light", Emulator.tonePlaying(main, 1));
        Emulator.waitForInt(g, "state", 50, 5000);
        assertTrue(Emulator.tonePlaying(main, 1));
        assertEquals(3, Emulator.getInt(g, "ticks"));
        long start = GameCanvas.raceStart;
        assertTrue("race clock started", start != 0 && System.currentTimeMillis() - start < 1500);

        Kart kart = (Kart) Emulator.get(g, "kart");
        // '2' accelerates; the start of track 0 is straight, so nothing moves the kart sideways.
        Emulator.press('2');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kart.speed > 8000;
            }
        }, 3000);
        assertEquals(0, kart.offset);
        // UP accelerates too (game action, converted to '2').
        int speed = kart.speed;
        Emulator.press(Emulator.UP);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kart.speed > speed + 3000;
            }
        }, 3000);

        // A curve (track 0 bends from column 30) pushes the kart without any steering.
        assertEquals(0, kart.steering);
        jump(kart, 31);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kart.offset != 0;
            }
        }, 3000);
        assertEquals(0, kart.steering);
        assertNotEquals(0, Emulator.getInt(Emulator.get(g, "trackRenderer"), "trackShift"));

        // '4' and RIGHT steer in opposite directions, DOWN brakes to a stop.
        Emulator.press('4');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kart.steering > 0;
            }
        }, 2000);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kart.steering < 0;
            }
        }, 2000);
        assertTrue(kart.speed > 0);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kart.speed == 0;
            }
        }, 3000);
        Emulator.release(Emulator.DOWN);

        int time = finish(g);
        assertTrue(Kart.finished);
        assertEquals(0, kart.speed);
        assertEquals(GameCanvas.timeFinish - GameCanvas.raceStart, time);
        assertTrue(time > 0 && time < System.currentTimeMillis() - start);
        // Time trial of track 0: time to beat 125 s, so the panel reports success.
        assertEquals(125000, Emulator.getInt(g, "timeToBeat"));
        List<String> panel = texts(g);
        assertTrue(panel.toString(), panel.contains("Finish"));
        assertTrue(panel.toString(), panel.contains(GameCanvas.formatTime(time)));
        assertTrue(panel.toString(), panel.contains("You made it!"));
    }

    // ---------------------------------------------------------------------------------- job 5

    @Test
    public void recordIsStoredShownAndTheTrackIsCollected() throws Exception {
        GameCanvas g = startRace(1);                    // track 2, time trial
        Emulator.waitForInt(g, "state", 50, 8000);
        int time = finish(g);
        assertTrue(texts(g).contains("New track record!"));

        Emulator.key(Emulator.FIRE);                    // any key on the finish panel
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() instanceof TextBox;
            }
        }, 5000);
        TextBox box = (TextBox) Emulator.current();
        assertEquals("Enter name:", box.getTitle());
        submit(box, "Tester");
        waitSelection(g);

        assertArrayEquals(new Object[] {time, "Tester"}, storedRecord(2));

        // The win collected track 2's time trial: in country 1 the rival row is no longer locked,
        // so DOWN stops on row 1 instead of wrapping to row 0; the best time is shown.
        ScoreScreen score = (ScoreScreen) Emulator.get(g, "scoreScreen");
        assertEquals(1, score.countCollected(1));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return score.country == 1 && Emulator.getInt(score, "mode") == 4;
            }
        }, 2000);
        List<String> country = texts(g);
        assertTrue(country.toString(), endsWith(country, " " + GameCanvas.formatTime(time)));
        Emulator.key(Emulator.DOWN);
        try {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return Emulator.getInt(score, "row") != 0;
                }
            }, 2000);
        } catch (AssertionError e) {
            fail("DOWN did not reach the rival row: still locked");
        }
        Emulator.waitForInt(score, "row", 1, 2000);

        // Records screen (main menu row 2) lists it under Chase's first track.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitMainMenu(main);
        menuSelect(2);
        Emulator.waitForInt(main, "state", 21, 2000);
        String[] record = Emulator.waitForRecord(g, 2, "Tester");
        assertEquals("Tester", record[0]);
        assertEquals(GameCanvas.formatTime(time), record[1]);
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.contains("Tester") || shown.contains(GameCanvas.formatTime(time)));
        // The collected flag (slot 6 = track 2, time trial) was written when the selection was left.
        assertEquals(1, main.readRecord("pD")[6]);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitMainMenu(main);
    }

    // ---------------------------------------------------------------------------------- job 6

    @Test
    public void inGameMenuPausesResumesOptionsRestartAndQuit() throws Exception {
        GameCanvas g = startRace(0);
        Emulator.waitForInt(g, "state", 50, 8000);
        Kart kart = (Kart) Emulator.get(g, "kart");
        Emulator.press('2');
        Thread.sleep(300);
        Emulator.release('2');                          // the kart keeps its speed

        // Left soft key: the in-game menu; the race stands still while it is shown.
        long before = System.currentTimeMillis();
        Emulator.key(Emulator.SOFT_LEFT);
        waitInGameMenu();
        assertSame(Emulator.get(main, "inGameMenu"), Emulator.get(main, "items"));
        assertTrue(texts(main).contains("Paused"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) Emulator.get(g, "paused");
            }
        }, 2000);
        Thread.sleep(200);                              // a frame under way ends
        long raceStart = GameCanvas.raceStart;
        int distance = kart.distance;
        Thread.sleep(1500);
        assertEquals(distance, kart.distance);
        assertEquals(raceStart, GameCanvas.raceStart);

        // Back resumes; the race clock is moved on by the time the race was hidden.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() == g;
            }
        }, 2000);
        long hidden = System.currentTimeMillis() - before;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kart.distance > distance;
            }
        }, 2000);
        assertEquals(50, Emulator.getInt(g, "state"));
        long shift = GameCanvas.raceStart - raceStart;
        assertTrue("clock moved on by " + shift + " of " + hidden + " ms", shift >= 1500 && shift <= hidden);

        // Options (row 1) and back to the in-game menu on row 1.
        Emulator.key(Emulator.SOFT_LEFT);
        waitInGameMenu();
        moveTo(1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForInt(main, "state", 22, 2000);
        assertSame(Emulator.get(main, "optionsMenu"), Emulator.get(main, "items"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForInt(main, "state", 24, 2000);
        Emulator.waitForInt(main, "indexChosen", 1, 2000);

        // Restart (row 0) asks first; Yes starts the race again from the fade-in.
        moveTo(0);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForInt(main, "state", 26, 2000);
        Emulator.key(Emulator.FIRE);                    // Yes
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() == g;
            }
        }, 2000);
        int state = Emulator.getInt(g, "state");
        assertTrue("state " + state, state == 48 || state == 49);
        assertEquals(0, kart.distance);
        assertEquals(0, kart.speed);
        assertFalse(Kart.finished);
        assertEquals(0, GameCanvas.timeFinish);
        Emulator.waitForInt(g, "state", 49, 3000);

        // Quit (row 2) with the right soft key during the countdown; Yes leads to the main menu.
        Emulator.key(Emulator.SOFT_RIGHT);
        waitInGameMenu();
        Emulator.quitRace(main);
    }

    // ---------------------------------------------------------------------------------- slips

    /** Slip 1: resetting the records after a quit race must not bring back the dead race screen. */
    @Test
    public void resetRecordsAfterQuitRaceKeepsTheMenu() throws Exception {
        GameCanvas g = startRace(0);
        Emulator.key(Emulator.SOFT_LEFT);
        waitInGameMenu();
        Emulator.quitRace(main);

        menuSelect(2);                                  // Records
        Emulator.waitForInt(main, "state", 21, 2000);
        Emulator.key(Emulator.FIRE);                    // Reset
        Emulator.waitForInt(main, "state", 26, 2000);
        Emulator.key(Emulator.FIRE);                    // Yes
        Emulator.waitForInt(main, "state", 21, 2000);
        Thread.sleep(500);                              // a setCurrent would be processed by now
        assertSame(main, Emulator.current());
        assertEquals("5.00:00", Emulator.waitForRecord(g, 0, "Ace")[1]);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitMainMenu(main);
    }

    /** Slip 2: the next race on a track compares with the record just stored. */
    @Test
    public void nextRaceComparesWithTheNewRecord() throws Exception {
        GameCanvas g = startRace(2);                    // track 4, time trial
        Emulator.waitForInt(g, "state", 50, 8000);
        int first = finish(g);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() instanceof TextBox;
            }
        }, 5000);
        submit((TextBox) Emulator.current(), "First");
        waitSelection(g);

        startRace(2);
        assertEquals(first, Emulator.getInt(g, "trackRecord"));
        Emulator.waitForInt(g, "state", 50, 8000);
        drive(g, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return System.currentTimeMillis() - GameCanvas.raceStart > first + 1500;
            }
        }, 10000);
        int second = finish(g);
        assertTrue(second > first);
        List<String> panel = texts(g);
        assertTrue(panel.toString(), panel.contains(GameCanvas.formatTime(first)));
        assertFalse(panel.contains("New track record!"));

        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() instanceof TextBox || selection(g);
            }
        }, 5000);
        assertSame("no name prompt for a slower time", g, Emulator.current());
        assertArrayEquals(new Object[] {first, "First"}, storedRecord(4));
    }

    /** Two rivals close in front of the kart: the kart and its smoke are drawn once a frame. */
    @Test
    public void nearRivalsDrawTheKartOnce() throws Exception {
        TrackRenderer.screenWidth = TrackRenderer.screenHeight = 128;   // as layout() sets them
        Image screen = Image.createImage(128, 128);
        Graphics gr = screen.getGraphics();
        TrackRenderer track = new TrackRenderer((GameCanvas) Emulator.get(main, "gameScreen"), gr,
            DirectUtils.getDirectGraphics(gr), 0, true);
        Kart kart = new Kart(1);
        // Rivals 0 and 1 a quarter and a sixth of a column ahead: both bases lie below row 128.
        int[][] rivals = (int[][]) Emulator.get(track, "rivalData");
        rivals[0][1] = 0x4000;
        rivals[1][1] = 0x2A00;
        rivals[0][0] = rivals[1][0] = 0;
        int[][] smoke = (int[][]) Emulator.get(track, "smokeParticles");
        smoke[0][2] = 1000;
        track.setFrameStep(100);
        track.render(kart);
        assertTrue(rivals[0][3] > 128 && rivals[1][3] > 128);
        assertEquals(900, smoke[0][2]);
    }

    // -------------------------------------------------------------------------------- helpers

    /** Brings the game back to the main menu from wherever the last test left it. */
    @Before
    public void home() throws Exception {
        main = Emulator.launch();
        Emulator.release('2');                          // no key left held from a failed test
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Displayable d = Emulator.current();
            if (d == main) {
                int s = Emulator.getInt(main, "state");
                if (s == 20) {
                    return;
                } else if (s == 24) {
                    Emulator.key(Emulator.getInt(main, "indexChosen") != 2 ? Emulator.DOWN : Emulator.FIRE);
                } else if (s == 26) {
                    boolean quit = Emulator.getInt(main, "savedState") == 24
                        && Emulator.getInt(main, "confirmIndex") == 2;
                    Emulator.key(quit ? Emulator.FIRE : Emulator.SOFT_RIGHT);
                } else if (s > 20) {
                    Emulator.key(Emulator.SOFT_RIGHT);
                }
            } else if (d instanceof TextBox) {
                submit((TextBox) d, "x");
            } else if (d instanceof GameCanvas) {
                int s = Emulator.getInt(d, "state");
                if (s >= 48 && s <= 50) {
                    Emulator.key(Emulator.SOFT_LEFT);
                } else if (s == 55 || s == 57 || s == 65 || selection((GameCanvas) d)) {
                    Emulator.key(Emulator.SOFT_RIGHT);
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("cannot get back to the main menu from " + d);
            }
            Thread.sleep(300);
        }
    }

    /** From the main menu or the track selection: track country*2, time trial; returns in the countdown. */
    private static GameCanvas startRace(int country) throws Exception {
        if (!(Emulator.current() instanceof GameCanvas)) {
            menuSelect(0);
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() instanceof GameCanvas;
            }
        }, 5000);
        GameCanvas g = (GameCanvas) Emulator.current();
        waitSelection(g);
        for (int i = 0; i < country; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);                    // country
        Emulator.key(Emulator.FIRE);                    // row 0: time trial of its first track
        Emulator.waitForInt(g, "state", 49, 20000);
        return g;
    }

    /** Moves the kart (while racing) to the start of a column, as if it had driven there. */
    private static void jump(Kart kart, int column) {
        kart.lastDistance = kart.distance = column * 40 << 8;
    }

    /** Jumps to three columns before the finish and drives over it; returns the race time. */
    private static int finish(GameCanvas g) throws Exception {
        Object track = Emulator.get(Emulator.get(g, "trackRenderer"), "trackData");
        jump((Kart) Emulator.get(g, "kart"), Emulator.getInt(track, "streamPos") - 3);
        drive(g, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt(g, "state") == 55;
            }
        }, 20000);
        return Emulator.getInt(g, "time");
    }

    /** Accelerates, steering back towards the middle of the road, until c holds. */
    private static void drive(GameCanvas g, Emulator.Condition c, long ms) throws Exception {
        int last = '2';
        Emulator.press(last);
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            assertTrue("still driving after " + ms + " ms", System.currentTimeMillis() < end);
            Kart kart = (Kart) Emulator.get(g, "kart");
            int want = kart.offset > 400 ? '3' : kart.offset < -400 ? '1' : '2';
            if (want != last) {
                Emulator.press(want);
                last = want;
            }
            Thread.sleep(50);
        }
        Emulator.release(last);
    }

    /** GameCanvas back in the track selection, with the record handling done. */
    private static boolean selection(GameCanvas g) throws Exception {
        return Emulator.getInt(g, "state") == 80 && Emulator.getInt(g, "exitMode") == 0
            && Emulator.get(g, "scoreScreen") != null;
    }

    private static void waitSelection(GameCanvas g) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() == g && selection(g);
            }
        }, 8000);
    }

    private static void waitInGameMenu() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() == main && Emulator.getInt(main, "state") == 24;
            }
        }, 3000);
    }

    /** Main menu: moves to a row and selects it. */
    private static void menuSelect(int row) throws Exception {
        Emulator.waitMainMenu(main);
        moveTo(row);
        Emulator.key(Emulator.FIRE);
    }

    /** Moves the highlight of the current MainCanvas menu down to a row. */
    private static void moveTo(int row) throws Exception {
        while (Emulator.getInt(main, "indexChosen") != row) {
            int before = Emulator.getInt(main, "indexChosen");
            Emulator.key(Emulator.DOWN);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return Emulator.getInt(main, "indexChosen") != before;
                }
            }, 2000);
        }
    }

    /** Types a name into the name prompt and confirms it with its own Ok command. */
    private static void submit(TextBox box, String name) throws Exception {
        box.setString(name);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command ok = (Command) ((Vector) commands.invoke(box)).elementAt(0);
        assertEquals("Ok", ok.getLabel());
        // The game thread may not be waiting yet when the box shows, so the command is repeated
        // until the box goes away.
        for (int i = 0; i < 10 && Emulator.current() == box; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, box);
            try {
                Emulator.waitFor(new Emulator.Condition() {
                    public boolean holds() throws Exception {
                        return Emulator.current() != box;
                    }
                }, 1000);
            } catch (AssertionError e) {
                // try again
            }
        }
    }

    private static boolean endsWith(List<String> texts, String end) {
        for (String t : texts) {
            if (t.endsWith(end)) {
                return true;
            }
        }
        return false;
    }

    /** The time and name saved in RMS "pD" for a track: 18 collected flags, then 6 x (time, name). */
    private static Object[] storedRecord(int track) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(main.readRecord("pD")));
        in.skip(18);
        for (int i = 0; i < track; i++) {
            in.readInt();
            in.readUTF();
        }
        return new Object[] {in.readInt(), in.readUTF()};
    }

    /** The strings a canvas draws, painted once into a recording 128x128 image. */
    private static List<String> texts(Object canvas) throws Exception {
        final List<String> out = new ArrayList<String>();
        J2SEMutableImage image = new J2SEMutableImage(128, 128);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 128, 128);
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
                super.drawString(s, x, y, anchor);
            }
        };
        for (int i = 0; ; i++) {
            try {
                // GameCanvas.paint measures the frame rate every 4th frame and divides by the
                // milliseconds since the last measure, which can be 0 next to a real paint.
                canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, g);
                return out;
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (!(e.getCause() instanceof ArithmeticException) || i > 3) {
                    throw e;
                }
                out.clear();
                Thread.sleep(5);
            }
        }
    }
}
