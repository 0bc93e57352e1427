// Stand-in for Nokia's UI API (com.nokia.mid.*) for running the game under MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. MicroEmulator delivers the soft keys of a full-screen
 * Canvas to keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        // Before any size is read: MicroEmulator caches getWidth/getHeight on the first call.
        setFullScreenMode(true);
    }
}
