/*
 * Simulates and draws a player bike in one of three modes. Per-frame input calls change speed and
 * steering, tick turns them into lateral position and distance, and the draw methods turn that
 * state into bike, wheel, sparkle and HUD sprites. setDelta must come first each frame, since
 * advance, brake, steer and tick all scale by the stored delta. steer keeps its effect only while
 * it is called every frame, because tick clears wasSteered and otherwise eases steering back to
 * zero. All Bike instances share the static images and the static finished flag.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bike {

    /**
     * Indexed by mode minus one, then by frame 0 to 2 as chosen through frameForLean.
     */
    private static Image[][] bikeImages;
    private static Image[] hudImages;
    private static Image timeFont;

    private static Image[] sparkleImages;
    /**
     * Indexed by mode minus one, wheel row and animation frame; mode 3 has three rows and the
     * other modes two.
     */
    private static Image[][][] wheelImages;
    /**
     * Per mode, five x,y pairs for the bike's top-left corner, read at index 2 minus lean, so lean
     * 2 uses the first pair.
     */
    private static final int[][] bikePositions = {{58, 95, 67, 89, 70, 89, 69, 89, 68, 95}, {56, 98, 64, 100, 63, 100, 62, 100, 67, 98}, {51, 114, 61, 100, 71, 96, 72, 100, 64, 114}};
    private static final int[][] wheelPositions = {{84, 143, 87, 143, 84, 143, 81, 143, 80, 143}, {86, 156, 83, 157, 82, 157, 81, 157, 79, 156}, {85, 147, 82, 143, 83, 144, 79, 144, 75, 147}};

    public int steering;
    /**
     * Signed countdown set by bump; its sign picks the sparkle side, and tick moves it toward zero
     * by delta.
     */
    private int jolt;
    public int mode;
    private int delta;
    public boolean wasSteered;
    private boolean isAccelerating;
    private boolean braking;
    private boolean brakingLastFrame;

    public boolean running;
    public int startDelay;
    /**
     * Fixed-point speed: speed >> 8 is the number the HUD prints, and brake never lets it go below
     * zero.
     */
    public int speed;
    public int lateralPos;
    public int distance;
    public int prevLateralPos;
    public int prevDistance;

    public static boolean finished = false;
    public long wobbleStartMillis = 0;
    public int lastLean = 0;

    private int[] speedDigits = new int[3];
    private int[] timerDigitBuffer = new int[8];
    private final int[] speedBarData = {0, 4, 4, 6, 11, 6, 18, 6, 25, 8, 34, 8};

    /**
     * All loading sits in one try, so a failed image stops the loads after it, but reset still
     * runs.
     */
    public Bike(int mode) {
        this.mode = mode;
        try {
            if (bikeImages == null) {
                bikeImages = new Image[3][5];
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < 3; j++)
                        bikeImages[i][j] = GameScreen.loadImage("b" + (i+1) + (j+1));
            }
            if (hudImages == null) {
                hudImages = new Image[5];
                hudImages[0] = GameScreen.loadImage("b3-p");

                hudImages[1] = GameScreen.loadImage("b3-pf");

                hudImages[2] = GameScreen.loadImage("b3-ps1");

                hudImages[3] = GameScreen.loadImage("b3-ps2");

                hudImages[4] = GameScreen.loadImage("b3-pm");
            }
            if (sparkleImages == null) {
                sparkleImages = new Image[3];
                for (int k = 0; k < 3; k++)
                    sparkleImages[k] = GameScreen.loadImage("sparkle" + (k+1));
            }
            if (timeFont == null) {
                timeFont = GameScreen.loadImage("info-timefont");
            }
            if (wheelImages == null) {
                wheelImages = new Image[3][][];
                wheelImages[0] = new Image[2][2];
                wheelImages[1] = new Image[2][2];
                wheelImages[2] = new Image[3][2];
                for (int i = 0; i < wheelImages.length; i++)
                    for (int j = 0; j < wheelImages[i].length; j++)
                        for (int k = 0; k < wheelImages[i][j].length; k++)
                            wheelImages[i][j][k] = GameScreen.loadImage("r" + (i+1) + (j+1) + (k+1));
            }
        } catch (Exception e) {}
        reset();
    }

    public void reset() {
        distance = 0;
        lateralPos = 0;
        prevDistance = 0;
        prevLateralPos = 0;
        speed = 0;
        running = true;
        startDelay = 0;
        steering = 0;
        wasSteered = false;
        jolt = 0;
        finished = false;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    /**
     * The gain shrinks as speed rises, so speed levels off where the bracket reaches zero: mode 1
     * near 55296 (216 on the HUD), mode 2 near 61440 (240), mode 3 near 81536 (318). The multiply
     * happens before >> 8, so mode 3 at speed 0 with delta 256 gains 1274.
     */
    public void advance() {
        // While startDelay is positive it only counts down, and the call that brings it to zero
        // still does not accelerate.
        if (startDelay <= 0) {
            isAccelerating = true;
            switch (mode) {
                case 3: speed += (1274 - (speed >> 6)) * delta >> 8; break;
                case 2: speed += (480 - (speed >> 7)) * delta >> 8; break;
                case 1: speed += (864 - (speed >> 6)) * delta >> 8; break;
            }
        } else if ((startDelay -= delta) < 0) {
            startDelay = 0;
        }
    }

    /**
     * Removes a fixed amount per mode scaled by delta, for example 1322 for mode 1 at delta 256.
     * It also sets braking, which tick copies into brakingLastFrame.
     */
    public void brake() {
        braking = true;
        switch (mode) {
            case 3: speed -= 1022 * delta >> 8; break;
            case 2: speed -= 1264 * delta >> 8; break;
            case 1: speed -= 1322 * delta >> 8; break;
        }
        if (speed < 0) speed = 0;
    }

    /**
     * Direction 1 pushes steering positive and 2 pushes it negative; any other value does nothing.
     * Moving away from centre uses rate 864 and moving back uses 1280, shifted by 7, so one call
     * at delta 128 from zero adds 864. Steering is clamped to ±7680.
     */
    public void steer(int direction) {
        if (direction == 1 && direction != 2) {
            steering += steerRate(steering >= 0) * delta >> 7;
            if (steering > 7680) steering = 7680;
            wasSteered = true;
        }
        if (direction == 2 && direction != 1) {
            steering -= steerRate(steering <= 0) * delta >> 7;
            if (steering < -7680) steering = -7680;
            wasSteered = true;
        }
    }

    private int steerRate(boolean outward) {
        return outward ? 864 : 1280;
    }

    /**
     * Deck 0 scales the road drift in tick and deck 1 divides steering; only these two values are
     * passed.
     */
    private int motionFactor(int deck) {
        return deck == 1 ? 26 : (deck == 0 ? 850 : 0);
    }

    /**
     * direction << 8 turns ±1 into a jolt of ±256 delta units. Steering is dropped for a head-on
     * bump (0) or a bump against the current steering sign. Either way the bike loses an eighth of
     * its speed (8000 becomes 7000).
     */
    public void bump(int direction) {
        jolt = direction << 8;
        if (direction == 0 || (direction < 0 && steering > 0) || (direction > 0 && steering < 0)) {
            wasSteered = false;
            steering = 0;
        }
        speed -= speed >> 3;
        if (GameScreen.settings[1] != 0) {
            GameScreen.vibrate(100);
        }
    }

    /**
     * Returns 1 on every tick once the bike is past the finish threshold, else 0.
     */
    public int tick(SceneRenderer scene) {
        boolean pastFinish = false;
        prevLateralPos = lateralPos;
        if (running) {
            // Drift from scene.leadOffset grows with speed; speed >> 10 is zero below 1024, so a
            // near-stopped bike does not drift.
            lateralPos += ((scene.leadOffset * motionFactor(0) * (speed >> 10)) >> 2) * delta >> 18;
        }

        if (steering != 0) {
            // When |prevLateralPos| is above 3200 the shift drops to 7, which doubles how far
            // steering moves the bike.
            int steerDivisor = 8;
            if (-prevLateralPos > 3200 || -prevLateralPos < -3200) {
                steerDivisor = 7;
            }
            if (steering < 23040) {
                // The divide runs first: steering 7680 with delta 256 and shift 8 gives 7680 / 26
                // = 295 units this tick.
                lateralPos += steering / motionFactor(1) * delta >> steerDivisor;
            } else {
                lateralPos -= (92160 - steering) / motionFactor(1) * delta >> steerDivisor;
            }
        }

        // lateralPos is held within ±5120, and every tick spent at an edge also brakes.
        if (-lateralPos < -5120) {
            lateralPos = 5120;
            brake();
        } else if (-lateralPos > 5120) {
            lateralPos = -5120;
            brake();
        }

        if (!running) {
            // While not running, speed also loses a sixteenth per tick on top of any braking.
            speed -= speed >> 4;
        }

        // jolt moves toward zero by delta and stops at zero without crossing it.
        if (jolt < 0) {
            if ((jolt += delta) > 0) jolt = 0;
        } else if (jolt > 0) {
            if ((jolt -= delta) < 0) jolt = 0;
        }

        prevDistance = distance;
        // Example: speed 25600 with delta 256 adds 1600 to distance.
        distance += (speed >> 4) * delta >> 8;
        // Collisions run after both positions move, so the scene sees this tick's values alongside
        // prevDistance and prevLateralPos. A bump here clears wasSteered, so the recentering below
        // applies this tick.
        scene.handleCollisions(this);

        // Without a steer call since the last tick, steering eases back by 1280 * delta >> 8 and
        // stops at zero; otherwise the flag is used up, so the next tick needs a fresh call.
        if (!wasSteered) {
            if (steering > 0) {
                if ((steering -= steerRate(false) * delta >> 8) < 0) steering = 0;
            } else if (steering < 0) {
                if ((steering += steerRate(false) * delta >> 8) > 0) steering = 0;
            }
        } else {
            wasSteered = false;
        }

        // near the end of the track: slow down and stop running
        if (((distance >> 8) / 40) > SceneRenderer.tracks[scene.trackIndex].streamPos - 2) {
            // With streamPos 50 this trips once distance >> 8 reaches 1960. finished is set only
            // on a tick where brake has already brought speed to 0.
            brake();
            if (speed == 0) finished = true;
            running = false;
            pastFinish = true;
        }

        // Clearing these flags lets them reflect only calls made between two ticks.
        brakingLastFrame = braking;
        braking = false;
        isAccelerating = false;
        return pastFinish ? 1 : 0;
    }

    public void drawBike(Graphics g, DirectGraphics dg, int width, int height) {
        int lean = 0;
        boolean flippedX = false;

        // steering / 15 >> 7 maps 1920 to lean 1 and 3840 to lean 2. Because >> rounds down, any
        // steering from -15 to -1934 already gives -1.
        lean = steering / 15 >> 7;
        if (lean < -2) lean = -2;
        else if (lean > 2) lean = 2;

        int leanChange = lean - lastLean;
        int sign = 1;
        if (leanChange < 0) {
            leanChange = -leanChange;
            sign = -1;
        }
        // Lean changes by at most one step per frame, so a jump from 0 to 2 shows 1 first.
        if (leanChange > 1) lean = lastLean + sign;
        lastLean = lean;

        // For 500 ms after wobbleStartMillis the lean cycles every 128 ms regardless of steering.
        // lastLean is already stored, so the wobble does not affect the rate limit.
        if (System.currentTimeMillis() - wobbleStartMillis < 500) {
            lean = (((int) System.currentTimeMillis()) >> 7) % 3 - 1;
        }
        // The int cast of the clock can be negative, which makes the wobble value as low as -3;
        // this clamp lifts it to -2.
        if (lean < -2) lean = -2;
        if (lean > 2) lean = 2;
        int[] frameForLean = {0, 1, 2, 1, 0};

        // flippedX is true only for negative lean. Anchor 20 below is Graphics.TOP |
        // Graphics.LEFT.
        flippedX = 4 - (lean + 2) > 2 ? true : false;
        int bikeFlip = flippedX ? DirectGraphics.FLIP_HORIZONTAL : 0;

        // Position pairs are read at 4-(lean+2), so lean 2 uses the first pair and lean -2 the
        // last. Negative leans reuse frames 1 and 2, drawn flipped horizontally.
        dg.drawImage(bikeImages[mode - 1][frameForLean[4 - (lean + 2)]], bikePositions[mode - 1][4 - (lean + 2) << 1], bikePositions[mode - 1][(4 - (lean + 2) << 1) + 1], 20, bikeFlip);

        // wheelRow picks the wheel image row; mode 3 has three rows, one per |lean|. wheelFlip
        // holds the flip transform.
        int wheelRow = 0;
        int wheelFlip = 0;
        // Modes 1 and 2 use one upright row and one row for full lean, flipped only at lean 2.
        // Mode 3 uses the row |lean| and flips for any positive lean.
        if (mode == 1 || mode == 2) {
            wheelFlip = 0;
            if (lean == -2 || lean == 2) wheelRow = 1;
            if (lean == 2) wheelFlip = DirectGraphics.FLIP_HORIZONTAL;
        } else {
            wheelFlip = lean == 1 ? DirectGraphics.FLIP_HORIZONTAL : 0;
            if (lean == 2) wheelFlip = DirectGraphics.FLIP_HORIZONTAL;
            wheelRow = Math.abs(lean);
        }

        // Below speed 20480 (80 on the HUD) the wheel frames alternate more slowly. Speed 0 gives
        // a 12-tick period and 10240 gives 7, while a stopped bike holds frame 0.
        int animFrames = 2;
        if (speed < 20480) {
            animFrames = 2 + (80 - (speed >> 8) >> 3);
        }
        int animFrame = RaceCanvas.tick % animFrames < animFrames >> 1 ? 0 : 1;
        dg.drawImage(wheelImages[mode - 1][wheelRow][speed > 0 ? animFrame : 0], wheelPositions[mode - 1][4 - (lean + 2) << 1], wheelPositions[mode - 1][(4 - (lean + 2) << 1) + 1], 20, wheelFlip);

        // While a jolt is pending, a sparkle cycles frames by RaceCanvas.tick, centred (anchor 3)
        // 15 pixels to the jolt's side and 20 above the bottom.
        if (jolt != 0) {
            int side = jolt < 0 ? -1 : 1;
            g.drawImage(sparkleImages[RaceCanvas.tick % sparkleImages.length], (width >> 1) + side * 15, height - 5 - 15, 3);
        }
    }

    public void drawHud(Graphics g, DirectGraphics dg, int width, int height, int elapsed) {
        g.setClip(0, 0, width, height);

        int baseY = height;
        int centerX = width >> 1;

        g.drawImage(hudImages[0], centerX, baseY, 33);

        int maxSpeed = 225;
        if (mode == 2) maxSpeed = 250;
        else if (mode == 3) maxSpeed = 340;

        // Speed equal to maxSpeed << 8 gives an angle of 180, so mode 1 at speed 28800 gives 90.
        int angle = speed * 180 / maxSpeed >> 8;
        int dx = Trig.cos[angle % 360] * 32 >> 16;
        int dy = Trig.sin[angle % 360] * 32 >> 16;
        dg.fillPolygon(new int[]{134, 136 - dx, 138}, 0, new int[]{baseY + 1, baseY - dy - 2, baseY + 1}, 0, 3, -22784);

        g.drawImage(hudImages[4], 130, baseY, 36);
        g.drawImage(hudImages[2], 8, baseY - 23, 20);

        // One bar segment is drawn per seventh of maxSpeed. Each speedBarData pair is passed as an
        // x offset, used for both source and screen, and a width.
        int filledBars = speed * 7 / maxSpeed >> 8;
        for (int i = 0; i < filledBars; i++) {
            GameScreen.drawSpriteFrame(hudImages[3], speedBarData[i << 1], 0, speedBarData[(i << 1) + 1], 16, g, 8 + speedBarData[i << 1], baseY - 23);
        }

        // Digits are offset by one in the font strip, and leading zeros become cell 0: speed 7
        // shows cells 0, 0, 8 while 105 keeps 2, 1, 6.
        speedDigits[0] = (speed >> 8) / 100 + 1;
        speedDigits[1] = (speed >> 8) / 10 % 10 + 1;
        speedDigits[2] = (speed >> 8) % 10 + 1;

        if (speedDigits[0] == 1) {
            speedDigits[0] = 0;
            if (speedDigits[1] == 1) {
                speedDigits[1] = 0;
            }
        }

        for (int i = 0; i < 3; i++) {
            GameScreen.drawSpriteFrame(hudImages[1], speedDigits[i] * 11, 0, 11, 17, g, 54 + i * 11, baseY - 24);
        }

        // elapsed is in milliseconds: 83450 fills the buffer with 0, 1, separator, 2, 3,
        // separator, 4, 5.
        timerDigitBuffer[0] = 0;
        timerDigitBuffer[1] = elapsed / 60000;
        timerDigitBuffer[2] = 10; // separator

        timerDigitBuffer[3] = elapsed / 1000 % 60 / 10;
        timerDigitBuffer[4] = elapsed / 1000 % 10;
        timerDigitBuffer[5] = 11; // separator

        timerDigitBuffer[6] = elapsed / 10 % 100 / 10;
        timerDigitBuffer[7] = elapsed / 10 % 10;

        int drawX = 122;
        // Digit cells sit 9 pixels apart and are 7 wide. Slots 2 and 5 ignore their buffer value
        // and take the 3-wide glyphs at 90 and 95. Each piece is cut 2 pixels wider than the step
        // it advances.
        for (int t = 0; t < timerDigitBuffer.length; t++) {
            int sx = timerDigitBuffer[t] * 9;
            int sw = 7;
            if (t == 2) { sx = 90; sw = 3; }
            else if (t == 5) { sx = 95; sw = 3; }
            SceneRenderer.drawClipped(timeFont, sx, 0, sw + 2, 11, g, drawX, 14);
            drawX += sw;
        }
    }
}
