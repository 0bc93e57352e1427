import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: track selection, intro, race and result screens.
 */
public class GameCanvas extends FullCanvas {
														// Display of the midlet
	private Display display;
														// Main canvas object
	private MainCanvas mainCanvas;
														// Screen resolution
	private int width, height, middleX, middleY;
														// Image handed to the
														// pause screen
	private Image offScreenBuffer;
														// Graphics of the
														// current paint call
	private Graphics screenGraphics;
														// DirectGraphics instance
	private DirectGraphics dg;
														// Scores/records screen
	private ScoreScreen scoreScreen;
														// Track to drive
	private TrackRenderer trackRenderer;
														// Player's kart
	private Kart kart;
														// Frames shown since the
														// race was reset
	private int framesShown = 0;
														// Measured speed * 256
	private int speed = 0;
														// Time stamp of last
														// speed measurement
	private long lastMeasureTime;
														// Time stamp of pause
														// occurred
	private long timePause;
														// Distance driven
	public static int distance = 0;
														// Total frames shown
	public static int frameCount = 0;
														// Game state
	private int state = 0;
														// Race start time stamp
	public static long raceStart;
														// Time stamp of crossing
														// the finish line
	public static long timeFinish;
														// Time stamp of the
														// scrolling end text
	public static long timer;
														// Race time achieved
	private int time, raceTime[];
	private String racerName[];
														// Record of the current
														// track
	private int trackRecord;
														// Last key pressed
	private int key;
														// Game thread state
	private boolean running, paused;
														// Source of randomness
	private static Random generator
		= new Random(System.currentTimeMillis());
														// Intro animation frame
	private byte frames;
														// Driver's note lines
	private String drivernote[] = new String[4];
														// Countdown ticks played
	private byte ticks;
														// Difficulty
	public int difficulty;
														// Non-zero: return to the
														// track selection after
														// the race
	private int exitMode;
														// Set once a key was
														// pressed in the track
														// selection
	private boolean cheat;
	private boolean masterTrial;
														// Last country chosen
	private byte lastCountry;
														// Current driver
	private byte currentDriver;
														// Track number
	private byte trackID;
														// Competition standing
	private byte pos;
														// Tracks collected
	private byte tracks;
														// Tracks collected in the
														// current country
	private byte countryTracks;
														// Time to beat (0 = none)
	private int timeToBeat;
														// Race against rivals?
	private boolean rivalRace;
														// Key pressed during the
														// countdown
	private boolean countdownKey;
														// Displayed speed
	private int displaySpeed = 0;
	private int reserved = 0;

														// Random non-negative
														// number
	public static int nextRandom() {
		// The unsigned shift clears the sign bit, so the result is always between 0 and 2^31-1.
		return generator.nextInt() >>> 1;
	}

	public GameCanvas(Display display, MainCanvas mainCanvas) {
		this.display = display;
		this.mainCanvas = mainCanvas;
		initRecords();
	}
														// Initialize the records
														// table
	public void initRecords() {
		// loadRecords creates a score screen when none exists; one made only for loading is
		// dropped again.
		boolean snull = scoreScreen == null;

		loadRecords();
		if (snull) {
			scoreScreen = null;
		}
	}

	public void showNotify() {
		paused = false;
		// Both time stamps move forward by the time spent hidden, so neither the race clock nor
		// the next speed measurement counts the pause.
		long pauseTime = System.currentTimeMillis() - timePause;
		lastMeasureTime += pauseTime;
		raceStart += pauseTime;
	}

	public void hideNotify() {
		paused = true;
		timePause = System.currentTimeMillis();
	}

	public void layout() {
		width = getWidth();
		height = getHeight();
		middleX = width >> 1;
		middleY = height >> 1;
		TrackRenderer.screenWidth = width;
		TrackRenderer.screenHeight = height;
		setState(80);
	}

