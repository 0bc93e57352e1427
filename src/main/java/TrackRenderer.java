/*
 * Draws and simulates a perspective race track. The constructor loads the track through
 * LevelLoader and builds pre-scaled sprite copies. On each frame with a kart, render calls
 * layoutColumns to project MainCanvas.settings[3] track segments into columnData, objectsByColumn
 * and rivalsByColumn, then drawColumns paints them from far to near over the horizon, sky and
 * ripple layers, finishing with signs and the HUD. When hasRivals is set, update drives four
 * rivals along the same track data through updateRivals. updateRoad tests the kart against
 * barriers, flags, walls and objects, and on a hit calls startCameraPan, whose raceCountdown
 * drawRider later runs down to slide the kart back and restart it. Edge, lead-column and horizon
 * fields written by layoutColumns are read by drawColumns and isOccluded in the same frame, so
 * layoutColumns must run first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRenderer
{
    /**
     * Track source, built in the constructor from the "/d.b" resource stream for trackIndex. Its
     * per-stream-column tables (midPoints, startPoints, endPoints, flags, the four bounds tables,
     * cellTypes) are read by layout, drawing and collision code, all indexed by stream column.
     */
    public LevelLoader trackData;
    
    /**
     * Drawing targets set by setup. Plain drawing goes through graphics and ARGB or transformed
     * drawing through directGraphics, so the two must refer to the same surface.
     */
    public Graphics graphics;
    public DirectGraphics directGraphics;
    /**
     * Besides choosing the level, values above 2 and above 4 add extra hudBar figures in the
     * no-kart scene of render.
     */
    public int trackIndex;
    
    /**
     * Created from the track theme in setup and released in release. render scrolls it from the
     * horizon offset.
     */
    private RoadTexture horizon;
    private Image skyImage;
    /**
     * Index 0 is the loaded image and 1 to 3 are smaller copies. checkImageIndex set 1 picks one
     * by depth.
     */
    private Image[] sceneryImages;
    /**
     * Sheet drawn in 48x32 frames in the no-kart scene, and also as each smoke puff in drawRider.
     * loadBikeSprites replaces it.
     */
    private Image sceneImage;
    /**
     * Index 0 is the loaded image and 1 to 3 are copies at 115, 70 and 25 of 256. checkImageIndex
     * set 3 picks one by depth.
     */
    private Image[] wallImages;
    private Image roadTile;
    /**
     * Three 16x16 cells cut from the hud image, used as the sign icons in drawSigns.
     */
    private Image[] hudIcons;
    /**
     * Sign markers as int[5]: state (2 sliding in, 0 settled, 3 sliding out), x and y in 1/256
     * pixels, the cell type, and the stream column that created it.
     */
    private Vector markers;
    /**
     * 62x8 strip assembled in the constructor. drawHud cuts its position marker from x 54, the
     * rank label from x 40 and the rank digit from rivalsAhead * 8. loadBikeSprites swaps in a
     * different image for the no-kart scene.
     */
    private Image hudBar;

    /**
     * Both stay -1 until the game assigns them. setup sizes pixelBuffer and roadTile from them, so
     * they must hold the real screen size before a TrackRenderer is built.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    
    /**
     * One row of 20 slots per visible column, written by layoutColumns and read by drawColumns.
     * Slot 0 is the left road x, 1 the road y and 2 the right road x. Slots 4 and 6 hold the left
     * and right side type, and 5 and 7 its top and bottom y. Slots 8 to 12 hold post, wall or gate
     * coordinates, and 13 and 14 the left and right overhead type. Slot 15 holds the bottom cells,
     * 16 the palette nibbles, 17 the midPoint, 18 the flag and 19 the banner top.
     */
    private int[][] columnData;
    /**
     * Per column, the Vector returned by trackData.getRow. Each int[] has lateral position [0] and
     * depth [1], and layoutColumns overwrites [2] and [3] with its projected screen x and base y.
     */
    private Vector[] objectsByColumn;
    /**
     * Thirteen ARGB colours rebuilt for every column in drawColumns. Each channel is reduced by
     * multiples of column * 10 or column * 13, so farther segments come out darker.
     */
    private int[] palette;
    
    /**
     * hasSpecialColumn is set when any visible column has a nonzero leftBounds entry. enclosed is
     * set when such a section runs to the farthest column without a visible start, and it
     * suppresses the horizon, sky and ripple layers.
     */
    private boolean hasSpecialColumn;
    private boolean enclosed;

    /**
     * Column where a special section begins on screen (-1 if none is visible). startX,
     * startRightX, startTopY and startBottomY keep its road edges and two heights, clamped at 0,
     * for the frame drawn around the opening.
     */
    private int startColumn;
    private int startX;
    private int startRightX;
    private int startTopY;
    private int startBottomY;
    /**
     * The special-section columns with the innermost left and right road edges (leftEdgeX,
     * rightEdgeX). drawColumns masks the screen outside these edges with black, and isOccluded
     * hides sprites beyond them.
     */
    private int leftLeadColumn;
    private int rightLeadColumn;
    /**
     * Top y of the opening of a special section. It comes from its last visible column, or from
     * the farthest column when no end is in view.
     */
    private int finishY;
    private int leftEdgeX;
    private int rightEdgeX;
    /**
     * Nearest column whose startPoints entry is 0 or 1 before the 256 bias is removed. The
     * chequered gate is drawn there. -1 means none.
     */
    private int firstBlockedColumn = -1;
    /**
     * Narrowest road edges and highest road y over all columns of the frame, recorded with the
     * column depth or index where each occurred (see the note inside layoutColumns).
     */
    private int innerLeftDepth;
    private int innerRightDepth;
    private int horizonColumn;
    private int innerLeftX;
    private int innerRightX;
    private int horizonY;
    /**
     * Lateral scroll for the sky and horizon. Each frame layoutColumns subtracts the first
     * column's curve offset scaled by speed. reset puts it back to 0.
     */
    private int roadOffset;
    /**
     * Values 0 to 3: adds 1 when any column has a left bottom cell of 64 and 2 when any has a
     * right one. render draws the ripples and translucent tiles when it is nonzero. The no-kart
     * scene forces it to 1.
     */
    private int specialFlags;

    /**
     * Half-screen buffer of 4444 ARGB pixels that drawRipples fills row by row from the screen and
     * then draws back below the horizon.
     */
    private short[] pixelBuffer;
    /**
     * Phase of the ripple wave. It advances by 16 * frameStep per rendered frame, and drawRipples
     * uses waveTime >> 8 as an angle offset.
     */
    private int waveTime = 0;
    /**
     * Twelve puffs, each holding x, y in 1/256 pixels and remaining life. A puff is drawn and aged
     * only while its life is above 0.
     */
    private int[][] smokeParticles;
    
    /**
     * While nonzero, the kart is frozen and not drawn. startCameraPan sets it to 9216, and
     * drawRider subtracts frameStep per call until it reaches 0. In the no-kart scene it instead
     * selects the 32-pixel row of sceneImage.
     */
    private int raceCountdown = 0;
    /**
     * The pan moves kart.offset from cameraTarget (the offset at the hit) toward cameraStart (the
     * restart offset) as raceCountdown falls.
     */
    private int cameraStart;
    private int cameraTarget;

    private boolean hasRivals;
    private Image[] rivalImages;
    /**
     * Four rivals, eight ints each: [0] lateral offset; [1] track position in 16.16 stream
     * columns; [2] and [3] projected screen x and base y; [4] speed; [5] lateral target; [6]
     * steering rate, -1 once parked at a flag; [7] set by pickRivalTarget.
     */
    private int[][] rivalData;
    private Vector[] rivalsByColumn;

    /**
     * Frame time factor in 1/256 steps. Every per-frame increment (speeds, timers, slides) is
     * multiplied by it and shifted down by 8, so 256 means one whole step.
     */
    private int frameStep;

    /**
     * Curve offset of the nearest column, exposed each frame from layoutColumns.
     */
    public int trackShift;
    /**
     * Rivals counted ahead of the kart by updateRivals. drawHud draws digit cell rivalsAhead * 8
     * from hudBar. reset starts it at 4.
     */
    public int rivalsAhead;
    
    /**
     * Loading runs in this order: track data, then setup (buffers and horizon), then images, then
     * reset. canvas.repaintAndYield is called between the slow steps. reset must come last because
     * it reads hasRivals and rewinds trackData.
     */
    public TrackRenderer(GameCanvas canvas, Graphics graphics, DirectGraphics directGraphics, int trackIndex, boolean hasRivals)
    {
        canvas.repaintAndYield();

        this.trackIndex = trackIndex;
        trackData = new LevelLoader(getClass().getResourceAsStream("/d.b"), trackIndex);

        // Storage for 10 columns, so MainCanvas.settings[3] must not exceed 10. columnData,
        // objectsByColumn and rivalsByColumn are all indexed by column.
        columnData = new int[10][20];
        objectsByColumn = new Vector[10];
        palette = new int[13];
        
        canvas.repaintAndYield();
    
        setup(graphics, directGraphics, trackData.theme);

        canvas.repaintAndYield();
        
        skyImage = MainCanvas.loadImage("bg" + trackData.scenery);
     
        wallImages = new Image[4];
        wallImages[0] = MainCanvas.loadImage("z");
        for (int i = 1; i < 4; i++)
        {
            // Wall copies at 115, 70 and 25 of 256 of the loaded size.
            wallImages[i] = scaleImage(wallImages[0], (160 - i * 45));
            
            canvas.repaintAndYield();
        }

        sceneImage = MainCanvas.loadImage("smog");
        
        canvas.repaintAndYield();

        sceneryImages = new Image[4];
        sceneryImages[0] = MainCanvas.loadImage("o" + trackData.scenery);
        for (int i = 1; i < 4; i++)
        {
            // Scenery copies scale to 151, 106 and 61 of 256.
            sceneryImages[i] = scaleImage(sceneryImages[0], (196 - i * 45));
            
            canvas.repaintAndYield();
        }

        this.hasRivals = hasRivals;
        if (hasRivals)
        {
            rivalImages = new Image[4];
            rivalImages[0] = MainCanvas.loadImage("e1");
            for (int i = 1; i < 4; i++)
            {
                // Rival copies at 167, 114 and 61 of 256 of the loaded size.
                rivalImages[i] = scaleImage(rivalImages[0], (220 - i * 53));
                
                canvas.repaintAndYield();
            }
        }
        
        canvas.repaintAndYield();

        Image hudImage = MainCanvas.loadImage("hud");
        hudIcons = new Image[3];
        for (int i = 0; i < 3; i++)
        {
            // Icon i is the 16x16 block at x i * 16, y 8 of the hud image. Shifting the source
            // left and up places that block at the image origin.
            hudIcons[i] = DirectUtils.createImage(16, 16, 0);
            hudIcons[i].getGraphics().drawImage(hudImage, -i * 16, -8, Graphics.TOP | Graphics.LEFT);
        }
        
        canvas.repaintAndYield();
        
        // The strip copies the top 62x8 of the hud image, then overwrites x 54 with the 7x7 block
        // from (48, 11). drawHud later cuts its marker from there.
        hudBar = DirectUtils.createImage(62, 8, 0);
        hudBar.getGraphics().drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawClipped(hudImage, 48, 11, 7, 7, hudBar.getGraphics(), 54, 0);
        // Drops the full hud image once the icons and strip hold their own copies.
        hudImage = null;

        reset();
    }

    // Nearest-neighbour scaling, scale256 is the factor in 1/256 units
    private Image scaleImage(Image source, int scale256)
    {
        // The factor is in 1/256 units, so an image 64 pixels wide at scale 128 gives 64 * 128 >>
        // 8 = 32.
        int width = source.getWidth() * scale256 >> 8;
        int height = source.getHeight() * scale256 >> 8;
        
        Image result = DirectUtils.createImage(width, height, 0);
        Graphics resultGraphics = result.getGraphics();
        
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Each destination pixel is a 1x1 clip into which the whole source is drawn,
                // shifted so that source pixel x * srcWidth / width lands on it. Example: a
                // 64-pixel source scaled to 32 gives a shift of -(32 << 8) * 10 / 32 >> 8 = -10 at
                // x 10, so source pixel 20 shows there. This costs width * height drawImage calls.
                resultGraphics.setClip(x, y, 1, 1);

                resultGraphics.drawImage(source,
                                         -(((source.getWidth() - width << 8) * x / width) >> 8),
                                         -(((source.getHeight() - height << 8) * y / height) >> 8),
                                         Graphics.TOP | Graphics.LEFT);
            }
        }

        return result;
    }

    /**
     * Must run after screenWidth and screenHeight are set, and before render, which needs horizon,
     * pixelBuffer and the drawing targets.
     */
    public void setup(Graphics graphics, DirectGraphics directGraphics, int theme)
    {
        this.graphics = graphics;
        this.directGraphics = directGraphics;
        
        horizon = new RoadTexture(theme);
        
        // One short per pixel for the lower half of the screen, the area drawRipples rewrites.
        pixelBuffer = new short[screenWidth * (screenHeight >> 1)];
        
        // Quarter-width, sixth-height image filled with the translucent colour 0x7F3F8FDF. render
        // tiles it 4 across and 6 down from the horizon, which covers the width and one screen
        // height below horizonY.
        roadTile = DirectUtils.createImage(screenWidth >> 2, screenHeight / 6, 0x7F3F8FDF);
        
        for (int i = 0; i < pixelBuffer.length; i++)
        {
            // Start value for every buffered pixel before drawRipples first fills the buffer.
            pixelBuffer[i] = (short)(0x7000);
        }
    }

    /**
     * Prepares the no-kart scene. sceneImage becomes a frame sheet and countdown picks its row in
     * render (row countdown * 32), and hudBar is replaced by the image drawn as the figures.
     */
    public void loadBikeSprites(int countdown)
    {
        sceneImage = MainCanvas.loadImage("bikes");
        raceCountdown = countdown;
        
        hudBar = MainCanvas.loadImage("posse");
    }
    
    public void setFrameStep(int step)
    {
        frameStep = step;
    }

    /**
     * Returns the race to its start: new marker list, fresh rivals, no countdown, counters and
     * scroll zeroed, track data rewound, and all smoke puffs cleared to life 0.
     */
    public void reset()
    {
        markers = new Vector();

        if (hasRivals)
        {
            rivalData = new int[4][8];
            rivalsByColumn = new Vector[10];

            for (int i = 0; i < 4; i++)
            {
                // Even rivals start at lateral -1536, odd ones at +1536.
                rivalData[i][0] = (i & 1) == 0 ? -1536 : 1536;
                // Start positions in 16.16 stream columns: (20 + 5i) / 40 of a column, so rival 0
                // starts at 32768 (half a column) and rival 3 at 57344.
                rivalData[i][1] = (20 + i * 5 << 16) / 40;
                
                // Steering rate from 32 to 63, from the low five bits of a random value.
                rivalData[i][6] = 32 + (GameCanvas.nextRandom() & 0x1f);
            }
        }

        raceCountdown = 0;

        trackShift = 0;
        rivalsAhead = 4;
        
        roadOffset = 0;
        
        trackData.rewind();

        smokeParticles = new int[12][3];
    }

    /**
     * Drops the large buffers, images and track data. The object is unusable for render or
     * updateRoad afterwards.
     */
    public void release()
    {
        horizon.release();
        horizon = null;
        pixelBuffer = null;
        roadTile = null;
        
        skyImage = null;
        wallImages = null;
        sceneImage = null;
        sceneryImages = null;
        
        trackData.objects = null;
        trackData = null;
        columnData = null;
    }
    
    /**
     * Only rival motion is advanced here. Kart collisions with the track are handled separately by
     * updateRoad.
     */
    public void update(Kart kart)
    {
        if (hasRivals)
        {
            updateRivals(kart);
        }
    }

    public void render(Kart kart)
    {
        int offset;
        int distance;

        // With a kart, the frame is laid out from its offset, distance and speed. Without one, a
        // fixed scene is drawn from the global distance with the horizon at mid-screen and the
        // ripples forced on.
        if (kart != null)
        {
            offset = kart.offset;
            distance = kart.distance;

            layoutColumns(offset, distance, kart.speed);
        }
        else
        {
            offset = 0;
            distance = GameCanvas.distance >> 3;
            horizonY = screenHeight >> 1;
            specialFlags = 1;
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        // Layers are painted back to front: horizon, sky, ripples, then road columns. Each later
        // layer overdraws the earlier ones, so this order must be kept.
        if (!enclosed)
        {
            // Horizon layer
            if (kart == null)
            {
                // The no-kart scene scrolls the horizon only vertically, by distance >> 10.
                horizon.drawScrolled(directGraphics,
                                     0,
                                     horizonY - 64 - 15,
                                     0,
                                     0,
                                     128,
                                     64,
                                     0,
                                     64 + (distance >> 10));
            }
            else
            {
                // settings[4] chooses between the scrolled horizon (offset >> 11) and tiled
                // drawing shifted by the negative lateral offset >> 10.
                if (MainCanvas.settings[4] != 0)
                {
                    horizon.drawScrolled(directGraphics,
                                         0,
                                         horizonY - 64 - 15,
                                         0,
                                         0,
                                         128,
                                         64,
                                         (offset - roadOffset) >> 11,
                                         64 + (distance >> 11));
                }
                else
                {
                    horizon.drawTiles(directGraphics,
                                      0,
                                      horizonY - 96,
                                      screenWidth,
                                      screenHeight,
                                      -((offset - roadOffset) >> 10));
                }
            }
        }

        if (!enclosed)
        {
            // Sky layer
            int skyOffset = (((offset >> 2) + roadOffset) >> 7) %
                skyImage.getWidth();
            // Two copies cover the width. The second sits one image width to the left when the
            // first starts right of 0, otherwise one width to the right. Example with a 128-wide
            // sky: skyOffset 30 gives -98 for the second, so the copies span -98..158. skyOffset
            // -20 gives 108.
            int skyOffsetAlt = skyOffset + skyImage.getWidth();
            if (skyOffset > 0) skyOffsetAlt -= skyImage.getWidth() << 1;
            
            graphics.drawImage(skyImage,
                               skyOffset,
                               horizonY - skyImage.getHeight(),
                               Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(skyImage,
                               skyOffsetAlt,
                               horizonY - skyImage.getHeight(),
                               Graphics.TOP | Graphics.LEFT);
        }

        if (specialFlags != 0 && !enclosed)
        {
            // Rippled reflection below the horizon
            drawRipples(0, horizonY,
                        screenWidth, screenHeight >> 1);
            
            // A 4 by 6 grid of translucent tiles starting at horizonY is laid over the ripples.
            if (roadTile != null)
            {
                for (int r = 0; r < 6; r++)
                {
                    for (int c = 0; c < 4; c++)
                    {
                        graphics.drawImage(roadTile,
                                           c * roadTile.getWidth(),
                                           horizonY + r * roadTile.getHeight(),
                                           Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            
            // The wave phase advances only on frames that draw ripples.
            waveTime += 16 * frameStep;
        }

        if (kart != null)
        {
            drawColumns(kart);
        }
        else
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            
            // Filled ellipses are drawn from the largest (c = 9) down to the smallest, so smaller
            // ones land on top. Only c 8 and 9 are translucent: alpha 95 and 75. At c = 9 the
            // colour is red 47, green 239, blue 0x3F.
            for (int c = 9; c > 0; c--)
            {
                int alpha = 0xFF;
                
                if (c > 7)
                {
                    alpha -= c * 20;
                }
                
                int red = 127 + (-80 * c / 9);
                int green = 207 + (32 * c / 9);

                directGraphics.setARGBColor((alpha << 24) |
                                            (red << 16) |
                                            (green << 8) |
                                            0x3F);
                
                // Ellipse size grows with c: c = 1 gives 90x32 and c = 9 gives 218x48. Each is
                // centred on x 0 at the bottom edge.
                int width = 74 + (c << 4);
                int height = 30 + (c << 1);
                graphics.fillArc(-width >> 1,
                                 screenHeight - (height >> 1),
                                 width,
                                 height, 0, 360);
            }
            
            graphics.setColor(0xFF48763B);
            graphics.fillArc(11, screenHeight - 11, 35, 4, 0, 360);

            // Frame row raceCountdown * 32 of the 48x32 sheet.
            drawClipped(sceneImage,
                        0, raceCountdown * 32,
                        48, 32,
                        graphics,
                        3, screenHeight - 37);
            
            drawClipped(hudBar,
                        15,
                        0,
                        21,
                        46,
                        graphics,
                        60,
                        screenHeight - 51);
            drawClipped(hudBar,
                        0,
                        0,
                        15,
                        46,
                        graphics,
                        70,
                        screenHeight - 51);
            
            // Extra figures for later tracks. The clip keeps each flipped copy to a single 15x47
            // cell of the strip.
            if (trackIndex > 2)
            {
                graphics.setClip(54, 76, 15, 47);
                directGraphics.drawImage(hudBar,
                                         33,
                                         screenHeight - 51,
                                         Graphics.TOP | Graphics.LEFT,
                                         DirectGraphics.FLIP_HORIZONTAL);
            }
            
            if (trackIndex > 4)
            {
                drawClipped(hudBar,
                            0,
                            0,
                            15,
                            46,
                            graphics,
                            78,
                            screenHeight - 51);
                
                graphics.setClip(46, 76, 15, 47);
                directGraphics.drawImage(hudBar,
                                         25,
                                         screenHeight - 51,
                                         Graphics.TOP | Graphics.LEFT,
                                         DirectGraphics.FLIP_HORIZONTAL);
            }
            
            // Restores the full clip, since the flipped draws above leave a narrow clip behind.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }
    
    // Projects each visible segment of the track to screen space
    private void layoutColumns(int offset, int distance, int speed)
    {
        // All per-frame results start from "nothing seen": no special section, full-width edges,
        // horizon at the screen bottom. Every later comparison only narrows or raises them.
        hasSpecialColumn = false;
        enclosed = false;
        
        finishY = -1;
        rightLeadColumn = -1;
        leftLeadColumn = -1;
        startColumn = -1;
        leftEdgeX = 0;
        rightEdgeX = screenWidth;
        firstBlockedColumn = -1;
        
        specialFlags = 0;
        
        int offsetX = 0;
        int offsetY = 0;
        int yDistance = 0;
        
        // Depth in track units of column 0 relative to the camera, from -39 to 0. Each column is
        // 40 units deeper. Example: distance 25600 is 100 units, so pathColumn starts at -20 and
        // the next column is at depth 20.
        int pathColumn = -((distance >> 8) % 40);
        
        innerLeftX = 0;
        innerRightX = screenWidth;
        horizonY = screenHeight;
        
        for (int column = 0; column < MainCanvas.settings[3]; column++)
        {
            // Columns at or behind the camera are given depth 1, so every perspective division
            // below has a nonzero divisor.
            if (pathColumn <= 0)
            {
                yDistance = 1; 
            }
            else
            {
                yDistance = pathColumn;
            }
            
            boolean advance = false;
            // Only column 0 passes true as the second argument to the loader's get and getRow
            // calls. Every other column passes false.
            if (column == 0)
            {
                advance = true;
            }

            int sideFlags = 0;
             
            // Track row for this column: whole 40-unit stream columns passed, plus the column
            // index.
            int streamColumn = (distance >> 8) / 40 + column;
            int midPoint = trackData.midPoints.get(streamColumn, advance);

            // Half-width of the road in lateral units: 3072 by default, 2048 when midPoint is 1
            // and 1280 when it is 5. updateRivals and updateRoad repeat the same choice.
            int width = 3072;
            if (midPoint == 1)
            {
                width = 2048;
            }
            else if (midPoint == 5)
            {
                width = 1280;
            }

            columnData[column][17] = midPoint;

            // Perspective division: lateral distance divided by depth. Example: offset 0, width
            // 3072 and depth 20 give edges at -153 and 153 before centring.
            int drawLeft = (offset - width) / yDistance;
            int drawRight = (offset + width) / yDistance;
            // Road y below mid-screen for this depth: 1280 at depth 1, 64 at depth 20. The same
            // value scales curve offsets in x.
            int limitPixels = 1280 / yDistance;
            
            // A projected edge of exactly 0 is moved to 1.
            if (drawLeft == 0) drawLeft = 1;
            if (drawRight == 0) drawRight = 1;

            // Table entries are stored with a bias of 256, so 256 means no bend. Raw values 0 and
            // 1 (-256 and -255 here) instead mark a blocked segment.
            int pathOffset =
                trackData.startPoints.get(streamColumn, advance) - 256;
            int pathSlope =
                trackData.endPoints.get(streamColumn, advance) - 256;

            // Skip curve logic if this segment is blocked
            if (pathOffset == -256 || pathOffset == -255)
            {
                // A blocked segment contributes no bend. The nearest blocked column is remembered
                // for the gate drawn later.
                pathOffset = 0;
                pathSlope = 0;

                if (firstBlockedColumn == -1 ||
                    firstBlockedColumn > column)
                {
                    firstBlockedColumn = column;
                }
            }

            // Bends accumulate, so each farther column is shifted by the sum of every nearer bend,
            // which draws the road as a curve.
            offsetX += pathOffset;
            offsetY += pathSlope;
            
            if (column == 0)
            {
                // The nearest column's bend scrolls the sky and horizon sideways, more at higher
                // speed: factor (speed >> 3) + 1, then divided by 128.
                roadOffset -= offsetX * ((speed >> 3) + 1) >> 7;
                
                trackShift = offsetX;
            }

            // Curve shift in pixels shrinks with depth, using the same per-depth scale: offsetX
            // divided by 1280 / depth, and offsetY divided by 4000 / depth.
            int curveX = offsetX / limitPixels;
            int curveY = offsetY / (4000 / yDistance);

            // Edges are centred on the screen middle and shifted by the curve.
            drawLeft += (screenWidth >> 1) + curveX;
            drawRight += (screenWidth >> 1) + curveX;
            int y = limitPixels + (screenHeight >> 1) + curveY;

            // innerLeftX, innerRightX and horizonY keep the largest left edge, the smallest right edge
            // and the topmost road y over all columns. horizonY is where the sky meets the road.
            // innerLeftDepth and innerRightDepth store pathColumn depths, horizonColumn the column.
            if (drawLeft > innerLeftX)
            {
                innerLeftX = drawLeft;
                innerLeftDepth = pathColumn;
            }
            if (drawRight < innerRightX)
            {
                innerRightX = drawRight;
                innerRightDepth = pathColumn;
            }
            if (y < horizonY)
            {
                horizonY = y;
                horizonColumn = column;
            }

            // Road geometry stored for drawColumns. Nearer columns have larger y, because the
            // offset below mid-screen is 1280 / depth.
            columnData[column][0] = drawLeft;
            columnData[column][2] = drawRight;
            columnData[column][1] = y;

            // Project scenery objects of this segment
            objectsByColumn[column] = trackData.getRow(streamColumn, advance);
            // The loader's row objects are written to in place: [2] and [3] receive this frame's
            // projected position.
            for (int i = 0; i < objectsByColumn[column].size(); i++)
            {
                int[] object = (int[])objectsByColumn[column].elementAt(i);
                // An object's depth is the column depth plus its own depth within the 40-unit
                // column (object[1] % 40), with a floor of 1.
                int scalePixels = pathColumn + object[1] % 40;
                if (scalePixels <= 0) scalePixels = 1;
                int objectX = (offset + object[0]) / scalePixels;
                int objectScale = 1280 / scalePixels;
                if (objectScale <= 0) objectScale = 1;

                // Screen x is the perspective lateral position plus the accumulated curve and
                // centre. Screen y is the ground line at the object's depth.
                object[2] = objectX + (offsetX / objectScale + (screenWidth >> 1));
                object[3] = objectScale + (offsetY / (4000 / scalePixels) + (screenHeight >> 1));
            }

            // Project rivals of this segment, sorted by position
            if (hasRivals)
            {
                // Rivals whose integer stream column ([1] >> 16) equals this column are listed
                // here. Their fractional part, times 40, gives their depth within the column.
                rivalsByColumn[column] = null;
                for (int i = 0; i < 4; i++)
                {
                    if ((rivalData[i][1] >> 16) == streamColumn)
                    {
                        boolean needsSort = false;
                        if (rivalsByColumn[column] == null)
                        {
                            rivalsByColumn[column] = new Vector();
                        }
                        else
                        {
                            needsSort = true;
                        }
                        int scalePixels =
                            pathColumn +
                            (((rivalData[i][1] & 0xFFFF) * 40) >> 16);
                        if (scalePixels <= 0) scalePixels = 1;
                        // Same projection as for scenery objects, written into rivalData [2] and
                        // [3].
                        int rivalX = (offset + rivalData[i][0]) / scalePixels;
                        int rivalScale = 1280 / scalePixels;
                        if (rivalScale <= 0) rivalScale = 1;
                        
                        rivalData[i][2] = rivalX + (offsetX / rivalScale + (screenWidth >> 1));
                        rivalData[i][3] = rivalScale + (offsetY / (4000 / scalePixels) + (screenHeight >> 1));
                        
                        rivalsByColumn[column].addElement(rivalData[i]);
                        
                        // A bubble sort runs when the list already held a rival. It orders the
                        // list by ascending [1], so drawColumns, which walks the list from its
                        // end, draws farther rivals first.
                        if (needsSort)
                        {
                            int[] temp;
                            for (int j = 1;
                                 j < rivalsByColumn[column].size();
                                 j++)
                            {
                                for (int k = 0;
                                     k < rivalsByColumn[column].size() - j;
                                     k++)
                                {
                                    if (((int[])rivalsByColumn[column].elementAt(k + 1))[1]
                                        <
                                        ((int[])rivalsByColumn[column].elementAt(k))[1])
                                    {
                                        temp = new int[8];
                                        System.arraycopy(rivalsByColumn[column].elementAt(k + 1),
                                                         0, temp, 0, 8);
                                        rivalsByColumn[column].setElementAt(rivalsByColumn[column].elementAt(k),
                                                                            k + 1);
                                        rivalsByColumn[column].setElementAt(temp,
                                                                            k);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Side barriers
            int bounds = trackData.rightBounds.get(streamColumn, advance);
            // Bits 16 to 19 give the side-barrier type (1 left, 2 right, 3 both). The low nibble
            // goes into sideFlags as the palette index for the barrier fill.
            int layout = (bounds & 0xF0000) >> 16;
            if (layout != 0)
            {
                sideFlags |= bounds & 0xF;

                // Barrier top and bottom y: 384 / depth and 640 / depth below mid-screen, shifted
                // by the curve.
                columnData[column][5] =
                    384 / yDistance + (screenHeight >> 1) + curveY;
                columnData[column][7] =
                    640 / yDistance + (screenHeight >> 1) + curveY;

                if (layout == 3)
                {
                    columnData[column][6] = 1;
                    columnData[column][4] = 1;
                }
                else if (layout == 1)
                {
                    columnData[column][4] = 1;
                    columnData[column][6] = 0;
                }
                else if (layout == 2)
                {
                    columnData[column][6] = 1;
                    columnData[column][4] = 0;
                }
            }
            else
            {
                columnData[column][6] = 0;
                columnData[column][4] = 0;
            }
            
            // Overhead type from bits 16 to 19. Types 1 to 3 are posts at lateral ±4272, each 384
            // wide. Types 4 to 6 are walls with 4 to 6 meaning left, right and both. Any other
            // value leaves slots 13 and 14 unchanged.
            layout = (trackData.topBounds.get(streamColumn, advance) & 0xF0000) >> 16;
            if (layout != 0)
            {
                if (layout <= 3)
                {
                    if (layout != 2)
                    {
                        // Left post x span in slots 8 and 9, right post in 10 and 11. Both are
                        // centred on ±4272 and 384 units wide before projection.
                        columnData[column][8] =
                            (offset - 4272 - 192) / yDistance + curveX + (screenWidth >> 1);
                        columnData[column][9] =
                            (offset - 4272 + 192) / yDistance + curveX + (screenWidth >> 1);
                    }
                    if (layout != 1)
                    {
                        columnData[column][10] =
                            (offset + 4272 - 192) / yDistance + curveX + (screenWidth >> 1);
                        columnData[column][11] =
                            (offset + 4272 + 192) / yDistance + curveX + (screenWidth >> 1);
                    }
                    // Post top, 1280 / depth above mid-screen.
                    columnData[column][12] =
                        -1280 / yDistance + (screenHeight >> 1) + curveY;

                    if (layout == 3)
                    {
                        columnData[column][14] = 2;
                        columnData[column][13] = 2;
                    }
                    else if (layout == 1)
                    {
                        columnData[column][13] = 2;
                        columnData[column][14] = 0;
                    }
                    else if (layout == 2)
                    {
                        columnData[column][14] = 2;
                        columnData[column][13] = 0;
                    }
                }
                else if (layout <= 6)
                {
                    // Walls within 10 units of the camera are not drawn at all.
                    if (yDistance < 10)
                    {
                        columnData[column][14] = 0;
                        columnData[column][13] = 0;
                    }
                    else
                    {
                        // Wall top and bottom y use depths 2 beyond and 2 before the column, so
                        // the wall face is drawn with a slant. A depth that comes out 0 is made 1
                        // first.
                        int scalePixels = yDistance + 2;
                        if (scalePixels == 0) scalePixels = 1;
                        columnData[column][8] =
                            -768 / scalePixels + (screenHeight >> 1) +
                            offsetY / (4000 / scalePixels);
                        scalePixels = yDistance - 2;
                        if (scalePixels == 0) scalePixels = 1;
                        columnData[column][9] = 
                            -768 / scalePixels + (screenHeight >> 1) +
                            offsetY / (4000 / scalePixels);
                        columnData[column][12] = 
                            -1024 / yDistance + (screenHeight >> 1) +
                            offsetY / (4000 / yDistance);

                        // Wall pieces (type 7) appear only on even stream columns, which makes a
                        // broken wall.
                        if ((layout - 3) == 3)
                        {
                            if ((streamColumn & 1) == 0)
                            {
                                columnData[column][14] = 7;
                                columnData[column][13] = 7;
                            }
                            else
                            {
                                columnData[column][14] = 0;
                                columnData[column][13] = 0;
                            }
                        }
                        else if ((layout - 3) == 1)
                        {
                            if ((streamColumn & 1) == 0)
                            {
                                columnData[column][13] = 7;
                            }
                            else
                            {
                                columnData[column][13] = 0;
                            }
                            columnData[column][14] = 0;
                        }
                        else if ((layout - 3) == 2)
                        {
                            if ((streamColumn & 1) == 0)
                            {
                                columnData[column][14] = 7;
                            }
                            else
                            {
                                columnData[column][14] = 0;
                            }
                            columnData[column][13] = 0;
                        }
                    }
                }
            }
            else
            {
                columnData[column][14] = 0;
                columnData[column][13] = 0;
            }

            // Flags
            int flag = trackData.flags.get(streamColumn, advance);
            // A banner's top uses depth + 2 and lies 512 / depth below mid-screen plus the
            // vertical curve. Slot 18 stores the flag for drawColumns.
            if (flag != 0)
            {
                int scalePixels = yDistance + 2;
            
                columnData[column][19] =
                    512 / scalePixels + (screenHeight >> 1) +
                    offsetY / (4000 / scalePixels);
            }
            columnData[column][18] = flag;
            
            // Special sections
            layout = trackData.leftBounds.get(streamColumn, advance);
            // A nonzero leftBounds entry means this column lies in a special section. Its value
            // selects the extra decoration stored in slot 13 below.
            if (layout != 0)
            {
                hasSpecialColumn = true;

                // If the previous stream column is outside the section, this is its entrance. The
                // entrance's edges and the heights 640 and 1664 / depth above mid-screen are kept
                // for the frame around the opening.
                if (trackData.leftBounds.get(streamColumn - 1, false) == 0)
                {
                    startColumn = column;

                    startX = drawLeft;
                    startRightX = drawRight;
                    startTopY = -640 / yDistance + (screenHeight >> 1) + curveY;
                    startBottomY = -1664 / yDistance + (screenHeight >> 1) + curveY;
                    if (startTopY < 0) startTopY = 0;
                    if (startBottomY < 0) startBottomY = 0;
                }

                // Type 2 is one sprite at the road centre, type 3 a pair at lateral ±1280, and
                // type 4 rotated sprites on both road edges at 320 / depth below mid-screen.
                if (layout == 2)
                {
                    columnData[column][13] = 4;
                    columnData[column][8] =
                        offset / yDistance + curveX + (screenWidth >> 1);
                }
                else if (layout == 3)
                {
                    columnData[column][13] = 5;
                    columnData[column][8] =
                        (offset - 1280) / yDistance + curveX + (screenWidth >> 1);
                    columnData[column][9] =
                        (offset + 1280) / yDistance + curveX + (screenWidth >> 1);
                }
                else if (layout == 4)
                {
                    columnData[column][13] = 6;
                    columnData[column][12] =
                        320 / yDistance + (screenHeight >> 1) + curveY;
                }

                // Tracks the narrowest opening over the section's columns, together with the
                // column where each narrowest edge lies.
                if (drawLeft > leftEdgeX)
                {
                    leftEdgeX = drawLeft;
                    leftLeadColumn = column;
                }
                if (drawRight < rightEdgeX)
                {
                    rightEdgeX = drawRight;
                    rightLeadColumn = column;
                }
                
                // Last segment of the section
                if (trackData.leftBounds.get(streamColumn + 1, false) == 0)
                {
                    // At the section's last column the lead columns are pulled back to it if they
                    // lay farther, because nothing beyond the exit belongs to the opening.
                    if (leftLeadColumn > column)
                    {
                        leftEdgeX = drawLeft;
                        leftLeadColumn = column;
                    }
                    if (rightLeadColumn > column)
                    {
                        rightEdgeX = drawRight;
                        rightLeadColumn = column;
                    }

                    finishY = -640 / yDistance + (screenHeight >> 1) + curveY;
                }

                columnData[column][4] = 3;
                columnData[column][6] = 3;
                columnData[column][5] =
                    -640 / yDistance + (screenHeight >> 1) + curveY;
                columnData[column][7] =
                    -640 / yDistance + (screenHeight >> 1) + curveY;
            }

            // Ground cells on both sides of the road
            layout = trackData.bottomBounds.get(streamColumn, advance);
            // Left cell in bits 8 to 15, right cell in bits 0 to 7. A value of 64 counts toward
            // specialFlags. Any other value puts its low nibble into sideFlags bits 12 or 8 as a
            // palette index for the side fill.
            int leftCell = (layout & 0xFF00) >> 8;
            int rightCell = layout & 0xFF;
            // The checks keep specialFlags a two-bit mask. Example: left 64 then right 64 gives 1
            // then 3, and further columns leave it at 3.
            if (leftCell == 64)
            {
                if (specialFlags != 1 &&
                    specialFlags != 3)
                {
                    specialFlags++;
                }
            }
            else
            {
                sideFlags |= (leftCell & 0xF) << 12;
            }
            
            if (rightCell == 64)
            {
                if (specialFlags != 2 &&
                    specialFlags != 3)
                {
                    specialFlags += 2;
                }
            }
            else
            {
                sideFlags |= (rightCell & 0xF) << 8;
            }
            
            columnData[column][15] = layout;
            
            // The gate spans lateral ±3328, between 1024 and 1792 / depth above mid-screen.
            if (firstBlockedColumn == column)
            {
                columnData[column][8] =
                    (offset - 3328) / yDistance + curveX + (screenWidth >> 1);
                columnData[column][9] =
                    (offset + 3328) / yDistance + curveX + (screenWidth >> 1);

                columnData[column][5] =
                    -1024 / yDistance + (screenHeight >> 1) + curveY;
                columnData[column][7] =
                    -1792 / yDistance + (screenHeight >> 1) + curveY;
            }

            columnData[column][16] = sideFlags;

            // The next column lies 40 units deeper.
            pathColumn += 40;
        }

        // Without a visible section end, the opening's top uses the farthest column's depth and no
        // curve.
        if (finishY == -1)
        {
            finishY = -640 / yDistance + (screenHeight >> 1);
        }

        // A section entered earlier and still running past the far edge places the camera inside
        // it.
        if (hasSpecialColumn && startColumn == -1 &&
            (leftLeadColumn == MainCanvas.settings[3] - 1 ||
             rightLeadColumn == MainCanvas.settings[3] - 1))
        {
            enclosed = true;
        }
    }
    
    private void drawColumns(Kart kart)
    {
        // Drawing walks from the second-farthest column to the nearest. Each column fills the band
        // between itself and the previous, farther one, whose values are kept in the last*
        // variables.
        int distance = kart.distance;

        // The farthest column only seeds the last* values and is never filled itself.
        int lastRowColumn = MainCanvas.settings[3] - 1;
        int lastLeftEdge = columnData[lastRowColumn][0];
        int lastRightEdge = columnData[lastRowColumn][2];
        int lastEdgeY = columnData[lastRowColumn][1];
        int lastSideTop = 0;
        int lastSideBottom = 0;
        
        if (columnData[lastRowColumn][4] != 0 ||
            columnData[lastRowColumn][6] != 0)
        {
            lastSideTop = columnData[lastRowColumn][5];
            lastSideBottom = columnData[lastRowColumn][7];
        }

        int lastX2 = 0, lastX3 = 0, lastX1 = 0, lastX4 = 0;
        int lastPostTop = 0;

        if (columnData[lastRowColumn][13] != 0 ||
            columnData[lastRowColumn][14] != 0)
        {
            lastPostTop = columnData[lastRowColumn][12];
            lastX2 = columnData[lastRowColumn][8];
            lastX3 = columnData[lastRowColumn][9];
            lastX1 = columnData[lastRowColumn][10];
            lastX4 = columnData[lastRowColumn][11];
        }

        boolean drawnRider = false;
        
        // Draw from the farthest segment to the nearest
        for (int column = MainCanvas.settings[3] - 2; column >= 0; column--)
        {
            int streamColumn = (distance >> 8) / 40 + column;

            // fc and fc1 darken the palette by 10 and 13 per column of distance. Example: column 3
            // gives palette[0] = red 129, green 145, blue 145.
            int fc = column * 10;
            int fc1 = column * 13;
            
            palette[0] = 0xff000000 | 159 - fc << 16 | 175 - fc << 8 | 175 - fc;
            palette[1] = 0xff000000 | 255 - fc1 << 16;
            palette[2] = 0xff000000 | 127 - (fc >> 1) << 16 | 255 - fc << 8 | 0x1f;
            palette[3] = 0xff000000 | 255 - fc << 16 | 255 - fc << 8 | 255 - fc1;
            palette[4] = 0xff000000 | 255 - fc << 16 | 239 - fc1 << 8;
            palette[5] = 0xff000000 | 255 - fc << 16 | 255 - fc << 8 | fc >> 1;
            palette[6] = 0xff000000 | 159 - (fc >> 1) << 16 | 175 - fc1 << 8 | 175 - fc1;
            palette[7] = 0xff000000 | 143 - fc << 16 | 143 - fc << 8 | 143 - fc;
            palette[8] = 0xff000000 | 255 - (fc >> 2) << 16 | 207 - fc << 8 | 95 - fc;
            palette[9] = 0xff000000 | 111 - (fc1 >> 1) << 16 | 127 - (fc1 >> 1) << 8 | 127 - (fc >> 1);
            palette[10] = 0xff000000 | 239 - fc << 16 | 143 - (fc >> 1) << 8 | 0x1f;
            palette[11] = 0xff000000 | 175 - fc << 16 | 191 - fc1 << 8 | 143 - fc;
            palette[12] = 0xff000000 | 111 - fc << 16 | 111 - fc << 8 | 111 - fc;

            int leftEdge0 = columnData[column][0];
            int edgeY = columnData[column][1];
            int rightEdge0 = columnData[column][2];

            int rowCells = columnData[column][15];
            int leftBottom = rowCells >> 8;
            int rightBottom = rowCells & 0xFF;

            // Side fills are drawn when no special section is visible, before its start, or at or
            // beyond both lead columns. Where the section hides the sides, they are skipped.
            if (!hasSpecialColumn ||
                column < startColumn ||
                (column >= rightLeadColumn &&
                 column >= leftLeadColumn))
            {
                // Draw side fills
                if (leftBottom > 0 && leftBottom < 64)
                {
                    // The left fill runs from x 0 to the wider of this and the farther left edge,
                    // plus 2, so no gap shows between it and the road.
                    int leftMax = (leftEdge0 > lastLeftEdge ? leftEdge0 : lastLeftEdge) + 2;
                    graphics.setColor(palette[(columnData[column][16] & 0xF000) >> 12]);
                    graphics.fillRect(0,
                                     lastEdgeY,
                                     leftMax,
                                     edgeY - lastEdgeY);
                }

                if (rightBottom > 0 && rightBottom < 64)
                {
                    int rightMin = (rightEdge0 < lastRightEdge ? rightEdge0 : lastRightEdge) - 2;
                    graphics.setColor(palette[(columnData[column][16] & 0xF00) >> 8]);
                    graphics.fillRect(rightMin,
                                     lastEdgeY,
                                     screenWidth - rightMin,
                                     edgeY - lastEdgeY);
                }
            }

            int dy = edgeY - lastEdgeY;
            
            // Rows per road band: 2 when settings[4] is 1, otherwise 3. Smaller bands follow the
            // edges more closely but take more fillRect calls.
            int bandHeight = MainCanvas.settings[4] == 1 ? 2 : 3;

            // Paint road section from the last point
            int leftStep, rightStep;
            
            // Edge steps per band are in 16.16 fixed point. Example: edges moving from 50 to 30
            // over dy 12 with 3-row bands step by -5 pixels per band.
            if (dy != 0)
            {
                leftStep = (leftEdge0 - lastLeftEdge << 16) * bandHeight / dy;
                rightStep = (rightEdge0 - lastRightEdge << 16) * bandHeight / dy;
            }
            else
            {
                rightStep = 0;
                leftStep = 0;
            }

            // When the band is taller than dy, it is one row shorter.
            int h = dy < bandHeight ? bandHeight - 1 : bandHeight;
            
            int left = lastLeftEdge << 16;
            int right = lastRightEdge << 16;
            int y = lastEdgeY;

            // Road colour is palette[trackData.variant], so it fades with distance like the other
            // colours.
            graphics.setColor(palette[trackData.variant]);

            for (int i = 0; i < dy; i += bandHeight)
            {
                left += leftStep;
                right += rightStep;

                graphics.fillRect(left >> 16,
                                 y,
                                 (right - left) >> 16,
                                 h);
                
                // Where both bottom cells are 64, two-pixel palette[2] strips are drawn along both
                // road edges. The road colour is then restored for the next band.
                if (leftBottom == 64 && rightBottom == 64)
                {
                    graphics.setColor(palette[2]);
                    graphics.fillRect(left >> 16,
                                     y,
                                     2,
                                     h);
                    graphics.fillRect((right >> 16) - 2, y, 2, h);
                    graphics.setColor(palette[trackData.variant]);
                }

                // Stops once the band has passed the bottom of the screen.
                if ((y += bandHeight) > screenHeight)
                {
                    break;
                }
            }
            
            // Centre line between the midpoints of the two column edges: types 2 and 3 are dashed
            // (drawn only on even stream columns) and type 4 is solid.
            int mid = columnData[column][17];
            if (mid > 1)
            {
                int x1 = lastLeftEdge + ((lastRightEdge - lastLeftEdge) >> 1);
                int x2 = leftEdge0 + ((rightEdge0 - leftEdge0) >> 1);

                if (mid == 2 || mid == 3)
                {
                    // Dashed separator line
                    graphics.setColor(mid == 2 ?
                                                palette[3] : 
                                                palette[5]);

                    if ((streamColumn & 1) == 0)
                    {
                        graphics.drawLine(x1, lastEdgeY, x2, edgeY);
                    }
                }
                else if (mid == 4)
                {
                    graphics.setColor(palette[4]);
                    graphics.drawLine(x1, lastEdgeY, x2, edgeY);
                }
            }

            // Around a special-section entrance, palette[11] fills the screen left and right of
            // the opening and the strip between its two heights. This is drawn at the entrance
            // column and at the farthest column.
            if (startColumn != -1 && (startColumn == column || column == MainCanvas.settings[3] - 1))
            {
                graphics.setColor(palette[11]);

                graphics.fillRect(0,
                                  startTopY,
                                  startX,
                                  edgeY - startTopY);
                graphics.fillRect(startRightX,
                                  startTopY,
                                  screenWidth - startRightX,
                                  edgeY - startTopY);
                graphics.fillRect(0,
                                  startBottomY,
                                  screenWidth,
                                  startTopY - startBottomY);
            }

            // Black masks cover everything outside the opening. When an entrance is visible they
            // are clipped to it, so they do not cover the frame just drawn.
            if (hasSpecialColumn)
            {
                graphics.setColor(0);

                if (startColumn != -1)
                {
                    graphics.setClip(startX,
                                     startTopY,
                                     startRightX - startX,
                                     columnData[startColumn][1] - startTopY);
                }

                // A lead column at the farthest row is never visited, so its mask is drawn by the
                // column just nearer.
                if (leftLeadColumn == column ||
                    (leftLeadColumn == MainCanvas.settings[3] - 1 &&
                     leftLeadColumn == column + 1))
                {
                    graphics.fillRect(0, 0, leftEdgeX, screenHeight);
                }
                
                if (rightLeadColumn == column ||
                    rightLeadColumn == MainCanvas.settings[3] - 1 &&
                    rightLeadColumn == column + 1)
                {
                    graphics.fillRect(rightEdgeX,
                                      0,
                                      screenWidth - rightEdgeX,
                                      screenHeight);
                }
                
                // On the first iteration, the area above finishY between the edges is masked.
                if (column == MainCanvas.settings[3] - 2)
                {
                    graphics.fillRect(leftEdgeX,
                                      0,
                                      rightEdgeX - leftEdgeX,
                                      finishY);
                }

                if (startColumn != -1)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                // Section side lines join this column's edges to the farther column's, only where
                // the farther column also has type 1 or 3, and only inside the entrance edges.
                if (columnData[column][4] == 3 ||
                    columnData[column][6] == 3)
                {
                    int sideTop = columnData[column][5];
                    int sideBottom = columnData[column][7];
                    graphics.setColor(0xFF5F3F00);
    
                    if ((columnData[column + 1][4] == 3 ||
                         columnData[column + 1][4] == 1)
                        &&
                        lastLeftEdge > startX)
                    {
                        graphics.drawLine(leftEdge0,
                                          sideTop,
                                          lastLeftEdge,
                                          lastSideTop);
                    }
    
                    if ((columnData[column + 1][6] == 3 ||
                         columnData[column + 1][6] == 1)
                        &&
                        lastRightEdge < startRightX)
                    {
                        graphics.drawLine(rightEdge0,
                                          sideTop,
                                          lastRightEdge,
                                          lastSideTop);
                    }
    
                    lastSideTop = sideTop;
                    lastSideBottom = sideBottom;
                }
            }
            
            // Scenery objects, drawn back to front
            for (int row = objectsByColumn[column].size() - 1; row >= 0; row--)
            {
                // Back to front works because getRow rows are walked from the end. The loop relies
                // on later rows of a column lying nearer.
                int[] object = (int[])objectsByColumn[column].elementAt(row);

                // Depth in units from the camera picks the sprite size. Example: an object 10 units
                // into column 2, with the camera 15 units into its column, gives 10 + 80 - 15 =
                // 75, index 1.
                int objImage = checkImageIndex(1, object[1] % 40 + column * 40 - (distance >> 8) % 40);
                
                graphics.drawImage(sceneryImages[objImage],
                                   object[2],
                                   object[3],
                                   Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Side barriers are two triangles joining this column's top and bottom to the farther
            // column's. Their colour switches every two stream columns between palette[12] and the
            // nibble stored in sideFlags.
            boolean leftSegment = columnData[column][4] == 1;
            boolean rightSegment = columnData[column][6] == 1;

            if (leftSegment || rightSegment)
            {
                graphics.setColor(0xFF9F4F00);

                int fillColor = (streamColumn & 3) < 2 ?
                    palette[12] :
                    palette[columnData[column][16] & 0xF];
            
                int sideTop = columnData[column][5];
                int sideBottom = columnData[column][7];
                if (leftSegment)
                {
                    if (columnData[column + 1][4] == 3 ||
                        columnData[column + 1][4] == 1)
                    {
                        directGraphics.fillTriangle(leftEdge0,
                                                    sideBottom,
                                                    leftEdge0,
                                                    sideTop,
                                                    lastLeftEdge,
                                                    lastSideTop,
                                                    fillColor);
                        directGraphics.fillTriangle(leftEdge0,
                                                    sideBottom,
                                                    lastLeftEdge,
                                                    lastSideTop,
                                                    lastLeftEdge,
                                                    lastSideBottom,
                                                    fillColor);
                    }

                    graphics.drawLine(leftEdge0,
                                      sideBottom,
                                      leftEdge0,
                                      edgeY);
                }
    
                if (rightSegment)
                {
                    if (columnData[column + 1][6] == 3 ||
                        columnData[column + 1][6] == 1)
                    {
                        directGraphics.fillTriangle(rightEdge0,
                                                    sideBottom,
                                                    rightEdge0,
                                                    sideTop,
                                                    lastRightEdge,
                                                    lastSideTop,
                                                    fillColor);
                        directGraphics.fillTriangle(rightEdge0,
                                                    sideBottom,
                                                    lastRightEdge,
                                                    lastSideTop,
                                                    lastRightEdge,
                                                    lastSideBottom,
                                                    fillColor);
                    }

                    graphics.drawLine(rightEdge0,
                                      sideBottom,
                                      rightEdge0,
                                      edgeY);
                }

                lastSideTop = sideTop;
                lastSideBottom = sideBottom;
            }

            // Overhead posts (type 2).
            leftSegment = columnData[column][13] == 2;
            rightSegment = columnData[column][14] == 2;
            
            if (leftSegment || rightSegment)
            {
                int x2 = columnData[column][8];
                int x3 = columnData[column][9];
                int x1 = columnData[column][10];
                int x4 = columnData[column][11];
                int centerTop = columnData[column][12];

                // Posts are filled every fourth stream column, or always while no farther post has
                // been seen (lastPostTop 0). Consecutive posts are joined by a line between their
                // centres.
                if ((streamColumn & 3) == 0 || lastPostTop == 0)
                {
                    graphics.setColor(0xFF9F4F00);

                    if (leftSegment)
                    {
                        graphics.fillRect(x2,
                                          centerTop,
                                          x3 - x2,
                                          edgeY - centerTop);
                    }
                    if (rightSegment)
                    {
                        graphics.fillRect(x1,
                                          centerTop,
                                          x4 - x1,
                                          edgeY - centerTop);
                    }
                }

                // Each post's centre is joined to the previous post's centre with a line. The
                // last* post values then move to this column.
                if (lastPostTop != 0)
                {
                    graphics.setColor(0xFF0F0F2F);

                    if (leftSegment)
                    {
                        graphics.drawLine(x2 + ((x3 - x2) >> 1),
                                          centerTop,
                                          lastX2 + ((lastX3 - lastX2) >> 1),
                                          lastPostTop);
                    }
                    if (rightSegment)
                    {
                        graphics.drawLine(x1 + ((x4 - x1) >> 1),
                                          centerTop,
                                          lastX1 + ((lastX4 - lastX1) >> 1),
                                          lastPostTop);
                    }
                }
                
                lastX2 = x2;
                lastX3 = x3;
                lastX1 = x1;
                lastX4 = x4;
                lastPostTop = centerTop;
            }

            // Wall pieces (type 7). halfRoad scales their width with the projected road, and
            // checkImageIndex set 3 picks the sprite size.
            leftSegment = columnData[column][13] == 7;
            rightSegment = columnData[column][14] == 7;

            if (leftSegment || rightSegment)
            {
                int halfRoad = (rightEdge0 - leftEdge0) >> 1;
                int wallTop = columnData[column][8];
                int wallBottom = columnData[column][9];
                int wallMid = wallTop + ((wallBottom - wallTop) >> 1);
                int wallImage = checkImageIndex(3, column * 40 - (distance >> 8) % 40);

                if (leftSegment)
                {
                    // A black triangle forms the wall face. The sprite is clipped to rows below
                    // wallBottom, the base is filled with palette[7] down to the road, and a
                    // palette[0] triangle is laid over the face.
                    directGraphics.fillTriangle(leftEdge0 - (halfRoad >> 4),
                                                wallMid,
                                                leftEdge0 + (halfRoad >> 2),
                                                wallTop,
                                                leftEdge0 + (halfRoad >> 2),
                                                wallBottom,
                                                0xFF000000);
                    graphics.setClip(0, wallBottom, screenWidth, screenHeight - wallBottom);
                    graphics.drawImage(wallImages[wallImage],
                                       leftEdge0 + ((leftEdge0 + (halfRoad >> 2) - leftEdge0) >> 1),
                                       wallMid,
                                       Graphics.VCENTER | Graphics.HCENTER);
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    graphics.setColor(palette[7]);
                    graphics.fillRect(leftEdge0 - (halfRoad >> 4),
                                      wallMid,
                                      leftEdge0 - (leftEdge0 - (halfRoad >> 4)),
                                      edgeY - wallMid);
                    directGraphics.fillTriangle(leftEdge0 - (halfRoad >> 4),
                                                wallMid,
                                                leftEdge0 + (halfRoad >> 2),
                                                wallBottom,
                                                leftEdge0 + (halfRoad >> 3),
                                                columnData[column][12],
                                                palette[0]);
                }

                if (rightSegment)
                {
                    directGraphics.fillTriangle(rightEdge0 + (halfRoad >> 4),
                                                wallMid,
                                                rightEdge0 - (halfRoad >> 2),
                                                wallTop,
                                                rightEdge0 - (halfRoad >> 2),
                                                wallBottom,
                                                0xFF000000);
                    graphics.setClip(0, wallBottom, screenWidth, screenHeight - wallBottom);
                    graphics.drawImage(wallImages[wallImage],
                                       rightEdge0 + ((rightEdge0 - (halfRoad >> 2) - rightEdge0) >> 1),
                                       wallMid,
                                       Graphics.VCENTER | Graphics.HCENTER);
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    graphics.setColor(palette[7]);
                    graphics.fillRect(rightEdge0,
                                      wallMid,
                                      halfRoad >> 4,
                                      edgeY - wallMid);
                    directGraphics.fillTriangle(rightEdge0 + (halfRoad >> 4),
                                                wallMid,
                                                rightEdge0 - (halfRoad >> 2),
                                                wallBottom,
                                                rightEdge0 - (halfRoad >> 3),
                                                columnData[column][12],
                                                palette[0]);
                }
            }

            // Chequered gate
            if (firstBlockedColumn == column)
            {
                // The gate is drawn as two side posts, a top bar of half the gate height, and a 16
                // x 5 chequer across the middle of the road.
                graphics.setColor(palette[7]);
                int startY = columnData[column][5];
                int endY = columnData[column][7];
                int gateLeftX = columnData[column][8];
                int gateRightX = columnData[column][9];

                graphics.fillRect(gateLeftX,
                                  endY,
                                  leftEdge0 - gateLeftX,
                                  edgeY - endY);
                graphics.fillRect(rightEdge0,
                                  endY,
                                  gateRightX - rightEdge0,
                                  edgeY - endY);

                graphics.fillRect(gateLeftX,
                                  endY,
                                  gateRightX - gateLeftX,
                                  (startY - endY) >> 1);

                int flagWidth = rightEdge0 - leftEdge0 - ((rightEdge0 - leftEdge0) >> 2);
                int parity = 0;
                // Chequer cells are stepped in 1/256 pixels, and each width and height is rounded
                // by adding 0x80 before shifting. This keeps cells from leaving gaps.
                int yS = endY << 8;
                int columnStep = (flagWidth << 8) / 16;
                int rowStep = ((startY - endY) << 8) / 5;
                
                for (int iS = 0; iS < 5; iS++)
                {
                    int xS = leftEdge0 + ((rightEdge0 - leftEdge0) >> 3) << 8;
                    for (int jS = 0; jS < 16; jS++)
                    {
                        graphics.setColor((parity++ & 1) == 0 ? 0xFFFFFFFF : 0xFF000000);
                        graphics.fillRect(xS >> 8,
                                          yS >> 8,
                                          (columnStep + 0x80) >> 8,
                                          (rowStep + 0x80) >> 8);

                        xS += columnStep;
                    }
                    // Sixteen cells per row leave the parity even, so this extra increment makes
                    // every row start on the other colour.
                    parity++;
                    yS += rowStep;
                }
            }
            
            // A banner hangs between the road centre and one edge: the left edge for flag 1, the
            // right for flag 2. Its corners are halfway toward the midpoint between this column
            // and the farther one.
            int flag = columnData[column][18];
            if (flag != 0 && (flag == 1 || flag == 2))
            {
                int centerX = leftEdge0 + ((rightEdge0 - leftEdge0) >> 1);
                int lastCenterX = lastLeftEdge + ((lastRightEdge - lastLeftEdge) >> 1);
                int midCenterX = lastCenterX + ((centerX - lastCenterX) >> 1);

                int sideX = rightEdge0;
                int midSideX = lastRightEdge +
                    ((rightEdge0 - lastRightEdge) >> 1);
                if (flag == 1)
                {
                    sideX = leftEdge0;
                    midSideX = lastLeftEdge +
                        ((leftEdge0 - lastLeftEdge) >> 1);
                }

                int bannerTop = columnData[column][19];
                int bannerBottom = bannerTop + ((edgeY - bannerTop) >> 2);
                int startXS = midCenterX -
                    ((midCenterX - centerX) >> 1);
                int endXS = midSideX -
                    ((midSideX - sideX) >> 1);

                // The endpoints are swapped so that startXS is the smaller x, because the stripe
                // widths below assume a left-to-right span.
                if (endXS < startXS)
                {
                    int temp = startXS;
                    startXS = endXS;
                    endXS = temp;

                    temp = centerX;
                    centerX = sideX;
                    sideX = temp;

                    temp = midCenterX;
                    midCenterX = midSideX;
                    midSideX = temp;
                }

                graphics.setColor(0xFF000000);

                graphics.drawLine(centerX,
                                  edgeY,
                                  startXS,
                                  bannerBottom);
                graphics.drawLine(midCenterX,
                                  lastEdgeY + ((edgeY - lastEdgeY) >> 1),
                                  startXS,
                                  bannerBottom);

                graphics.drawLine(sideX,
                                  edgeY,
                                  endXS,
                                  bannerBottom);
                graphics.drawLine(midSideX,
                                  lastEdgeY + ((edgeY - lastEdgeY) >> 1),
                                  endXS,
                                  bannerBottom);

                // Alternating stripes across the banner
                int stripeStep = ((endXS - startXS) << 8) / 12;

                // Twelve stripes alternate palette[1] and palette[5]. Each is one pixel wider than
                // its step, so no gaps appear.
                for (int i = 0; i < 12; i++)
                {
                    graphics.setColor((i & 1) == 0 ?
                                      palette[1] :
                                      palette[5]);
                    graphics.fillRect(startXS + ((stripeStep * i) >> 8),
                                      bannerTop,
                                      (stripeStep >> 8) + 1,
                                      bannerBottom - bannerTop);
                }
            }

            // Section decorations set in layoutColumns: type 4 is one sprite, type 5 alternates
            // between two positions on even and odd stream columns, and type 6 puts rotated
            // sprites on both edges on even columns. Each is skipped when isOccluded hides its
            // point.
            if (hasSpecialColumn)
            {
                int localSideType = columnData[column][13];
                if (localSideType != 0)
                {
                    int sideImage = checkImageIndex(3, column * 40 - (distance >> 8) % 40);
                
                    switch (localSideType)
                    {
                    case 4:
                        {
                            int sideX = columnData[column][8];
                            int sideY = columnData[column][7];
                            if (!isOccluded(sideX, sideY, column))
                            {
                                graphics.drawImage(wallImages[sideImage],
                                                   sideX,
                                                   sideY,
                                                   Graphics.VCENTER | Graphics.HCENTER);
                            }
                            break;
                        }
                    case 5:
                        {
                            int sideY = columnData[column][7];
                            int sideX;
                            if ((streamColumn & 1) == 0)
                            {
                                sideX = columnData[column][8];
                            }
                            else
                            {
                                sideX = columnData[column][9];
                            }
                            if (!isOccluded(sideX, sideY, column))
                            {
                                graphics.drawImage(wallImages[sideImage],
                                                   sideX,
                                                   sideY,
                                                   Graphics.VCENTER | Graphics.HCENTER);
                            }
                            break;
                        }
                    case 6:
                        if ((streamColumn & 1) == 0)
                        {
                            if (!isOccluded(columnData[column][0], columnData[column][12], column))
                            {
                                directGraphics.drawImage(wallImages[sideImage],
                                                         columnData[column][0],
                                                         columnData[column][12],
                                                         Graphics.VCENTER | Graphics.HCENTER,
                                                         DirectGraphics.ROTATE_90);
                            }
                            if (!isOccluded(columnData[column][2], columnData[column][12], column))
                            {
                                directGraphics.drawImage(wallImages[sideImage],
                                                         columnData[column][2],
                                                         columnData[column][12],
                                                         Graphics.VCENTER | Graphics.HCENTER,
                                                         DirectGraphics.ROTATE_270);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }

            // From here on, this column serves as the farther neighbour for the next, nearer one.
            lastLeftEdge = leftEdge0;
            lastRightEdge = rightEdge0;
            lastEdgeY = edgeY;

            // Rivals
            if (hasRivals && rivalsByColumn[column] != null)
            {
                // Rivals are drawn after this column's road and scenery, so they cover them.
                for (int row = rivalsByColumn[column].size() - 1; row >= 0; row--)
                {
                    int[] object = (int[])rivalsByColumn[column].elementAt(row);

                    // Depth for the sprite size is the column base plus the rival's fraction of a
                    // column minus the kart's position in its own column. Example: column 1,
                    // fraction 0x8000 and kart distance % 10240 of 2560 give 40 + (5120 - 2560 >>
                    // 8) = 50, which is index 1 in set 2.
                    int objImage = checkImageIndex(2,
                                                   column * 40 +
                                                   ((((object[1] & 0xFFFF) >> 8) * 40 - distance % 10240) >> 8));
                    
                    int rivalX = object[2];
                    int rivalY = object[3];
                    // The kart is drawn just before the first rival whose base lies below row 128,
                    // so nearer rivals cover it. Otherwise it is drawn after all columns.
                    if (rivalY > 128 && !drawnRider)
                    {
                        drawnRider = true;
                        drawRider(kart);
                    }

                    // Parked rivals ([6] = -1) are drawn only on even frames, so they blink.
                    if (object[6] > 0 ||
                        (GameCanvas.frameCount & 1) == 0)
                    {
                        graphics.drawImage(rivalImages[objImage],
                                           rivalX,
                                           rivalY,
                                           Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }

        // If no rival lay below row 128, the kart is drawn after all columns, on top of every
        // rival.
        if (!drawnRider)
        {
            drawRider(kart);
        }

        // Signs and HUD come last, so they overlay the whole scene.
        drawSigns(kart);

        drawHud(kart);
    }

    /**
     * The kart is drawn only when no pan is running. Otherwise raceCountdown drops by frameStep.
     * While it stays below 4608, the offset moves from cameraTarget toward cameraStart. When it
     * reaches 0 the kart gets cameraStart and starts running again.
     */
    private void drawRider(Kart kart)
    {
        if (raceCountdown == 0)
        {
            kart.drawCar(graphics, directGraphics, screenWidth, screenHeight);
        }
        else if ((raceCountdown -= frameStep) <= 0)
        {
            raceCountdown = 0;
            
            kart.offset = cameraStart;
            
            kart.running = true;
        }
        else if (raceCountdown > 0 &&
                 raceCountdown < 4608)
        {
            // Example: raceCountdown 2304 gives a ratio of 128/256, so the offset lies halfway
            // between cameraStart and cameraTarget.
            kart.offset = cameraStart +
                (((cameraTarget - cameraStart) *
                  ((raceCountdown << 8) / 4608)) >> 8);
        }
        
        // Smoke puffs...
        for (int i = 0; i < 12; i++)
        {
            // Live puffs jitter by up to a pixel in x and are drawn rotated by 0, 90, 180 or 270,
            // changing with frame and index.
            if (smokeParticles[i][2] > 0)
            {
                directGraphics.drawImage(sceneImage,
                                         smokeParticles[i][0] - 1 +
                                         GameCanvas.nextRandom() % 3,
                                         smokeParticles[i][1] >> 8,
                                         Graphics.VCENTER | Graphics.HCENTER,
                                         90 * (GameCanvas.frameCount + i & 3));

                smokeParticles[i][2] -= frameStep;
                if (raceCountdown > 0)
                {
                    // During a pan, puffs rise faster for higher indexes: (i << 8) / 6 per step,
                    // scaled by frameStep.
                    smokeParticles[i][1] -= frameStep * ((i << 8) / 6) >> 8;
                }
            }
        }
    }

    /**
     * Used by the section decorations in drawColumns. It relies on the edges, lead columns and
     * horizon fields that layoutColumns left for this frame.
     */
    private boolean isOccluded(int x, int y, int column)
    {
        // A point is hidden when it lies outside the opening on a column beyond the matching lead
        // column, or below horizonY beyond horizonColumn.
        if ((x <= leftEdgeX && column > leftLeadColumn) ||
            (x >= rightEdgeX && column > rightLeadColumn) ||
            (y >= horizonY && column > horizonColumn))
        {
            return true;
        }
        
        return false;
    }

    // Picks a sprite size for the given depth
    private int checkImageIndex(int imageSet, int index)
    {
        // Larger depth gives a higher index, meaning a smaller pre-scaled copy; index 0 is full
        // size. Set 1 is scenery, 2 rivals and 3 walls.
        switch (imageSet)
        {
        case 1:
            if (index > 180)
            {
                index = 3;
            }
            else if (index > 110)
            {
                index = 2;
            }
            else if (index > 60)
            {
                index = 1;
            }
            else
            {
                index = 0;
            }
            break;
        case 2:
            if (index > 160)
            {
                index = 3;
            }
            else if (index > 80)
            {
                index = 2;
            }
            else if (index > 30)
            {
                index = 1;
            }
            else
            {
                index = 0;
            }
            break;
        case 3:
            if (index > 200)
            {
                index = 3;
            }
            else if (index > 120)
            {
                index = 2;
            }
            else if (index > 50)
            {
                index = 1;
            }
            else
            {
                index = 0;
            }
            break;
        default:
            index = 0;
            break;
        }

        return index;
    }
    
    /**
     * Progress bar: a translucent white box with a double black border. The kart marker's x runs
     * from 31 toward 83 as distance covers the track length of (streamPos - 2) * 40 units.
     * Example: 4000 units long, 2000 units in gives x 57.
     */
    private void drawHud(Kart kart)
    {
        directGraphics.setARGBColor(0x88FFFFFF);
        graphics.fillRect(31, 2, 59, 6);
        graphics.setColor(0xFF000000);
        graphics.drawRect(29, 1, 62, 7);
        graphics.drawRect(30, 1, 60, 7);
        
        drawClipped(hudBar,
                    54,
                    0,
                    7,
                    4,
                    graphics,
                    31 + (52 * (kart.distance >> 8)) /
                    ((trackData.streamPos - 2) * 40),
                    4);

        if (hasRivals)
        {
            // Rank label and digit. The digit cell is chosen by rivalsAhead.
            drawClipped(hudBar, 40, 0, 14, 8, graphics, 1, 1);
            drawClipped(hudBar,
                        rivalsAhead << 3,
                        0,
                        8,
                        8,
                        graphics,
                        18,
                        1);

            for (int i = 0; i < 4; i++)
            {
                // Rival markers use the same scale, from the 16.16 position times 40, and are
                // capped at x 84 so they stay inside the bar.
                int offset = 32 +
                    (52 * ((rivalData[i][1] * 40) >> 16)) /
                    ((trackData.streamPos - 2) * 40);
                
                if (offset > 84)
                {
                    offset = 84;
                }
                
                drawClipped(hudBar,
                            54,
                            4,
                            5,
                            3,
                            graphics,
                            offset,
                            2);
            }
        }
    }
    
    /**
     * Builds a wavy mirror image below the horizon. Each buffer row copies a screen row above top,
     * moved up by y and shifted by a sine value. The whole block is then drawn back from top down.
     */
    private void drawRipples(int left, int top, int width, int height)
    {
        int arg;
        int offset;
        int shift;

        if (left + width > screenWidth)
        {
            width = screenWidth - left;
        }
        // Source rows are counted from the row just above the requested top.
        top--;

        // Only rows of one parity are refreshed each frame, alternating with frameCount. The other
        // rows keep last frame's copy, which halves the getPixels calls.
        for (int y = (GameCanvas.frameCount & 1);
             y < height;
             y += 2)
        {
            // The wave phase grows as y shrinks: 61440 at y 0, 20 at y 120. Rows near the horizon
            // therefore change faster.
            arg = ((120 - y) << 9) / (y + 1);

            offset =
                Trig.sin[(y + arg +
                                (waveTime >> 8)) % 360];
            shift = ((offset * 3) >> 16);
            int sourceRow = top - y + shift;

            // Source rows are kept between 0 and top by reflecting negatives and clamping the
            // rest.
            if (sourceRow < 0) sourceRow = -sourceRow;
            if (sourceRow > top) sourceRow = top;
            directGraphics.getPixels(pixelBuffer, y * width, width,
                                     left, sourceRow, width, 1,
                                     DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        // Writes all height rows at once, starting at the original top.
        directGraphics.drawPixels(pixelBuffer, false, 0,
                                  width, left, top + 1,
                                  width, height,
                                  0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Speed rises toward a limit set by kart.kind and rival index. The gain falls as speed grows,
     * and stops at speed = 32 * (1400 - 42i) for kind 1 (44800 for rival 0), 128 * (465 - 18i) for
     * kind 2, and 64 * (1243 - 56i) for kind 3. For other kinds speed is unchanged.
     */
    private void accelerateRival(Kart kart, int i)
    {
        if (kart.kind == 1)
        {
            rivalData[i][4] += (1400 - i * 42 -
                                (rivalData[i][4] >> 5)) * frameStep >> 8;
        }
        else if (kart.kind == 2)
        {
            rivalData[i][4] += (465 - i * 18 - (rivalData[i][4] >> 7))
                * frameStep >> 8;
        }
        else if (kart.kind == 3)
        {
            rivalData[i][4] += (1243 - i * 56 - (rivalData[i][4] >> 6))
                * frameStep >> 8;
        }
    }
    
    /**
     * Fixed slowdown per step for each kart kind. For other kinds speed is unchanged.
     */
    private void brakeRival(Kart kart, int i)
    {
        if (kart.kind == 1)
        {
            rivalData[i][4] -= 1322 * frameStep >> 8;
        }
        else if (kart.kind == 2)
        {
            rivalData[i][4] -= 1264 * frameStep >> 8;
        }
        else if (kart.kind == 3)
        {
            rivalData[i][4] -= 1022 * frameStep >> 8;
        }
    }

    /**
     * The clear test fails when the margin left after the bend ahead is smaller than speed divided
     * by a per-kind constant. Example for kind 1: at speed 44800 the limit is 34, so a bend with
     * |distance| above 26 brakes the rival.
     */
    private boolean isClearAhead(Kart kart, int i, int distance)
    {
        if (kart.kind == 1)
        {
            if ((60 - Math.abs(distance)) <
                (rivalData[i][4] / 1300))
            {
                return false;
            }
        }
        else if (kart.kind == 2)
        {
            if ((62 - Math.abs(distance)) <
                (rivalData[i][4] / 1745))
            {
                return false;
            }
        }
        else if (kart.kind == 3 &&
                 (74 - Math.abs(distance)) <
                 (rivalData[i][4] / 1608))
        {
            return false;
        }

        return true;
    }
    
    private void updateRivals(Kart kart)
    {
        rivalsAhead = 0;
        for (int i = 0; i < 4; i++)
        {
            // Each rival uses the same half-width choice as the kart's road.
            int midPoint = trackData.midPoints.get(rivalData[i][1] >> 16, false);
            int halfWidth = 3072;
            if (midPoint == 1)
            {
                halfWidth = 2048;
            }
            else if (midPoint == 5)
            {
                halfWidth = 1280;
            }

            // Looks ahead by speed * frameStep >> 21 stream columns for the bend that decides
            // braking. Raw values 0 and 1 count as straight.
            int distance = trackData.startPoints.get((rivalData[i][1] >> 16) + ((rivalData[i][4] * frameStep) >> 21), false) - 256;
            if (distance == -256 ||
                distance == -255)
            {
                distance = 0;
            }

            // A flag two columns ahead sets a target a quarter half-width toward the flag side and
            // doubles the steering rate to 64 to 126.
            int flagAhead = trackData.flags.get((rivalData[i][1] >> 16) + 2, false);
            if (flagAhead != 0)
            {
                rivalData[i][5] = flagAhead == 1 ? halfWidth >> 2 : -halfWidth >> 2;
                rivalData[i][6] = 32 + (GameCanvas.nextRandom() & 0x1f) << 1;
            }

            int lastDistance = rivalData[i][1];
            int lastY = rivalData[i][3];
            int lastX = rivalData[i][2];

            // Parked rivals no longer accelerate or brake.
            if (rivalData[i][6] >= 0)
            {
                if (isClearAhead(kart, i, distance))
                {
                    accelerateRival(kart, i);
                }
                else
                {
                    brakeRival(kart, i);
                }
            }
 
            int turn = rivalData[i][6];
            // A parked rival still slides toward its target, at rate 64.
            if (turn < 0) turn = 64;
            // Steering moves [0] toward [5] and picks a new target once it passes.
            if (rivalData[i][0] < rivalData[i][5])
            {
                rivalData[i][0] += ((turn * frameStep) >> 8);
                if (rivalData[i][0] > rivalData[i][5])
                {
                    pickRivalTarget(i, distance, halfWidth);
                }
            }
            else
            {
                rivalData[i][0] -= ((turn * frameStep) >> 8);
                if (rivalData[i][0] < rivalData[i][5])
                {
                    pickRivalTarget(i, distance, halfWidth);
                }
            }
            
            // Advance in 16.16 stream columns. Example: speed 40960 and frameStep 256 give 2560 <<
            // 8 / 40 = 16384, a quarter column.
            rivalData[i][1] += (((rivalData[i][4] * frameStep) >> 12) << 8) / 40;

            if (rivalData[i][6] >= 0)
            {
                // Check the flags passed since the last frame
                int currentColumn = rivalData[i][1] >> 16;
                // Checks each column crossed this step, or only the current one after a move of at
                // most one column.
                int lastColumn = lastDistance >> 16;
                int firstColumn = lastColumn + 1;
                if (currentColumn - lastColumn <= 1)
                {
                    firstColumn = currentColumn;
                }

                for (int column = firstColumn; column <= currentColumn; column++)
                {
                    int flag = trackData.flags.get(column, false);
                    if (flag != 0 &&
                        overlaps(
                                 rivalData[i][0],
                                 (rivalData[i][1] >> 8) * 40,
                                 (lastDistance >> 8) * 40,
                                 flag == 2 ? -halfWidth >> 1 : halfWidth >> 1,
                                 currentColumn * 40 << 8,
                                 halfWidth,
                                 2560,
                                 0))
                    {
                        // Parks the rival just before the banner column, stopped, with [6] = -1 so
                        // it stops accelerating and colliding.
                        rivalData[i][1] = (currentColumn << 16) - 1;
                        rivalData[i][4] = 0;

                        rivalData[i][5] = flag == 2 ? -halfWidth >> 1 : halfWidth >> 1;
                        rivalData[i][6] = -1;
                        
                        break;
                    }
                }
            }

            if (rivalData[i][6] >= 0)
            {
                // Contact is tested only for rivals that last appeared near the screen centre (x
                // 55 to 73, y 97 to 255). Their new screen y is recomputed against row 128, the
                // kart's line.
                if (lastY > 96 && lastY < 256 && lastX > 54 && lastX < 74)
                {
                    int depth = -((kart.distance >> 8) % 40) + (((rivalData[i][1] & 0xFFFF) * 40) >> 16);
                    if (depth <= 0)
                    {
                        depth = 1;
                    }
                    int limitY = 1280 / depth;
                    if (limitY <= 0)
                    {
                        limitY = 1;
                    }
                    limitY += (screenHeight >> 1);

                    // Rival hit from behind
                    if (lastY <= 128 && 
                        limitY >= 128)
                    {
                        // The rival came from behind through row 128: the kart drops to three
                        // quarters of the rival's speed, is delayed and wobbles, and the device
                        // vibrates.
                        kart.speed = rivalData[i][4] -
                            (rivalData[i][4] >> 2);
                        kart.delay = 2560;
                        kart.wobbleStart = System.currentTimeMillis();
                        MainCanvas.vibrate(100);
                    }
                    if (lastY >= 128 &&
                        limitY <= 128)
                    {
                        // The kart ran into the rival: the rival is nudged sideways and set to
                        // three quarters of the kart's speed.
                        rivalData[i][0] -= 10;
                        rivalData[i][4] = kart.speed - (kart.speed >> 2);
                    }
                }

                if (rivalData[i][1] * 41 < 0)
                {
                    rivalData[i][1] = 52377648;
                }
            }

            // A rival counts as ahead when its position in units exceeds the kart's by more than
            // 35 ((6400 + 2560) >> 8).
            if ((rivalData[i][1] * 40 >> 16) > (kart.distance + 6400 + 2560 >> 8))
            {
                rivalsAhead++;
            }
        }
    }

    /**
     * New targets are chosen only on bends under 15. Otherwise the rival keeps its target. For a
     * non-negative random value, halfWidth 3072 gives targets from -2304 to 2303.
     */
    private void pickRivalTarget(int i, int distance, int halfWidth)
    {
        if (distance < 15)
        {
            rivalData[i][5] =
                -halfWidth + (halfWidth >> 2) +
                GameCanvas.nextRandom() % ((halfWidth << 1) - (halfWidth >> 1));
            rivalData[i][6] = 32 + (GameCanvas.nextRandom() & 0x1f);
            rivalData[i][7] = i * (16 + (GameCanvas.nextRandom() & 0xf)) + (GameCanvas.nextRandom() & 7);
        }
    }
    
    /**
     * Adds a marker for each stream column crossed since the last frame whose cell type is above
     * -5, then animates all markers.
     */
    private void drawSigns(Kart kart)
    {
        // Stream column index, counted 25 units ahead of the kart.
        int scrollIndex = ((kart.distance >> 8) + 25) / 40;
        int lastIndex = ((kart.lastDistance >> 8) + 25) / 40;
        int startIn = lastIndex + 1;
        int endIn = scrollIndex;
        if (scrollIndex - lastIndex <= 1)
        {
            startIn = scrollIndex;
        }

        for (int i = startIn; i <= endIn; i++)
        {
            // A new marker starts above the screen, at the x it takes at the end of the current
            // row.
            if (trackData.cellTypes[i] > -5)
            {
                markers.addElement(new int[]{2,
                      (screenWidth >> 1) -
                      ((markers.size() + 1) * hudIcons[0].getWidth() >> 1)
                      + markers.size() * hudIcons[0].getWidth() << 8,
                      -(hudIcons[0].getHeight() << 8),
                      trackData.cellTypes[i],
                      i});

                // Will be skipped in future runs
                trackData.cellTypes[i] -= 64;
            }
        }
        
        for (int i = 0; i < markers.size(); i++)
        {
            int[] marker = (int[])markers.elementAt(i);
            // Ten stream columns after its column, a marker starts sliding out.
            if (scrollIndex > marker[4] + 10)
            {
                marker[0] = 3;
            }
            
            if (marker[0] == 2)
            {
                // Sliding in
                if (marker[2] < 2560)
                {
                    marker[2] += 768 * frameStep >> 8;
                    if (marker[2] > 2560)
                    {
                        marker[2] = 2560;
                        marker[0] = 0;
                    }
                }
            }
            else if (marker[0] == 3)
            {
                // Sliding out
                marker[2] -= 768 * frameStep >> 8;
                if (marker[2] < -(hudIcons[0].getHeight() << 8))
                {
                    markers.removeElementAt(i--);
                    continue;
                }
            }
            else
            {
                // Move to its place in the row
                int spacing = hudIcons[0].getWidth() + 1;
                // Settled markers move 2 pixels per step toward their slot in a centred row.
                // Example: a 128-wide screen, 16-pixel icons and 2 markers give slots at x 47 and
                // 64.
                int targetX = (screenWidth >> 1) - (markers.size() * spacing >> 1) + i * spacing << 8;
                if (marker[1] < targetX)
                {
                    marker[1] += 512 * frameStep >> 8;
                    if (marker[1] > targetX)
                    {
                        marker[1] = targetX;
                    }
                }
                else if (marker[1] > targetX)
                {
                    marker[1] -= 512 * frameStep >> 8;
                    if (marker[1] < targetX)
                    {
                        marker[1] = targetX;
                    }
                }
            }
            
            // The icon is chosen by the magnitude of the cell type, and it is flipped horizontally
            // unless the type is positive.
            directGraphics.drawImage(hudIcons[marker[3] >= 0 ? marker[3] : -marker[3]],
                                     marker[1] >> 8,
                                     marker[2] >> 8,
                                     Graphics.TOP | Graphics.LEFT,
                                     marker[3] > 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
        }        
    }
    
    /**
     * Checks each stream column the kart crossed this frame against the track. The first hit that
     * starts a pan ends the check. Walls and barrels only push the kart back and bump it.
     */
    public void updateRoad(Kart kart)
    {
        int scrollIndex = ((kart.distance >> 8) + 25) / 40;
        int lastIndex = ((kart.lastDistance >> 8) + 25) / 40;
        int startColumn = lastIndex + 1;
        int endColumn = scrollIndex;
        if (scrollIndex - lastIndex <= 1)
        {
            startColumn = scrollIndex;
        }

        for (int column = startColumn; column <= endColumn; column++)
        {
            int midPoint = trackData.midPoints.get(column, false);
            int segmentWidth = 3072;
            if (midPoint == 1)
            {
                segmentWidth = 2048;
            }
            else if (midPoint == 5)
            {
                segmentWidth = 1280;
            }

            int sectionHere = trackData.leftBounds.get(column, false);
            int sectionBefore = trackData.leftBounds.get(column - 1, false);
            int sectionAfter = trackData.leftBounds.get(column + 1, false);

            // Restart distance: 25 units and one step before the current column, matching the 6400
            // range used by isPathClear.
            int yDistance = (scrollIndex * 40 << 8) - 6400 - 1;
            // Entering a special section outside its opening (more than half-width minus 384 off
            // centre) stops the kart dead.
            if ((-kart.offset < -(segmentWidth - 384) ||
                 -kart.offset > segmentWidth - 384)
                &&
                kart.running &&
                sectionHere != 0 && sectionBefore == 0)
            {
                startCameraPan(kart, 0, yDistance, true);
                return;
            }

            // Hitting a flag banner starts a pan that restarts the kart at lateral -1536 for flag
            // 1 or 1536 for flag 2.
            int segmentType = trackData.flags.get(column, false);
            if (segmentType != 0 &&
                isPathClear(kart,
                            segmentType == 2 ? segmentWidth >> 1 : -segmentWidth >> 1,
                            scrollIndex * 40 << 8,
                            segmentWidth,
                            2560))
            {
                startCameraPan(kart,
                               segmentType == 1 ? -1536 : 1536,
                               yDistance,
                               false);
                return;
            }

            // Barrels above the road
            int layout = (trackData.topBounds.get(column, false) & 0xF0000) >> 16;
            // Overhead posts stand only on every fourth stream column, at ±4272 and 312 units
            // wide. Walls stand on even columns at ±segmentWidth. Hitting either restarts the kart
            // at the centre.
            if (layout != 0)
            {
                boolean left = false;
                boolean right = false;

                if (layout <= 3)
                {
                    if ((column & 3) == 0)
                    {
                        if (layout == 3)
                        {
                            right = true;
                            left = true;
                        }
                        else if (layout == 2)
                        {
                            right = true;
                        }
                        else if (layout == 1)
                        {
                            left = true;
                        }

                        if (left &&
                            isPathClear(kart, -4272,
                                        scrollIndex * 40 << 8,
                                        312,
                                        1280))
                        {
                            startCameraPan(kart, 0, yDistance, false);
                            return;
                        }
                        if (right &&
                            isPathClear(kart, 4272,
                                        scrollIndex * 40 << 8,
                                        312,
                                        1280))
                        {
                            startCameraPan(kart, 0, yDistance, false);
                            return;
                        }
                    }
                }
                else if (layout <= 6 && (column & 1) == 0)
                {
                    if ((layout - 3) == 3 &&
                        (column & 1) == 0)
                    {
                        right = true;
                        left = true;
                    }
                    else if ((layout - 3) == 2)
                    {
                        right = true;
                    }
                    else if ((layout - 3) == 1)
                    {
                        left = true;
                    }

                    if (left &&
                        isPathClear(kart,
                                    -segmentWidth,
                                    scrollIndex * 40 << 8,
                                    312,
                                    1280))
                    {
                        startCameraPan(kart, 0, yDistance, false);
                        return;
                    }
                    if (right &&
                        isPathClear(kart,
                                    segmentWidth,
                                    scrollIndex * 40 << 8,
                                    312,
                                    1280))
                    {
                        startCameraPan(kart, 0, yDistance, false);
                        return;
                    }
                }
            }

            int cells = trackData.bottomBounds.get(column, false);

            // Walls of a special section
            if (sectionHere != 0 &&
                sectionAfter != 0)
            {
                // Inside a section, the kart is kept within half-width minus 384 and bumped back
                // toward the centre.
                if (-kart.offset < -(segmentWidth - 384))
                {
                    kart.offset = segmentWidth - 384 - 1;
                    
                    kart.bump(-2);
                    return;
                }
                if (-kart.offset > segmentWidth - 384)
                {
                    kart.offset = -segmentWidth + 384 + 1;
                    
                    kart.bump(2);
                    return;
                }
            }

            // Side barrels
            layout = (trackData.rightBounds.get(column, false) & 0xF0000) >> 16;
            // A side barrier spans segmentWidth ± 384. Crossing it since the last frame, as seen
            // from lastOffset, puts the kart back on the side it came from. Landing inside it
            // pushes the kart out toward the nearer side.
            if (layout != 0)
            {
                boolean left = false;
                boolean right = false;
                
                if (layout == 3)
                {
                    right = true;
                    left = true;
                }
                else if (layout == 1)
                {
                    left = true;
                }
                else if (layout == 2)
                {
                    right = true;
                }

                if (left)
                {
                    if (-kart.lastOffset <=
                        -(segmentWidth - 384) &&
                        -kart.offset >= -(segmentWidth + 384))
                    {
                        kart.offset = segmentWidth + 384 + 1;
                        
                        kart.bump(2);
                    }
                    else if (-kart.lastOffset >=
                             -(segmentWidth + 384) &&
                             -kart.offset <= -(segmentWidth - 384))
                    {
                        kart.offset = segmentWidth - 384 - 1;
                        
                        kart.bump(-2);
                    }
                    else if (-kart.offset <
                             -(segmentWidth - 384) &&
                             -kart.offset > -(segmentWidth + 384))
                    {
                        if (-kart.offset < -segmentWidth)
                        {
                            kart.offset = segmentWidth + 384 + 1;
                            
                            kart.bump(2);
                        }
                        else if (-kart.offset > -segmentWidth)
                        {
                            kart.offset = segmentWidth - 384 - 1;
                            
                            kart.bump(-2);
                        }
                    }
                }
                if (right)
                {
                    if (-kart.lastOffset >= segmentWidth - 384 &&
                        -kart.offset <= segmentWidth + 384)
                    {
                        kart.offset = -(segmentWidth + 384 + 1);
                    
                        kart.bump(-2);
                    }
                    else if (-kart.lastOffset <=
                             segmentWidth + 384 &&
                             -kart.offset >= segmentWidth - 384)
                    {
                        kart.offset = -(segmentWidth - 384 - 1);
                        
                        kart.bump(2);
                    }
                    else if (-kart.offset > segmentWidth - 384 &&
                             -kart.offset < segmentWidth + 384)
                    {
                        if (-kart.offset > segmentWidth)
                        {
                            kart.offset = -(segmentWidth + 384 + 1);
                            
                            kart.bump(-2);
                        }
                        else if (-kart.offset < segmentWidth)
                        {
                            kart.offset = -(segmentWidth - 384 - 1);
                            
                            kart.bump(2);
                        }
                    }
                }
            }

            // Driving off the road onto a full cell
            if (raceCountdown == 0 &&
                ((-kart.offset < -segmentWidth && (cells & 0xFF00) >> 8 == 64) ||
                 (-kart.offset > segmentWidth && (cells & 0xFF) == 64)))
            {
                // Leaving the road onto a cell of 64 restarts the kart 5 units nearer the cell.
                startCameraPan(kart, 0, yDistance + 1280, false);
                return;
            }

            // Scenery objects
            Vector objects = trackData.getRow(column, false);
            // Scenery objects are 768 units square. The restart is placed just before the object.
            for (int i = 0; i < objects.size(); i++)
            {
                int[] object = (int[])objects.elementAt(i);
                if (isPathClear(kart, object[0], object[1] << 8, 768, 768))
                {
                    startCameraPan(kart, 0, (object[1] << 8) - 6400 - 768 - 1, false);
                    return;
                }
            }

            // Off road: throw up dust and slow down
            if ((-kart.offset < -segmentWidth || -kart.offset > segmentWidth) && raceCountdown == 0)
            {
                // While off road, puffs with no life left are refilled, and speed above 7680 drops
                // by 256 per crossed column.
                for (int i = 0; i < 6; i++)
                {
                    if (smokeParticles[i][2] <= 0)
                    {
                        smokeParticles[i][0] = (screenWidth >> 1) - 4 + (GameCanvas.nextRandom() & 7);
                        smokeParticles[i][1] = screenHeight - 14 + (GameCanvas.nextRandom() & 0xF) << 8;
                        smokeParticles[i][2] = 6 + (i << 1) << 8;
                    }
                }

                if (kart.speed > 7680)
                {
                    kart.delay = 256;
                    kart.speed -= 256;
                }

                MainCanvas.vibrate(50);
            }
        }
    }

    /**
     * Tests the kart's sweep from lastDistance to distance, shifted 6400 ahead, against a box
     * centred at pX, pY of size cW by cH.
     */
    private boolean isPathClear(Kart kart,
                               int pX, int pY,
                               int cW, int cH)
    {
        return overlaps(kart.offset,
                        kart.distance,
                        kart.lastDistance,
                        pX, pY, cW, cH,
                        6400);
    }
    
    private boolean overlaps(int kY, int cY, int ckY,
                            int pX, int pY, int cW, int cH,
                            int range)
    {
        // dY is the distance between the box and the position range units ahead of cY.
        int dY = pY - (cY + range);
        if (dY < 0) dY = -dY;

        // Depth hit: the box lies within the 5120-unit window after the previous position and
        // before the current one, or within cH of the shifted position.
        if ((ckY + 5120 <= pY &&
             cY + 5120 >= pY) ||
            dY < cH)
        {
            // Lateral hit: the negated kY lies within cW / 2 of pX, widened by a 192 margin.
            // Example: kY -3000 hits a box at pX 3072 and cW 768 because 3192 > 2688.
            int margin = 192;
            if (-kY + margin > pX - (cW >> 1) &&
                -kY - margin < pX + (cW >> 1))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A running kart is moved back to startDistance and stopped with a bump. raceCountdown starts
     * at 9216, and drawRider will slide the kart from its current offset to startOffset.
     * instantStop also zeroes the speed and works when the kart is not running.
     */
    private void startCameraPan(Kart kart,
                                int startOffset,
                                int startDistance,
                                boolean instantStop)
    {
        if (!kart.running && !instantStop)
        {
            return;
        }

        if (kart.running)
        {
            kart.distance = startDistance;
        }
        
        if (instantStop)
        {
            kart.speed = 0;
        }
        
        kart.bump(0);
        
        raceCountdown = 9216;
        cameraTarget = kart.offset;
        
        cameraStart = startOffset;
        if (kart.running)
        {
            // Smoke puffs get staggered lives of 2304 + 230i: (9216 >> 2) plus (9216 * i >> 2) /
            // 10.
            for (int i = 0; i < 12; i++)
            {
                smokeParticles[i][0] = (screenWidth >> 1) - 4 +
                    (GameCanvas.nextRandom() & 7);
                smokeParticles[i][1] = (screenHeight - 35 +
                                        GameCanvas.nextRandom() % 40) << 8;
                smokeParticles[i][2] = (raceCountdown >> 2) +
                    ((raceCountdown * i) >> 2) / 10;
            }
        }
        kart.running = false;

        MainCanvas.vibrate(500);
    }

    // Clips the source region to the screen before drawing
    public static void drawClipped(Image sheet,
                                   int sx, int sy,
                                   int sw, int sh,
                                   Graphics g,
                                   int dx, int dy)
    {
        // Trims the source rectangle to the screen. Example: dx -5 and sw 20 become sx + 5, sw 15
        // and dx 0. Regions wholly above, below or to the right of the screen are skipped.
        int tempSx = sx, tempSy = sy, tempSw = sw, tempSh = sh;
        int referenceX = dx, referenceY = dy;

        if (dy + sh <= 0 ||
            dy >= screenHeight)
        {
            return;
        }

        if (referenceX < 0)
        {
            tempSx = sx - referenceX;
            tempSw = sw + referenceX;
            referenceX = 0;
        }
        else if (referenceX > screenWidth)
        {
            return;
        }
        else if (referenceX + sw > screenWidth)
        {
            tempSw = sw - ((sw + referenceX) - screenWidth);
            if (tempSw <= 0)
            {
                return;
            }
        }
        
        // Above the top edge, the source is trimmed like the left edge. Otherwise the height is
        // only capped at screenHeight.
        if (referenceY < 0)
        {
            tempSy = sy - referenceY;
            tempSh = sh + referenceY;
            referenceY = 0;
        }
        else if (sh > screenHeight)
        {
            tempSh = screenHeight;
        }

        MainCanvas.drawClipped(sheet,
                       tempSx,
                       tempSy,
                       tempSw,
                       tempSh,
                       g,
                       referenceX,
                       referenceY);
    }
}
