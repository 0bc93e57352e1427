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
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForInt(main, "state", 20, 2000);
        Emulator.waitForInt(main, "indexChosen", 6, 2000);
        assertSame(midlet, MIDletBridge.getMIDletContext(midlet).getMIDlet());

        Emulator.key(Emulator.FIRE);
        Emulator.waitForInt(main, "state", 26, 2000);
        // Only pressed: the MIDlet may be gone before a release.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(main, "thread") == null && MIDletBridge.getMIDletContext(midlet) == null;
            }
        }, 2000);
    }
}