	public void reset() {
		state = 0;
		running = false;
		if (trackRenderer != null) {
			trackRenderer.release();
		}
		trackRenderer = null;
		if (kart != null) {
			kart.release();
		}
		kart = null;
		loadRecords();
		scoreScreen = null;
	}
														// Reset race
														// parameters
	public void resetRace() {
		if (kart != null) {
			kart.reset();
		}
		if (trackRenderer != null) {
			trackRenderer.reset();
		}
		timeFinish = 0;
		raceStart = 0;
		lastMeasureTime = 0;
		frameCount = 0;
		framesShown = 0;
		// State 421 must survive, because setState checks it after this call to go on to the end
		// texts.
		if (state != 421) {
			state = 48;
		}
		countdownKey = false;
		ticks = 0;
	}
														// Main thread loop
	public void runRace() {
		paused = false;
		running = true;
		frames = 0;
		exitMode = 0;
														// Wait in the track
														// selection
		while (state == 80 && running) {
			try {
				repaintAndYield();
			} catch (Exception ex) {
			}
		}
		// resetRace would overwrite state 57 with 48, so the state chosen during the selection is
		// saved and restored.
		int showScreen = state;
		resetRace();
		state = showScreen;
		mainCanvas.sound.stopSounds();

		while (running) {
			// Key presses on the event thread can release the track and kart (setState(60)); the
			// lock keeps that from happening in the middle of a frame.
			synchronized (this) {
				if (speed != 0
					&& (state == 50 || state == 57 || state == 65)) {
															// Start the race clock
					if (raceStart == 0) {
						raceStart = System.currentTimeMillis();
					}
					// speed is frames per second * 256, so 786432 / speed is 3072 / fps. At 20 fps:
					// 786432 / 5120 = 153, and 153 * 3172 >> 8 = 1895 per frame, so distance per
					// second stays about the same at any frame rate.
					distance += speed == 0 ? 3172 : (786432 / speed * 3172) >> 8;
					if (kart != null) {
						handleKeys();
					}
															// Animate the road
					trackRenderer.setFrameStep(786432 / speed);
					if (kart != null) {
						trackRenderer.update(kart);
						kart.setDelta(786432 / speed);
						// The finish time and position are taken only once, on the first frame the
						// kart reports 1.
						if (kart.update(trackRenderer) == 1 && timeFinish == 0) {
							pos = (byte) trackRenderer.rivalsAhead;
							timeFinish = System.currentTimeMillis();
							time = (int) (timeFinish - raceStart);
						}
					}
				}
			}
			repaintAndYield();
			framesShown++;
			frameCount++;
			// The countdown starts after 12 frames, once the 8-frame fade-in is over; raceStart
			// then holds the countdown start.
			if (state == 48 && framesShown == 12) {
				setState(49);
				raceStart = System.currentTimeMillis();
			} else if (state == 49) {
														// Countdown
				if (System.currentTimeMillis() - raceStart >= 4500) {
					mainCanvas.sound.playSound(1, 1);
					raceStart = System.currentTimeMillis();
					setState(50);
				} else if (System.currentTimeMillis() - raceStart
					> (ticks * 1000 + 1500)) {
					mainCanvas.sound.playSound(0, 1);
					ticks++;
				}
			} else if (state == 50) {
				if (Kart.finished) {
					setState(55);
				}
			}

			// Every 16 frames the backlight is switched on again when that setting is non-zero.
			if (MainCanvas.settings[2] != 0 && (framesShown & 0xF) == 0) {
				DeviceControl.setLights(0, 100);
			}
														// If the game is paused
			while (paused) {
				try {
					Thread.sleep(62);
				} catch (Exception exception) {
				}
				mainCanvas.refresh();
			}
		}
														// Finished; return to
														// the track selection
		if (exitMode != 0) {
			// Kept before setState(80), which clears timeToBeat.
			int gotoTime = timeToBeat;
			setState(80);
														// Record time achieved?
			if (time < trackRecord) {
				String s = scoreScreen.promptName();
				trackRecord = time;
				scoreScreen.bestTimes[trackID] = trackRecord;
				scoreScreen.recordNames[trackID] = s;
				scoreScreen.save();
				loadRecords();
			}
														// Track won?
			if (pos == 0
				|| (gotoTime != 0 && time < gotoTime)) {
				scoreScreen.collect(trackID, rivalRace, masterTrial);
			}
			// Runs again from the track selection; this call returns only when the player leaves
			// it.
			runRace();
		}
														// Release resources
		trackRenderer = null;
		kart = null;
		scoreScreen = null;
	}
														// Repaint the screen
	public synchronized void paint(Graphics graphics) {
		screenGraphics = graphics;
		dg = DirectUtils.getDirectGraphics(graphics);
		if (trackRenderer != null) {
			trackRenderer.graphics = graphics;
			trackRenderer.directGraphics = dg;
		}
		// State 0 has nothing to draw, and nothing is drawn while the canvas is hidden.
		if (state == 0 || paused) {
			return;
		}

		// These states cover the whole screen themselves. 420 and 421 rely on a translucent fill,
		// so the screen is not cleared.
		if (state != 420 && state != 421 && state != 55
			&& state != 57 && state != 65) {
			screenGraphics.setClip(0, 0, width, height);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, width, height);
		}

