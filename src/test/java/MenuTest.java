/*
 * Drives the shared emulator's main canvas through its menus with key presses, reading and writing
 * its private fields by reflection through Emulator. Setup launches the game once and logs the
 * state sequence up to the main menu (state 20). Every test starts there on row 0 and must end
 * there, since all tests share one canvas and its static settings. States seen: 1 splash, 3 intro,
 * 20 main menu, 21 records, 22 options, 26 confirmation, 30 help, 31 about.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main canvas jobs: launch, menus, options, records, help and about. */
public class MenuTest {

    private static MainCanvas main;
    private static final List<Integer> launchStates = new ArrayList<Integer>();
    /**
     * Captured while state 3 is current, when the intro shows; the launch test checks them after
     * the menu appears.
     */
    private static boolean introImages;
    private static boolean jingle;

    @BeforeClass
    public static void launch() throws Exception {
        main = Emulator.launch();
        // Records each state the canvas passes through until the main menu shows.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                int s = Emulator.getInt(main, "state");
                // Only a change from the last logged state is added, so a state seen over several
                // 20 ms polls is listed once.
                if (launchStates.isEmpty() || launchStates.get(launchStates.size() - 1) != s) {
                    launchStates.add(s);
                }
                if (s == 3) {
                    introImages = Emulator.get(main, "backdrop") != null && Emulator.get(main, "icon") != null;
                    jingle = playing(2);
                }
                return s == 20;
            }
        }, 20000);
    }

    @Before
    public void onMainMenu() throws Exception {
        // A test that leaves the canvas elsewhere makes every later test fail here.
        assertEquals(20, Emulator.getInt(main, "state"));
        // Row 0 is forced so key moves start from a known row.
        Emulator.set(main, "indexChosen", 0);
    }

    private static boolean playing(int tone) throws Exception {
        return Emulator.tonePlaying(main, tone);
    }

    /** Back to the main menu, on the row that opened the screen. */
    private static void back(int row) throws Exception {
        // After the right soft key leaves a sub-screen, the menu should highlight the row that
        // opened it.
        key(Emulator.SOFT_RIGHT, "state", 20);
        Emulator.waitForInt(main, "indexChosen", row, 2000);
    }

    private static void key(int code, final String field, final int value) throws Exception {
        Emulator.key(code);
        Emulator.waitForInt(main, field, value, 2000);
    }

    private static String[] items() throws Exception {
        return (String[]) Emulator.get(main, "items");
    }

    @Test
    public void launchShowsSplashIntroThenMainMenu() throws Exception {
        int splash = launchStates.indexOf(1);
        int intro = launchStates.indexOf(3);
        int rows = launchStates.indexOf(4);
        // indexOf gives -1 for a state never logged, which fails the order check.
        assertTrue(launchStates.toString(), splash >= 0 && splash < intro && intro < rows);
        assertTrue(introImages);
        assertTrue(jingle);
        String[] menu = items();
        // The same array object, not a copy.
        assertSame(Emulator.get(main, "mainMenu"), menu);
        assertEquals(7, menu.length);
        for (int i = 0; i < menu.length; i++) {
            assertFalse(menu[i].equals(""));
        }
        assertTrue(((Boolean) Emulator.get(main, "leftSoftkey")).booleanValue());
        assertFalse(((Boolean) Emulator.get(main, "rightSoftkey")).booleanValue());
    }

    @Test
    public void menuMovesWrapsSkipsBlankRowsSelectsAndGoesBack() throws Exception {
        // From row 0, DOWN goes to 1 and UP back; UP on row 0 wraps to row 6, the last of 7, and
        // DOWN wraps back.
        key(Emulator.DOWN, "indexChosen", 1);
        key(Emulator.UP, "indexChosen", 0);
        key(Emulator.UP, "indexChosen", 6);
        key(Emulator.DOWN, "indexChosen", 0);

        Emulator.set(main, "indexChosen", 3);
        key(Emulator.FIRE, "state", 22);
        assertSame(Emulator.get(main, "optionsMenu"), items());
        Emulator.set(main, "indexChosen", 2);
        // Row 3 of the options is blank and is skipped both ways.
        key(Emulator.DOWN, "indexChosen", 4);
        key(Emulator.UP, "indexChosen", 2);
        back(3);

        Emulator.set(main, "indexChosen", 4);
        // The left soft key selects like FIRE: on row 4 it opens help (state 30).
        key(Emulator.SOFT_LEFT, "state", 30);
        back(4);
    }

    @Test
    public void optionsToggleSaveAndLoadAtStart() throws Exception {
        Emulator.set(main, "indexChosen", 3);
        key(Emulator.FIRE, "state", 22);
        // Each setting flips between 0 and 1, so 1 - before[row] is the expected value; the copy
        // restores memory at the end.
        int[] before = (int[]) MainCanvas.settings.clone();
        // Tone 2, the launch jingle, should still play, giving the sound toggle something to stop.
        assertTrue(playing(2));
        int[] rows = {0, 1, 2, 4};
        for (int i = 0; i < rows.length; i++) {
            final int row = rows[i];
            final int toggled = 1 - before[row];
            Emulator.set(main, "indexChosen", row);
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return MainCanvas.settings[row] == toggled;
                }
            }, 2000);
        }
        // Sound off stops what plays, and no tone starts while it is off.
        for (int t = 0; t < 4; t++) {
            assertFalse(playing(t));
        }
        // A request for tone 3 while sound is off must not start it.
        main.sound.playSound(3, 0);
        assertFalse(playing(3));

        key(Emulator.SOFT_RIGHT, "state", 20);
        int[] saved = (int[]) MainCanvas.settings.clone();
        // Leaving the options stores the settings in record store "rO", record 1, one int each in
        // array order.
        RecordStore store = RecordStore.openRecordStore("rO", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        for (int i = 0; i < saved.length; i++) {
            assertEquals(saved[i], in.readInt());
        }
        // The start reads them back.
        MainCanvas.settings = new int[] {1, 1, 1, 10, 1};
        java.lang.reflect.Method load = MainCanvas.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(main);
        assertArrayEquals(saved, MainCanvas.settings);
        MainCanvas.settings = before;
    }

    @Test
    public void recordsShowAndResetWithConfirmation() throws Exception {
        // A ScoreScreen built outside a race plants a record for track 1 and one collected item,
        // then saves them where the records screen reads.
        ScoreScreen scores = new ScoreScreen(main, null, 3, 128, 128, false);
        scores.bestTimes[1] = 61230;
        scores.recordNames[1] = "Bob";
        scores.collect(1, false, false);
        scores.save();

        Emulator.set(main, "indexChosen", 2);
        key(Emulator.FIRE, "state", 21);
        GameCanvas game = (GameCanvas) Emulator.get(main, "gameScreen");
        // 61230 ms shows as 1.01:23: 1 minute, 01 seconds, 23 hundredths.
        assertArrayEquals(new String[] {"Bob", "1.01:23"}, Emulator.waitForRecord(game, 1, "Bob"));

        // No keeps them.
        key(Emulator.FIRE, "state", 26);
        key(Emulator.SOFT_RIGHT, "state", 21);
        assertEquals("Bob", game.getRecords()[1][0]);

        // The left soft key opens the same confirmation that FIRE did.
        key(Emulator.SOFT_LEFT, "state", 26);
        assertEquals("Reset highscores?", Emulator.get(main, "confirmMessage"));
        // FIRE answers Yes; the screen must stay on the main canvas afterwards.
        key(Emulator.FIRE, "state", 21);
        assertSame(main, Emulator.current());
        Emulator.waitForRecord(game, 1, "Ace");
        String[][] records = game.getRecords();
        for (int i = 0; i < records.length; i++) {
            // Every track, not just the planted one, is back to the default name and time.
            assertArrayEquals(new String[] {"Ace", "5.00:00"}, records[i]);
        }
        // Progress is kept.
        assertEquals(1, new ScoreScreen(main, null, 3, 128, 128, false).countCollected(-1));
        back(2);
    }

    @Test
    public void helpAndAboutScroll() throws Exception {
        Emulator.set(main, "indexChosen", 4);
        key(Emulator.FIRE, "state", 30);
        String[] lines = (String[]) Emulator.get(main, "wrappedLines");
        assertTrue(lines.length > 5);
        // One DOWN scrolls by 9 pixels; UP returns to 0 and a second UP stays clamped there.
        key(Emulator.DOWN, "offset", -9);
        key(Emulator.UP, "offset", 0);
        key(Emulator.UP, "offset", 0);
        // More presses than lines push the offset to its floor, -(lines*9 - 45 + 10); with 20
        // lines that is -145.
        for (int i = 0; i < lines.length + 2; i++) {
            Emulator.key(Emulator.DOWN);
        }
        // The text stops with its last line in the box.
        Emulator.waitForInt(main, "offset", -(lines.length * 9 - 45 + 10), 2000);
        // Drawn one font height apart, the last line lies inside the text area (box 55 px high, less 2).
        int lineHeight = MainCanvas.font.getHeight();
        // Top of the last line: the offset plus one font height per line before it.
        int lastTop = Emulator.getInt(main, "offset") + (lines.length - 1) * lineHeight;
        assertTrue("last line at " + lastTop, lastTop >= 0 && lastTop + lineHeight <= 55 - 2);
        key(Emulator.SOFT_RIGHT, "state", 20);

        Emulator.set(main, "indexChosen", 5);
        key(Emulator.FIRE, "state", 31);
        assertTrue(((String) Emulator.get(main, "aboutText")).startsWith("Kart Version 1.0.0"));
        // Opening about starts at offset 0 whatever help left behind.
        assertEquals(0, Emulator.getInt(main, "offset"));
        back(5);
    }

    @Test
    public void wrappingWithoutBreakMarkersKeepsWholeWords() throws Exception {
        // wrapText is private, so it is called by reflection; its lines land in wrappedLines.
        java.lang.reflect.Method wrap = MainCanvas.class.getDeclaredMethod("wrapText",
            String.class, int.class, javax.microedition.lcdui.Font.class);
        wrap.setAccessible(true);
        // The word after the last space is not appended (the method's rule), so "end" is dropped.
        wrap.invoke(main, "alpha bravo charlie delta echo foxtrot golf hotel end", 60, MainCanvas.font);
        String[] lines = (String[]) Emulator.get(main, "wrappedLines");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]);
        }
        // Spaces stay at line ends and the joined lines match the input up to its last space, so
        // no word is split.
        assertEquals("alpha bravo charlie delta echo foxtrot golf hotel ", all.toString());
        // A 60-pixel width must force at least one break.
        assertTrue(lines.length > 1);
    }
}
