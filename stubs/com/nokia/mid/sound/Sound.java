// Stand-in for Nokia's UI API (com.nokia.mid.*) for running the game under MicroEmulator.
package com.nokia.mid.sound;

/**
 * The phone's tone generator. It makes no sound: it keeps what it was given and whether it is
 * playing, and every call returns at once.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int type;
    private int frequency;
    private long duration;
    private int gain = 255;
    private int loop;
    private boolean playing;

    /** A sound from Nokia ringing-tone bytes; they are kept, not decoded. */
    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /** A beep of freq Hz lasting duration ms. */
    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
        frequency = freq;
        this.duration = duration;
    }

    /** Gain 0..255. */
    public void setGain(int gain) {
        this.gain = gain;
    }

    /** Plays loop times; 0 plays until stop. */
    public void play(int loop) {
        this.loop = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
