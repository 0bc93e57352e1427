import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit with confirmation ends the MIDlet (a JVM of its own, since the MIDlet is gone after). */
public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        final MainCanvas main = Emulator.launch();
        Emulator.waitForInt(main, "state", 20, 20000);
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.set(main, "indexChosen", 6);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForInt(main, "state", 26, 2000);

        // No returns to the menu and the MIDlet runs on.
        Emulator.set(main, "indexChosen", 1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForInt(main, "state", 20, 2000);
        assertEquals(6, Emulator.getInt(main, "indexChosen"));
        assertSame(midlet, MIDletBridge.getMIDletContext(midlet).getMIDlet());

        Emulator.key(Emulator.FIRE);
        Emulator.waitForInt(main, "state", 26, 2000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(main, "thread") == null && MIDletBridge.getMIDletContext(midlet) == null;
            }
        }, 2000);
    }
}
