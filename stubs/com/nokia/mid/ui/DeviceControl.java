// Stand-in for Nokia's UI API (com.nokia.mid.*) for running the game under MicroEmulator.
package com.nokia.mid.ui;

/**
 * The phone's backlight and vibrator. The PC has neither, so the calls only record what was
 * asked for and return at once.
 */
public class DeviceControl {
    private static int lightLevel = 100;
    private static int vibraFrequency;
    private static long vibraDuration;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraFrequency = freq;
        vibraDuration = duration;
    }

    public static void stopVibra() {
        vibraDuration = 0;
    }
}
