/*
 * Runs a race on a full-screen Nokia canvas: runLoop first repaints the shop menu until a race is
 * chosen, then steps the player's Bike and the SceneRenderer each frame and repaints until a
 * result screen ends the race. The int state selects what paint draws and what the loop and
 * keyPressed do. setState carries out the side effects of a change: loading intro text, building
 * the bike and scene, or stopping the loop. Movement per frame is scaled from wall-clock timing
 * (raceStartTime, lastFrameTime and the fps estimate), and showNotify shifts these clocks by the
 * time spent hidden. paint gathers text into textQueue and draws it outlined at the end of each
 * frame, so layout must run before painting.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renders the race screen and drives the race loop.
public class RaceCanvas extends FullCanvas {

    public int[] offsets = {316, 772, 1320, 1800, 2360, 2784, 0};

    private Display display;
    private GameScreen gameMaster;

    private int screenWidth;
    private int screenHeight;
    private int screenMidX;
    private int screenMidY;
    private Image offscreenImage;
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private ShopScreen shopScreen;
    private SceneRenderer sceneRenderer;

    private Bike playerBike;
    private int frameCount = 0;
    // frames per second, scaled by 256
    private int fpsEstimate = 0;
    private long lastFrameTime;
    /**
     * Moment of the last hideNotify; showNotify subtracts it to learn how long the canvas was
     * hidden.
     */
    private long hideTime;

    // incremented once per frame
    public static int tick = 0;

    // game states
    private int state = 0;

    /**
     * Wall-clock start of the countdown and later of the race itself; resetRace zeroes it and it
     * restarts when state 50 begins, so the race time counts from the go signal.
     */
    public static long raceStartTime;
    /**
     * Zero until the bike reports the finish; from then on the HUD shows raceFinishTime minus
     * raceStartTime.
     */
    public static long raceFinishTime;
    /**
     * Start of the current congratulation scroll, set by setState for states 57 and 65.
     */
    public static long congratsTime;

    /**
     * Race duration in milliseconds, compared with goalTime and recordTime on the result screen
     * and when saving.
     */
    private int finishMs;
    private int[] playerTimes;      // best times per slot, copied from the shop screen
    private String[] names;
    private int recordTime;
    /**
     * Key code currently held, or 0; handleKeys acts on it every world update until keyReleased
     * clears it.
     */
    private int lastKey;
    private boolean paused = false;

    private static Random random = new Random(System.currentTimeMillis());

    private byte loopMarker;

    private String[] introLines = new String[4]; // intro lines shown before the race

    private byte lightsFlashCount;

    public int difficulty;
    /**
     * Nonzero after setState(60) ends a race that is to be scored (1 if the menu was never used, 2
     * otherwise); only then does the tail of runLoop save and return to the menu.
     */
    private int exitReason;

    /**
     * Set on any key handled by the shop screen and not cleared in this class; it chooses between
     * exit reasons 1 and 2.
     */
    private boolean menuUsed;
    private boolean extraSelected;

    private byte lastCountry;
    private byte levelNumber;
    private byte slot;
    /**
     * Count of rivals ahead when the bike finished, so 0 means first place.
     */
    private byte finishPosition;
    /**
     * Number of bought entries over all countries, from countBought(-1); together with stage it
     * decides whether a congratulation screen follows a win.
     */
    private byte country;
    private byte stage;

    /**
     * Time to beat from getPrice, or 0 when addingTime is selected, in which case finishing first
     * is what counts.
     */
    private int goalTime;

    private boolean addingTime;

    private static Image[] hudSpriteSheets;   // start lights and the ready/go banner

    // queued text commands: color, text, x, y, anchor
    private Vector textQueue;

    private int displayFps = 0;
    private int currentSpeed = 0;

    /**
     * The unsigned right shift clears the sign bit, so results lie between 0 and 2147483647.
     */
    public static int nextRandom() {
        return random.nextInt() >>> 1;
    }

    public RaceCanvas(Display display, GameScreen gameMaster) {
        super();
        this.display = display;
        this.gameMaster = gameMaster;

        // Builds the shop screen and copies its records now, so getRecords works before any race.
        prepareMenu();
    }

    public void prepareMenu() {
        showMenu();
    }

    /**
     * Moving both clocks forward by the hidden span keeps the race timer and the next fps sample
     * from counting background time; for example, 3000 ms hidden moves raceStartTime 3000 ms
     * later.
     */
    public void showNotify() {
        paused = false;

        // shift the timers by the time spent hidden
        final long elapsed = System.currentTimeMillis() - hideTime;
        lastFrameTime += elapsed;
        raceStartTime += elapsed;
    }

    /**
     * Setting paused makes paint draw nothing and makes runLoop wait in its sleep loop until
     * showNotify.
     */
    public void hideNotify() {
        paused = true;
        hideTime = System.currentTimeMillis();
    }

    /**
     * Sizes the screen and shares the size with SceneRenderer, loads the HUD sprite sheets once
     * for all instances, and creates the textQueue that paint drains; it ends in menu state 80.
     */
    public void layout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenMidX = screenWidth >> 1;
        screenMidY = screenHeight >> 1;
        SceneRenderer.screenHeight = screenHeight;
        SceneRenderer.screenWidth = screenWidth;

        if (hudSpriteSheets == null) {
            hudSpriteSheets = new Image[3];
            hudSpriteSheets[0] = GameScreen.loadImage("startlight");
            hudSpriteSheets[1] = GameScreen.loadImage("startlight_on");
            hudSpriteSheets[2] = GameScreen.loadImage("readygo");
        }

        textQueue = new Vector();

        setState(80);
    }

    /**
     * State 0 makes paint draw nothing, and clearing running ends whichever loop of runLoop is
     * active.
     */
    public void restart() {
        state = 0;
        running = false;
        showMenu();
    }

    /**
     * Clears the bike, scene and clocks for a fresh start. State 421 is kept so the congratulation
     * path in setState survives; any other state becomes 48, where paint fades in and the
     * countdown starts after 12 frames.
     */
    public void resetRace() {
        if (playerBike != null)
            playerBike.reset();
        if (sceneRenderer != null)
            sceneRenderer.reset();
        raceFinishTime = 0;
        raceStartTime = 0;
        lastFrameTime = 0;
        tick = 0;
        frameCount = 0;
        if (state != 421) {
            state = 48;
        }
        waitingInput = false;
        lightsFlashCount = 0;
    }

    private boolean running;

    // set when a key is pressed during the countdown
    private boolean waitingInput;

    /**
     * Grows each world update by an amount scaled inversely to the frame rate.
     */
    public static int distanceFromStart = 0;

    /**
     * Blocks the calling thread for a whole session. It repaints the menu until a key handler
     * leaves state 80 or running drops, then runs frames until setState(60) or restart clears
     * running.
     */
    public void runLoop() {
        paused = false;
        running = true;
        loopMarker = 0;
        exitReason = 0;

        // wait in the menu until a race is started
        while (state == 80 && running) {
            try {
                refresh();
            } catch (Exception ex) {
            }
        }

        // resetRace forces state 48, so the state that setState chose (intro 420 or congratulation
        // 57) is put back; a key on the intro later calls resetRace again to start the countdown.
        int savedState = state;
        resetRace();
        state = savedState;
        gameMaster.sound.stopSounds();

        // main game loop
        while (running) {
            // update the world

            if (fpsEstimate != 0) {
                // World updates wait for a nonzero fpsEstimate, which only updateFps in paint
                // sets; only the driving state 50 and the congratulation states 57 and 65 advance
                // the scene.
                if (state == 50 ||
                        state == 57 || state == 65) {
                    if (raceStartTime == 0) {
                        raceStartTime = System.currentTimeMillis();
                    }
                    // With fpsEstimate = fps × 256, 786432 / fpsEstimate equals 3072 / fps. At 12
                    // fps that is 256, and 256 × 3172 >> 8 adds 3172; at 24 fps the step is 128
                    // and adds 1586.
                    distanceFromStart += fpsEstimate == 0 ? 3172 : (786432 / fpsEstimate * 3172 >> 8);
                    if (playerBike != null) {
                        handleKeys();
                    }

                    // The same 3072 / fps step goes to the scene and to the bike, so movement per
                    // second stays about equal whatever the frame rate.
                    sceneRenderer.setFrameStep(786432 / fpsEstimate);
                    if (playerBike != null) {
                        sceneRenderer.update(playerBike);
                        playerBike.setDelta(786432 / fpsEstimate);

                        // tick returning 1 marks the finish; the raceFinishTime check records
                        // place and time only on the first such frame.
                        if (playerBike.tick(sceneRenderer) == 1 && raceFinishTime == 0) {
                            finishPosition = (byte) sceneRenderer.rivalsAhead;
                            raceFinishTime = System.currentTimeMillis();
                            finishMs = (int) (raceFinishTime - raceStartTime);
                        }
                    }
                }
            }

            // update the screen pixels
            refresh();
            frameCount++;
            tick++;

            // After 12 frames in state 48, of which the first 8 fade in, countdown state 49 begins
            // with its own clock.
            if (state == 48 && frameCount == 12) {
                setState(49);
                raceStartTime = System.currentTimeMillis();
            }
            // countdown sounds, then the start
            else if (state == 49) {
                // Sound 0 plays once elapsed time passes 1500, 2500 and 3500 ms. At 4500 ms sound
                // 1 plays, raceStartTime restarts so race time counts from here, and state 50
                // begins; the 4500 check comes first, so exactly three beeps come before it.
                if (System.currentTimeMillis() - raceStartTime >= 4500) {
                    gameMaster.sound.playSound(1, 1);
                    raceStartTime = System.currentTimeMillis();
                    setState(50);
                } else if (System.currentTimeMillis() - raceStartTime > 1500 + lightsFlashCount * 1000) {
                    gameMaster.sound.playSound(0, 1);
                    lightsFlashCount++;
                }
            }
            else if (state == 50) {
                // Bike.finished is read as a static flag; once it is set, result state 55 takes
                // over, and world updates stop because 55 is not an updating state.
                if (Bike.finished) {
                    setState(55);
                }
            }

            // keep the backlight on when the setting is enabled
            if (GameScreen.settings[2] != 0) {
                // Renewed every 16 frames, because frameCount & 15 is zero once in 16.
                if ((frameCount & 15) == 0) {
                    DeviceControl.setLights(0, 100);
                }
            }

            // wait while the canvas is hidden
            while (paused) {
                // While hidden, the loop sleeps 62 ms at a time instead of stepping the world;
                // repaintNow keeps the display served until showNotify clears paused.
                try {
                    Thread.sleep(62);
                } catch (Exception ex) {
                }

                gameMaster.repaintNow();
            }
        }

        // Runs once the loop has ended through setState(60) with an exit reason; goalTime is read
        // first because setState(80) can zero it.
        if (exitReason != 0) {
            int temp1 = goalTime;
            setState(80);
            // A time faster than this slot's record prompts for a name and saves the new record
            // into the shop screen's tables.
            if (finishMs < recordTime) {
                String name = shopScreen.promptName();

                recordTime = finishMs;
                shopScreen.bestTimes[slot] = recordTime;
                shopScreen.names[slot] = name;
                shopScreen.saveState();
            }
            // Winning means first place or, when there is a goal time, beating it; for example,
            // goal 90000 and finish 85000 counts even with rivals ahead.
            if (finishPosition == 0 || (temp1 != 0 && finishMs < temp1)) {
                shopScreen.markOwned(slot, addingTime, extraSelected);
            }
            // Re-entering runLoop waits in the menu for the next race; each race adds one nested
            // call.
            runLoop();
        }
    }

    // invoked by refresh method
    public synchronized void paint(Graphics g) {
        // The current Graphics is kept in fields and handed to the scene renderer on every paint,
        // because setState builds the renderer with these fields.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (sceneRenderer != null) {
            sceneRenderer.graphics = g;
            sceneRenderer.directGraphics = directGraphics;
        }

        // State 0 and the paused canvas draw nothing. Every other state first clears to black,
        // except the intro (420, 421), results (55) and congratulation (57, 65) screens.
        if (state != 0 && !paused) {
            if (state != 420 && state != 421 && state != 55 && state != 57 && state != 65) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            switch (state) {
                case 80:
                    // The menu draws itself and returns, skipping the text queue; without a shop
                    // screen, drawing falls into the intro case.
                    if (shopScreen != null) {
                        shopScreen.paint(g);
                        return;
                    }
                    // no break here
                case 420:
                case 421:
                    // Intro screen: background, panel, the level's bike image and the four intro
                    // lines queued at y = 105 + i × (font height − 1), for example 105, 117, 129
                    // and 141 with a 13-pixel font.
                    graphics.drawImage(GameScreen.background, screenMidX, screenMidY, Graphics.HCENTER | Graphics.VCENTER);
                    ShopScreen.drawPanel(g, directGraphics, 0, 10, screenWidth - 1, 155);

                    graphics.drawImage(ShopScreen.bikeImages[levelNumber], screenMidX, 25, Graphics.HCENTER | Graphics.TOP);
                    for (int i = 0; i < introLines.length; i++) {
                        textQueue.addElement(new Integer(0xffffa700));
                        textQueue.addElement(introLines[i]);
                        textQueue.addElement(new Integer(screenMidX));
                        textQueue.addElement(new Integer(105 + i * (GameScreen.font.getHeight() - 1)));
                        textQueue.addElement(new Integer(Graphics.HCENTER | Graphics.TOP));
                    }

                    // blinking key prompt once the race is ready
                    if (sceneRenderer != null) {
                        // Visible during the first half of every second, which gives a one-second
                        // blink.
                        if (System.currentTimeMillis() % 1000 < 500) {
                            textQueue.addElement(new Integer(0xffffffff));
                            textQueue.addElement(GameScreen.anyKeyPrompt);
                            textQueue.addElement(new Integer(screenMidX));
                            textQueue.addElement(new Integer(screenHeight - 1));
                            textQueue.addElement(new Integer(Graphics.BOTTOM | Graphics.HCENTER));
                        }
                    } else // draw please wait
                    {
                        // Shows only while no SceneRenderer exists yet, as when setState repaints
                        // the intro before building one for the first race.
                        textQueue.addElement(new Integer(0xffffffff));
                        textQueue.addElement("Please wait...");
                        textQueue.addElement(new Integer(screenMidX));
                        textQueue.addElement(new Integer(screenHeight - 1));
                        textQueue.addElement(new Integer(Graphics.BOTTOM | Graphics.HCENTER));
                    }

                    break;

                case 48:
                case 49:
                case 50:
                case 55:
                case 57:
                case 65:
                    // Congratulation states render the scene without the player's bike.
                    if (state == 57 || state == 65)
                    {
                        sceneRenderer.render(null);
                    } else {
                        sceneRenderer.render(playerBike);
                    }

                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                    // The HUD time stays 0 before the go signal and stops at the finish time once
                    // raceFinishTime is set.
                    if ((raceStartTime != 0 || state == 48) && state != 57 && state != 65) {
                        int elapsed = (int) (System.currentTimeMillis() - raceStartTime);
                        if (state != 50) {
                            elapsed = 0;
                        } else {
                            if (raceFinishTime != 0) {
                                elapsed = (int) (raceFinishTime - raceStartTime);
                            }
                        }
                        playerBike.drawHud(g, directGraphics, screenWidth, screenHeight, elapsed);
                    }

                    if ((frameCount & 3) == 0) // every fourth frame
                    {
                        // updateFps(4) measures the last four frames; shifting right by 8 turns
                        // fps × 256 into whole frames per second.
                        displayFps = updateFps(4) >> 8;
                    }

                    if (state == 48 && frameCount < 8) {
                        // fade in from black
                        int[] hazeX = {0, 0, screenWidth, screenWidth};
                        int[] hazeY = {screenHeight, 0, 0, screenHeight};
                        // Alpha drops by 32 per frame: frame 0 is opaque black (255), frame 7 has
                        // alpha 31, and from frame 8 on nothing is drawn.
                        int hazeAlpha = (255 - (frameCount << 5)) << 24;
                        directGraphics.fillPolygon(hazeX, 0, hazeY, 0, 4, hazeAlpha);
                    } else if (state == 55) {
                        int[] panelX = {10, 10, screenWidth - 10, screenWidth - 10};
                        int[] panelY = {screenHeight - 20, 20, 20, screenHeight - 20};
                        // Semi-transparent result panel with a dark border; the any-key prompt
                        // blinks on even ticks.
                        directGraphics.fillPolygon(panelX, 0, panelY, 0, 4, 0xa0400000);
                        graphics.setColor(0x000f0f0f);
                        graphics.drawRect(10, 20, screenWidth - 20, screenHeight - 40);
                        if ((tick & 1) == 0) {
                            gameMaster.drawText(graphics, GameScreen.anyKeyPrompt, screenMidX, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        String finishMessage;
                        // With a goal time the message depends on beating it; otherwise it depends
                        // on finishing first.
                        if (goalTime > 0) {
                            finishMessage = "Sorry, too slow.";
                            if (finishMs < goalTime) {
                                finishMessage = "You made it!";
                            }
                        } else {
                            finishMessage = "You need practise.";
                            if (finishPosition == 0) {
                                finishMessage = "You are number one!";
                            }
                        }

                        // Nine lines. The last entry of each group of three (indices 2, 5 and 8)
                        // uses the accent color and the rest are white; each sits one font height
                        // minus 1 below the last, starting at y = 44.
                        String[] resultLines = {"Finish", "", "Your time:", formatTime(finishMs), "", "Record:", formatTime(recordTime), (finishMs < recordTime ? "New track record!" : ""), finishMessage};

                        int y = 44;
                        for (int i1 = 0; i1 < resultLines.length; i1++) {
                            textQueue.addElement(new Integer(i1 % 3 == 2 ? 0xffffa700 : 0xffffffff));
                            textQueue.addElement(resultLines[i1]);
                            textQueue.addElement(new Integer(screenMidX));
                            textQueue.addElement(new Integer(y));
                            textQueue.addElement(new Integer(Graphics.HCENTER | Graphics.TOP));
                            y += GameScreen.font.getHeight() - 1;
                        }
                    } else if (state == 57 || state == 65) {
                        // scrolling congratulation text
                        String[] congrat = {"Congratulations! You own the highway. It's time to go to the next country.", "Congratulations! You have conquered the highways of the world. Now let's see you beat the best recorded times of Highway Racer masters in the Master Challenge!", "Impressive! You have beaten the Highway Racer master records! Mr. Fastlane salutes you."};
                        int idx = 0;
                        // On the 12th country the second text follows the first (state 65); the
                        // 18th picks the third, and every other count uses the first one.
                        if (state == 65) {
                            idx = 1;
                        } else if (country + 1 == 18) {
                            idx = 2;
                        }

                        // Clip and scroll use fixed sizes: the text starts at x = 208 when
                        // congratsTime is set and moves left one pixel per 40 ms, which is 25
                        // pixels per second.
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setFont(GameScreen.font);
                        gameMaster.drawText(graphics, congrat[idx], (int) (208 - (System.currentTimeMillis() - congratsTime) / 40), 186, Graphics.TOP | Graphics.LEFT);
                    }

                    // Countdown time runs on into the race: state 50 adds the 4500 ms that the
                    // countdown lasted, so the light panel keeps going and slides out before 6000,
                    // during the first 1500 ms of the race.
                    if (state == 49 || state == 50) {
                        int lightsTime = (int) (System.currentTimeMillis() - raceStartTime);
                        if (state == 50) {
                            lightsTime += 4500;
                        }
                        if (lightsTime < 6000) {
                            drawStartLights(g, lightsTime);
                        }
                    }

                    break;
            }

            // render the queued text with a dark outline
            g.setFont(GameScreen.font);
            // Entries come in groups of five (color, text, x, y, anchor), and the casts depend on
            // that order. Each line gets four near-black copies offset by one pixel as an outline,
            // then the main color on top.
            for (int i = 0; i < textQueue.size(); ) {
                int lineColor = ((Integer) textQueue.elementAt(i++)).intValue();
                String line = (String) textQueue.elementAt(i++);
                int lineX = ((Integer) textQueue.elementAt(i++)).intValue();
                int lineY = ((Integer) textQueue.elementAt(i++)).intValue();
                int lineAnchor = ((Integer) textQueue.elementAt(i++)).intValue();

                g.setColor(0x000f0f0f);
                g.drawString(line, lineX - 1, lineY, lineAnchor); // left
                g.drawString(line, lineX, lineY - 1, lineAnchor); // top
                g.drawString(line, lineX + 1, lineY, lineAnchor); // right
                g.drawString(line, lineX, lineY + 1, lineAnchor); // bottom

                g.setColor(lineColor);
                g.drawString(line, lineX, lineY, lineAnchor); // main
            }
            // Emptying the queue on each paint means every frame must queue its text again.
            textQueue.setSize(0);
        }
    }

    // start light panel slides in, lights up one lamp per second and slides out
    private void drawStartLights(Graphics g, int t0) {
        // Example with panel width W: at t0 = 250 the panel sits at −W/2; from 500 to 5500 it is
        // fully in; at 5750 it is back at −W/2; at 6000 it is fully out.
        int offsetX;
        if (t0 < 500) {
            offsetX = 0 - hudSpriteSheets[0].getWidth() + t0 * hudSpriteSheets[0].getWidth() / 500;
        } else if (t0 > 5500) {
            int slideBack = 500 - (t0 - 5500);
            offsetX = 0 - hudSpriteSheets[0].getWidth() + slideBack * hudSpriteSheets[0].getWidth() / 500;
        } else
        {
            offsetX = 0;
        }

        g.drawImage(hudSpriteSheets[0], offsetX, screenMidY, Graphics.VCENTER | Graphics.LEFT);

        // the first three lamps use the first frame, the fourth the second frame
        for (int i = 0; i < ((t0 - 500) / 1000); i++) {
            if (i < 3) {
                GameScreen.drawSpriteFrame(hudSpriteSheets[1], 0, 0, 13, 13, g, offsetX + 10, screenMidY - (hudSpriteSheets[0].getHeight() >> 1) - 10 + i * 21);
            } else if (i == 3) {
                GameScreen.drawSpriteFrame(hudSpriteSheets[1], 13, 0, 13, 13, g, offsetX + 10, screenMidY - (hudSpriteSheets[0].getHeight() >> 1) - 10 + i * 21);
            }
        }
    }

    // reads the four intro lines of the given level
    private void loadInfo(int textIndex) {
        // Skips a fixed 4301-byte block of the resource, then four UTF strings per earlier level
        // (level 2 skips 8), and reads this level's four; any failure leaves introLines as they
        // were.
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/d.b"));
            dis.skip(4301);

            for (int i = 0; i < textIndex * 4; i++) {
                dis.readUTF();
            }
            for (int i = 0; i < introLines.length; i++) {
                introLines[i] = dis.readUTF();
            }

            dis.close();
        } catch (java.lang.Exception ex) {
        }
    }

    // formats milliseconds as m.ss:hh
    public static String formatTime(int ms) {
        // Example: 83456 ms gives minutes 1, seconds 23 (83 % 60) and hundredths 45 (8345 % 100),
        // so "1.23:45"; seconds and hundredths always get two digits, minutes are not padded.
        StringBuffer sb = new StringBuffer(Integer.toString(ms / 60000));
        sb.append('.');
        sb.append(ms / 1000 % 60 / 10);
        sb.append(ms / 1000 % 10);
        sb.append(':');
        sb.append(ms / 10 % 100 / 10);
        sb.append(ms / 10 % 10);
        return sb.toString();
    }

    public void refresh() {
        // serviceRepaints returns only after the pending paint has run, so each call draws one
        // full frame; yield gives other threads a turn between frames.
        repaint();
        serviceRepaints();

        Thread.yield();
    }

    private int updateFps(int updateInterval) {
        // Example: 4 frames in 250 ms give 256 × 4000 / 250 = 4096, which is 16 fps; resetting
        // lastFrameTime then starts the next interval.
        int ret = 256 * (1000 * updateInterval) / (int) (System.currentTimeMillis() - lastFrameTime); // 256 because fps*256
        lastFrameTime = System.currentTimeMillis();
        fpsEstimate = ret;

        return ret;
    }

    /**
     * States 47 and 48 build a race and open its intro; any other value is stored after the side
     * effects below.
     */
    private synchronized void setState(int newState) {
        // states other than 47 and 48 need no race setup
        if (newState != 47 && newState != 48) {
            switch (newState) {
                case 57:
                    // Congratulations: the scene gets the level number through setTimer and the
                    // scroll clock restarts.
                    sceneRenderer.setTimer(levelNumber);

                    congratsTime = System.currentTimeMillis();
                    break;

                case 65:
                    // The second congratulation text scrolls in from the right edge too.
                    congratsTime = System.currentTimeMillis();
                    break;

                case 60:
                    // Ends runLoop's main loop. Country 18 leaves exitReason 0, so the
                    // save-and-menu tail is skipped; otherwise the reason records whether the menu
                    // was used.
                    running = false;
                    if (country == 18) {
                        exitReason = 0;
                    } else {
                        if (!menuUsed) {
                            exitReason = 1;
                        } else {
                            exitReason = 2;
                        }
                    }
                    break;

                case 80:
                    // Back to the menu: the shop shows screen 3 or, without a shop screen, the
                    // goal is cleared; showMenu then reloads the records.
                    if (shopScreen != null) {
                        shopScreen.setScreen(3);
                    } else {
                        goalTime = 0;
                    }

                    showMenu();
                    break;
            }

            state = newState;
            return;
        }
        // set up the race and show the level intro screen
        if (newState == 47) {
            // 47 opens the intro in state 421 and 48 in state 420; both load this level's lines
            // and repaint before the bike and scene are built.
            state = 421;
        } else {
            state = 420;
        }
        loadInfo(levelNumber);

        refresh();

        // A new Bike and SceneRenderer are built for every race, and the renderer draws through
        // the Graphics captured by the last paint.
        playerBike = new Bike(levelNumber + 1);

        sceneRenderer = new SceneRenderer(this, graphics, directGraphics, offscreenImage, slot, addingTime);

        // On the 421 path the race is skipped: resetRace keeps state 421 and congratulation screen
        // 57 follows at once.
        if (state == 421) {
            resetRace();
            setState(57);
        }
    }

    public void keyPressed(int keys) {
        // On the intro any key starts the countdown, since resetRace switches to state 48.
        if (state == 420) {
            resetRace();
            return;
        }

        if (state == 80) {
            if (shopScreen != null) {
                menuUsed = true;
                // handleKey answers −1 to leave the menu and stop runLoop, 0 to stay and repaint,
                // and 1 to start a race with the current selections.
                switch (shopScreen.handleKey(keys)) {
                    case -1: // leave the menu
                        showMenu();

                        shopScreen.save();

                        running = false;
                        break;

                    case 0: // still in the menu
                        refresh();
                        break;

                    case 1: // start the race
                        lastCountry = (byte) shopScreen.countryIndex;
                        slot = (byte) shopScreen.bikeIndex;
                        levelNumber = (byte) shopScreen.countryIndex;
                        addingTime = shopScreen.detailSelected;
                        extraSelected = shopScreen.extraSelected;

                        if (!addingTime) {
                            goalTime = shopScreen.getPrice();
                        } else {
                            goalTime = 0; // no checking in this case
                        }

                        // Counts of bought entries, overall and for this country; after a win they
                        // decide whether a congratulation screen appears.
                        country = (byte) shopScreen.countBought(-1);
                        stage = (byte) shopScreen.countBought(shopScreen.countryIndex);
                        shopScreen.save();
                        // The slot's record is read before the copied tables are dropped; showMenu
                        // rebuilds them when the menu returns.
                        recordTime = playerTimes[slot];
                        playerTimes = null;
                        names = null;

                        if (menuUsed || country != 12) {
                            setState(48);
                        }
                        else {
                            setState(47);
                        }
                        break;
                }
            }
            return;
        }

        // Soft keys −6 and −7 open the pause menu with the offscreen image, except on the result
        // and congratulation screens.
        if ((keys == -6 || keys == -7)
                && !(state == 55 || state == 57 || state == 65)) {
            gameMaster.showPauseMenu(offscreenImage, this);
        } else {
            switch (state) {
                case 49: // keys pressed during the countdown are held back for a second
                    waitingInput = true;
                    lastKey = keys;
                    break;

                case 50:
                    lastKey = keys;
                    break;

                case 55: // after finish line, display results
                    if (finishPosition == 0 || (goalTime != 0 && finishMs < goalTime)) {
                        // After a win, a congratulation screen follows when country + 1 is 12 or
                        // 18, or on every fourth stage: stage 3 gives (3 + 1) & 3 = 0, while stage
                        // 2 gives 3.
                        if (country > 0
                                && ((country + 1) == 12
                                || (country + 1) == 18
                                || (stage + 1 & 3) == 0)) {
                            setState(57);
                        } else {
                            setState(60);
                        }
                    } else {
                        setState(60);
                    }
                    break;

                case 57:
                case 65:
                    // At country + 1 = 12 the first text (57) is followed by the second (65);
                    // every other case ends the race through state 60.
                    if (state == 65) {
                        setState(60);
                    } else {
                        if ((country + 1) == 12) {
                            setState(65);
                        } else {
                            setState(60);
                        }
                    }
                    break;
            }
        }

    }

    public void keyReleased(int keyCode) {
        // Only the released key clears lastKey, so releasing a different key leaves the held one
        // active.
        if (keyCode == lastKey) {
            lastKey = 0;
        }
    }

    private void handleKeys() {
        // No steering or throttle while the bike is not running.
        if (!playerBike.running)
        {
            return;
        }

        // A key pressed during the countdown is ignored for the first 1000 ms after the go signal,
        // since raceStartTime restarts at state 50.
        if (waitingInput && System.currentTimeMillis() - raceStartTime < 1000) {
            return;
        }

        waitingInput = false;

        // Arrow keys steer like their keypad twins; lastKey keeps the code that keyReleased
        // compares.
        int key = lastKey;
        // Only negative codes go through getGameAction; a negative code with no matching action
        // reaches the switch below unchanged and does nothing.
        if (key < 0) {
            switch (getGameAction(key)) {
                case Canvas.LEFT:
                    key = Canvas.KEY_NUM4;
                    break;

                case Canvas.RIGHT:
                    key = Canvas.KEY_NUM6;
                    break;

                case Canvas.UP:
                    key = Canvas.KEY_NUM2;
                    break;

                case Canvas.DOWN:
                    key = Canvas.KEY_NUM8;
                    break;
            }
        }

        // 2 advances, 8 brakes, and 4 and 6 steer with 1 and 2; the corner keys combine both, for
        // example 7 brakes and steers like 4.
        switch (key) {
            case Canvas.KEY_NUM9:
                playerBike.brake();
                playerBike.steer(2);
                break;

            case Canvas.KEY_NUM6:
                playerBike.steer(2);
                break;

            case Canvas.KEY_NUM3:
                playerBike.advance();
                playerBike.steer(2);
                break;

            case Canvas.KEY_NUM8:
                playerBike.brake();
                break;

            case Canvas.KEY_NUM7:
                playerBike.brake();
                playerBike.steer(1);
                break;

            case Canvas.KEY_NUM4:
                playerBike.steer(1);
                break;

            case Canvas.KEY_NUM1:
                playerBike.advance();
                playerBike.steer(1);
                break;

            case Canvas.KEY_NUM2:
                playerBike.advance();
                break;

        }
    }

    private void showMenu() {
        // The shop screen is created once and reused; the six best times and names are copied for
        // getRecords and for recordTime when a race starts.
        if (shopScreen == null) {
            shopScreen = new ShopScreen(gameMaster, display, 3, getWidth(), getHeight(), true);
        }

        playerTimes = new int[6];
        names = new String[playerTimes.length];
        for (int i = 0; i < playerTimes.length; i++) {
            playerTimes[i] = shopScreen.bestTimes[i];
            names[i] = shopScreen.names[i];
        }
    }

    public String[][] getRecords() {
        // Relies on the tables built by showMenu; from the start of a race until the next showMenu
        // they are null.
        return new String[][]{{names[0], formatTime(playerTimes[0])}, {names[1], formatTime(playerTimes[1])}, {names[2], formatTime(playerTimes[2])}, {names[3], formatTime(playerTimes[3])}, {names[4], formatTime(playerTimes[4])}, {names[5], formatTime(playerTimes[5])}};
    }

    public void resetMenu() {
        // Resets the shop data, creating the screen with mode 1 if none exists, then copies the
        // records again.
        if (shopScreen == null) {
            shopScreen = new ShopScreen(gameMaster, display, 1, getWidth(), getHeight(), true);
        }

        shopScreen.reset(true);

        prepareMenu();
    }
}