		switch (state) {
		case 48:
		case 49:
		case 50:
		case 55:
		case 57:
		case 65:
			{
														// Render the track
				if (state != 57 && state != 65) {
					trackRenderer.render(kart);
				} else {
					trackRenderer.render(null);
				}
				screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
														// Draw dashboard
				if ((raceStart != 0 || state == 48)
					&& state != 57 && state != 65) {
														// Time elapsed
					int t = (int) (System.currentTimeMillis() - raceStart);
					// Outside state 50 the clock shows zero; after the finish it stays at the
					// finish time.
					if (state != 50) {
						t = 0;
					} else if (timeFinish != 0) {
						t = (int) (timeFinish - raceStart);
					}
					kart.drawDashboard(screenGraphics, dg, width,
						height, t);
				}
														// Measure speed every
														// fourth frame
				if ((framesShown & 3) == 0) {
					// Four frames in 200 ms give (4 * 1000 << 8) / 200 = 5120, shown as 20.
					displaySpeed = measureSpeed(4) >> 8;
				}
														// Fade in
				if (state == 48 && framesShown < 8) {
					// Alpha falls by 32 per frame, from 255 at frame 0 to 31 at frame 7.
					dg.setARGBColor((255 - (framesShown << 5)) << 24);
					screenGraphics.fillRect(0, 0, width, height);
				} else if (state == 55) {
														// Race finished
					dg.setARGBColor(0xA0400000);
					screenGraphics.fillRect(10, 20, width - 20, height - 40);
					screenGraphics.setColor(0xFF000000);
					screenGraphics.drawRect(10, 20, width - 20, height - 40);
														// Blinking "press any
														// key"
					if ((frameCount & 1) == 0) {
						mainCanvas.drawText(screenGraphics, MainCanvas.pressAnyKey,
							middleX, height - 1, 33);
					}

					// A positive timeToBeat means the race is against a time to beat, not for
					// position.
					String s = timeToBeat > 0
						? (time < timeToBeat ? "You made it!" : "Sorry, too slow.")
						: (pos == 0 ? "You are number one!" : "You need practise.");

					String lines[] = {
						"Finish", "", "Your time:", formatTime(time),
						"", "Record:", formatTime(trackRecord),
						time < trackRecord ? "New track record!" : "", s};
														// Draw outlined strings
					int y = 24;
					for (int i = 0; i < lines.length; i++) {
						screenGraphics.setColor(0xFF000000);
						// Drawing black one pixel off in four directions outlines the text.
						screenGraphics.drawString(lines[i], middleX - 1, y, 0x11);
						screenGraphics.drawString(lines[i], middleX, y - 1, 0x11);
						screenGraphics.drawString(lines[i], middleX + 1, y, 0x11);
						screenGraphics.drawString(lines[i], middleX, y + 1, 0x11);
						// Lines 2, 5 and 8 are the headings and the verdict, drawn orange.
						screenGraphics.setColor(i % 3 == 2
							? 0xFFFFA700 : 0xFFFFFFFF);
						screenGraphics.drawString(lines[i], middleX, y, 0x11);
						y += 9;
					}
				} else if (state == 57 || state == 65) {
														// End texts
					String lines[] = {
						"Congratulations! You own the highway. It's time to go to the next country.",
						"Congratulations! You have conquered the highways of the world. Now let's see you beat the best recorded times of Highway Racer masters in the Master Challenge!",
						"Impressive! You have beaten the Highway Racer master records! Team Redline salutes you."};
					int i = 0;
					// On the 12th collected track the second text follows the first (state 65); the
					// third belongs to the 18th.
					if (state == 65) {
						i = 1;
					} else if (tracks + 1 == 18) {
						i = 2;
					}
														// Scroll the text from
														// right to left
					mainCanvas.drawText(screenGraphics, lines[i],
						(int) (width - ((System.currentTimeMillis() - timer) / 55)), 10, 20);
				}
														// Start lights
				if (state != 49 && state != 50) {
					break;
				}
				int t = (int) (System.currentTimeMillis() - raceStart);
				if (state == 50) {
					// In state 50, raceStart was reset at 4500 ms, so adding 4500 keeps the light
					// timing continuous; the lights leave 1.5 s after the start.
					t += 4500;
				}
				if (t < 6000) {
					drawStartLights(screenGraphics, t);
				}
				break;
			}

		case 80:
														// Show scorescreen
			if (scoreScreen != null) {
				scoreScreen.paint(screenGraphics);
			}
			break;

		case 420:
		case 421:
			dg.setARGBColor(
				(frames == 0 ? 0xFF000000 : 0x2A000000));
			screenGraphics.fillRect(0, 0, width, height);
			screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
														// Draw driver information
			if (state == 420) {
				String name = "Spike";
				if (currentDriver == 1) {
					name = "Chase";
				} else if (currentDriver == 2) {
					name = "Miko";
				}
				screenGraphics.setColor(0xFFFFA700);
				screenGraphics.drawString("Driver: " + name, middleX, 5, 0x11);
				screenGraphics.setColor(0xFFFFFFFF);
				for (int j = 0; j < drivernote.length; j++) {
					screenGraphics.drawString(drivernote[j], middleX,
						20 + j * 9, 0x11);
				}
			}
														// Draw the rotating
														// triangle
			int theta = frames++ << 5;
			dg.fillTriangle(
				middleX,
				height - (middleY >> 2) - 6,
				middleX + (Trig.cos[theta % 360] >> 12),
				height - (middleY >> 2) - (Trig.sin[theta % 360] >> 12) - 6,
				middleX + (Trig.cos[(theta + 32) % 360] >> 12),
				height - (middleY >> 2) - (Trig.sin[(theta + 32) % 360] >> 12)
				- 6, 0xFFFF0000);
			break;
		}
	}
														// Draw the start lights
	private void drawStartLights(Graphics graphics, int i)
	{
														// Slide in and out
		int value = 0;
		int ii = i;
		// The housing slides in from x = -32 during the first 500 ms and back out after 5500 ms;
		// at 250 ms value is -16.
		if (i < 500 || i > 5500) {
			if (ii > 5500) {
				ii = 500 - (ii - 5500);
			}
			value = -32 + (ii * 32 / 500);
		}
														// Draw the housing
		graphics.setColor(0xFF000000);
		graphics.fillRect(value + 2, 32, 16, 50);
		graphics.fillRect(value, 42, 2, 2);
		graphics.fillRect(value, 70, 2, 2);
														// Draw the dark lights
		for (int j = 0; j < 4; j++) {
			if (j < 3) {
				graphics.setColor(0xFF440000);
				graphics.fillArc(value + 6, 35 + j * 12, 8, 8, 0, 360);
			} else {
				graphics.setColor(0xFF004400);
				graphics.fillArc(value + 6, 35 + j * 12, 8, 8, 0, 360);
			}
		}
														// Draw the lit lights
		for (int j = 0; j < (i - 500) / 1000; j++) {
			if (j < 3) {
				graphics.setColor(0xFFFF0000);
				graphics.fillArc(value + 6, 35 + j * 12, 8, 8, 0, 360);
			} else if (j == 3) {
				graphics.setColor(0xFF00FF00);
				graphics.fillArc(value + 6, 35 + j * 12, 8, 8, 0, 360);
			}
		}
	}
														// Load the driver note
														// for driver
	private void loadDriverNotes(int driverID) {
		try {
			// Driver notes are four UTF strings per driver, after a fixed offset; earlier drivers'
			// strings are skipped. Any failure leaves the previous notes.
			DataInputStream dis
				= new DataInputStream(getClass().getResourceAsStream("/d.b"));
			dis.skip(4227l);
			for (int i = 0; i < driverID * 4; i++) {
				dis.readUTF();
			}
			for (int i = 0; i < 4; i++) {
				drivernote[i] = dis.readUTF();
			}
			dis.close();
		} catch (Exception ex) {
		}
	}
														// Format the time as
														// M.SS:HH
	public static String formatTime(int time)
	{
														// The minutes
		StringBuffer result = new StringBuffer(Integer.toString((time / 60000)));
		result.append('.');
														// The seconds
		result.append((time / 1000 % 60) / 10);
		result.append(time / 1000 % 10);
		result.append(':');
														// The hundredths
		result.append((time / 10 % 100) / 10);
		result.append(time / 10 % 10);

		return result.toString();
	}

														// Repaint the screen
	public void repaintAndYield() {
		repaint();
		serviceRepaints();
		// A frame lasts at least 50 ms, as on the phone: on a faster host 786432 / speed
		// would round down to no movement, and measureSpeed would divide by zero.
		try {
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}

														// Measures frames per
														// second * 256
	private int measureSpeed(int framesCounted) {
		// The parameter is the frame count since the last call. The result also sets the field
		// used to scale road movement.
		int result = ((framesCounted * 1000) << 8) / (int) (System.currentTimeMillis()
			- lastMeasureTime);
		lastMeasureTime = System.currentTimeMillis();
		this.speed = result;
		return result;
	}
														// Change the game state
	private synchronized void setState(int s) {
		// 47 and 48 show an intro screen while the kart and track load. 47 then goes straight to
		// the end texts.
		if (s == 47 || s == 48) {
			if (s == 47) {
				state = 421;
			} else {
				state = 420;
			}
			loadDriverNotes(currentDriver);
			// The intro is painted before the loading begins.
			repaintAndYield();
														// Create kart and track
			kart = new Kart(currentDriver + 1);
			trackRenderer = new TrackRenderer(this, screenGraphics,
				dg, trackID, rivalRace);
			resetRace();

			if (state == 421) {
				setState(57);
				return;
			}
		} else if (s == 57) {
			kart.release();
			kart = null;
			trackRenderer.loadBikeSprites(currentDriver);
			timer = System.currentTimeMillis();
		} else if (s == 65) {
			// The second end text scrolls in from the right edge too.
			timer = System.currentTimeMillis();
		} else if (s == 60) {
			if (trackRenderer != null) {
				trackRenderer.release();
			}
			if (kart != null) {
				kart.release();
			}
			trackRenderer = null;
			kart = null;
			running = false;
			// Ending the loop returns to the track selection, unless all 18 tracks are collected.
			if (tracks == 18) {
				exitMode = 0;
			} else if (!cheat) {
				exitMode = 1;
			} else {
				exitMode = 2;
			}
		} else if (s == 80) {
			scoreScreen = new ScoreScreen(mainCanvas, display,
				difficulty == 0 ? 3 : 5, getWidth(), getHeight(), true);
			mainCanvas.sound.loadSounds();
			timeToBeat = 0;
			loadRecords();
		}
		state = s;
	}
														// For handling keypad
														// button presses
	public void keyPressed(int key) {
		if (state == 80) {
														// Track selection
			if (scoreScreen != null) {
				// Set by any key in the selection.
				cheat = true;

				// -1 leaves the game loop, 0 only redraws, 1 starts the chosen track.
				switch (scoreScreen.handleKey(key)) {
				case -1:
					loadRecords();
					scoreScreen.release();
					scoreScreen = null;
					running = false;
					break;
				case 0:
					repaintAndYield();
					break;
				case 1:
														// Track selected
					lastCountry = (byte) scoreScreen.country;
					trackID = (byte) scoreScreen.selection;
					currentDriver = (byte) scoreScreen.country;
					rivalRace = scoreScreen.rivalRace;
					masterTrial = scoreScreen.masterTrial;
					// Races against rivals have no time to beat.
					if (!rivalRace) {
						timeToBeat = scoreScreen.getScore();
					} else {
						timeToBeat = 0;
					}
					tracks = (byte) scoreScreen.countCollected(-1);
					countryTracks = (byte) scoreScreen.countCollected(scoreScreen.country);
					scoreScreen.release();
					scoreScreen = null;
					// The record is kept before the table is dropped; loadRecords builds it again.
					trackRecord = raceTime[trackID];
					raceTime = null;
					racerName = null;
					if (!cheat && tracks == 12) {
						setState(47);
					} else {
						setState(48);
					}
					break;
				}
			}
			return;
		}
														// Soft keys open the
														// pause screen
		if ((key == -6 || key == -7)
			&& (state != 55
			&& state != 57
			&& state != 65)) {
			mainCanvas.showInGameMenu(offScreenBuffer, this);
			return;
		}

		switch (state) {
		case 49:
			// Flags a key held from the countdown, so handleKeys ignores it for the first second.
			countdownKey = true;
														// Store key for later
														// read
			this.key = key;
			break;
		case 50:
			this.key = key;
			break;
		case 55:
														// Track won?
			if (pos == 0 || (timeToBeat != 0
				&& time < timeToBeat)) {
				if (tracks > 0) {
					if (tracks + 1 == 12 || tracks + 1 == 18
						|| (countryTracks + 1 & 3) == 0) {
														// End texts
						setState(57);
					} else {
						setState(60);
					}
				} else {
					setState(60);
				}
			} else {
				setState(60);
			}
			break;
		case 57:
		case 65:
			if (state == 65) {
				setState(60);
			} else {
				// After the first end text on the 12th track, the second one follows.
				if (tracks + 1 == 12) {
					setState(65);
				} else {
					setState(60);
				}
			}
			break;
		}
	}

	public void keyReleased(int key)
	{
		// Releasing any key stops steering, accelerating and braking.
		this.key = 0;
	}

														// Steer the kart with
														// the last key pressed
	private void handleKeys()
	{
		if (!kart.running)
		{
			return;
		}
														// Ignore keys pressed in
														// the countdown for a
														// second
		if (countdownKey && System.currentTimeMillis() - raceStart < 1000)
		{
			return;
		}

		countdownKey = false;
														// Convert game action if
														// needed
		if (key < 0)
		{
			switch (getGameAction(key))
			{
			case UP:
				key = '2';
				break;
			case LEFT:
				key = '4';
				break;
			case RIGHT:
				key = '6';
				break;
			case DOWN:
				key = '8';
				break;
			}
		}
		switch (key)
		{
		case '1':
			kart.accelerate();
			kart.steer(1);
			break;
		case '2':
			kart.accelerate();
			break;
		case '3':
			kart.accelerate();
			kart.steer(2);
			break;
		case '4':
			kart.steer(1);
			break;
		case '6':
			kart.steer(2);
			break;
		case '7':
			kart.brake();
			kart.steer(1);
			break;
		case '8':
			kart.brake();
			break;
		case '9':
			kart.brake();
			kart.steer(2);
			break;
		}
	}

	private void loadRecords()
	{
														// Load records from
														// persistent storage
		if (scoreScreen == null)
		{
			scoreScreen = new ScoreScreen(mainCanvas, display, 3, getWidth(),
				getHeight(), false);
		}
		// Six records are copied; getRecords needs this table, which is cleared after a track is
		// chosen.
		raceTime = new int[6];
		racerName = new String[raceTime.length];
		for (int i = 0; i < raceTime.length; i++)
		{
			raceTime[i] = scoreScreen.bestTimes[i];
			racerName[i] = scoreScreen.recordNames[i];
		}
	}
														// Return records and
														// their owner's names
	public String[][] getRecords()
	{
		return new String[][] {{racerName[0], formatTime(raceTime[0])},
		{racerName[1], formatTime(raceTime[1])},
		{racerName[2], formatTime(raceTime[2])},
		{racerName[3], formatTime(raceTime[3])},
		{racerName[4], formatTime(raceTime[4])},
		{racerName[5], formatTime(raceTime[5])}};
	}

	public void resetRecords()
	{
		if (scoreScreen == null)
		{
			scoreScreen = new ScoreScreen(mainCanvas, display, 1, getWidth(),
				getHeight(), false);
		}
		// scoreScreen is not null here, so initRecords keeps it until the next line.
		scoreScreen.reset(true);
		initRecords();
		scoreScreen = null;
	}
}
