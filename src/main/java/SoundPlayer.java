import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Sound loader and player.
 */
public final class SoundPlayer {
														// The sound bank
	private Sound sounds[];

	public SoundPlayer() {
		loadSounds();
	}

														// Loads the sounds from
														// the data file
	public void loadSounds() {
		try {
			// This only supplies a Class of the suite; the path is absolute.
			InputStream is = getClass().getResourceAsStream(
				"/d.b");
			// The four tones follow each other at a fixed offset, so their order and lengths must
			// match the file.
			readBytes(is, 2780);
			sounds = new Sound[4];
			sounds[0] = new Sound(readBytes(is, 17),
				Sound.FORMAT_TONE);
			sounds[1] = new Sound(readBytes(is, 19),
				Sound.FORMAT_TONE);
			sounds[2] = new Sound(readBytes(is, 126),
				Sound.FORMAT_TONE);
			sounds[3] = new Sound(readBytes(is, 121),
				Sound.FORMAT_TONE);
			is.close();
		} catch (Exception ex) {
		}
	}

														// Plays a specified
														// sound from the bank
	public void playSound(int soundID, int loopCount) {
		if (sounds == null) {
			return;
		}

		// Sound plays only when the first setting is non-zero. Errors, including an empty slot,
		// are swallowed.
		if (MainCanvas.settings[0] != 0) {
			try {
				sounds[soundID].play(loopCount);
			} catch (Exception ex) {
			}
		}
	}

	public void stopSounds() {
		if (sounds == null) {
			return;
		}
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				sounds[i].stop();
			}
		}
	}

														// Reads size bytes into
														// an array
	private byte[] readBytes(InputStream is, int size) {
		byte data[] = new byte[size];

		try {
			new DataInputStream(is).readFully(data);
		} catch (Exception ex) {
			return null;
		}

		return data;
	}
}
