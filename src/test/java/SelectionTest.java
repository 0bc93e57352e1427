import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start a game: driver and country selection, track and mode selection, and the unlock cheat. */
public class SelectionTest {

    private static MainCanvas main;
    private GameCanvas game;
    private ScoreScreen selection;

    @BeforeClass
    public static void launch() throws Exception {
        main = Emulator.launch();
    }

    /** Starts a game with no progress stored, on the driver selection. */
    @Before
    public void startGame() throws Exception {
        Emulator.waitForInt(main, "state", 20, 20000);
        try {
            RecordStore.deleteRecordStore("pD");
        } catch (Exception e) {
            // none stored yet
        }
        Emulator.set(main, "indexChosen", 0);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameCanvas;
            }
        }, 10000);
        game = (GameCanvas) Emulator.current();
        Emulator.waitForInt(game, "state", 80, 5000);
        selection = (ScoreScreen) Emulator.get(game, "scoreScreen");
        assertEquals(0, selection.countCollected(-1));
    }

    private void key(int code, String field, int value) throws Exception {
        Emulator.key(code);
        Emulator.waitForInt(selection, field, value, 3000);
    }

    /** Picks the row, checks the race it starts, then quits it through the in-game menu. */
    private void race(int track, boolean rivals, int timeToBeat) throws Exception {
        key(Emulator.FIRE, "selection", track);
        Emulator.waitForInt(game, "state", 49, 10000);
        assertEquals(track, Emulator.getInt(game, "trackID"));
        assertEquals(rivals, Emulator.get(game, "rivalRace"));
        assertEquals(timeToBeat, Emulator.getInt(game, "timeToBeat"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForInt(main, "state", 24, 3000);
        Emulator.quitRace(main);
    }

    @Test
    public void driverThenTrackAndModeWithLockedRowsSkipped() throws Exception {
        // The menu music plays from the start of the selection.
        assertTrue(Emulator.tonePlaying(main, 3));
        key(Emulator.DOWN, "row", 1);
        key(Emulator.UP, "row", 0);
        key(Emulator.UP, "row", 2);
        key(Emulator.SOFT_LEFT, "mode", 4);
        Emulator.waitForInt(selection, "country", 2, 2000);
        // Only the first row of a country is open at the start.
        key(Emulator.DOWN, "row", 0);
        key(Emulator.SOFT_RIGHT, "mode", 3);
        Emulator.waitForInt(selection, "row", 2, 2000);

        // Winning the time trial of a track opens its race against the rivals.
        selection.collect(4, false, false);
        key(Emulator.FIRE, "mode", 4);
        key(Emulator.DOWN, "row", 1);
        key(Emulator.DOWN, "row", 0);
        key(Emulator.UP, "row", 1);
        race(4, true, 0);
    }

    @Test
    public void backFromTheDriverSelectionReturnsToTheMainMenu() throws Exception {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForInt(main, "state", 20, 5000);
        assertSame(main, Emulator.current());
        assertFalse(((Boolean) Emulator.get(game, "running")).booleanValue());
    }

    @Test
    public void cheatUnlocksAllTracksAndTheMasterMode() throws Exception {
        // A '#' after fewer than five '0' only resets the count.
        for (int i = 0; i < 4; i++) {
            Emulator.key('0');
        }
        key('#', "cheat", 0);
        assertEquals(0, selection.countCollected(-1));
        for (int i = 0; i < 5; i++) {
            Emulator.key('0');
        }
        Emulator.key('#');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return selection.countCollected(-1) == 18;
            }
        }, 5000);

        // Six rows per country now, the third of each track the master time trial.
        key(Emulator.SOFT_LEFT, "mode", 4);
        for (int i = 1; i <= 5; i++) {
            key(Emulator.DOWN, "row", i);
        }
        key(Emulator.DOWN, "row", 0);
        key(Emulator.DOWN, "row", 1);
        key(Emulator.DOWN, "row", 2);
        race(0, false, 107000);
    }
}
