/*
 * Runs a pseudo-3D racing game on a MIDP Canvas. runGameLoop drives a state machine over the int
 * state field, advancing physics, rivals, the countdown and screen slides each tick, while paint
 * draws the current state into an off-screen back buffer and copies it to the screen at
 * offsetX/offsetY. Key events mostly set driving flags or switch state, which the loop and paint
 * then act on. Race progress is kept in fixed point scaled by 256, and the road lines, roadside
 * objects and rivals are projected with the same 1/z perspective. Best times for one tournament
 * row and three track rows are loaded from and saved to records, and each row is pre-rendered into
 * an image; initGraphics must run before runGameLoop because it creates the buffer, images and
 * tables both use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RacerCanvas extends Canvas {
    private static final boolean DEBUG_ENABLED = false;
    private static final String RECORD_STORE_NAME = "RacerHS";
    private static final String PLAYER_NAME_KEY = "PN";
    /**
     * Number of rivals startTrack creates in tournament mode; with the player this gives places 1
     * to 5.
     */
    private static final int RIVAL_COUNT = 4;
    /**
     * Graphics.TOP | Graphics.LEFT (16 + 4), the anchor used for every top-left placed string and
     * image here.
     */
    private static final int ANCHOR_TOP_LEFT = 20;
    /**
     * Turns the internal speed into the displayed speed scale: top speed 4736 >> 4 is 296, the
     * value the speedometer angle divides by.
     */
    private static final int SPEED_SHIFT = 4;
    /**
     * Divisor in formatTime's tick-to-millisecond conversion; with it 2227 ticks format as
     * 4:16.00.
     */
    private static final int TIME_UNIT_DIVISOR = 2227;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Every frame is drawn into this image first; paint copies it to the screen in one drawImage,
     * and the slide states reuse its last contents.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Screen offset of the back buffer; only offsetY is changed, by the slide states in
     * runGameLoop, and while it is nonzero paint clears the screen white first.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Proportional face (64) in small size (8): SMALL_FONT is plain (0), LARGE_FONT is bold (1).
     */
    private static final Font SMALL_FONT = Font.getFont(64, 0, 8);
    private static final Font LARGE_FONT = Font.getFont(64, 1, 8);
    /**
     * Best-time tables: row 0 is the tournament and rows 1 to 3 the three time-trial tracks, each
     * with 10 slots best first; names and times share indices.
     */
    private String[][] recordNames;
    /**
     * Times in race ticks; tournament entries also carry the number of finished tracks times
     * 100000, so 302500 means three tracks in 2500 ticks.
     */
    private int[][] recordTimes;
    /**
     * One pre-rendered table image per recordTimes row, built in initGraphics and redrawn when
     * that row changes.
     */
    private Image[] trackImages;
    /**
     * Loaded images indexed like IMAGE_NAMES; for example index 3 holds the player and rival car
     * frames and index 9 the countdown, place and speedometer frames.
     */
    private Image[] sharedImages;
    private String[] IMAGE_NAMES;
    private RacerMidlet midlet;
    /**
     * Loop flag for runGameLoop; cleared by stopGame, the final-screen key or the end of a race,
     * and set back to true when the loop returns.
     */
    public boolean running;
    /**
     * Set by hideNotify and cleared by showNotify; runGameLoop sleeps in 500 ms steps while it
     * holds.
     */
    private boolean paused;
    /**
     * True while this canvas hands the display away on its own (menu key, name entry, the second
     * start-menu entry), so hideNotify then skips opening the menu.
     */
    private boolean hidden;
    /**
     * Frame counter advanced once per loop pass; it times animations and races, and the slide
     * states set it negative so an easing runs back toward zero.
     */
    private int tick;
    /**
     * tick values at the start signal and at the finish line; the race time is finishTick -
     * raceStartTick.
     */
    private int raceStartTick;
    private int finishTick;
    private Track currentTrack;
    private int trackIndex;
    private int curve;
    /**
     * Amount added to distance each tick, scaled by 256; accelerate stops raising it at 4736, and
     * brake takes 128 per call down to 0.
     */
    private int speed;
    /**
     * Road offset relative to the car, clamped to -5600..5600; positive values draw the road to
     * the right, and steering left raises it.
     */
    private int lateralPosition;
    private int hillHeight;
    /**
     * Track progress scaled by 256; distance >> 8 is the position in Track units, compared with
     * currentTrack.length to detect the finish.
     */
    private int distance;
    /**
     * horizonDistance and horizonY are set by drawRoadLines each frame and read by the background,
     * roadside and rival drawing, so drawRoadLines must run first.
     */
    private int horizonDistance;
    /**
     * Background offset scaled by 256, moved by the curve while the car is moving.
     */
    private int backgroundScroll;
    private int horizonY;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean accelerating;
    private boolean braking;
    private String playerName;
    /**
     * Car sprite frame 0 to 9 with 4 straight ahead; paint draws row carLane >> 1 of the 26-pixel
     * rows, so frames come in pairs.
     */
    private int carLane;
    /**
     * Ticks of shake left; runGameLoop counts it down once per pass, and accelerate has no effect
     * while it is above zero.
     */
    private int crashTimer;
    /**
     * Slot the last finish took in its track table, 0 for a new best, or -1 if it did not enter;
     * startTrack and resetRaceState set it back to -1.
     */
    private int placementRank;
    private boolean tournamentMode;
    /**
     * Tournament sum: each finished track adds its ticks plus 100000; it is cleared when the mode
     * menu finishes sliding in.
     */
    private int totalTime;
    /**
     * Best time of the track before the finish was inserted, kept so a new best can show its gap
     * to the old one.
     */
    private int previousTime;
    /**
     * Rivals of the current tournament race, re-sorted each tick so the one furthest ahead is at
     * index 0.
     */
    private Vector rivals;
    /**
     * Highlighted entry of each menu; the two-item menus toggle with 1 - index, the track menu
     * wraps over 0 to 2.
     */
    private int startMenuIndex;
    private int nameMenuIndex;
    private int modeMenuIndex;
    private int trackMenuIndex;
    /**
     * Set by any key on the finish screen; runGameLoop acts on it only once the car has stopped,
     * so a key pressed while braking is kept until then.
     */
    private boolean finishKeyPressed;
    private boolean endSoundPlayed;
    private int state;
    /**
     * Time the countdown began, then reset to the moment the race started.
     */
    private long stateStartTime;
    /**
     * Equal to stateStartTime until the car finishes; once they differ, paint freezes the clock
     * and runGameLoop skips the finish handling.
     */
    private long raceEndMark;
    /**
     * Time the car came to rest after finishing, or -1 before that; the finish messages cycle
     * every 6000 ms from it.
     */
    private long finishStartTime;
    /**
     * Short beeps already given in the current countdown; reset when a new countdown starts.
     */
    private int countdownBeeps;
    /**
     * UI strings looked up by fixed index throughout this class, so their order must not change.
     */
    private static final String[] MESSAGES = new String[]{"Start", "Instructions", "Ok", "Change name", "Player name:", "Select name", "Player", "Name:", "Tournament", "Time trial", "Select track", "Loading track...", "TRACK", "You won!", "You lost!", "Best time:", "Game over!", "Total time: ", "You made it!", "Superb driving!", "Great race!", "Fantastic!", "Congratulations!!!", "Total:"};
    /**
     * One name per track 1 to 6, indexed by trackIndex - 1; tournament tables index it with the
     * track count stored in the time.
     */
    private static final String[] COUNTRY_NAMES = new String[]{"Finland", "Japan", "Spain", "Canada", "Germany", "USA"};
    /**
     * Values of state: runGameLoop advances logic and paint draws per state, and states 3, 5, 11,
     * 13 and 16 are animated transitions between screens.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOGO = 1;
    private static final int STATE_INTRO = 2;
    private static final int STATE_TRANSITION_DOWN = 3;
    private static final int STATE_MENU = 4;
    private static final int STATE_TRANSITION_START = 5;
    private static final int STATE_NAME_INPUT = 10;
    private static final int STATE_TRANSITION = 11;
    private static final int STATE_NAME_SELECT = 12;
    private static final int STATE_TRANSITION_OUT = 13;
    private static final int STATE_MODE_SELECT = 15;
    private static final int STATE_MODE_SLIDE = 16;
    private static final int STATE_TRACK_SELECT = 20;
    private static final int STATE_TRACK_LOADING = 60;
    private static final int STATE_COUNTDOWN = 29;
    private static final int STATE_RACE_GO = 30;
    private static final int STATE_FINISHED = 40;
    private static final int STATE_NAME_ENTRY = 50;
    private static final int STATE_TRACK_READY = 61;
    private static final int STATE_FINAL_SCREEN = 90;
    /**
     * Rival frames from farthest (row 0) to nearest (row 7): width, height and source y in the car
     * image; each source y is the previous y plus the previous height, so the frames are stacked.
     */
    private static final int[][] RIVAL_SPRITE_SIZES = new int[][]{{6, 5, 0}, {10, 8, 5}, {14, 12, 13}, {18, 15, 25}, {22, 18, 40}, {26, 21, 58}, {30, 24, 79}, {34, 27, 103}};
    /**
     * Roadside frames in five sizes laid out the same way: width, height and source y, stacked
     * vertically.
     */
    private static final int[][] OBSTACLE_SIZES = new int[][]{{4, 4, 0}, {6, 6, 4}, {8, 8, 10}, {10, 10, 18}, {12, 12, 28}};
    /**
     * Source x of the roadside frame column for each group of tracks, chosen by (trackIndex - 1) %
     * 3.
     */
    private static final int[] SPRITE_X_OFFSETS = new int[]{0, 12, 22};
    public static Random RANDOM = new Random(System.currentTimeMillis());
    /**
     * Player's race position 1 to 5 from computePlacement; only tournament races update it.
     */
    private int place;

    /**
     * The unsigned shift drops the sign bit so the remainder lies in 0..bound - 1; bound must be
     * positive, since 0 throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return (RANDOM.nextInt() >>> 1) % bound;
    }

    /**
     * Only allocates tables and sets defaults; screen size, images, records and the saved name are
     * filled in later by initGraphics.
     */
    public RacerCanvas(RacerMidlet midletRef) {
        this.recordNames = new String[4][10];
        this.recordTimes = new int[4][10];
        this.trackImages = new Image[4];
        this.IMAGE_NAMES = new String[]{"logo", "bg", "curve", "c", "intro", "menu", "puu", "gm", "booty", "num"};
        this.running = true;
        this.paused = false;
        this.hidden = false;
        this.playerName = MESSAGES[6];
        this.carLane = 4;
        this.crashTimer = 0;
        this.placementRank = -1;
        this.state = STATE_NONE;
        this.place = 0;
        this.midlet = midletRef;
    }

    public Image[] getTrackImages() {
        return this.trackImages;
    }

    /**
     * Called when the canvas leaves the display; unless the game handed the display away on its
     * own, the midlet menu is opened, and in both cases the loop pauses until showNotify.
     */
    public void hideNotify() {
        if (!this.hidden) {
            this.midlet.showMenu(this);
        }
        this.paused = true;
    }

    /**
     * Resumes the loop and clears hidden, so a later hideNotify opens the menu again.
     */
    public void showNotify() {
        this.paused = false;
        this.hidden = false;
    }

    /**
     * Returns to the ready screen with the car's motion cleared; track and rivals stay as they
     * are, and the next key press starts a fresh countdown.
     */
    public void prepareRace() {
        this.state = STATE_TRACK_READY;
        resetRaceState();
    }

    /**
     * Writes default entries into every table and saves them. Track rows 1 and 2 run 838 to 1288
     * ticks and row 3 1032 to 1896, best first; the tournament row goes from six tracks in 6840
     * ticks (606840) down to two tracks in 2712 ticks (202712).
     */
    public void resetRecords() {
        for (int trackRow = 0; trackRow < this.recordNames.length; trackRow++) {
            for (int slot = 0; slot < this.recordNames[trackRow].length; slot++) {
                this.recordNames[trackRow][slot] = "MrG";
                if (trackRow == 0) {
                    this.recordTimes[trackRow][slot] = ((6 - (slot >> 1)) * 100000) + ((1140 + (slot * 24)) * (6 - (slot >> 1)));
                } else if (trackRow == 3) {
                    this.recordTimes[trackRow][slot] = 2088 - ((11 - slot) * 96);
                } else {
                    this.recordTimes[trackRow][slot] = 2088 - ((25 - slot) * 50);
                }
            }
        }
        saveRecords();
    }

    public void showNameSelect() {
        this.state = STATE_NAME_SELECT;
    }

    public void restartRace() {
        this.state = STATE_TRACK_READY;
        resetRaceState();
    }

    /**
     * The loop ends after its current pass, and a trackIndex of 9999 makes runGameLoop return 0.
     */
    public void stopGame() {
        this.running = false;
        this.trackIndex = 9999;
    }

    /**
     * Sizes the screen, creates the back buffer, reads the saved name, loads each image and the
     * records, and renders the four table images, advancing the midlet's progress after each step;
     * it leaves the canvas in STATE_LOGO with running set.
     */
    public void initGraphics() {
        // The 4 extra steps are the back buffer, name, records and tables. Together
        // with one step per image, this matches the advanceProgress calls.
        this.midlet.setLoadingSteps(this.IMAGE_NAMES.length + 4);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.midlet.advanceProgress();
        // A missing or unreadable name record is replaced by the default name, which is also
        // saved.
        this.playerName = loadStringRecord("PN");
        this.midlet.advanceProgress();
        this.sharedImages = new Image[this.IMAGE_NAMES.length];
        for (int imageIndex = 0; imageIndex < this.IMAGE_NAMES.length; imageIndex++) {
            this.sharedImages[imageIndex] = Utils.loadImage(this.IMAGE_NAMES[imageIndex]);
            this.midlet.advanceProgress();
        }
        loadRecords();
        this.midlet.advanceProgress();
        // Row 0 gets 22 text lines because each tournament entry takes two lines plus a gap; track
        // rows need one line per entry.
        for (int trackRow = 0; trackRow < 4; trackRow++) {
            int rows = 10;
            if (trackRow == 0) {
                rows = 22;
            }
            this.trackImages[trackRow] = Image.createImage(this.screenWidth, 22 + (SMALL_FONT.getHeight() * rows));
            String title = new StringBuffer().append(MESSAGES[12]).append(" ").append(trackRow).toString();
            if (trackRow == 0) {
                title = MESSAGES[8];
            }
            drawRecordTable(this.trackImages[trackRow], title, trackRow);
        }
        this.midlet.advanceProgress();
        System.gc();
        this.state = STATE_LOGO;
        this.running = true;
    }

    /**
     * Builds the track and, for tournaments, a new set of rivals, then zeroes the car's motion and
     * rank; trackNumber is zero-based, i.e. trackIndex - 1.
     */
    private void startTrack(int trackNumber, boolean withRivals) {
        this.currentTrack = new Track(trackNumber);
        this.curve = 0;
        if (withRivals) {
            this.rivals = new Vector();
            for (int rivalIndex = 0; rivalIndex < RIVAL_COUNT; rivalIndex++) {
                // Rivals start on alternating sides at -2000 and 2000 and 10 units apart, from 20
                // to 50 units ahead, each with trackNumber plus 0 or 1 as third argument.
                this.rivals.addElement(new Rival((rivalIndex % 2 == 0 ? -2000 : 2000), (20 + (rivalIndex * 10)) << 8, trackNumber + randomInt(2)));
            }
            // One random rival gets pace trackNumber - 2 and another trackNumber + 2; when
            // randomInt(3) returns 0 the same rival is picked twice and ends with trackNumber + 2.
            int firstRival = randomInt(RIVAL_COUNT);
            ((Rival) this.rivals.elementAt(firstRival)).pace = trackNumber - 2;
            ((Rival) this.rivals.elementAt((firstRival + randomInt(3)) % this.rivals.size())).pace = trackNumber + 2;
        }
        this.tick = 0;
        this.speed = 0;
        this.lateralPosition = 0;
        this.hillHeight = 0;
        this.distance = 0;
        this.backgroundScroll = 0;
        this.placementRank = -1;
        System.gc();
    }

    /**
     * Clears the same motion fields as startTrack without building a new track or rivals.
     */
    private void resetRaceState() {
        this.curve = 0;
        this.backgroundScroll = 0;
        this.distance = 0;
        this.hillHeight = 0;
        this.lateralPosition = 0;
        this.speed = 0;
        this.tick = 0;
        this.placementRank = -1;
    }

    /**
     * Draws one frame for the current state into the back buffer and then copies it out. The intro
     * also advances here: paint itself moves STATE_INTRO to STATE_TRANSITION_DOWN and that to
     * STATE_MENU.
     */
    protected synchronized void paint(Graphics graphics) {
        int plotY;
        // Name entry draws nothing; runGameLoop asks the midlet for the name in this state.
        if (this.state == STATE_NAME_ENTRY) {
            return;
        }
        // The slide states skip the clear so the buffer keeps its last frame, which then moves as
        // a whole with offsetY.
        if (this.state != STATE_TRANSITION_START && this.state != STATE_TRANSITION && this.state != STATE_TRANSITION_OUT && this.state != STATE_MODE_SLIDE) {
            this.backGraphics.setColor(16777215);
            this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.state == STATE_FINAL_SCREEN) {
            // Frames from image 8 are spaced 13 to 17 pixels apart along the bottom, the step set
            // by (waveX * waveX) % 5, and switch frame every 3 ticks.
            for (int waveX = -5; waveX < this.screenWidth; waveX += 13 + ((waveX * waveX) % 5)) {
                drawClippedImage(this.sharedImages[8], (((tick + waveX) / 3) + waveX) % 2 * 14, 0, 14, 30, this.backGraphics, waveX, (this.screenHeight - 34));
            }
            this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.backGraphics.setColor(0);
            this.backGraphics.setFont(LARGE_FONT);
            String title = MESSAGES[22];
            this.backGraphics.drawString(title, this.centerX - (LARGE_FONT.stringWidth(title) >> 1), 2, ANCHOR_TOP_LEFT);
            this.backGraphics.setFont(SMALL_FONT);
            // totalTime % 100000 drops the track count, leaving only the summed ticks.
            String totalText = new StringBuffer().append(MESSAGES[17]).append(formatTime(this.totalTime % 100000, 0)).toString();
            this.backGraphics.drawString(totalText, this.centerX - (SMALL_FONT.stringWidth(totalText) >> 1), 12, ANCHOR_TOP_LEFT);
            // The arrow blinks: shown for 8 ticks out of every 16.
            if (this.tick % 16 < 8) {
                this.backGraphics.drawImage(this.midlet.arrowImage, this.centerX - (this.midlet.arrowImage.getWidth() >> 1), (this.screenHeight - this.midlet.arrowImage.getHeight()), ANCHOR_TOP_LEFT);
            }
        } else if (this.state == STATE_LOGO) {
            this.backGraphics.drawImage(this.sharedImages[0], this.centerX - (this.sharedImages[0].getWidth() >> 1), this.centerY - (this.sharedImages[0].getHeight() >> 1), ANCHOR_TOP_LEFT);
        } else if (this.state == STATE_INTRO || this.state == STATE_TRANSITION_DOWN || this.state == STATE_MENU || this.state == STATE_TRANSITION_START) {
            if (this.state == STATE_INTRO) {
                // The logo falls with growing steps, since triangularSum(tick) is 0, 0, 1, 3, 6,
                // 10 for ticks 0 to 5; once it is below the screen, tick becomes -tick - 2 so the
                // next image starts from a similar depth.
                plotY = this.centerY - (this.sharedImages[0].getHeight() >> 1) + triangularSum(tick);
                if (plotY > this.screenHeight) {
                    this.state = STATE_TRANSITION_DOWN;
                    this.tick = -this.tick - 2;
                }
                this.backGraphics.drawImage(this.sharedImages[0], this.centerX - (this.sharedImages[0].getWidth() >> 1), plotY, ANCHOR_TOP_LEFT);
            } else if (this.state == STATE_TRANSITION_DOWN) {
                // tick now counts up from a negative value, so triangularSum(|tick|) shrinks to 0
                // and the intro image rises from below the screen and eases to rest at the top.
                plotY = triangularSum(Math.abs(tick));
                if (plotY <= 0) {
                    plotY = 0;
                    this.state = STATE_MENU;
                    this.tick = 0;
                }
                this.backGraphics.drawImage(this.sharedImages[4], this.centerX - (this.sharedImages[4].getWidth() >> 1), plotY, ANCHOR_TOP_LEFT);
            } else if (this.state == STATE_MENU) {
                this.backGraphics.drawImage(this.sharedImages[4], this.centerX - (this.sharedImages[4].getWidth() >> 1), 0, ANCHOR_TOP_LEFT);
                drawMenu(this.backGraphics, new String[]{MESSAGES[0], MESSAGES[1]}, SMALL_FONT, this.screenHeight - 28, this.startMenuIndex);
            }
        } else if (this.state == STATE_NAME_INPUT || this.state == STATE_TRANSITION || this.state == STATE_NAME_SELECT || this.state == STATE_TRANSITION_OUT) {
            // The two sliding states draw nothing here: the buffer keeps the frame runGameLoop
            // painted just before the slide began, and only offsetY moves it.
            if (this.state == STATE_NAME_INPUT || this.state == STATE_NAME_SELECT) {
                this.backGraphics.setColor(0);
                this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.backGraphics.setFont(LARGE_FONT);
                this.backGraphics.drawString(MESSAGES[4], this.centerX - (LARGE_FONT.stringWidth(MESSAGES[4]) >> 1), 2, ANCHOR_TOP_LEFT);
                this.backGraphics.setFont(SMALL_FONT);
                this.backGraphics.drawString(this.playerName, this.centerX - (SMALL_FONT.stringWidth(this.playerName) >> 1), 2 + LARGE_FONT.getHeight() + 2, ANCHOR_TOP_LEFT);
                drawMenu(this.backGraphics, new String[]{MESSAGES[2], MESSAGES[3]}, SMALL_FONT, this.screenHeight - 28, this.nameMenuIndex);
            }
        } else if (this.state == STATE_MODE_SELECT || this.state == STATE_MODE_SLIDE) {
            if (this.state != STATE_MODE_SLIDE) {
                this.backGraphics.drawImage(this.sharedImages[7], this.centerX - 35, 4, ANCHOR_TOP_LEFT);
                drawMenu(this.backGraphics, new String[]{MESSAGES[8], MESSAGES[9]}, SMALL_FONT, this.screenHeight - 28, this.modeMenuIndex);
            }
        } else if (this.state == STATE_TRACK_SELECT) {
            this.backGraphics.setColor(0);
            this.backGraphics.setFont(LARGE_FONT);
            this.backGraphics.drawString(MESSAGES[10], this.centerX - (LARGE_FONT.stringWidth(MESSAGES[10]) >> 1), LARGE_FONT.getHeight(), ANCHOR_TOP_LEFT);
            // Only the first three tracks can be chosen for a time trial, matching the three track
            // rows of the tables.
            String[] countryItems = new String[]{COUNTRY_NAMES[0], COUNTRY_NAMES[1], COUNTRY_NAMES[2]};
            drawMenu(this.backGraphics, countryItems, SMALL_FONT, this.screenHeight - 40, this.trackMenuIndex);
        } else {
            if (this.state == STATE_TRACK_LOADING || this.state == STATE_TRACK_READY) {
                this.backGraphics.setColor(0);
                this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.backGraphics.setFont(LARGE_FONT);
                String header = MESSAGES[8];
                if (!this.tournamentMode) {
                    header = MESSAGES[9];
                }
                this.backGraphics.drawString(header, this.centerX - (LARGE_FONT.stringWidth(header) >> 1), this.centerY - 22, ANCHOR_TOP_LEFT);
                String trackLabel = new StringBuffer().append(this.trackIndex).append(". ").append(COUNTRY_NAMES[this.trackIndex - 1]).toString();
                this.backGraphics.drawString(trackLabel, this.centerX - (LARGE_FONT.stringWidth(trackLabel) >> 1), this.centerY - 10, ANCHOR_TOP_LEFT);
                // Only tracks 1 to 3 have a table row, so only they show a best time, in a
                // tournament as well.
                if (this.trackIndex < 4) {
                    this.backGraphics.setFont(SMALL_FONT);
                    String recordLine = new StringBuffer().append(MESSAGES[15]).append(" ").append(formatTime(this.recordTimes[this.trackIndex][0], 0)).toString();
                    this.backGraphics.drawString(recordLine, this.centerX - (SMALL_FONT.stringWidth(recordLine) >> 1), this.centerY + 6, ANCHOR_TOP_LEFT);
                }
                if (this.state == STATE_TRACK_LOADING) {
                    this.backGraphics.setFont(SMALL_FONT);
                    this.backGraphics.drawString(MESSAGES[11], this.centerX - (SMALL_FONT.stringWidth(MESSAGES[11]) >> 1), (this.screenHeight - SMALL_FONT.getHeight()) - 1, ANCHOR_TOP_LEFT);
                } else if (this.tick % 16 < 8) {
                    this.backGraphics.drawImage(this.midlet.arrowImage, this.centerX - (this.midlet.arrowImage.getWidth() >> 1), (this.screenHeight - this.midlet.arrowImage.getHeight()), ANCHOR_TOP_LEFT);
                }
            } else {
                // drawRoadLines comes first because it sets horizonY and horizonDistance, which
                // the background and the sprite trimming read.
                drawRoadLines(this.backGraphics);
                drawRoadBackground(this.backGraphics);
                drawRoadside(this.backGraphics);
                if (this.tournamentMode) {
                    drawRivals(this.backGraphics);
                }
                drawCurveSign(this.backGraphics);
                int horizontalNudge = 0;
                int verticalNudge = 0;
                int laneShift = 0;
                // While crashTimer runs the car is moved by -1 to 1 pixel each way and may use a
                // neighbouring sprite row; a row shift that takes carLane past 0 or 9 is dropped.
                if (this.crashTimer > 0) {
                    horizontalNudge += (horizontalNudge - 1) + randomInt(3);
                    verticalNudge += (verticalNudge - 1) + randomInt(3);
                    laneShift = randomInt(3) - 1;
                    if (laneShift + this.carLane < 0) {
                        laneShift = 0;
                    } else if (laneShift + this.carLane > 9) {
                        laneShift = 0;
                    }
                }
                // Rows are 26 pixels high: carLane 0 and 1 use row 0, carLane 4 and 5 use row 2.
                int carSpriteY = ((this.carLane >> 1) + laneShift) * 26;
                drawClippedImage(this.sharedImages[3], 0, carSpriteY, 34, 26, this.backGraphics, (this.centerX - 17) + horizontalNudge, ((this.screenHeight - 26) + verticalNudge) - 1);
                this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                Utils.drawClipped(this.sharedImages[9], 66, 11, 19, 19, this.backGraphics, this.screenWidth - 19, this.screenHeight - 19);
                // speedometer needle angle
                int angleIndex = (((this.speed << 8) / 296 * 90) >> 12);
                // angleIndex runs from 0 at rest to 90 at top speed, since (4736 << 8) / 296 is
                // 4096 and 4096 * 90 >> 12 is 90; each table entry times 15 is shifted down by 16,
                // and three lines from the corner give the needle thickness.
                int cosVal = (Trig.cosTable[angleIndex % 360] * 15) >> 16;
                int sinVal = (Trig.sinTable[angleIndex % 360] * 15) >> 16;
                this.backGraphics.setColor(16777215);
                this.backGraphics.drawLine(this.screenWidth - 4, this.screenHeight - 3, (this.screenWidth - 1) - cosVal, (this.screenHeight - 1) - sinVal);
                this.backGraphics.drawLine(this.screenWidth - 3, this.screenHeight - 3, (this.screenWidth - 1) - cosVal, (this.screenHeight - 1) - sinVal);
                this.backGraphics.drawLine(this.screenWidth - 3, this.screenHeight - 4, (this.screenWidth - 1) - cosVal, (this.screenHeight - 1) - sinVal);
                this.backGraphics.setColor(0);
                // A marker frame shows while the displayed speed, speed >> 4, is within 5 of 90,
                // 190 or 290.
                for (int mark = 0; mark < 3; mark++) {
                    if (Math.abs((this.speed >> SPEED_SHIFT) - (((mark + 1) * 100) - 10)) < 6) {
                        Utils.drawClipped(this.sharedImages[9], mark * 25, 30, 25, 7, this.backGraphics, this.screenWidth - 25, this.screenHeight - 11);
                    }
                }
                if (this.state == STATE_COUNTDOWN) {
                    // The frame x is 34, 17 and 0 during the first, second and third second of the
                    // countdown.
                    drawClippedImage(this.sharedImages[9], (2 - ((int) ((System.currentTimeMillis() - this.stateStartTime) / 1000L))) * 17, 0, 17, 11, this.backGraphics, this.centerX - 9, this.centerY - 10);
                    this.backGraphics.setFont(SMALL_FONT);
                } else if (this.state != STATE_FINISHED || this.speed != 0) {
                    // Before the finish the clock runs with tick, afterwards it is frozen at
                    // finishTick; off-road ticks add an extra tick in updatePhysics and so also
                    // lengthen this time.
                    int raceTime = this.tick - this.raceStartTick;
                    if (this.raceEndMark != this.stateStartTime) {
                        raceTime = this.finishTick - this.raceStartTick;
                    }
                    // For the first 14 ticks after the start a 33x11 frame from the same image is
                    // shown at the centre.
                    if (raceTime < 14) {
                        Utils.drawClipped(this.sharedImages[9], 0, 18, 33, 11, this.backGraphics, this.centerX - 16, this.centerY - 10);
                    }
                    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.backGraphics.drawString(formatTime(raceTime, 0), 0, this.screenHeight - SMALL_FONT.getHeight(), ANCHOR_TOP_LEFT);
                }
                // Away from the last 500 units the progress bar is drawn every frame; within them
                // during the race it alternates with a solid black bar on odd ticks, and after the
                // finish neither is drawn.
                if ((distance >> 8 < this.currentTrack.length - 500 || (this.tick % 2 == 0 && this.state != STATE_FINISHED))) {
                    this.backGraphics.setColor(16777215);
                    this.backGraphics.fillRect(1, 1, 2, this.screenHeight - 15);
                    this.backGraphics.setColor(0);
                    this.backGraphics.drawRect(0, 0, 3, this.screenHeight - 13);
                    // distance / length is the progress times 256: halfway gives 128, which puts
                    // the marker (screenHeight - 16) / 2 above the bar's bottom.
                    int progressY = (((this.screenHeight - 14) - ((distance / this.currentTrack.length) * (this.screenHeight - 16) >> 8)));
                    this.backGraphics.fillRect(1, progressY - 1, 2, 2);
                } else if (this.state == STATE_RACE_GO) {
                    this.backGraphics.setColor(0);
                    this.backGraphics.fillRect(0, 0, 3, this.screenHeight - 13);
                }
                if (this.tournamentMode) {
                    if (this.state != STATE_FINISHED) {
                        for (int rivalIdx = 0; rivalIdx < this.rivals.size(); rivalIdx++) {
                            int rivalY = (((this.screenHeight - 14) - ((((Rival) this.rivals.elementAt(rivalIdx)).position / this.currentTrack.length) * (this.screenHeight - 16) >> 8)));
                            this.backGraphics.fillRect(4, rivalY - 1, 2, 2);
                        }
                    }
                    // place 1 to 5 picks a 17x11 frame at y 0; a second 17x7 frame at y 11 uses
                    // the same index, except that 5th place reuses the 4th frame.
                    int placeIdx = this.place - 1;
                    drawClippedImage(this.sharedImages[9], placeIdx * 17, 0, 17, 11, this.backGraphics, this.screenWidth - 32, 1);
                    if (placeIdx == 4) {
                        placeIdx = 3;
                    }
                    drawClippedImage(this.sharedImages[9], placeIdx * 17, 11, 17, 7, this.backGraphics, this.screenWidth - 17, 1);
                }
                // After the car has stopped at the finish: two frames from image 8 alternate every
                // 3 ticks beside a white rounded box with the race time and a message below it.
                if (this.state == STATE_FINISHED && this.speed == 0) {
                    drawClippedImage(this.sharedImages[8], (this.tick / 3) % 2 * 14, 0, 14, 30, this.backGraphics, this.centerX - 34, this.centerY - 6);
                    drawClippedImage(this.sharedImages[8], (this.tick + 1) / 3 % 2 * 14, 0, 14, 30, this.backGraphics, this.centerX + 20, this.centerY - 6);
                    int boxTop = this.centerY - 30;
                    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.backGraphics.setColor(16777215);
                    this.backGraphics.fillRoundRect(this.centerX - 38, boxTop, 76, 25, 6, 6);
                    this.backGraphics.setColor(0);
                    this.backGraphics.drawRoundRect(this.centerX - 38, boxTop, 76, 25, 6, 6);
                    String finishText = formatTime(this.finishTick - this.raceStartTick, 0);
                    this.backGraphics.setFont(SMALL_FONT);
                    this.backGraphics.drawString(finishText, this.centerX - (SMALL_FONT.stringWidth(finishText) >> 1), boxTop + 3, ANCHOR_TOP_LEFT);
                    // The finish messages repeat every 6000 ms, counted from the moment the car
                    // stopped.
                    int timeInCycle = (int) ((System.currentTimeMillis() - this.finishStartTime) % 6000L);
                    int messageIndex = -1;
                    String message = null;
                    if (this.tournamentMode) {
                        // Tournament: after 4 s one of three winning messages chosen by
                        // finishStartTime % 3, or the game-over text; from 2 to 4 s the won or
                        // lost text; before 2 s messageIndex stays -1 and the running total is
                        // shown instead.
                        if (timeInCycle > 4000) {
                            if (this.place == 1) {
                                messageIndex = 19 + ((int) (this.finishStartTime % 3L));
                            } else {
                                messageIndex = 16;
                            }
                        } else if (timeInCycle > 2000) {
                            if (this.place == 1) {
                                messageIndex = 13;
                            } else {
                                messageIndex = 14;
                            }
                        }
                    } else if (timeInCycle > 2000) {
                        // Time trial gap: a new best (rank 0) is compared with the old best, now
                        // second; a time outside the table with the tenth time; any other with the
                        // entry just above it. formatTime(target, own) gives target minus own
                        // time, so a slower time shows a minus sign.
                        int targetTime;
                        if (this.placementRank == 0) {
                            targetTime = this.previousTime;
                        } else if (this.placementRank == -1) {
                            targetTime = this.recordTimes[this.trackIndex][9];
                        } else {
                            targetTime = this.recordTimes[this.trackIndex][this.placementRank - 1];
                        }
                        String diffText = formatTime(targetTime, this.finishTick - this.raceStartTick);
                        if (this.placementRank == -1) {
                            message = new StringBuffer().append(diffText).append(" to 10.").toString();
                        } else if (this.placementRank == 0) {
                            message = new StringBuffer().append(diffText).append(" to 2.").toString();
                        } else {
                            message = new StringBuffer().append(diffText).append(" to ").append(this.placementRank).append(".").toString();
                        }
                    }
                    // On the first frame past 2 s one sound plays: sound 2 if messageIndex is 16
                    // or the time did not enter the table, sound 1 otherwise.
                    if (timeInCycle > 2000 && !this.endSoundPlayed) {
                        this.endSoundPlayed = true;
                        if (messageIndex == 16 || this.placementRank == -1) {
                            Sound.play(2, 1);
                        } else {
                            Sound.play(1, 1);
                        }
                    }
                    // A game message is used when set; otherwise tournaments show the running
                    // total and time trials the gap text, if any.
                    if (messageIndex != -1 && message == null) {
                        message = MESSAGES[messageIndex];
                    } else if (this.tournamentMode) {
                        message = new StringBuffer().append(MESSAGES[23]).append(" ").append(formatTime(this.totalTime % 100000, 0)).toString();
                    }
                    if (message != null) {
                        this.backGraphics.drawString(message, this.centerX - (SMALL_FONT.stringWidth(message) >> 1), boxTop + 13, ANCHOR_TOP_LEFT);
                    }
                    if (this.tick % 16 < 8) {
                        this.backGraphics.drawImage(this.midlet.arrowImage, this.centerX - (this.midlet.arrowImage.getWidth() >> 1), (this.screenHeight - this.midlet.arrowImage.getHeight()), ANCHOR_TOP_LEFT);
                    }
                }
            }
        }
        // While the buffer is shifted, the screen is cleared white so the strip the buffer no
        // longer covers shows white.
        if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        graphics.drawImage(this.backBuffer, this.offsetX, this.offsetY, ANCHOR_TOP_LEFT);
    }

    /**
     * Draws a 92-pixel-wide framed menu centred on the screen, one 12-pixel band per item starting
     * 2 pixels below top; the selected band comes from source y 2 and the others from y 14, with
     * caps above the first and below the last item and a right-edge piece beside each of them.
     */
    private void drawMenu(Graphics graphics, String[] items, Font font, int top, int selected) {
        graphics.setColor(0);
        graphics.setFont(font);
        for (int i = 0; i < items.length; i++) {
            if (i == 0) {
                drawClippedImage(this.sharedImages[5], 0, 0, 92, 2, graphics, this.centerX - 46, top);
            } else if (i == items.length - 1) {
                drawClippedImage(this.sharedImages[5], 0, 26, 92, 2, graphics, this.centerX - 46, top + 2 + (i * 12) + 12);
            }
            if (i == selected) {
                drawClippedImage(this.sharedImages[5], 0, 2, 92, 12, graphics, this.centerX - 46, top + 2 + (i * 12));
            } else {
                drawClippedImage(this.sharedImages[5], 0, 14, 92, 12, graphics, this.centerX - 46, top + 2 + (i * 12));
            }
            if (i == 0) {
                drawClippedImage(this.sharedImages[5], 92, 0, 11, 14, graphics, (this.centerX + 46) - 11, top + 1);
            } else if (i == items.length - 1) {
                drawClippedImage(this.sharedImages[5], 92, 14, 11, 12, graphics, (this.centerX + 46) - 11, ((top + 2) + (i * 12)) + 1);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawString(items[i], this.centerX - (font.stringWidth(items[i]) >> 1), top + 2 + (i * 12) + 2, ANCHOR_TOP_LEFT);
        }
    }

    /**
     * Tiles 48x42 strips along horizonY; tracks share three strips chosen by (trackIndex - 1) % 3,
     * and the strips shift by backgroundScroll >> 8 modulo 48, with tile -1 covering the edge the
     * shift uncovers.
     */
    private void drawRoadBackground(Graphics graphics) {
        for (int tile = -1; tile < (this.screenWidth / this.sharedImages[1].getWidth()) + 1; tile++) {
            drawClippedImage(this.sharedImages[1], 0, 42 * ((this.trackIndex - 1) % 3), 48, 42, graphics, (-(this.backgroundScroll >> 8) % 48) + (tile * 48), this.horizonY - 42);
        }
    }

    /**
     * Draws the road edges and centre line as four perspective segments of 20 depth units, from
     * depth 90 to 30, moved nearer by (distance >> 8) % 20 so they scroll as the car drives. A
     * point at depth z sits 500 / z + 10 pixels down with half-width 1000 / z, then shifted by
     * curve, lateral offset and hill; at z = 50 that is y 20 and half-width 20.
     */
    private void drawRoadLines(Graphics graphics) {
        graphics.setColor(0);
        // marker value meaning the horizon has not been found yet
        this.horizonY = -3141592;
        int phase = (this.distance >> 8) % 20;
        for (int lineZ = 90; lineZ > 11; lineZ -= 20) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            int zNear = lineZ - phase;
            int zFar = (lineZ - 20) - phase;
            // Depths are clamped to 1 so the divisions below never divide by zero.
            if (zNear <= 0) {
                zNear = 1;
            }
            if (zFar <= 0) {
                zFar = 1;
            }
            int xNear = (this.lateralPosition >> 2) / zNear;
            int xFar = (this.lateralPosition >> 2) / zFar;
            int hNear = (this.hillHeight >> 2) / zNear;
            int hFar = (this.hillHeight >> 2) / zFar;
            int wNear = 1000 / zNear;
            int wFar = 1000 / zFar;
            int yNearBase = (500 / zNear) + 10;
            int yFarBase = (500 / zFar) + 10;
            int cNear = ((5 * this.curve) / yNearBase) + xNear;
            int cFar = ((5 * this.curve) / yFarBase) + xFar;
            int hNearTop = ((5 * (this.hillHeight >> 2)) / wNear) + hNear;
            int hFarTop = ((5 * (this.hillHeight >> 2)) / wFar) + hFar;
            // zNear is the deeper end of the pair and normally lies higher on screen; when hill
            // offsets put it lower, the segment is behind a crest and is skipped.
            if (yNearBase + hNearTop <= yFarBase + hFarTop) {
                // The first visible segment, the deepest one, fixes horizonY one pixel below its
                // upper end and horizonDistance; on tracks where trackIndex % 3 is not 2 the far
                // segments use the dotted stroke (1).
                if (this.horizonY == -3141592) {
                    this.horizonY = (yNearBase + hNearTop) + 1;
                    this.horizonDistance = lineZ + phase;
                    if (this.trackIndex % 3 != 2) {
                        graphics.setStrokeStyle(1);
                    }
                }
                int leftNear = (this.centerX - wNear) + cNear;
                int leftFar = (this.centerX - wFar) + cFar;
                int rightNear = (this.centerX + wNear) + cNear;
                int rightFar = (this.centerX + wFar) + cFar;
                graphics.drawLine(leftNear, yNearBase + hNearTop, leftFar, yFarBase + hFarTop);
                graphics.drawLine(rightNear, yNearBase + hNearTop, rightFar, yFarBase + hFarTop);
                // The centre line is dashed: it is drawn when the tests (lineZ + 10) % 40 >= 20
                // and (distance >> 8) % 40 >= 20 agree, so depths 90 and 50 form one set and 70
                // and 30 the other, swapping every 20 units travelled.
                if (((lineZ + 10) % 40 >= 20 || (this.distance >> 8) % 40 >= 20)) {
                    if ((lineZ + 10) % 40 >= 20 && (this.distance >> 8) % 40 >= 20) {
                        graphics.drawLine(this.centerX + cNear, yNearBase + hNearTop, this.centerX + cFar, yFarBase + hFarTop);
                    }
                } else {
                    graphics.drawLine(this.centerX + cNear, yNearBase + hNearTop, this.centerX + cFar, yFarBase + hFarTop);
                }
                // Back to the solid stroke once segments are more than 20 units nearer than the
                // horizon.
                if (this.trackIndex % 3 != 2 && lineZ < this.horizonDistance - 20) {
                    graphics.setStrokeStyle(0);
                }
            }
        }
        // Leaves the shared Graphics with the solid stroke for the drawing that follows.
        graphics.setStrokeStyle(0);
    }

    /**
     * Projects roadside objects from 1 to 100 units ahead with the road's formulas in 256-scaled
     * form; entries are walked from the last to the first, so earlier entries are drawn on top.
     */
    private void drawRoadside(Graphics graphics) {
        Relief relief;
        Vector features = this.currentTrack.obstaclesBetween(this.distance >> 8, 100);
        for (int featureIdx = features.size() - 1; featureIdx >= 0; featureIdx--) {
            relief = (Relief) features.elementAt(featureIdx);
            int dist = relief.position - (this.distance >> 8);
            if (dist > 0 && dist <= 100) {
                int offX = (((this.lateralPosition << 8) / 4) / dist) >> 8;
                int offY = (((this.hillHeight << 8) / 4) / dist) >> 8;
                int lateralPx = relief.lateral / dist;
                // 128000 / dist >> 8 equals 500 / dist, the same screen y as drawRoadLines; at
                // dist 50 both give 10, so baseY is 20.
                int baseY = (128000 / dist >> 8) + 10;
                int steer = (5 * this.curve) / (500 / dist + 10);
                int hillOff = (((5 * (this.hillHeight >> 2)) << 8) / (1000 / dist)) >> 8;
                int drawX = this.centerX + lateralPx + offX + steer;
                int drawY = baseY + offY + hillOff;
                // Five size bands: over 70 units the smallest frame, then over 60, over 40, over
                // 20, and the largest from 20 units in.
                int sizeIdx = 4;
                if (dist > 70) {
                    sizeIdx = 0;
                } else if (dist > 60) {
                    sizeIdx = 1;
                } else if (dist > 40) {
                    sizeIdx = 2;
                } else if (dist > 20) {
                    sizeIdx = 3;
                }
                int top = drawY - OBSTACLE_SIZES[sizeIdx][1];
                int h = OBSTACLE_SIZES[sizeIdx][1];
                // A sprite at or beyond the horizon distance that reaches below horizonY is cut at
                // that line, so it appears hidden by the crest.
                if (dist >= this.horizonDistance && top + h > this.horizonY) {
                    h -= (top + h) - this.horizonY;
                }
                // Narrows the source width by 2 or 1 pixels for the second and third track groups.
                int laneAdj = 0;
                if ((this.trackIndex - 1) % 3 == 1) {
                    laneAdj = 2;
                } else if ((this.trackIndex - 1) % 3 == 2) {
                    laneAdj = 1;
                }
                drawClippedImage(this.sharedImages[6], SPRITE_X_OFFSETS[(this.trackIndex - 1) % 3], OBSTACLE_SIZES[sizeIdx][2], OBSTACLE_SIZES[sizeIdx][0] - laneAdj, h, this.backGraphics, drawX - (OBSTACLE_SIZES[sizeIdx][0] >> 1), top);
            }
        }
    }

    /**
     * Projects each rival within 100 units ahead like drawRoadside, but with rival.lateral divided
     * by 4 and eight size bands; frames come from column x 34 of the car image, beside the
     * 34-pixel-wide player frames.
     */
    private void drawRivals(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        for (int rivalIdx = 0; rivalIdx < this.rivals.size(); rivalIdx++) {
            Rival rival = (Rival) this.rivals.elementAt(rivalIdx);
            // Both positions are 256-scaled, so the shift gives whole track units.
            int dist = (rival.position - this.distance) >> 8;
            if (dist > 0 && dist <= 100) {
                int offX = (((this.lateralPosition << 8) / 4) / dist) >> 8;
                int offY = (((this.hillHeight << 8) / 4) / dist) >> 8;
                int lateralPx = (rival.lateral / 4) / dist;
                int baseY = (128000 / dist >> 8) + 10;
                int steer = (5 * this.curve) / (500 / dist + 10);
                int hillOff = (((5 * (this.hillHeight >> 2)) << 8) / (1000 / dist)) >> 8;
                int drawX = this.centerX + lateralPx + offX + steer;
                int drawY = baseY + offY + hillOff;
                int sizeIdx = 7;
                if (dist > 70) {
                    sizeIdx = 0;
                } else if (dist > 48) {
                    sizeIdx = 1;
                } else if (dist > 32) {
                    sizeIdx = 2;
                } else if (dist > 23) {
                    sizeIdx = 3;
                } else if (dist > 17) {
                    sizeIdx = 4;
                } else if (dist > 12) {
                    sizeIdx = 5;
                } else if (dist > 8) {
                    sizeIdx = 6;
                }
                int top = drawY - RIVAL_SPRITE_SIZES[sizeIdx][1];
                int h = RIVAL_SPRITE_SIZES[sizeIdx][1];
                if (dist >= this.horizonDistance && top + h > this.horizonY) {
                    h -= (top + h) - this.horizonY;
                }
                drawClippedImage(this.sharedImages[3], 34, RIVAL_SPRITE_SIZES[sizeIdx][2], RIVAL_SPRITE_SIZES[sizeIdx][0], h, this.backGraphics, drawX - (RIVAL_SPRITE_SIZES[sizeIdx][0] >> 1), drawY - RIVAL_SPRITE_SIZES[sizeIdx][1]);
            }
        }
    }

    /**
     * Looks ahead speed >> 3 units (592 at top speed) and shows a warning for curves stronger than
     * 50: column 0 up to 99, 18 up to 149 and 36 beyond, with row 18 for negative curves.
     */
    private void drawCurveSign(Graphics graphics) {
        int ahead = this.currentTrack.curveAt((this.distance >> 8) + (this.speed >> 3));
        int srcY = 0;
        if (ahead < 0) {
            srcY = 18;
        }
        int srcX = -1;
        int absCurve = Math.abs(ahead);
        if (absCurve > 50 && absCurve < 100) {
            srcX = 0;
        } else if (absCurve >= 100 && absCurve < 150) {
            srcX = 18;
        } else if (absCurve >= 150) {
            srcX = 36;
        }
        if (srcX != -1) {
            Utils.drawClipped(this.sharedImages[2], srcX, srcY, 18, 18, graphics, 5, 1);
        }
    }

    /**
     * Each pass waits while paused, advances the logic of the current state, repaints
     * synchronously through serviceRepaints, counts down crashTimer and advances tick. When
     * running is cleared it returns the time-trial track number 1 to 3, or 0 for tournaments and
     * after stopGame.
     */
    public int runGameLoop() {
        this.state = STATE_INTRO;
        this.tick = 0;
        while (this.tick > -2147483647 && this.running) {
            while (this.paused) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            // Slide down: offsetY grows by tick each pass (0, 1, 3, 6, ...), so the menu falls
            // faster; past the bottom the name screen is painted once into the buffer and tick
            // becomes -tick - 1, so STATE_TRANSITION slides it back up, slowing to a stop at 0.
            if (this.state == STATE_TRANSITION_START) {
                this.offsetY += this.tick;
                if (this.offsetY > this.screenHeight) {
                    this.state = STATE_NAME_INPUT;
                    repaint();
                    serviceRepaints();
                    this.state = STATE_TRANSITION;
                    this.tick = -this.tick - 1;
                }
            } else if (this.state == STATE_TRANSITION) {
                this.offsetY += this.tick;
                if (this.offsetY <= 0) {
                    this.offsetY = 0;
                    this.state = STATE_NAME_SELECT;
                    this.tick = 0;
                }
            } else if (this.state == STATE_TRANSITION_OUT) {
                this.offsetY += this.tick;
                if (this.offsetY > this.screenHeight) {
                    // MODE_SELECT is painted once here, so the mode menu is what slides in during
                    // MODE_SLIDE.
                    this.state = STATE_MODE_SELECT;
                    repaint();
                    serviceRepaints();
                    this.state = STATE_MODE_SLIDE;
                    this.tick = -this.tick - 1;
                }
            } else if (this.state == STATE_MODE_SLIDE) {
                this.offsetY += this.tick;
                if (this.offsetY <= 0) {
                    this.offsetY = 0;
                    this.state = STATE_MODE_SELECT;
                    this.tick = 0;
                    // A fresh mode menu starts a new tournament total.
                    this.totalTime = 0;
                }
            } else if (this.state == STATE_RACE_GO || this.state == STATE_FINISHED) {
                // updatePhysics also runs after the finish, where it only brakes the car to a
                // stop.
                updatePhysics();
                // The finish is handled once: raceEndMark changes here, so the test fails on later
                // passes.
                if (this.distance >> 8 > this.currentTrack.length && this.raceEndMark == this.stateStartTime) {
                    this.raceEndMark = System.currentTimeMillis();
                    this.finishTick = this.tick;
                    this.state = STATE_FINISHED;
                    if (this.tournamentMode) {
                        this.place = computePlacement();
                    }
                    // Only tracks 1 to 3 have tables; previousTime keeps the old best for the gap
                    // shown on a new best.
                    if (this.trackIndex < 4) {
                        this.previousTime = this.recordTimes[this.trackIndex][0];
                        this.placementRank = insertRecord(this.playerName, this.finishTick - this.raceStartTick, this.trackIndex);
                    }
                    // each finished track adds one to the digits above 100000
                    this.totalTime += (this.finishTick - this.raceStartTick) + 100000;
                }
                if (this.state == STATE_FINISHED) {
                    if (this.tournamentMode) {
                        // After the player's finish rivals keep going by advance and their own
                        // speed instead of move.
                        for (int rivalIdx = 0; rivalIdx < this.rivals.size(); rivalIdx++) {
                            Rival rival = (Rival) this.rivals.elementAt(rivalIdx);
                            rival.advance();
                            rival.position += rival.speed;
                        }
                    }
                    // finishStartTime stops being -1 only once the car has stopped, so the key
                    // takes effect from then on.
                    if (this.finishStartTime != -1 && this.finishKeyPressed) {
                        this.finishKeyPressed = false;
                        if (this.placementRank != -1) {
                            saveRecords();
                            drawRecordTable(this.trackImages[this.trackIndex], new StringBuffer().append(MESSAGES[12]).append(" ").append(this.trackIndex).toString(), this.trackIndex);
                        }
                        keyReleased(0);
                        // A tournament continues only on a win; trackIndex is raised before
                        // startTrack, which takes the zero-based number.
                        if (this.tournamentMode && this.trackIndex < 6 && this.place == 1) {
                            this.state = STATE_TRACK_LOADING;
                            this.trackIndex++;
                            repaint();
                            serviceRepaints();
                            startTrack(this.trackIndex - 1, this.tournamentMode);
                            this.state = STATE_TRACK_READY;
                        } else if (this.tournamentMode) {
                            // A lost or completed tournament offers its total, carrying the count
                            // of finished tracks, to row 0.
                            if (insertRecord(this.playerName, this.totalTime, 0) != -1) {
                                saveRecords();
                                drawRecordTable(this.trackImages[0], MESSAGES[8], 0);
                            }
                            // Winning all six tracks leads to STATE_FINAL_SCREEN; any other end
                            // leaves the loop.
                            if (this.trackIndex == 6 && this.place == 1) {
                                this.state = STATE_FINAL_SCREEN;
                            } else {
                                this.running = false;
                            }
                        } else {
                            this.running = false;
                        }
                    }
                } else if (this.tournamentMode) {
                    for (int rivalIdx = 0; rivalIdx < this.rivals.size(); rivalIdx++) {
                        ((Rival) this.rivals.elementAt(rivalIdx)).move(this.currentTrack);
                    }
                    for (int rivalIdx = 0; rivalIdx < this.rivals.size(); rivalIdx++) {
                        Rival rival = (Rival) this.rivals.elementAt(rivalIdx);
                        // Both lateral values are moved by 4000 so a 350-wide window compares the
                        // player's road offset, sign flipped, with the rival's lateral.
                        int leftEdge = (-this.lateralPosition) + 4000;
                        int rightEdge = rival.lateral + 4000;
                        // Contact is checked when the rival is 9.5 to 10.5 units ahead (2432 to
                        // 2688 scaled), or when player and rival passed each other since the
                        // rival's previous position.
                        if ((this.distance - rival.position < -2432 && this.distance - rival.position > -2688) || ((this.distance - rival.previousPosition > 0 && this.distance - rival.position < 0) || (this.distance - rival.previousPosition < 0 && this.distance - rival.position > 0))) {
                            if (leftEdge > rightEdge - 350 && leftEdge < rightEdge + 350) {
                                // If the player is behind, it drops to three quarters of the
                                // rival's speed and shakes for 10 ticks (rival speed 2000 gives
                                // 1500); otherwise the rival drops to three quarters of the
                                // player's speed.
                                if (this.distance - rival.position < 0) {
                                    this.speed = rival.speed - (rival.speed >> 2);
                                    this.crashTimer = 10;
                                    Utils.vibrate(200);
                                    Sound.play(3, 1);
                                } else {
                                    rival.speed = this.speed - (this.speed >> 2);
                                }
                            }
                        }
                        // avoid is called once per pair, in the order of the previous tick's sort.
                        for (int otherIdx = this.rivals.size() - 1; otherIdx > rivalIdx; otherIdx--) {
                            rival.avoid((Rival) this.rivals.elementAt(otherIdx));
                        }
                    }
                    // Sorting puts the furthest rival first before the place is counted.
                    sortRivals();
                    this.place = computePlacement();
                }
            } else if (this.state == STATE_NAME_ENTRY) {
                // hidden is set first so a hideNotify during the name prompt does not open the
                // menu; the entered name is saved and the name screen returns.
                this.hidden = true;
                this.playerName = this.midlet.askPlayerName(MESSAGES[5], MESSAGES[7]);
                saveStringRecord(this.playerName, "PN");
                this.state = STATE_NAME_SELECT;
            } else if (this.state == STATE_COUNTDOWN) {
                // A short beep at the start and after 1 and 2 seconds, counted by countdownBeeps;
                // at 3 seconds the race starts with a long beep, stateStartTime and raceEndMark
                // set equal and raceStartTick taken.
                long elapsed = System.currentTimeMillis() - this.stateStartTime;
                for (int count = 3; count >= 0; count--) {
                    if (elapsed > count * 1000) {
                        if (elapsed >= 3000) {
                            this.state = STATE_RACE_GO;
                            this.stateStartTime = System.currentTimeMillis();
                            this.raceEndMark = this.stateStartTime;
                            this.raceStartTick = this.tick;
                            Utils.beep(2000, 300);
                            break;
                        } else if (elapsed > this.countdownBeeps * 1000) {
                            Utils.beep(1000, 150);
                            this.countdownBeeps++;
                        }
                    }
                }
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            // Counted here, after the repaint, so the shake drawn in paint lasts exactly
            // crashTimer frames.
            if (this.crashTimer > 0) {
                this.crashTimer--;
            }
            this.tick++;
        }
        this.running = true;
        this.hidden = true;
        if (this.trackIndex < 4 && !this.tournamentMode) {
            return this.trackIndex;
        }
        return 0;
    }

    /**
     * Moves the car one tick: throttle or brake (only brake after the finish), distance, curve and
     * hill at the new position, drift on curves, background scroll, steering with the sprite
     * frame, and the off-road penalty.
     */
    private void updatePhysics() {
        if (this.state == STATE_FINISHED) {
            brake();
            if (this.speed <= 0) {
                // Taken once, on the first tick the car is at rest after the finish.
                if (this.finishStartTime == -1) {
                    this.finishStartTime = System.currentTimeMillis();
                }
            }
        } else if (this.accelerating) {
            accelerate();
        } else if (this.braking) {
            brake();
        }
        this.distance += this.speed;
        this.curve = this.currentTrack.curveAt(this.distance >> 8);
        // Curves push the road offset by curve * (speed >> 2) >> 8; curve 100 at top speed 4736
        // adds 462 per tick.
        this.lateralPosition += (this.curve * (this.speed >> 2)) >> 8;
        this.hillHeight = this.currentTrack.hillAt(this.distance >> 8);
        if (this.speed > 0) {
            // Only while moving, so a stopped car on a curve leaves the background still.
            this.backgroundScroll += (this.curve * ((this.speed >> SPEED_SHIFT) + 1)) / 32;
        }
        // Steering moves the offset 256 per tick at displayed speed 88 or more and 320 below it.
        int steerStep = 128 << 1;
        if (this.speed >> SPEED_SHIFT < 88) {
            steerStep = 320;
        }
        // Steering left turns the sprite toward frame 0, two frames per tick in a curve or from
        // frame 4 up, one frame toward 3 on a straight; at the offset limit 5600 the sprite turns
        // back toward 4 instead. Steering right mirrors this toward 9.
        if (this.steerLeft && this.state != STATE_FINISHED) {
            if ((this.carLane > 0 && Math.abs(this.curve) > 10) || this.carLane > 3) {
                this.carLane -= 2;
            } else if (Math.abs(this.curve) < 10 && this.carLane < 3) {
                this.carLane++;
            }
            if (this.lateralPosition < 5600) {
                this.lateralPosition += steerStep;
            } else if (this.carLane < 4) {
                this.carLane++;
            }
        } else if (this.steerRight && this.state != STATE_FINISHED) {
            if ((this.carLane < 9 && Math.abs(this.curve) > 10) || this.carLane < 6) {
                this.carLane += 2;
            } else if (Math.abs(this.curve) < 10 && this.carLane > 6) {
                this.carLane--;
            }
            if (this.lateralPosition > -5600) {
                this.lateralPosition -= steerStep;
            } else if (this.carLane > 4) {
                this.carLane--;
            }
        } else if (this.carLane > 4) {
            this.carLane--;
        } else if (this.carLane < 4) {
            this.carLane++;
        }
        if (this.carLane < 0) {
            this.carLane = 0;
        } else if (this.carLane > 9) {
            this.carLane = 9;
        }
        // off the road: shake and slow down
        if (this.curve < 0) {
            // Off-road test: on a straight the road spans -3800..3800; on a curve the base is 3700
            // and one side widens by 4 * |curve|, so curve -100 gives -3700..4100. Each off-road
            // tick adds an extra tick, lengthening the race time, and brakes by 128.
            if (this.lateralPosition < -3700 || this.lateralPosition > 3700 + (4 * Math.abs(this.curve))) {
                this.tick++;
                this.crashTimer = 3;
                Utils.vibrate(100);
                brake();
            }
        } else if (this.curve > 0) {
            if (this.lateralPosition > 3700 || this.lateralPosition < -3700 - (4 * Math.abs(this.curve))) {
                this.tick++;
                this.crashTimer = 3;
                Utils.vibrate(100);
                brake();
            }
        } else if (this.lateralPosition < -3800 || this.lateralPosition > 3800) {
            this.tick++;
            this.crashTimer = 3;
            Utils.vibrate(100);
            brake();
        }
        if (this.lateralPosition < -5600) {
            this.lateralPosition = -5600;
        } else if (this.lateralPosition > 5600) {
            this.lateralPosition = 5600;
        }
    }

    /**
     * Adds ((150 - (speed >> 5)) * 6) >> 4, which shrinks as speed rises: 56 from rest, 1 just
     * below the top and 0 from 4736, which is therefore top speed.
     */
    private void accelerate() {
        if (this.crashTimer <= 0) {
            this.speed += (((150 - (this.speed >> 5)) * 6) >> 4);
        }
    }

    /**
     * Takes 128 per call and clamps at 0.
     */
    private void brake() {
        this.speed -= 128;
        if (this.speed < 0) {
            this.speed = 0;
        }
    }

    /**
     * Bubble sort of the Vector in place, furthest position first; equal positions keep their
     * order.
     */
    private void sortRivals() {
        for (int pass = 1; pass < this.rivals.size(); pass++) {
            for (int idx = 0; idx < this.rivals.size() - pass; idx++) {
                Rival first = (Rival) this.rivals.elementAt(idx);
                Rival second = (Rival) this.rivals.elementAt(idx + 1);
                if (second.position > first.position) {
                    this.rivals.setElementAt(second, idx);
                    this.rivals.setElementAt(first, idx + 1);
                }
            }
        }
    }

    /**
     * Counts rivals more than 10 units (2560 scaled) ahead, so a rival less than 10 units ahead
     * still ranks behind the player; rivals 12 and 8 units ahead give place 2.
     */
    private int computePlacement() {
        int rank = 1;
        for (int rivalIdx = 0; rivalIdx < this.rivals.size(); rivalIdx++) {
            if (((Rival) this.rivals.elementAt(rivalIdx)).position > this.distance + 2560) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * The menu key is checked first in every state; otherwise menu states move the highlight or
     * confirm, the ready screen starts the countdown on any key, and all other states turn keys
     * into the driving flags updatePhysics reads.
     */
    protected void keyPressed(int keyCode) {
        if (Utils.isMenuKey(keyCode)) {
            this.hidden = true;
            this.midlet.showMenu(this);
        } else if (this.state == STATE_FINAL_SCREEN) {
            this.running = false;
            keyReleased(0);
        } else if (this.state == STATE_FINISHED) {
            this.finishKeyPressed = true;
        } else if (this.state == STATE_MENU) {
            if (isVerticalKey(keyCode)) {
                RacerMidlet.playMoveSound();
                this.startMenuIndex = 1 - this.startMenuIndex;
            } else if (isFireKey(keyCode)) {
                RacerMidlet.playSelectSound();
                if (this.startMenuIndex == 0) {
                    this.state = STATE_TRANSITION_START;
                    this.tick = 0;
                } else {
                    this.hidden = true;
                    this.midlet.showTrackSelect(this);
                }
            }
        } else if (this.state == STATE_NAME_SELECT) {
            if (isVerticalKey(keyCode)) {
                RacerMidlet.playMoveSound();
                this.nameMenuIndex = 1 - this.nameMenuIndex;
            } else if (isFireKey(keyCode)) {
                RacerMidlet.playSelectSound();
                if (this.nameMenuIndex == 0) {
                    this.state = STATE_TRANSITION_OUT;
                    this.tick = 0;
                } else {
                    this.state = STATE_NAME_ENTRY;
                }
            }
        } else if (this.state == STATE_MODE_SELECT) {
            if (isVerticalKey(keyCode)) {
                RacerMidlet.playMoveSound();
                this.modeMenuIndex = 1 - this.modeMenuIndex;
            } else if (isFireKey(keyCode)) {
                RacerMidlet.playSelectSound();
                if (this.modeMenuIndex == 0) {
                    // Tournament starts at track 1; the loading screen is painted before the track
                    // is built, then the ready screen waits for a key.
                    this.tournamentMode = true;
                    this.trackIndex = 1;
                    this.state = STATE_TRACK_LOADING;
                    repaint();
                    serviceRepaints();
                    startTrack(this.trackIndex - 1, this.tournamentMode);
                    this.state = STATE_TRACK_READY;
                } else {
                    this.state = STATE_TRACK_SELECT;
                }
            }
        } else if (this.state == STATE_TRACK_SELECT) {
            // Left/up and right/down wrap around the three entries.
            if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT || getGameAction(keyCode) == UP) {
                this.trackMenuIndex--;
                if (this.trackMenuIndex < 0) {
                    this.trackMenuIndex = 2;
                }
                RacerMidlet.playMoveSound();
            } else if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT || getGameAction(keyCode) == DOWN) {
                this.trackMenuIndex++;
                if (this.trackMenuIndex > 2) {
                    this.trackMenuIndex = 0;
                }
                RacerMidlet.playMoveSound();
            } else if (isFireKey(keyCode)) {
                RacerMidlet.playSelectSound();
                this.tournamentMode = false;
                this.trackIndex = this.trackMenuIndex + 1;
                this.state = STATE_TRACK_LOADING;
                repaint();
                serviceRepaints();
                startTrack(this.trackMenuIndex, this.tournamentMode);
                this.state = STATE_TRACK_READY;
            }
        } else if (this.state == STATE_TRACK_READY) {
            // Music is started on every start and, in time trial, stopped again straight away.
            this.midlet.startMusic();
            if (!this.tournamentMode) {
                this.midlet.stopMusic();
            }
            this.state = STATE_COUNTDOWN;
            this.stateStartTime = System.currentTimeMillis();
            this.finishStartTime = -1;
            this.endSoundPlayed = false;
            this.countdownBeeps = 0;
        } else {
            // Keys 1 and 3 accelerate while steering, 7 and 9 brake while steering; game actions
            // set one flag each, and LEFT and RIGHT leave throttle and brake as they were.
            switch (keyCode) {
                case KEY_NUM1:
                    this.accelerating = true;
                    this.steerLeft = true;
                    this.steerRight = false;
                    break;
                case KEY_NUM3:
                    this.accelerating = true;
                    this.steerRight = true;
                    this.steerLeft = false;
                    break;
                case KEY_NUM7:
                    this.braking = true;
                    this.steerLeft = true;
                    this.steerRight = false;
                    break;
                case KEY_NUM9:
                    this.braking = true;
                    this.steerRight = true;
                    this.steerLeft = false;
                    break;
                default:
                    switch (getGameAction(keyCode)) {
                        case UP:
                            this.accelerating = true;
                            this.steerRight = false;
                            this.steerLeft = false;
                            break;
                        case LEFT:
                            this.steerLeft = true;
                            this.steerRight = false;
                            break;
                        case RIGHT:
                            this.steerRight = true;
                            this.steerLeft = false;
                            break;
                        case DOWN:
                            this.braking = true;
                            this.steerRight = false;
                            this.steerLeft = false;
                            break;
                    }
            }
        }
    }

    /**
     * True for keys 2 and 8 and for the UP and DOWN game actions.
     */
    private boolean isVerticalKey(int keyCode) {
        if (keyCode != KEY_NUM2 && keyCode != KEY_NUM8 && getGameAction(keyCode) != UP && getGameAction(keyCode) != DOWN) {
            return false;
        }
        return true;
    }

    private boolean isFireKey(int keyCode) {
        if (keyCode != KEY_NUM5 && getGameAction(keyCode) != FIRE) {
            return false;
        }
        return true;
    }

    /**
     * Releasing any key clears all four driving flags, so a held key stops acting once another is
     * released; the code also calls it with 0 to clear them.
     */
    protected void keyReleased(int keyCode) {
        this.braking = false;
        this.accelerating = false;
        this.steerRight = false;
        this.steerLeft = false;
    }

    /**
     * Reads the tables in row order, each slot as a UTF name then an int time, the layout
     * saveRecords writes; any failure, such as no stored record or short data, replaces every
     * table with the defaults.
     */
    private void loadRecords() {
        try {
            byte[] data = Utils.readRecord("RacerHS");
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            for (int trackRow = 0; trackRow < this.recordNames.length; trackRow++) {
                for (int slot = 0; slot < this.recordNames[trackRow].length; slot++) {
                    this.recordNames[trackRow][slot] = input.readUTF();
                    this.recordTimes[trackRow][slot] = input.readInt();
                }
            }
        } catch (Exception e) {
            resetRecords();
        }
    }

    // Times hold the number of tracks in the digits above 100000 and the ticks below.
    private int insertRecord(String name, int time, int track) {
        // Finds the first slot this time beats: fewer ticks and at least as many tracks. Later
        // entries move down, the tenth is dropped, and the slot is returned, or -1 if none is
        // beaten; 1000 ticks against the default track row 838, 888, ... beats slot 4 (1038). An
        // equal time never goes above an existing one.
        for (int slot = 0; slot < 10; slot++) {
            if (time % 100000 < this.recordTimes[track][slot] % 100000 && time / 100000 >= this.recordTimes[track][slot] / 100000) {
                for (int shift = 9; shift > slot; shift--) {
                    this.recordNames[track][shift] = this.recordNames[track][shift - 1];
                    this.recordTimes[track][shift] = this.recordTimes[track][shift - 1];
                }
                this.recordNames[track][slot] = name;
                this.recordTimes[track][slot] = time;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Writes all four rows into one record; errors are ignored, and the tables then remain only in
     * memory.
     */
    private void saveRecords() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            for (int trackRow = 0; trackRow < this.recordNames.length; trackRow++) {
                for (int slot = 0; slot < this.recordNames[trackRow].length; slot++) {
                    output.writeUTF(this.recordNames[trackRow][slot]);
                    output.writeInt(this.recordTimes[trackRow][slot]);
                }
            }
            Utils.writeRecord("RacerHS", byteStream.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Renders one table row into its image: title, track name for rows 1 to 3, then ten entries
     * with rank anchored baseline-right (72), name baseline-left (68) and time at the right edge.
     * Track rows join name and time with dots every 5 pixels; tournament entries take two lines,
     * track reached and time, under a dotted separator.
     */
    private void drawRecordTable(Image image, String title, int trackIdx) {
        int i;
        Graphics graphics = image.getGraphics();
        graphics.setFont(LARGE_FONT);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(0);
        graphics.drawString(title, (image.getWidth() >> 1) - (LARGE_FONT.stringWidth(title) >> 1), 1, ANCHOR_TOP_LEFT);
        graphics.setFont(SMALL_FONT);
        if (trackIdx != 0) {
            graphics.drawString(COUNTRY_NAMES[trackIdx - 1], (image.getWidth() >> 1) - (SMALL_FONT.stringWidth(COUNTRY_NAMES[trackIdx - 1]) >> 1), 10, ANCHOR_TOP_LEFT);
        }
        int nameX = SMALL_FONT.stringWidth("10.") + 2;
        int rightX = image.getWidth() - 4;
        int rowY = 2 + 18 + SMALL_FONT.getBaselinePosition();
        for (i = 0; i < 10; i++) {
            graphics.drawString(new StringBuffer().append(Integer.toString(i + 1)).append(".").toString(), nameX, rowY, 72);
            graphics.drawString(this.recordNames[trackIdx][i], nameX + 1, rowY, 68);
            if (trackIdx == 0) {
                // The hundred-thousands part counts finished tracks, so 3 prints the third
                // country.
                int country = this.recordTimes[trackIdx][i] / 100000;
                graphics.drawString(new StringBuffer().append(country).append(". ").append(COUNTRY_NAMES[country - 1]).toString(), rightX, rowY, 72);
                graphics.drawString(formatTime(this.recordTimes[trackIdx][i], 0), rightX, rowY + SMALL_FONT.getHeight(), 72);
                graphics.setStrokeStyle(1);
                graphics.drawLine(0, rowY - SMALL_FONT.getHeight(), this.screenWidth, rowY - SMALL_FONT.getHeight());
                graphics.setStrokeStyle(0);
                rowY += (SMALL_FONT.getHeight() * 2) + 2;
            } else {
                graphics.drawString(formatTime(this.recordTimes[trackIdx][i], 0), rightX, rowY, 72);
                int dotEnd = (rightX - SMALL_FONT.stringWidth(formatTime(this.recordTimes[trackIdx][i], 0))) - 2;
                // Dots start on a multiple of 5 past the end of the name.
                int dotX = (((nameX + 7) + SMALL_FONT.stringWidth(this.recordNames[trackIdx][i])) / 5) * 5;
                if (dotX < dotEnd) {
                    while (dotX < dotEnd) {
                        graphics.drawLine(dotX, rowY, dotX, rowY);
                        dotX += 5;
                    }
                }
                rowY += SMALL_FONT.getHeight();
            }
        }
    }

    // Converts ticks to milliseconds and formats the difference as m:ss.hh.
    private String formatTime(int time, int reference) {
        // Both values drop the track count (% 100000) first; each converts as (ticks << 16) / 2227
        // * 1000 and the difference is shifted down by 8. For 100 ticks: 2942 after the division,
        // 2942000 after scaling, 11492 ms after the shift, printed 0:11.49.
        long diff = (((((time % 100000) << 16) / TIME_UNIT_DIVISOR) * 1000) - (((((reference % 100000) << 16) / TIME_UNIT_DIVISOR) * 1000))) >> 8;
        String sign = "";
        if (diff < 0) {
            sign = "-";
        }
        long abs = Math.abs(diff);
        int minutes = (int) (abs / 60000L);
        int seconds = (int) (abs % 60000L / 1000L);
        int hundredths = ((int) (abs / 10L)) % 100;
        String empty = "";
        String secText;
        if (seconds < 10) {
            secText = new StringBuffer().append("0").append(seconds).toString();
        } else {
            secText = new StringBuffer().append(empty).append(seconds).toString();
        }
        String emptyHund = "";
        String hundText;
        if (hundredths < 10) {
            hundText = new StringBuffer().append("0").append(hundredths).toString();
        } else {
            hundText = new StringBuffer().append(emptyHund).append(hundredths).toString();
        }
        return new StringBuffer().append(sign).append(String.valueOf(minutes)).append(":").append(secText).append(".").append(hundText).toString();
    }

    /**
     * Stores one UTF string as the whole record; errors are ignored.
     */
    private void saveStringRecord(String value, String recordName) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            new DataOutputStream(byteStream).writeUTF(value);
            Utils.writeRecord(recordName, byteStream.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * On any read failure the default name is written under PN and returned.
     */
    private String loadStringRecord(String recordName) {
        try {
            byte[] data = Utils.readRecord(recordName);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            return new DataInputStream(byteStream).readUTF();
        } catch (Exception e) {
            saveStringRecord(MESSAGES[6], "PN");
            return MESSAGES[6];
        }
    }

    /**
     * Returns 0 + 1 + ... + (n - 1), i.e. n(n - 1) / 2, and 0 for n of 1 or less; the intro uses
     * it for accelerating and easing moves.
     */
    private int triangularSum(int n) {
        int sum = 0;
        for (int k = 0; k < n; k++) {
            sum += k;
        }
        return sum;
    }

    /**
     * Trims a source rectangle to the screen before Utils.drawClipped: nothing is drawn when it
     * lies wholly above, below or right of the screen, and left or top overhangs move the source
     * origin. With destX -5, srcX 0 and srcW 14, source x 5 to 14 is drawn at x 0.
     */
    private void drawClippedImage(Image image, int srcX, int srcY, int srcW, int srcH, Graphics graphics, int destX, int destY) {
        if (destY >= 0 || destY + srcH > 0) {
            if (destY < this.screenHeight) {
                if (destX < 0) {
                    srcX -= destX;
                    srcW += destX;
                    destX = 0;
                } else if (destX > this.screenWidth) {
                    return;
                } else {
                    if (destX + srcW > this.screenWidth) {
                        srcW -= (srcW + destX) - this.screenWidth;
                        if (srcW <= 0) {
                            return;
                        }
                    }
                }
                if (destY < 0) {
                    srcY -= destY;
                    srcH += destY;
                    destY = 0;
                } else if (srcH > this.screenHeight) {
                    srcH = this.screenHeight;
                }
                Utils.drawClipped(image, srcX, srcY, srcW, srcH, graphics, destX, destY);
            }
        }
    }
}
