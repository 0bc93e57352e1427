/*
 * Models one kart: builds its sprites once at construction, then moves speed, sideways offset,
 * steering and distance each frame by a per-frame delta, and draws the kart and its dashboard.
 * Callers set delta with setDelta, call accelerate, brake or steer for input, then call update
 * once per frame with the track. update consumes the one-frame steered and braking flags, so input
 * calls must come before it. Drawing reads what update leaves: steering picks the sprite frame and
 * mirror, wasBraking lights the brakes and bumpOffset shows sparks.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Kart {
    /**
     * Index 0 is the straight sprite loaded as is; higher indexes are rotated copies of a second
     * sprite, chosen by steering in drawCar and mirrored for positive steering.
     */
    private Image[] frames;
    private Image shadow;
    private Image[] digits;
    private Image sparks;
    /**
     * Degrees times 256, held within ±30*256 by steer; positive values raise offset in update.
     */
    public int steering;
    /**
     * Set by bump to direction*256 and decayed toward zero by delta in update; its sign picks the
     * side sparks appear on.
     */
    private int bumpOffset;
    public int kind;
    private int delta;
    /**
     * Set by steer and cleared by update; while false, update pulls steering back toward zero.
     */
    public boolean steered;

    private boolean accelerating, braking, wasBraking;

    public boolean running;
    /**
     * Countdown in delta units; while positive, accelerate only decrements it and adds no speed.
     */
    public int delay;
    /**
     * Fixed point with 8 fraction bits: the dashboard shows speed >> 8.
     */
    public int speed;
    /**
     * Sideways position, clamped by update to ±8*640.
     */
    public int offset;
    public int distance;
    public int lastOffset, lastDistance;

    /**
     * Static, so one value is shared by every kart; update sets it once a kart past the line has
     * stopped.
     */
    public static boolean finished = false;
    private Sound engine = new Sound(10, 10);
    /**
     * Clock time in milliseconds; drawCar wobbles the sprite for 500 ms after it.
     */
    public long wobbleStart = 0;

    public Kart(int kind) {
        this.kind = kind;

        try {
            // prepare sprites
            frames = new Image[4];
            frames[0] = MainCanvas.loadImage("b" + kind + "1");
            Image src = MainCanvas.loadImage("b" + kind + "2");

            int width = src.getWidth();
            int height = src.getHeight();

            // The sprite is copied into a DirectUtils image so getPixels can read it as 16-bit
            // ARGB 4444, the format renderFrame averages in.
            Image tmp = DirectUtils.createImage(src.getWidth(), src.getHeight(), 0);
            Graphics g = tmp.getGraphics();
            g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
            src = null;

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            short[] srcPixels = new short[width * height];
            dg.getPixels(srcPixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
            tmp = null;

            // Rotation is degrees times 256: kind 2 gets frames at 0 and 8 degrees, other kinds at
            // 0, 10 and 20, matching the ±2 and ±3 frame clamp in drawCar.
            if (kind == 2) {
                for (int angle = 0; angle < 2; angle++) {
                    frames[angle + 1] = renderFrame(srcPixels, width, height, (angle * 8) << 8);
                }
            } else {
                for (int angle = 0; angle < 3; angle++) {
                    frames[angle + 1] = renderFrame(srcPixels, width, height, (angle * 10) << 8);
                }
            }

            srcPixels = null;

            // Six random dots in red to yellow tones with random alpha, later stamped around the
            // kart after a bump.
            sparks = DirectUtils.createImage(6, 6, 0);
            for (int i = 0; i < 6; i++) {
                int r = 127 + GameCanvas.nextRandom() % 112;
                int gl = GameCanvas.nextRandom() % 255;
                if (r < gl) {
                    r = gl;
                }
                g = sparks.getGraphics();
                dg = DirectUtils.getDirectGraphics(g);
                dg.setARGBColor(((128 + GameCanvas.nextRandom() % 127) << 24) | (r << 16) | (gl << 8));
                g.fillArc(GameCanvas.nextRandom() % 6, GameCanvas.nextRandom() % 6, 3, 3, 0, 360);
            }

            // Two overlapping translucent ellipses make a rounded shadow.
            shadow = DirectUtils.createImage(19, 12, 0);
            g = shadow.getGraphics();
            dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(0x5F000000);
            g.fillArc(1, 0, 17, 10, 0, 360);
            g.fillArc(0, 2, 19, 10, 0, 360);
            // Images 0 to 9 hold digits by value, 10 a dot and 11 a colon, so drawDashboard can
            // index them straight from the numbers it splits out.
            digits = new Image[12];
            for (int i = 0; i < 10; i++) {
                digits[i] = DirectUtils.createImage(6, 8, 0);
                g = digits[i].getGraphics();
                g.setFont(MainCanvas.font);
                g.setColor(0);
                g.drawString(String.valueOf(i), 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            digits[10] = DirectUtils.createImage(4, 8, 0);
            g = digits[10].getGraphics();
            g.setFont(MainCanvas.font);
            g.setColor(0);
            g.drawString(".", 1, 0, Graphics.TOP | Graphics.LEFT);
            digits[11] = DirectUtils.createImage(4, 8, 0);
            g = digits[11].getGraphics();
            g.setFont(MainCanvas.font);
            g.setColor(0);
            g.drawString(":", 1, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {

        }

        // Runs even if loading threw, so motion state starts from zero either way.
        reset();
    }

    public void reset() {
        distance = 0;
        offset = 0;
        lastDistance = 0;
        lastOffset = 0;
        speed = 0;
        running = true;
        delay = 0;
        steering = 0;
        steered = false;
        bumpOffset = 0;
        // finished is static, so resetting any kart clears it for all of them.
        finished = false;
    }

    public void release() {
        frames = null;
    }

    /**
     * Rotates the ARGB 4444 pixels by rotation (degrees times 256) into a cropped image, sampling
     * a 90 by 50 grid twice: pass 0 finds the bounding box of samples that land on the source,
     * pass 1 fills a buffer of that size.
     */
    public Image renderFrame(short[] data, int width, int height, int rotation) {
        short[] bmp = null;
        int right = 0, bottom = 0;

        // rotation is in degrees times 256; subtracting it from 360*256 turns the other way and keeps
        // the table index non-negative, e.g. 10<<8 gives angle 350.
        int yaw = 360 * 256 - rotation;

        int kartWidth = 90, kartHeight = 50;

        // top starts at 25 and only falls, so the crop keeps at least the lower 25 grid rows.
        int left = kartWidth, top = 25;

        int angle = (yaw >> 8) % 360;
        int rAngle = ((yaw >> 8) + 90) % 360;

        // Source steps per sample in 8.8 fixed point (x >> 8 is the pixel column below): H moves
        // along an output row, V, a quarter turn later, down the rows.
        int xStepH = Trig.cos[angle] >> 8;
        int yStepH = Trig.sin[angle] >> 8;
        int xStepV = Trig.cos[rAngle] >> 8;
        int yStepV = Trig.sin[rAngle] >> 8;

        int xAccum;
        int yAccum;

        // first pass measures the rotated bounds, second pass samples the pixels
        for (int pass = 0; pass < 2; pass++) {
            // Places the grid so its middle column and last row sit near the bottom centre of the
            // source, making that the pivot of the rotation.
            xAccum = ((width >> 1) << 8) - 45 * xStepH - kartHeight * xStepV;
            yAccum = (height << 8) - 45 * yStepH - kartHeight * yStepV;

            for (int sy = 0; sy < kartHeight; sy++, xAccum += xStepV, yAccum += yStepV) {
                int sxAccum = xAccum;
                int syAccum = yAccum;

                for (int sx = 0; sx < kartWidth; sx++, sxAccum += xStepH, syAccum += yStepH) {

                    int x = sxAccum + xStepH;
                    int y = syAccum + yStepH;

                    // Only x is range checked; the srcIdx test below rejects rows above or below
                    // the image.
                    if ((x > 0) && (x < (width << 8))) {

                        int srcIdx = (y >> 8) * width + (x >> 8);

                        if ((srcIdx >= 0) && (srcIdx < data.length)) {

                            if (pass == 0) {
                                if (sx < left) {
                                    left = sx;
                                }
                                if (sx > right) {
                                    right = sx;
                                }
                                if (sy < top) {
                                    top = sy;
                                }
                            } else {
                            	
                                // average color
                                int[] aPixels = new int[4];

                                // Neighbours one step left, right, up and down; any that fall
                                // outside data stay 0 and count as fully transparent.
                                try {
                                    try {
                                        aPixels[0] = data[(y >> 8) * width + ((x - xStepH) >> 8)];
                                        aPixels[1] = data[(y >> 8) * width + ((x + xStepH) >> 8)];
                                        aPixels[2] = data[((y - yStepH) >> 8) * width + (x >> 8)];
                                        aPixels[3] = data[((y + yStepH) >> 8) * width + (x >> 8)];
                                    } catch (Exception e) {

                                    }

                                    int curAvg = 0;
                                    int curA = 0;
                                    int curR = 0;
                                    int curG = 0;
                                    int curB = 0;

                                    for (int i = 0; i < 4; i++) {
                                        curA += (aPixels[i] & 0xf000) >> 12;
                                        curR += (aPixels[i] & 0x0f00) >> 8;
                                        curG += (aPixels[i] & 0x00f0) >> 4;
                                        curB += (aPixels[i] & 0x000f);
                                    }

                                    // If all four neighbours are opaque (alpha sum 4*15) the
                                    // centre pixel is copied exactly; otherwise each channel is
                                    // averaged, softening edges. Example: alphas 15, 15, 15 and 0
                                    // sum to 45, giving alpha 11.
                                    if (curA < 15 * 4) {
                                        curAvg = (curA >> 2) << 12 | (curR >> 2) << 8 | (curG >> 2) << 4 | (curB >> 2);
                                    } else {
                                        curAvg = data[srcIdx];
                                    }
                                    // right holds the crop width after pass 0, so this is the
                                    // row-major index into the cropped buffer.
                                    bmp[((sy - top) * right + (sx - left))] = (short) curAvg;
                                } catch (Exception e) {

                                }

                            }
                        }
                    }

                }
            }
            // right becomes the crop width and bottom the height from the top row to the grid's
            // last row; the buffer must exist before pass 1 writes into it.
            if (pass == 0) {
                right -= left;
                bottom = kartHeight - top;
                bmp = new short[right * bottom];
            }
        }

        Image image = DirectUtils.createImage(right, bottom, 0);
        DirectGraphics dg = DirectUtils.getDirectGraphics(image.getGraphics());
        // Transparency on keeps the averaged alpha, so pixels outside the kart stay see-through.
        dg.drawPixels(bmp, true, 0, right, 0, 0, right, bottom, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        bmp = null;
        return image;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    /**
     * Speed grows by a constant minus a fraction of itself, so it levels off where they match:
     * 864*64 = 55296 for kind 1 (216 on the dashboard), 480*128 = 61440 for kind 2 (240), 1274*64
     * = 81536 for kind 3 (318). From zero with delta 256, kind 1 gains 864.
     */
    public void accelerate() {

        if (delay > 0) {
            if ((delay -= delta) < 0) {
                delay = 0;
            }
        } else {
            accelerating = true;
            switch (kind) {
                case 1:
                    speed += (864 - (speed >> 6)) * delta >> 8;
                    break;
                case 2:
                    speed += (480 - (speed >> 7)) * delta >> 8;
                    break;
                case 3:
                    speed += (1274 - (speed >> 6)) * delta >> 8;
                    break;
            }
        }
    }

    /**
     * Fixed deceleration per kind scaled by delta, never below zero; update copies braking into
     * wasBraking for the brake lights.
     */
    public void brake() {
        braking = true;
        switch (kind) {
            case 1:
                speed -= 1322 * delta >> 8;
                break;
            case 2:
                speed -= 1264 * delta >> 8;
                break;
            case 3:
                speed -= 1022 * delta >> 8;
                break;
        }

        if (speed < 0) {
            speed = 0;
        }
    }

    /**
     * Direction 1 raises steering and 2 lowers it by rate*delta >> 7, clamped at 30 degrees; other
     * values change nothing. The rate is 864 moving away from centre and 1280 when coming back
     * toward it, so counter-steering is faster.
     */
    public void steer(int direction) {
        if ((direction == 1) && (direction != 2)) {
            steering += steerRate(steering >= 0) * delta >> 7;
            if (steering > 30 * 256) {
                steering = 30 * 256;
            }
            steered = true;
        }
        if ((direction == 2) && (direction != 1)) {
            steering -= steerRate(steering <= 0) * delta >> 7;
            if (steering < -30 * 256) {
                steering = -30 * 256;
            }
            steered = true;
        }

    }

    private int steerRate(boolean outward) {
        if (outward) {
            return 864;
        } else {
            return 1280;
        }
    }

    /**
     * Type 0 is the multiplier for curve drift in update, type 1 the divisor for steering drift;
     * other types give 0.
     */
    private int turnFactor(int type) {
        if (type == 0) {
            return 850;
        }

        if (type == 1) {
            return 26;
        }

        return 0;
    }

    /**
     * Starts sparks on the side of direction and cancels steering if direction is 0 or opposes the
     * current steering. A bump also removes an eighth of speed, so 8000 becomes 7000; settings[1]
     * gates the vibration.
     */
    public void bump(int direction) {
        bumpOffset = direction << 8;
        if ((direction == 0) || ((direction < 0) && (steering > 0)) || ((direction > 0) && (steering < 0))) {
            steered = false;
            steering = 0;
        }

        speed -= speed >> 3;

        if (MainCanvas.settings[1] != 0) {
           MainCanvas.vibrate(100);
        }
    }

    /**
     * Advances one frame by delta and returns 1 once past the finish, else 0. Offset takes curve
     * drift and steering before it is clamped, distance advances before track.updateRoad sees the
     * kart, and the one-frame input flags are consumed last.
     */
    public int update(TrackRenderer track) {
        int pastFinish = 0;
        lastOffset = offset;
        if (running) {
            // Curves push the kart sideways in proportion to trackShift and speed; speed >> 10 is
            // zero below 1024, so slow karts do not drift.
            offset += (track.trackShift * turnFactor(0) * (speed >> 10) >> 2) * delta >> 18;
        }
        if (steering != 0) {
            int skewFactor = 8;
            // More than 5*640 from centre on either side, the shift drops to 7, doubling the
            // steering effect.
            if ((-lastOffset > 5 * 640) || (-lastOffset < 5 * -640)) {
                skewFactor = 7;
            }
            if (steering < 90 * 256) {
                offset += (steering / turnFactor(1) * delta >> skewFactor);
            } else {
                offset -= ((360 * 256 - steering) / turnFactor(1) * delta >> skewFactor);
            }
        }
        // Past ±8*640 the offset is pinned at the edge and brake runs on every frame the kart
        // stays there.
        if (-offset < -8 * 640) {
            offset = 8 * 640;
            brake();
        } else if (-offset > 8 * 640) {
            offset = -8 * 640;
            brake();
        }
        // After the finish the kart loses a sixteenth of its speed per frame, regardless of delta.
        if (!running) {
            speed -= speed >> 4;
        }

        // bumpOffset steps toward zero by delta without crossing it, so a bump of ±1 lasts 256
        // delta units.
        if (bumpOffset < 0) {
            if ((bumpOffset += delta) > 0) {
                bumpOffset = 0;
            }
        } else if (bumpOffset > 0) {
            if ((bumpOffset -= delta) < 0) {
                bumpOffset = 0;
            }
        }

        lastDistance = distance;
        distance += (speed >> 4) * delta >> 8;

        track.updateRoad(this);

        // Without steer input this frame, steering returns toward centre at 1280*delta >> 8
        // without crossing zero; with input, the flag is cleared so the next frame centres unless
        // steer runs again.
        if (!steered) {
            if (steering > 0) {
                if ((steering -= steerRate(false) * delta >> 8) < 0) {
                    steering = 0;
                }
            } else if (steering < 0) {
                if ((steering += steerRate(false) * delta >> 8) > 0) {
                    steering = 0;
                }
            }
        } else {
            steered = false;
        }

        // Example: with streamPos 100 this holds from (distance >> 8) / 40 = 99, that is distance
        // 1013760 and up.
        if (((distance >> 8) / 40) > (track.trackData.streamPos - 2)) {
            brake();
            // finished turns true only once speed reaches zero, so update must keep running after
            // the line.
            if (speed == 0) {
                finished = true;
            }
            running = false;
            pastFinish = 1;
        }

        // Every other frame, once 5500 ms have passed since the race start, the tone restarts with
        // a pitch that rises with speed: 55296 gives 600 + 432.
        if ((MainCanvas.settings[0] != 0) && (((GameCanvas.frameCount & 1) == 0) && ((System.currentTimeMillis() - GameCanvas.raceStart) > 5500))) {
            engine.setGain(100);
            engine.stop();
            engine.init(600 + (speed >> 7), 1000);
            engine.play(1);
        }

        // Brake lights therefore show only when brake ran since the previous update.
        wasBraking = braking;

        braking = false;
        accelerating = false;

        return pastFinish;
    }

    /**
     * x is halved before drawing, so callers pass twice the screen column; y is the bottom edge of
     * the kart.
     */
    public void drawCar(Graphics g, DirectGraphics dg, int x, int y) {
        int i = 0;

        // Example: full steering 30*256 gives 7680 / 10 >> 8 = 3, or 7680 / 15 >> 8 = 2 for kind
        // 2; the shift rounds down, so -100 gives -1 while +100 gives 0.
        if (kind == 2) {
            i = (steering / 15) >> 8;
        } else {
            i = (steering / 10) >> 8;
        }

        // During a wobble the clock picks the frame and steering is ignored, changing every 128
        // ms.
        if (System.currentTimeMillis() - wobbleStart < 500) {
            i = (((int) System.currentTimeMillis()) >> 7) % 3 - 1;
        }

        // Kind 2 has only frames 0 to 2, the others 0 to 3.
        if (kind == 2) {
            if (i < -2) {
                i = -2;
            } else if (i > 2) {
                i = 2;
            }
        } else {
            if (i < -3) {
                i = -3;
            } else if (i > 3) {
                i = 3;
            }
        }

        // Turned sprites are nudged toward the opposite side: i = -3 gives 6 + 1 + 1 = 8, i = -1
        // gives 1, i = 3 gives -8.
        int xShift = (Math.abs(i) > 1) ? -i * 2 : 0;

        if (i < 0) {
            if (i == -3) {
                xShift++;
            }
            xShift++;
        } else if (i > 0) {
            if (i == 3) {
                xShift--;
            }
            xShift--;
        }
        g.drawImage(shadow, (x >> 1) + xShift, y - 1, Graphics.BOTTOM | Graphics.HCENTER);

        // Turned frames sit one pixel lower.
        int yOffs = (i == 0) ? 0 : 1;
        // Negative i uses the rotated frame as is; positive i reuses it mirrored.
        dg.drawImage(frames[Math.abs(i)], (x >> 1) + xShift, y - 1 + yOffs, Graphics.BOTTOM | Graphics.HCENTER, (i > 0) ? DirectGraphics.FLIP_HORIZONTAL : 0);

        // Brake lights for kinds other than 2 drop by |i| as the kart turns; kind 3 also moves
        // them one more pixel outward and one down.
        if ((kind != 2) && wasBraking) {
            int brakeOffset = (i < 0) ? -i : i;
            if (kind == 3) {
                if (xShift > 0) {
                    xShift++;
                } else if (xShift < 0) {
                    xShift--;
                }
                brakeOffset++;
            }
            dg.setARGBColor(0xFFFF0000);
            g.fillArc((x >> 1) + xShift - 1, (kind == 1) ? y - 25 + brakeOffset : y - 28 + brakeOffset, 3, 3, 0, 360);
            dg.setARGBColor(0x7FFF3300);
            g.fillArc((x >> 1) + xShift - 3, (kind == 1) ? y - 25 + brakeOffset : y - 28 + brakeOffset, 6, 6, 0, 360);
        }

        // Eight copies of the spark image, scattered on the bumped side and rotated by quarter
        // turns.
        if (bumpOffset != 0) {
            int dir = (bumpOffset < 0) ? -1 : 1;
            for (i = 0; i < 8; i++) {
                dg.drawImage(sparks, (x >> 1) + dir * (10 + GameCanvas.nextRandom() % 10), y - 5 - GameCanvas.nextRandom() % 15, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_90 * (i & 3));
            }
        }

    }

    /**
     * racetime is in milliseconds; the speed digits and gauge are drawn relative to x and y, the
     * time along the top edge ending at x.
     */
    public void drawDashboard(Graphics g, DirectGraphics dg, int x, int y, int racetime) {

        // Needle full-scale values in dashboard units, a little above the level-off speeds from
        // accelerate (216, 240, 318).
        int maxSpeed = 225;
        if (kind == 2) {
            maxSpeed = 250;
        } else if (kind == 3) {
            maxSpeed = 340;
        }

        // speed count
        int[] ds = new int[3];
        // Example: speed 55296 shows 216, split into 2, 1 and 6.
        ds[0] = (speed >> 8) / 100;
        ds[1] = ((speed >> 8) / 10) % 10;
        ds[2] = (speed >> 8) % 10;
        for (int i = 0; i < 3; i++) {
            int j = ds[i];
            // Leading zeros are skipped but each digit keeps its column, so the number stays
            // right-aligned; the units digit always draws.
            if ((i == 0) && (j == 0)) {
                continue;
            }
            if ((i == 1) && (ds[i - 1] == 0) && (j == 0)) {
                continue;
            }
            g.drawImage(digits[j], x - digits[j].getWidth() * 3 + i * digits[j].getWidth() - 1, (kind == 2) ? y - 18 : y - 26, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (kind == 2) {

            // speedometer
            dg.setARGBColor(0xD0000000);
            g.fillArc(x - 48, y - 16, 48, 32, 0, 360);

            g.setColor(0x8FCFDF);
            g.drawArc(x - 48 + 1, y - 16 + 1, 48 - 3, 32 - 2, 0, 360);

            g.setColor(0x2F6FAF);
            g.drawArc(x - 48 + 2, y - 16 + 2, 48 - 5, 32 - 4, 0, 360);

        } else {

            // speedometer
            dg.setARGBColor(0xD0000000);
            g.fillArc(x - 24, y - 24, 48, 48, 0x010E, 360);

            g.setColor(0x8FCFDF);
            g.drawArc(x - 24 + 1, y - 24 + 1, 48 - 2, 48 - 2, 0x010E, 360);

            g.setColor(0x2F6FAF);
            g.drawArc(x - 24 + 2, y - 24 + 2, 48 - 4, 48 - 4, 0x010E, 360);
        }

        // speedometer's needle
        if (kind != 2) {
            // The needle sweeps 90 degrees at full scale; kind 1 at 55296 gives 55296*90 / 225 >>
            // 8 = 86 degrees. The tip starts to the left of the hub and rises as speed grows.
            int angle = (speed * 90 / maxSpeed) >> 8;
            dg.fillTriangle(x - 3, y, x - (Trig.cos[(angle) % 360] * 20 >> 16), y - (Trig.sin[(angle) % 360] * 20 >> 16), x, y - 3, 0xFFFFA700);
        } else {
            // Kind 2 sweeps 180 degrees on a flatter ellipse, 20 wide and 12 high.
            int angle = (speed * 180 / maxSpeed) >> 8;
            dg.fillTriangle(x - 26, y + 3, x - 26 - (Trig.cos[(angle) % 360] * 20 >> 16), y - 2 - (Trig.sin[(angle) % 360] * 12 >> 16), x - 22, y + 3, 0xFFFFA700);
        }

        // current race time
        int[] ts = new int[6];
        // Example: 83450 ms gives 1, dot, 2, 3, colon, 4: minutes, seconds, then tenths.
        ts[0] = racetime / (60 * 1000);
        ts[1] = 10;
        ts[2] = (racetime / 1000) % 60 / 10;
        ts[3] = (racetime / 1000) % 10;
        ts[4] = 11;
        ts[5] = (racetime / 10) % 100 / 10;
        x--;
        // Drawn right to left from one pixel left of x, each image's width subtracted before it is
        // placed.
        for (int i = (ts.length - 1); i >= 0; i--) {
            try {
                g.drawImage(digits[ts[i]], x -= digits[ts[i]].getWidth(), 1, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {

            }
        }

    }

}
