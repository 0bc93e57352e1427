/*
 * Draws a pseudo-3D bike race on a 176×208 screen, and runs the rivals and the track collisions
 * that go with it. render first has computeRows project each of the GameScreen.settings[3]
 * upcoming track segments onto a screen row, storing edges, props and rival positions in
 * segmentData, roadObjects and rivalObjects. drawRoad then paints those rows from the far end
 * toward the bike, followed by the player, the banners and the HUD. update moves the four rivals,
 * and handleCollisions tests the bike against every segment it crossed since its previous
 * distance; on a crash it calls beginRestart, whose transitionTimer drawPlayer then counts down.
 * Track data and all images are static and loaded once, so every instance shares them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneRenderer {
  /**
   * Both stay -1 until the first constructor sets them to 176×208, the size that the offscreen
   * image and the work pixel arrays below are fixed to.
   */
  public static int screenWidth = -1;
  public static int screenHeight = -1;
  public Graphics graphics;
  public DirectGraphics directGraphics;
  /**
   * Index into tracks. trackIndex >> 1 picks one of three background, sign and sky sets, so tracks
   * 0-1, 2-3 and 4-5 share art.
   */
  public int trackIndex;
  /**
   * Six track decoders, created once by the first constructor from the /d.b resource and shared by
   * all instances.
   */
  public static LevelLoader[] tracks;
  /**
   * Sky tile drawer, rebuilt on each setupRendering call with level 1 + (trackIndex >> 1).
   */
  private RoadRenderer sky;
  /**
   * Per-row screen data from computeRows, one int[20] per visible row: 0/2 left/right road x, 1
   * road y, 4/6 left/right edge kind (1 wall, 3 goal), 5/7 wall or gap top/bottom y, 8-12 prop x/y
   * values, 13/14 left/right prop kind (2 post, 4-6 goal props, 7 cross marker), 15 raw barrier
   * word, 16 palette nibbles, 17 curve, 18 ramp value, 19 ramp peak y.
   */
  private int[][] segmentData;
  /**
   * Per visible row, the vector of object arrays returned by the track's getRow. computeRows
   * writes each object's projected screen x and y into slots 2 and 3, and drawRoad reads them
   * back.
   */
  private Vector[] roadObjects;
  /**
   * Fifteen ARGB colours, rebuilt for every row in drawRoad so that they shift with distance. The
   * index into it comes from nibbles stored in segmentData[row][16] or from the track's variant.
   */
  private int[] palette;
  /**
   * Set when any visible segment has a nonzero leftBounds value. goalRow is the row where such a
   * run begins, or -1 when its start is not among the rows; goalLeftX, goalRightX, goalTop and
   * goalBottom frame its opening.
   */
  private boolean hasGoal;
  private boolean skyHidden;
  private int goalRow;
  private int goalLeftX;
  private int goalRightX;
  private int goalTop;
  private int goalBottom;
  /**
   * The row and x of the narrowest opening across the leftBounds run (largest x1, smallest x2).
   * drawRoad fills black outside these bounds and above frontY.
   */
  private int leftBoundRow;
  private int rightBoundRow;
  private int frontY;
  private int leftBoundX;
  private int rightBoundX;
  /**
   * The first row whose startPoints value is raw 0 or 1. That row gets a checkered banner; -1
   * means no such row is visible.
   */
  private int gapRow = -1;
  /**
   * Extremes of the projected left and right road edges and of the highest road row, each with the
   * rowOffset at which it occurred. minTopY serves as the horizon for the sky and background
   * layers.
   */
  private int maxLeftOffset;
  private int minRightOffset;
  private int minTopOffset;
  private int maxLeftX;
  private int minRightX;
  private int minTopY;
  /**
   * Accumulated horizontal scroll for the sky and background, pushed by the nearest row's curve
   * and scaled by speed.
   */
  private int scrollOffset;
  /**
   * Bit 1 is set when a visible row has a left barrier byte of 64, bit 2 for the right; a nonzero
   * value advances wavePhase.
   */
  private int cornerFlags;
  /**
   * Line buffer for drawWave with screenWidth × 104 entries, shared across instances.
   */
  private static short[] pixelBuffer;
  private int wavePhase = 0;
  /**
   * Twelve slots of x, y and life. handleCollisions refills the first six when the bike runs off
   * the road. drawPlayer shows smoke while slot 0's life is positive, then zeroes it.
   */
  private int[][] particles;
  /**
   * During a race, this counts down from 9216 after a crash in frameStep steps (see drawPlayer).
   * In the bike-less scene it instead picks the 32-pixel frame row of the bikes image, set through
   * setTimer.
   */
  private int transitionTimer = 0;
  /**
   * The lateral positions the bike is slid between while the crash countdown is below 4608.
   */
  private int cameraTarget;
  private int cameraStart;
  private boolean hasRivals;
  /**
   * Per rival: 0 lateral, 1 position in 16.16 segments, 2/3 last screen x/y, 4 speed, 5 lateral
   * target, 6 lateral speed (-1 once crashed, which stops acceleration and hazard checks), 7 set
   * when a new target is chosen.
   */
  private int[][] rivalData;
  private Vector[] rivalObjects;
  /**
   * Multiplier for every per-frame motion and timer in update, render and the rival helpers.
   */
  private int frameStep;
  /**
   * Curve delta summed for the nearest row, kept for callers.
   */
  public int leadOffset;
  /**
   * The number of rivals more than 35 units ahead of the bike, recounted by updateRivals. It
   * starts at 4 and picks the HUD position digit.
   */
  public int rivalsAhead;
  private static Image[][] backgroundLayers;
  private static Image[] rivalImages;
  private static Image[][] signImages;
  /**
   * Each entry is {state, x, y, image code, row}, with x and y in 8.8 pixels. State 2 drops the
   * banner in, state 0 lets it settle sideways, and state 3 makes it rise and be removed.
   */
  private Vector bannerList;
  private static Image unusedImage;
  private static Image[] shadowImages;
  private static Image[] bannerImages;
  private static Image[] smogImages;
  private static Image[] explosionImages;
  /**
   * Seven x/y offsets for the explosion sprites, re-randomized by beginRestart on each crash of a
   * running bike.
   */
  private static int[][] explosionOffsets;
  private int explosionFrame = 0;
  private static Image bikesImage;
  private static Image posseImage;
  private static Image timeLabelImage;
  private static Image positionNumberImage;
  private static Image progressMarker;
  private static Image rivalMarkerImage;
  public static GameScreen gameHost = null;
  private static boolean imagesLoaded = false;
  /**
   * 4444 ARGB work arrays for scaleImage, sized to the offscreen image (176 × 208 = 36608) and
   * read with a row stride of 176.
   */
  private static short[] sourcePixels = new short[36608];
  private static short[] scratchPixels = new short[36608];
  /**
   * Shared 176×208 scratch image that scaleImage draws into and reads back from.
   */
  private static Image offscreenImage = DirectUtils.createImage(176, 208, 0);
  private static DirectGraphics offscreenGraphics = DirectUtils.getDirectGraphics(offscreenImage.getGraphics());
  
  /**
   * Sets up a renderer for one track. It loads the shared track data on first use, rewinds the
   * chosen track, sizes the per-row tables to GameScreen.settings[3], then loads images and resets
   * the race. hasRivals must be assigned before reset, because reset allocates rivalData and
   * rivalObjects only when it is true.
   */
  public SceneRenderer(RaceCanvas host, Graphics graphics, DirectGraphics directGraphics, Image image, int trackIndex, boolean hasRivals) {
    if(screenWidth == -1 || screenHeight == -1) {
      screenWidth = 176;
      screenHeight = 208;
    }
    // Each repaintNow call lets a registered host redraw between slow loading steps; with no host
    // the calls are skipped.
    if(gameHost != null) gameHost.repaintNow();
    
    this.trackIndex = trackIndex;
    // The six decoders are built only once per run, each reading its own index from the same
    // resource.
    if(tracks == null) {
      tracks = new LevelLoader[6];
      for(int index = 0; index < tracks.length; index++) {
        tracks[index] = new LevelLoader(this.getClass().getResourceAsStream("/d.b"), index);
        if(gameHost != null) gameHost.repaintNow();
      }
    }
    
    tracks[trackIndex].rewind();
    segmentData = new int[GameScreen.settings[3]][20];
    roadObjects = new Vector[GameScreen.settings[3]];
    palette = new int[15];
    if(gameHost != null) gameHost.repaintNow();
    // Sky level 1-3 comes from trackIndex >> 1, the same grouping that picks the background layer
    // pair.
    this.setupRendering(graphics, directGraphics, 1 + (trackIndex >> 1));
    if(gameHost != null) gameHost.repaintNow();
    this.hasRivals = hasRivals;
    if(gameHost != null) gameHost.repaintNow();
    
    this.loadImages(host);
    this.reset();
  }

  /**
   * Loads every sprite into static fields, guarded by imagesLoaded so later renderers reuse them.
   * Each sign set gets nine smaller copies at scale (222 - 22·step)/256, from 200/256 down to
   * 24/256. The shadow image gets three copies at 115, 70 and 25 over 256. distanceLevel later
   * picks among these copies.
   */
  public void loadImages(RaceCanvas host) {
    if(!imagesLoaded) {
      signImages = new Image[3][10];
      for(int lane = 0; lane < 3; lane++) {
        signImages[lane][0] = GameScreen.loadImage("o" + (lane + 1));
        if(gameHost != null) gameHost.repaintNow();
        for(int step = 1; step < 10; step++) {
          signImages[lane][step] = scaleImage(signImages[lane][0], 222 - step * 22);
          if(gameHost != null) gameHost.repaintNow();
        }
      }
      bannerImages = new Image[3];
      for(int index = 0; index < bannerImages.length; index++) {
        bannerImages[index] = GameScreen.loadImage("s" + (index + 1));
        if(gameHost != null) gameHost.repaintNow();
      }
      shadowImages = new Image[4];
      shadowImages[0] = GameScreen.loadImage("z");
      for(int index = 1; index < 4; index++) {
        shadowImages[index] = scaleImage(shadowImages[0], 160 - index * 45);
        if(gameHost != null) gameHost.repaintNow();
      }
      backgroundLayers = new Image[3][2];
      backgroundLayers[0][0] = GameScreen.loadImage("ger-bg_l1");
      if(gameHost != null) gameHost.repaintNow();
      backgroundLayers[0][1] = GameScreen.loadImage("ger-bg_l2");
      if(gameHost != null) gameHost.repaintNow();
      backgroundLayers[1][0] = GameScreen.loadImage("jap-bg_l1");
      if(gameHost != null) gameHost.repaintNow();
      backgroundLayers[1][1] = GameScreen.loadImage("jap-bg_l2");
      if(gameHost != null) gameHost.repaintNow();
      backgroundLayers[2][0] = GameScreen.loadImage("aus-bg_l1");
      if(gameHost != null) gameHost.repaintNow();
      backgroundLayers[2][1] = GameScreen.loadImage("aus-bg_l2");
      if(gameHost != null) gameHost.repaintNow();
      bikesImage = GameScreen.loadImage("bikes");
      if(gameHost != null) gameHost.repaintNow();
      posseImage = GameScreen.loadImage("posse");
      if(gameHost != null) gameHost.repaintNow();
      timeLabelImage = GameScreen.loadImage("info-postime");
      if(gameHost != null) gameHost.repaintNow();
      positionNumberImage = GameScreen.loadImage("info-posnum");
      if(gameHost != null) gameHost.repaintNow();
      progressMarker = GameScreen.loadImage("info-arrow1");
      if(gameHost != null) gameHost.repaintNow();
      rivalMarkerImage = GameScreen.loadImage("info-arrow2");
      if(gameHost != null) gameHost.repaintNow();
      rivalImages = new Image[7];
      for(int index = 0; index < rivalImages.length; index++) {
        rivalImages[index] = GameScreen.loadImage("e" + (index + 1));
        if(gameHost != null) gameHost.repaintNow();
      }
      smogImages = new Image[3];
      for(int index = 0; index < smogImages.length; ++index) {
        smogImages[index] = GameScreen.loadImage("smog" + (index + 1));
      }
      explosionImages = new Image[7];
      for(int index = 0; index < explosionImages.length; ++index) {
        explosionImages[index] = GameScreen.loadImage("expl" + (index + 1));
      }
      // The offsets stay zero here; beginRestart fills them before any explosion is drawn.
      explosionOffsets = new int[7][2];
      imagesLoaded = true;
    }
  }
  
  // Scales an image by scale/256 using nearest-neighbour sampling through the offscreen buffer.
  private Image scaleImage(Image image, int scale) {
    // scratchPixels is zeroed because it is first drawn across the whole offscreen image and then
    // reused as the output buffer.
    for(int index = 0; index < scratchPixels.length; index++) {
      scratchPixels[index] = 0;
    }
    
    // Example: a 40×30 image at scale 128 becomes 20×15.
    int newWidth = image.getWidth() * scale >> 8;
    int newHeight = image.getHeight() * scale >> 8;
    offscreenGraphics.drawPixels(scratchPixels, false, 0, 176, 0, 0, 176, 208, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    offscreenGraphics.drawImage(image, 0, 0, 20, 0);
    // Only the source's own rectangle is read back, with a row stride of 176, so the source must
    // fit within 176×208.
    offscreenGraphics.getPixels(sourcePixels, 0, 176, 0, 0, image.getWidth(), image.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);
    Image resultImage = DirectUtils.createImage(newWidth, newHeight, 0);
    DirectGraphics resultGraphics = DirectUtils.getDirectGraphics(resultImage.getGraphics());
    for(int row = 0; row < newHeight; row++) {
      for(int col = 0; col < newWidth; col++) {
        int dstIndex = row * 176 + col;
        // Nearest-neighbour sampling maps each output pixel back by the ratio of old to new size.
        // At half scale, output column 5 reads source column 10.
        int srcIndex = row * image.getHeight() / newHeight * 176 +
                       col * image.getWidth() / newWidth;
        scratchPixels[dstIndex] = sourcePixels[srcIndex];
      }
    }
    
    // Only the top-left newWidth × newHeight of scratchPixels holds the result, and only that part
    // is written to the new image.
    resultGraphics.drawPixels(scratchPixels, false, 0, 176, 0, 0, newWidth, newHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    return resultImage;
  }
  
  /**
   * Binds the target graphics, builds a fresh sky drawer and refills the shared wave buffer. The
   * buffer is allocated once at screenWidth × 104, the height drawWave reflects.
   */
  public void setupRendering(Graphics graphics, DirectGraphics directGraphics, int skyLevel) {
    this.graphics = graphics;
    this.directGraphics = directGraphics;
    sky = new RoadRenderer(skyLevel);
    if(pixelBuffer == null) {
      pixelBuffer = new short[screenWidth * 104];
    }
    
    // Every call resets all entries to the same fill value, so the reflection starts from a
    // uniform buffer.
    for(int index = 0; index < pixelBuffer.length; index++) {
      pixelBuffer[index] = 28672;
    }
  }
  
  /**
   * Sets transitionTimer directly; in the bike-less scene, render uses it as the frame row of the
   * bikes image.
   */
  public void setTimer(int timer) {
    transitionTimer = timer;
  }
  
  /**
   * Step used to scale motion and timers in the following update and render calls.
   */
  public void setFrameStep(int step) {
    frameStep = step;
  }
  
  /**
   * Restores the race start state. Rivals alternate between lateral -1536 and 1536 and start 20,
   * 25, 30 and 35 units into segment 0; for example, (20 << 16) / 40 = 32768 is half a segment.
   * Their lateral speed is 32-63, while speed and target start at 0.
   */
  public void reset() {
    bannerList = new Vector();
    if(hasRivals) {
      rivalData = new int[4][8];
      rivalObjects = new Vector[GameScreen.settings[3]];
      for(int index = 0; index < 4; index++) {
        rivalData[index][0] = (index & 1) == 0 ? -1536 : 1536;
        rivalData[index][1] = ((20 + index * 5) << 16) / 40;
        rivalData[index][6] = 32 + (RaceCanvas.nextRandom() & 0x1f);
      }
    }
    
    transitionTimer = 0;
    leadOffset = 0;
    // All four count as ahead until updateRivals recounts them.
    rivalsAhead = 4;
    scrollOffset = 0;
    tracks[trackIndex].rewind();
    particles = new int[12][3];
  }
  
  /**
   * Advances the rivals when the race has them; otherwise it does nothing.
   */
  public void update(Bike bike) {
    if(hasRivals) updateRivals(bike);
  }
  
  /**
   * Draws one frame. With a bike, computeRows projects the track first, then drawRoad draws the
   * road, rivals, player, banners and HUD. Without a bike, a fixed scene is drawn with the horizon
   * at mid-screen, scrolling with RaceCanvas.distanceFromStart. The sky and background both use
   * minTopY as the horizon and are skipped when computeRows has set skyHidden.
   */
  public void render(Bike bike) {
    int lateral;
    int distance;
    if(bike != null) {
      lateral = bike.lateralPos;
      distance = bike.distance;
      this.computeRows(lateral, distance, bike.speed);
    } else {
      lateral = 0;
      distance = RaceCanvas.distanceFromStart >> 2;
      int index = 0;
      minTopY = screenHeight >> 1;
      cornerFlags = 1;
    }
    
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if(!skyHidden) {
      // The last two arguments are offsets into the sky tile: x is -((lateral + 4·scrollOffset) >>
      // 11) and y is 64 + (distance >> 11).
      sky.drawTile(directGraphics, 0, minTopY - (screenHeight >> 1) - 15, 0, 0, screenWidth, screenHeight >> 1,
                   -(lateral + (scrollOffset << 2) >> 11), 64 + (distance >> 11));
    }
    
    if(!skyHidden) {
      // Two background layers, both bottom-aligned at the horizon: layer 1 scrolls by (lateral/2 +
      // scrollOffset) >> 8 and layer 0 by >> 7, twice as fast. Each is drawn twice so it wraps.
      // With width 176, a scroll of 200 gives x 24 and -152, and -50 gives -50 and 126.
      int backW = backgroundLayers[trackIndex >> 1][1].getWidth();
      int backX = (((lateral >> 1) + scrollOffset) >> 8) % backW;
      int backX2 = backX - backW;
      if(backX < 0) backX2 += backW << 1;
      graphics.drawImage(backgroundLayers[trackIndex >> 1][1], backX, minTopY - backgroundLayers[trackIndex >> 1][1].getHeight(), 20);
      graphics.drawImage(backgroundLayers[trackIndex >> 1][1], backX2, minTopY - backgroundLayers[trackIndex >> 1][1].getHeight(), 20);
      
      int backW2 = backgroundLayers[trackIndex >> 1][0].getWidth();
      int backX3 = (((lateral >> 1) + scrollOffset) >> 7) % backW2;
      int backX4 = backX3 - backW2;
      if(backX3 < 0) backX4 += backW2 << 1;
      graphics.drawImage(backgroundLayers[trackIndex >> 1][0], backX3, minTopY - backgroundLayers[trackIndex >> 1][0].getHeight(), 20);
      graphics.drawImage(backgroundLayers[trackIndex >> 1][0], backX4, minTopY - backgroundLayers[trackIndex >> 1][0].getHeight(), 20);
    }
    
    // drawWave runs only in the bike-less scene; with a bike, a nonzero cornerFlags only advances
    // wavePhase.
    if(cornerFlags != 0 && !skyHidden) {
      if(bike == null) {
        drawWave(0, minTopY, screenWidth, 104);
      }
      
      if(unusedImage != null) {
      }
      
      wavePhase += 16 * frameStep;
    }
    
    if(bike != null) {
      drawRoad(bike);
    } else {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Nine ellipses centred on the bottom-left corner, drawn largest first. Indices 9 and 8 are
      // translucent (alpha 75 and 95), and as the index falls the colour gains red and loses
      // green.
      for(int index = 9; index > 0; index--) {
        int alpha = 0xff;
        if(index > 7) alpha -= index * 20;
        int red = 127 + -80 * index / 9;
        int green = 207 + 32 * index / 9;
        directGraphics.setARGBColor(alpha << 24 | red << 16 | green << 8 | 63);
        int diamondW = 74 + (index << 4);
        int diamondH = 30 + (index << 1);
        graphics.fillArc(-diamondW >> 1, screenHeight - (diamondH >> 1), diamondW, diamondH, 0, 360);
      }
      
      graphics.setColor(0xff48763b);
      graphics.fillArc(11, screenHeight - 11, 35, 4, 0, 360);
      // Here transitionTimer selects the 32-pixel frame row of the bikes strip.
      drawClipped(bikesImage, 0, transitionTimer * 32, 48, 32, graphics, 3, screenHeight - 37);
      drawClipped(SceneRenderer.posseImage, 15, 0, 21, 46, graphics, 60, screenHeight - 51);
      drawClipped(SceneRenderer.posseImage, 0, 0, 15, 46, graphics, 70, screenHeight - 51);
      // Later tracks add figures: a mirrored one from track index 3 on, and two more from index 5.
      if(trackIndex > 2) {
        graphics.setClip(54, screenHeight - 52, 15, 47);
        directGraphics.drawImage(SceneRenderer.posseImage, 33, screenHeight - 51, 20, DirectGraphics.FLIP_HORIZONTAL);
      }
      
      if(trackIndex > 4) {
        drawClipped(SceneRenderer.posseImage, 0, 0, 15, 46, graphics, 78, screenHeight - 51);
        graphics.setClip(46, screenHeight - 52, 15, 47);
        directGraphics.drawImage(SceneRenderer.posseImage, 25, screenHeight - 51, 20, DirectGraphics.FLIP_HORIZONTAL);
      }
      
      // Bottom panel: a dark red fill over y 178-207 with an outline, plus a black line at y 176.
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0x770000);
      graphics.fillRect(0, 178, 176, 30);
      graphics.setColor(0x330000);
      graphics.drawRect(0, 177, 175, 30);
      graphics.setColor(0);
      graphics.fillRect(0, 176, 176, 1);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Projects each visible row into segmentData and related fields. bike.distance is in 8.8 units
   * with 40 units per segment, so the first row is segment (distance >> 8) / 40. rowOffset starts
   * at minus the bike's place within that segment and grows by 40 per row; depth is rowOffset
   * clamped to at least 1. Screen x is lateral / depth plus the curve sum over 1280 / depth, and y
   * is 1280 / depth + 94 plus the hill sum over 4000 / depth. Example: distance 25600 is 100
   * units, giving segment 2, rowOffset -20 and depths 1, 20, 60.
   */
  private void computeRows(int lateral, int distance, int speed) {
    hasGoal = false;
    skyHidden = false;
    frontY = -1;
    rightBoundRow = -1;
    leftBoundRow = -1;
    goalRow = -1;
    leftBoundX = 0;
    rightBoundX = screenWidth;
    gapRow = -1;
    cornerFlags = 0;
    int spareA = 0;
    int spareB = 0;
    int spareC = 0;
    int spareD = 0;
    int spareE = 0;
    int spareF = 0;
    int accumX = 0;
    int accumY = 0;
    int depth = 0;
    int spareG = 0;
    int rowOffset = -((distance >> 8) % 40);
    maxLeftX = 0;
    minRightX = screenWidth;
    minTopY = screenHeight;
    int index = 0;
    while(index < GameScreen.settings[3]) {
      if(rowOffset <= 0) {
        depth = 1;
      } else {
        depth = rowOffset;
      }
      
      boolean isFirstRow = false;
      if(index == 0) isFirstRow = true;
      int flags = 0;
      int segment = (distance >> 8) / 40 + index;
      // Road half-width in lateral units is 3072, or 2048 for curve code 1 and 1280 for code 5;
      // handleCollisions and updateRivals use the same table.
      int curve = tracks[trackIndex].midPoints.get(segment, isFirstRow);
      int halfWidth = 3072;
      if(curve == 1) {
        halfWidth = 2048;
      } else if(curve == 5) {
        halfWidth = 1280;
      }
      
      segmentData[index][17] = curve;
      // With lateral 0, half-width 3072 and depth 20, the edges sit at -153 and 153 around the
      // centre; a zero result becomes 1.
      int leftX = (lateral - halfWidth) / depth;
      int rightX = (lateral + halfWidth) / depth;
      int perspective = 1280 / depth;
      if(leftX == 0) leftX = 1;
      if(rightX == 0) rightX = 1;
      // Curve and hill deltas are stored offset by 0x100. A raw value of 0 or 1 marks a gap
      // segment, which adds no curve or hill and sets gapRow to the first such row.
      int turnDx = tracks[trackIndex].startPoints.get(segment, isFirstRow) - 0x100;
      int hillDy = tracks[trackIndex].endPoints.get(segment, isFirstRow) - 0x100;
      if(turnDx == -256 || turnDx == -255) {
        turnDx = hillDy = 0;
        if(gapRow == -1 || gapRow > index) {
          gapRow = index;
        }
      }
      
      // These are running sums, so each row bends by all the deltas between the bike and it.
      // Nearer rows have a larger perspective divisor and so shift less.
      accumX += turnDx;
      accumY += hillDy;
      // Only the nearest row feeds scrollOffset: its curve sum times (speed >> 3) + 1, divided by
      // 128, so the background drifts faster when turning at speed.
      if(index == 0) {
        scrollOffset -= accumX * ((speed >> 3) + 1) >> 7;
        leadOffset = accumX;
      }
      
      int centerX = accumX / perspective;
      int centerX2 = accumX / perspective;
      int heightShift = accumY / (4000 / depth);
      int x1 = leftX + ((screenWidth / 2) + centerX);
      int x2 = rightX + ((screenWidth / 2) + centerX2);
      int y1 = perspective + ((screenHeight / 2) - 10 + heightShift);
      // Records the innermost left edge, the innermost right edge and the highest row, each with
      // its rowOffset, for isOffScreen and the horizon.
      if(x1 > maxLeftX) {
        maxLeftX = x1;
        maxLeftOffset = rowOffset;
      }
      
      if(x2 < minRightX) {
        minRightX = x2;
        minRightOffset = rowOffset;
      }
      
      if(y1 < minTopY) {
        minTopY = y1;
        minTopOffset = rowOffset;
      }
      
      segmentData[index][0] = x1;
      segmentData[index][2] = x2;
      segmentData[index][1] = y1;
      roadObjects[index] = tracks[trackIndex].getRow(segment, isFirstRow);
      // Each object takes its depth from its own place within the segment (obj[1] % 40), so it
      // slides smoothly between rows.
      for(int oi = 0; oi < roadObjects[index].size(); oi++) {
        int[] obj = (int[]) roadObjects[index].elementAt(oi);
        int objRow = rowOffset + obj[1] % 40;
        if(objRow <= 0) objRow = 1;
        int objScale = (lateral + obj[0]) / objRow;
        int objPerspective = 1280 / objRow;
        if(objPerspective <= 0) objPerspective = 1;
        int objX = objScale + (accumX / objPerspective + (screenWidth / 2));
        int objY = objPerspective + (accumY / (4000 / objRow) + ((screenHeight / 2) - 10));
        obj[2] = objX;
        obj[3] = objY;
      }
      
      // Rivals whose 16.16 segment equals this one are listed for the row and projected from their
      // fractional share of 40 units. Their screen x and y are stored for updateRivals' contact
      // test.
      if(hasRivals) {
        rivalObjects[index] = null;
        for(int ri = 0; ri < 4; ri++) {
          if(rivalData[ri][1] >> 16 == segment) {
            int needsSort = 0;
            if(rivalObjects[index] == null) {
              rivalObjects[index] = new Vector();
            } else {
              needsSort = 1;
            }

            // Example: a fraction of 32768 is half a segment, and (32768 × 40) >> 16 = 20 units
            // beyond rowOffset.
            int rivalRow = rowOffset + (((rivalData[ri][1] & 0xffff) * 40) >> 16);
            if(rivalRow <= 0) rivalRow = 1;
            int rivalScale = (lateral + rivalData[ri][0]) / rivalRow;
            int rivalPersp = 1280 / rivalRow;
            if(rivalPersp <= 0) rivalPersp = 1;
            int rivalX = rivalScale + (accumX / rivalPersp + (screenWidth / 2));
            int rivalY = rivalPersp + (accumY / (4000 / rivalRow) + ((screenHeight / 2) - 10));
            rivalData[ri][2] = rivalX;
            rivalData[ri][3] = rivalY;
            rivalObjects[index].addElement(rivalData[ri]);
            // With two or more rivals in one row, the swaps move smaller [1] values toward the
            // front. drawRoad walks the list backwards, so rivals further along are drawn first. A
            // swap stores a copy of the moved array, which drawRoad only reads.
            if(needsSort != 0) {
              for(int si = 1; si < rivalObjects[index].size(); ++si) {
                for(int sj = 0; sj < rivalObjects[index].size() - si; ++sj) {
                  if(((int[]) rivalObjects[index].elementAt(si))[1] < ((int[]) rivalObjects[index].elementAt(sj))[1]) {
                    int[] swap = new int[8];
                    System.arraycopy(rivalObjects[index].elementAt(si), 0, swap, 0, 8);
                    rivalObjects[index].setElementAt(rivalObjects[index].elementAt(sj), si);
                    rivalObjects[index].setElementAt(swap, sj);
                  }
                }
              }
            }
          }
        }
      }
      
      // rightBounds bits 16-19 give the edge kind (1 left, 2 right, 3 both). Its low nibble goes
      // into flags as the palette index for the wall colour, and [5] and [7] are the wall's two
      // heights at this depth.
      int markFlags = tracks[trackIndex].rightBounds.get(segment, isFirstRow);
      int kind = (markFlags & 0xf0000) >> 16;
      if(kind != 0) {
        flags |= markFlags & 0xf;
        segmentData[index][5] = 384 / depth + ((screenHeight / 2) - 10) + heightShift;
        segmentData[index][7] = 640 / depth + ((screenHeight / 2) - 10) + heightShift;
        if(kind == 3) {
          segmentData[index][6] = segmentData[index][4] = 1;
        } else if(kind == 1) {
          segmentData[index][4] = 1;
          segmentData[index][6] = 0;
        } else if(kind == 2) {
          segmentData[index][6] = 1;
          segmentData[index][4] = 0;
        }
      } else {
        segmentData[index][6] = segmentData[index][4] = 0;
      }

      // topBounds kinds 1-3 place posts 384 units wide centred at lateral -4272 or 4272 (1 left, 2
      // right, 3 both), with the top at -2048 / depth above the road line. Kinds 4-6 are cross
      // markers, set only on even segments and at depth 10 or more. Their [8] comes from depth + 2
      // and [9] from depth - 2.
      int obstacleKind = (tracks[trackIndex].topBounds.get(segment, isFirstRow) & 0xf0000) >> 16;
      if(obstacleKind != 0) {
        if(obstacleKind <= 3) {
          if(obstacleKind != 2) {
            segmentData[index][8] = (lateral - 4272 - 192) / depth + centerX + (screenWidth / 2);
            segmentData[index][9] = (lateral - 4272 + 192) / depth + centerX2 + (screenWidth / 2);
          }
          
          if(obstacleKind != 1) {
            segmentData[index][10] = (lateral + 4272 - 192) / depth + centerX + (screenWidth / 2);
            segmentData[index][11] = (lateral + 4272 + 192) / depth + centerX2 + (screenWidth / 2);
          }
          
          segmentData[index][12] = -2048 / depth + ((screenHeight / 2) - 10) + heightShift;
          if(obstacleKind == 3) {
            segmentData[index][14] = segmentData[index][13] = 2;
          } else if(obstacleKind == 1) {
            segmentData[index][13] = 2;
            segmentData[index][14] = 0;
          } else if(obstacleKind == 2) {
            segmentData[index][14] = 2;
            segmentData[index][13] = 0;
          }
        } else if(obstacleKind <= 6) {
          if(depth < 10) {
            segmentData[index][14] = segmentData[index][13] = 0;
          } else {
            int offsetDepth = depth + 2;
            if(offsetDepth == 0) offsetDepth = 1;
            segmentData[index][8] = -1280 / offsetDepth + ((screenHeight / 2) - 10) + (accumY / (4000 / offsetDepth));
            offsetDepth = depth - 2;
            if(offsetDepth == 0) offsetDepth = 1;
            segmentData[index][9] = -1280 / offsetDepth + ((screenHeight / 2) - 10) + (accumY / (4000 / offsetDepth));
            segmentData[index][12] = -1536 / depth + ((screenHeight / 2) - 10) + (accumY / (4000 / depth));
            if(obstacleKind - 3 == 3) {
              if((segment & 1) == 0) {
                segmentData[index][14] = segmentData[index][13] = 7;
              } else {
                segmentData[index][14] = segmentData[index][13] = 0;
              } 
            } else if(obstacleKind - 3 == 1) {
              if((segment & 1) == 0) {
                segmentData[index][13] = 7;
              } else {
                segmentData[index][13] = 0;
              } 
              segmentData[index][14] = 0;
            } else if(obstacleKind - 3 == 2) {
              if((segment & 1) == 0) {
                segmentData[index][14] = 7;
              } else {
                segmentData[index][14] = 0;
              } 
              segmentData[index][13] = 0;
            } 
          } 
        } 
      } else {
        segmentData[index][14] = segmentData[index][13] = 0;
      }
      
      // A nonzero flags value marks a ramp; [19] is its peak y, projected two units farther than
      // the row.
      int rampValue = tracks[trackIndex].flags.get(segment, isFirstRow);
      if(rampValue != 0) {
        int offsetDepth = depth + 2;
        segmentData[index][19] = 512 / offsetDepth + ((screenHeight / 2) - 10) + (accumY / (4000 / offsetDepth));
      }
      
      segmentData[index][18] = rampValue;
      // A nonzero leftBounds value marks the run. Its first segment (previous value zero) fixes
      // goalRow and the opening, with tops clamped at 0. Types 2, 3 and 4 store props 4-6 in [13]:
      // centred, at ±1280, or raised. Every such row narrows leftBoundX and rightBoundX and gets
      // edge kind 3 with both heights at -640 / depth.
      int goalType = tracks[trackIndex].leftBounds.get(segment, isFirstRow);
      if(goalType != 0) {
        hasGoal = true;
        if(tracks[trackIndex].leftBounds.get(segment - 1, false) == 0) {
          goalRow = index;
          goalLeftX = x1;
          goalRightX = x2;
          goalTop = -640 / depth + ((screenHeight / 2) - 10) + heightShift;
          goalBottom = -1664 / depth + ((screenHeight / 2) - 10) + heightShift;
          if(goalTop < 0) {
            goalTop = 0;
          }
          
          if(goalBottom < 0) {
            goalBottom = 0;
          }
        }
        
        if(goalType == 2) {
          segmentData[index][13] = 4;
          segmentData[index][8] = lateral / depth + centerX + (screenWidth / 2);
        } else if(goalType == 3) {
          segmentData[index][13] = 5;
          segmentData[index][8] = (lateral - 1280) / depth + centerX + (screenWidth / 2);
          segmentData[index][9] = (lateral + 1280) / depth + centerX2 + (screenWidth / 2);
        } else if(goalType == 4) {
          segmentData[index][13] = 6;
          segmentData[index][12] = 320 / depth + ((screenHeight / 2) - 10) + heightShift;
        }
        
        if(x1 > leftBoundX) {
          leftBoundX = x1;
          leftBoundRow = index;
        }
        
        if(x2 < rightBoundX) {
          rightBoundX = x2;
          rightBoundRow = index;
        }
        
        // On the run's last segment (next value zero), any bound row recorded farther out is
        // pulled in to this row. frontY becomes the opening's top at this depth.
        if(tracks[trackIndex].leftBounds.get(segment + 1, false) == 0) {
          if(leftBoundRow > index) {
            leftBoundX = x1;
            leftBoundRow = index;
          }
          
          if(rightBoundRow > index) {
            rightBoundX = x2;
            rightBoundRow = index;
          }
          
          frontY = -640 / depth + ((screenHeight / 2) - 10) + heightShift;
        }
        
        segmentData[index][6] = 3;
        segmentData[index][4] = 3;
        segmentData[index][7] = segmentData[index][5] = -640 / depth + ((screenHeight / 2) - 10) + heightShift;
      }
      
      // bottomBounds holds the left verge in its high byte and the right in its low byte. A byte
      // of 64 sets a cornerFlags bit without counting twice: 0→1→3 for the left, 0→2→3 for the
      // right. Any other byte puts its low nibble into flags bits 12-15 or 8-11 as the palette
      // index for drawRoad's verge fill.
      int barrierBits = tracks[trackIndex].bottomBounds.get(segment, isFirstRow);
      int leftBarrier = (barrierBits & 0xff00) >> 8;
      int rightBarrier = barrierBits & 0xff;
      if(leftBarrier == 64) {
        if(cornerFlags != 1 && cornerFlags != 3) {
          ++cornerFlags;
        }
      } else {
        flags |= (leftBarrier & 0xf) << 12;
      }
      
      if(rightBarrier == 64) {
        if(cornerFlags != 2 && cornerFlags != 3) {
          cornerFlags += 2;
        }
      } else {
        flags |= (rightBarrier & 0xf) << 8;
      }
      
      segmentData[index][15] = barrierBits;
      // The gap row gets a banner wider than the road (±3328), between heights -1024 and -1792
      // over depth.
      if(gapRow == index) {
        segmentData[index][8] = (lateral - 3328) / depth + centerX + (screenWidth / 2);
        segmentData[index][9] = (lateral + 3328) / depth + centerX2 + (screenWidth / 2);
        segmentData[index][5] = -1024 / depth + ((screenHeight / 2) - 10) + heightShift;
        segmentData[index][7] = -1792 / depth + ((screenHeight / 2) - 10) + heightShift;
      }
      
      segmentData[index][16] = flags;
      ++index;
      rowOffset += 40;
    }  
   
    // With no closing segment in view, frontY uses the last row's depth and no hill shift.
    if(frontY == -1) {
      frontY = -640 / depth + ((screenHeight / 2) - 10);
    }
    
    // When a run is visible but no row starts it, and one of its bounds reaches the last row, the
    // sky and background are skipped for this frame.
    if(hasGoal && goalRow == -1 && (leftBoundRow == GameScreen.settings[3] - 1 || rightBoundRow == GameScreen.settings[3] - 1)) {
      skyHidden = true; 
    } 
  }

  /**
   * Paints rows from settings[3] - 2 down to 0, far to near, so nearer rows overdraw farther ones.
   * Each row is the band between its own edges and y and the farther row's lastX1, lastX2 and
   * lastY, which start from the last row. The prev* values carry the farther wall tops and post
   * positions the same way. After the loop, the player is drawn if no rival already triggered it,
   * then the banners and the HUD.
   */
  private void drawRoad(Bike bike) {
    int lateral = bike.lateralPos;
    int distance = bike.distance;
    int last = GameScreen.settings[3] - 1;
    int lastX1 = segmentData[last][0];
    int lastX2 = segmentData[last][2];
    int lastY = segmentData[last][1];
    int prevTopL = 0;
    int prevTopR = 0;
    if(segmentData[last][4] != 0 || segmentData[last][6] != 0) {
      prevTopL = segmentData[last][5];
      prevTopR = segmentData[last][7];
    }
    
    int spareA = 0;
    int spareB = 0;
    int spareC = 0;
    int spareD = 0;
    int spareE = 0;
    int prevLeftA = 0;
    int prevLeftB = 0;
    int prevRightA = 0;
    int prevRightB = 0;
    int prevPostY = 0;
    if(segmentData[last][13] != 0 || segmentData[last][14] != 0) {
      prevPostY = segmentData[last][12];
      prevLeftA = segmentData[last][8];
      prevLeftB = segmentData[last][9];
      prevRightA = segmentData[last][10];
      prevRightB = segmentData[last][11];
    }
    
    int playerDrawn = 0;
    for(int row = GameScreen.settings[3] - 2; row >= 0; row--) {
      int unusedFade = 250 - row * 20;
      int segmentNo = (distance >> 8) / 40 + row;
      int shade = row * 10;
      int tint = row * 13;
      // The palette fades with distance: shade = 10·row and tint = 13·row. Example: at row 5 the
      // shade is 50 and the tint 65, so palette[1] has red 190.
      palette[0x00] = 0xff000000 | (94 + (shade >> 1)) << 16 | (75 + (shade >> 1)) << 8 | (38 + shade);
      palette[0x01] = 0xff000000 | (255 - tint) << 16;
      palette[0x02] = 0xff000000 | (159 + (shade >> 1)) << 16 | (127 + (tint >> 1)) << 8 | tint;
      palette[0x03] = 0xff000000 | (255 - shade) << 16 | (255 - shade) << 8 | (255 - tint);
      palette[0x04] = 0xff000000 | (207 - (shade >> 2)) << 16 | (127 + (tint >> 1)) << 8 | tint;
      palette[0x05] = 0xff000000 | (255 - shade) << 16 | (255 - shade) << 8 | (shade >> 1);
      palette[0x06] = 0xff000000 | (70 + (shade >> 1)) << 16 | (88 + (shade >> 1)) << 8;
      palette[0x07] = 0xff000000 | (143 - shade) << 16 | (143 - shade) << 8 | (143 - shade);
      palette[0x08] = 0xff000000 | (143 + (tint >> 1)) << 16 | (143 + (tint >> 1)) << 8 | (143 + (tint >> 1));
      palette[0x09] = 0xff000000 | (143 + (tint >> 1)) << 16 | (143 + (tint >> 1)) << 8 | (143 + (tint >> 1));
      palette[0x0a] = 0xff000000 | (103 + (shade >> 1)) << 16 | (68 + (shade >> 1)) << 8 | (34 + (tint >> 1));
      palette[0x0b] = 0xff000000 | (175 - shade) << 16 | (191 - tint) << 8 | (143 - shade);
      palette[0x0c] = 0xff000000 | (111 - shade) << 16 | (111 - shade) << 8 | (111 - shade);
      palette[0x0d] = 0xff000000 | (219 + (tint >> 2)) << 16 | (144 + (tint >> 1)) << 8 | tint;
      palette[0x0e] = 0xff000000 | (129 + (shade >> 1)) << 16 | (112 + (tint >> 1)) << 8 | tint;
      int x1 = segmentData[row][0];
      int y = segmentData[row][1];
      int x2 = segmentData[row][2];
      int barrierBits = segmentData[row][15];
      int leftBarrier = barrierBits >> 8;
      int rightBarrier = barrierBits & 0xff;
      // Verges are filled only outside the enclosed run: before goalRow, or from both bound rows
      // onward. Each fill reaches 2 pixels past the wider of the two edges.
      if(!hasGoal || row < goalRow || row >= rightBoundRow && row >= leftBoundRow) {
        if(leftBarrier > 0 && leftBarrier < 64) {
          int fillW = (x1 > lastX1 ? x1 : lastX1) + 2;
          graphics.setColor(palette[(segmentData[row][16] & 0xf000) >> 12]);
          graphics.fillRect(0, lastY, fillW, y - lastY);
        }
        
        if(rightBarrier > 0 && rightBarrier < 64) {
          int fillX = (x2 < lastX2 ? x2 : lastX2) - 2;
          graphics.setColor(palette[(segmentData[row][16] & 0xf00) >> 8]);
          graphics.fillRect(fillX, lastY, screenWidth - fillX, y - lastY);
        }
      }
      
      // The road band is drawn in 2-pixel strips with 16.16 edge stepping. Example: a left edge
      // moving from 80 to 60 over a span of 20 steps -2 pixels per strip. A span under 2 draws
      // 1-pixel strips, and drawing stops once below the screen.
      int span = y - lastY;
      int step = 2;
      int leftStep;
      int rightStep;
      if(span != 0) {
        leftStep = ((x1 - lastX1) << 16) * step / span;
        rightStep = ((x2 - lastX2) << 16) * step / span;
      } else {
        leftStep = rightStep = 0;
      }
      
      int stripH = span < step ? step - 1 : step;
      int leftPos = lastX1 << 16;
      int rightPos = lastX2 << 16;
      int stripY = lastY;
      graphics.setColor(palette[tracks[trackIndex].variant]);
      for(int strip = 0; strip < span; strip += step) {
        leftPos += leftStep;
        rightPos += rightStep;
        graphics.fillRect(leftPos >> 16, stripY, (rightPos - leftPos) >> 16, stripH);
        // With settings[4] at 0, a barrier byte of 64 adds a 2-pixel palette[2] border on that
        // side, and the road colour is restored for the next strip.
        if(GameScreen.settings[4] == 0 && (leftBarrier == 64 || rightBarrier == 64)) {
          graphics.setColor(palette[2]);
          if(leftBarrier == 64) {
            graphics.fillRect(leftPos >> 16, stripY, 2, stripH);
          }
          
          if(rightBarrier == 64) {
            graphics.fillRect((rightPos >> 16) - 2, stripY, 2, stripH);
          }
          
          graphics.setColor(palette[tracks[trackIndex].variant]);
        }
        
        stripY += step;
        if(stripY > screenHeight) {
          break;
        }
      }
      
      // midPoints codes 2 and 3 draw the centre line on even segments only, so it is dashed, in
      // palette 3 or 5; code 4 draws a solid palette 4 line.
      int curveKind = segmentData[row][17];
      if(curveKind > 1) {
        int midX = lastX1 + ((lastX2 - lastX1) >> 1);
        int midX2 = x1 + ((x2 - x1) >> 1);
        if(curveKind == 2 || curveKind == 3) {
          graphics.setColor(curveKind == 2 ? palette[3] : palette[5]);
          if((segmentNo & 1) == 0) {
            graphics.drawLine(midX, lastY, midX2, y);
          }
        } else if(curveKind == 4) {
          graphics.setColor(palette[4]);
          graphics.drawLine(midX, lastY, midX2, y);
        }
      }
      
      // At goalRow, palette 11 fills beside the opening from goalTop down to this row's y, and
      // across the band between goalBottom and goalTop.
      if(goalRow != -1 && (goalRow == row || row == GameScreen.settings[3] - 1)) {
        graphics.setColor(palette[11]);
        graphics.fillRect(0, goalTop, goalLeftX, y - goalTop);
        graphics.fillRect(goalRightX, goalTop, screenWidth - goalRightX, y - goalTop);
        graphics.fillRect(0, goalBottom, screenWidth, goalTop - goalBottom);
      }
      
      // Black fills outside the opening, clipped to the opening's box when goalRow is visible. The
      // left and right fills happen at their bound rows, or on the first drawn row when a bound is
      // the last row. The fill above frontY happens once, on the first drawn row.
      if(hasGoal) {
        graphics.setColor(0);
        if(goalRow != -1) {
          graphics.setClip(goalLeftX, goalTop, goalRightX - goalLeftX, segmentData[goalRow][1] - goalTop);
        }
        
        if((leftBoundRow == row || (leftBoundRow == last && leftBoundRow == row + 1))) {
          graphics.fillRect(0, 0, leftBoundX, screenHeight);
        }
        
        if((rightBoundRow == row || (rightBoundRow == last && rightBoundRow == row + 1))) {
          graphics.fillRect(rightBoundX, 0, screenWidth - rightBoundX, screenHeight);
        }
        if(row == GameScreen.settings[3] - 2) {
          graphics.fillRect(leftBoundX, 0, rightBoundX - leftBoundX, frontY);
        }
        
        if(goalRow != -1) {
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        
        // Links this row's frame corner to the farther row's when that row also has an edge, and
        // only inside the opening's x range.
        if(segmentData[row][4] == 3 || segmentData[row][6] == 3) {
          int topL = segmentData[row][5];
          int topR = segmentData[row][7];
          graphics.setColor(0xff5f3f00);
          if((segmentData[row + 1][4] == 3 || segmentData[row + 1][4] == 1) && lastX1 > goalLeftX) {
            graphics.drawLine(x1, topL, lastX1, prevTopL);
          }
          
          if((segmentData[row + 1][6] == 3 || segmentData[row + 1][6] == 1) && lastX2 < goalRightX) {
            graphics.drawLine(x2, topL, lastX2, prevTopL);
          }
          
          prevTopL = topL;
          prevTopR = topR;
        }
      }
      
      // A sign's distance in units is its place in the segment plus 40 per row, minus the bike's
      // place. That distance picks one of ten scaled copies through distanceLevel kind 1; for
      // example, 100 units gives level 6, scale 90/256.
      for(int oi = roadObjects[row].size() - 1; oi >= 0; --oi) {
        int[] obj = (int[]) roadObjects[row].elementAt(oi);
        int level = distanceLevel(1, obj[1] % 40 + row * 40 - (distance >> 8) % 40);
        int objX = obj[2];
        int objY = obj[3];
        directGraphics.drawImage(signImages[trackIndex >> 1][level], objX, objY, 33, 0);
      }
      
      // Walls are two triangles per side, running from this row's heights back to the farther
      // row's tops. They are drawn only when that row also has a wall or frame. The colour
      // alternates every two segments between palette 12 and the row's own nibble. Afterwards, the
      // prev tops take this row's heights.
      int leftWall = segmentData[row][4] == 1 ? 1 : 0;
      int rightWall = segmentData[row][6] == 1 ? 1 : 0;
      if(leftWall != 0 || rightWall != 0) {
        graphics.setColor(0xff9f4f00);
        int wallColor = (segmentNo & 3) < 2 ? palette[12] : palette[segmentData[row][16] & 0xf];
        int wallTop = segmentData[row][5];
        int wallBottom = segmentData[row][7];
        if(leftWall != 0) {
          if(segmentData[row + 1][4] == 3 || segmentData[row + 1][4] == 1) {
            directGraphics.fillPolygon(new int[] {x1, x1, lastX1},
                                       0, new int[] {wallBottom, wallTop, prevTopL},
                                       0, 3, wallColor);
            directGraphics.fillPolygon(new int[] {x1, lastX1, lastX1},
                                       0, new int[] {wallBottom, prevTopL, prevTopR},
                                       0, 3, wallColor);
          }
          
          graphics.drawLine(x1, wallBottom, x1, y);
        }
        
        if(rightWall != 0) {
          if(segmentData[row + 1][6] == 3 || segmentData[row + 1][6] == 1) {
            directGraphics.fillPolygon(new int[] {x2, x2, lastX2},
                                       0, new int[] {wallBottom, wallTop, prevTopL},
                                       0, 3, wallColor);
            directGraphics.fillPolygon(new int[] {x2, lastX2, lastX2},
                                       0, new int[] {wallBottom, prevTopL, prevTopR},
                                       0, 3, wallColor);
          }
          
          graphics.drawLine(x2, wallBottom, x2, y);
        }
        
        prevTopL = wallTop;
        prevTopR = wallBottom;
      }
      
      // Posts are drawn solid on every fourth segment, or on the first post seen. Each is joined
      // to the previous post by a dark line between their centres.
      int hasLeftPost = segmentData[row][13] == 2 ? 1 : 0;
      int hasRightPost = segmentData[row][14] == 2 ? 1 : 0;
      if(hasLeftPost != 0 || hasRightPost != 0) {
        int postLA = segmentData[row][8];
        int postLB = segmentData[row][9];
        int postRA = segmentData[row][10];
        int postRB = segmentData[row][11];
        int postY = segmentData[row][12];
        if((((distance >> 8) / 40 + row) & 3) == 0 || prevPostY == 0) {
          graphics.setColor(0xff9f4f00);
          if(hasLeftPost != 0) {
            graphics.fillRect(postLA, postY, postLB - postLA, y - postY);
          }
          
          if(hasRightPost != 0) {
            graphics.fillRect(postRA, postY, postRB - postRA, y - postY);
          }
        }
        
        if(prevPostY != 0) {
          graphics.setColor(0xff0f0f2f);
          if(hasLeftPost != 0) {
            graphics.drawLine(postLA + ((postLB - postLA) >> 1),
                              postY,
                              prevLeftA + ((prevLeftB - prevLeftA) >> 1),
                              prevPostY);
          }
          
          if(hasRightPost != 0) {
            graphics.drawLine(postRA + ((postRB - postRA) >> 1),
                              postY,
                              prevRightA + ((prevRightB - prevRightA) >> 1),
                              prevPostY);
          }
        }
        
        prevLeftA = postLA;
        prevLeftB = postLB;
        prevRightA = postRA;
        prevRightB = postRB;
        prevPostY = postY;
      }
      
      // Cross markers draw a black triangle, a shadow clipped to below markBottom, a palette 7
      // stem down to the road and a palette 0 triangle, mirrored for the right side.
      int hasCrossLeft = segmentData[row][13] == 7 ? 1 : 0;
      int hasCrossRight = segmentData[row][14] == 7 ? 1 : 0;
      if(hasCrossLeft != 0 || hasCrossRight != 0) {
        int halfW = x2 - x1 >> 1;
        int markTop = segmentData[row][8];
        int markBottom = segmentData[row][9];
        int markMid = markTop + ((markBottom - markTop) >> 1);
        int level3 = distanceLevel(3, row * 40 - (distance >> 8) % 40);
        if(hasCrossLeft != 0) {
          directGraphics.fillPolygon(new int[] {x1 - (halfW >> 4), x1 + (halfW >> 2), x1 + (halfW >> 2)},
                                     0, new int[] {markMid, markTop, markBottom},
                                     0, 3, 0xff000000);
          
          graphics.setClip(0, markBottom, screenWidth, screenHeight - markBottom);
          graphics.drawImage(shadowImages[level3], x1 + (x1 + (halfW >> 2) - x1 >> 1),
                             markMid, 3);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(palette[7]);
          graphics.fillRect(x1 - (halfW >> 4),
                            markMid,
                            x1 - (x1 - (halfW >> 4)),
                            y - markMid);
          directGraphics.fillPolygon(new int[] {x1 - (halfW >> 4), x1 + (halfW >> 2), x1 + (halfW >> 3)},
                                     0, new int[] {markMid, markBottom, (segmentData[row][12])},
                                     0, 3, palette[0]);
        } 
        
        if(hasCrossRight != 0) {
          directGraphics.fillPolygon(new int[] {x2 + (halfW >> 4), x2 - (halfW >> 2), x2 - (halfW >> 2)},
                                     0, new int[] {markMid, markTop, markBottom},
                                     0, 3, 0xff000000);
          
          graphics.setClip(0, markBottom, screenWidth, screenHeight - markBottom);
          graphics.drawImage(shadowImages[level3], x2 + (x2 - (halfW >> 2) - x2 >> 1),
                             markMid, 3);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(palette[7]);
          graphics.fillRect(x2,
                            markMid,
                            (halfW >> 4),
                            y - markMid);
          directGraphics.fillPolygon(new int[] {x2 + (halfW >> 4), x2 - (halfW >> 2), x2 - (halfW >> 3)},
                                     0, new int[] {markMid, markBottom, (segmentData[row][12])},
                                     0, 3, palette[0]);
        }
      }
      
      // Gap banner: palette 7 side posts and a top bar, then a checkerboard three-quarters of the
      // road wide, starting one-eighth in from the left edge.
      if(gapRow == row) {
        graphics.setColor(palette[7]);
        int gapTop = segmentData[row][5];
        int gapBottom = segmentData[row][7];
        int gapLeftX = segmentData[row][8];
        int gapRightX = segmentData[row][9];
        graphics.fillRect(gapLeftX, gapBottom, x1 - gapLeftX, y - gapBottom);
        graphics.fillRect(x2, gapBottom, gapRightX - x2, y - gapBottom);
        graphics.fillRect(gapLeftX, gapBottom, gapRightX - gapLeftX, (gapTop - gapBottom) >> 1);
        int checkW = (x2 - x1) - ((x2 - x1) >> 2);
        int stripe = 0;
        int stripeY = gapBottom << 8;
        int stripeStepX = (checkW << 8) / 16;
        int stripeStepY = ((gapTop - gapBottom) << 8) / 5;

        // Checkered banner: 5 rows of 16 alternating cells
        for(int checkRow = 0; checkRow < 5; checkRow++) {
          int checkX = (x1 + ((x2 - x1) >> 3)) << 8;
          for(int checkCol = 0; checkCol < 16; checkCol++) {
            graphics.setColor((stripe++ & 1) == 0 ? 0xffffffff : 0xff000000);
            // Cell sizes add 0x80 before the shift, rounding the 8.8 steps to the nearest pixel.
            graphics.fillRect(checkX >> 8, stripeY >> 8, (stripeStepX + 0x80) >> 8, (stripeStepY + 0x80) >> 8);
            checkX += stripeStepX;
          }
          
          // Sixteen cells advance stripe by 16, and this extra step makes each row start on the
          // other colour: row 0 starts white at 0, row 1 black at 17.
          ++stripe;
          stripeY += stripeStepY;
        } 
      } 
      
      // Ramp values 1 and 2 draw a striped ramp on the left or right half. Outline lines meet at
      // rampA and rampB on rampTop, a quarter of the way from the peak to the road y, and 12
      // alternating palette 1 and 5 bars fill between the peak and the top. The swap keeps rampA
      // left of rampB.
      int rampType = segmentData[row][18];
      if(rampType != 0 && (rampType == 1 || rampType == 2)) {
        int rampMidX = x1 + ((x2 - x1) >> 1);
        int prevMidX = lastX1 + ((lastX2 - lastX1) >> 1);
        int rampCenter = prevMidX + ((rampMidX - prevMidX) >> 1);
        int rampEdgeX = x2;
        // rampEdgeMidX lies halfway between this row's and the previous row's edge on the
        // ramp side.
        int rampEdgeMidX = lastX2 + ((x2 - lastX2) >> 1);
        if(rampType == 1) {
          rampEdgeX = x1;
          rampEdgeMidX = lastX1 + ((x1 - lastX1) >> 1);
        }

        int rampPeakY = segmentData[row][19];
        int rampTop = rampPeakY + ((y - rampPeakY) >> 2);
        int rampA = rampCenter - ((rampCenter - rampMidX) >> 1);
        int rampB = rampEdgeMidX - ((rampEdgeMidX - rampEdgeX) >> 1);
        if(rampB < rampA) {
          int tmpA = rampA;
          rampA = rampB;
          rampB = tmpA;
          int tmpX = rampMidX;
          rampMidX = rampEdgeX;
          rampEdgeX = tmpX;
          int tmpC = rampCenter;
          rampCenter = rampEdgeMidX;
          rampEdgeMidX = tmpC;
        } 

        graphics.setColor(0xff000000);
        graphics.drawLine(rampMidX, y, rampA, rampTop);
        graphics.drawLine(rampCenter, lastY + ((y - lastY) >> 1), rampA, rampTop);
        graphics.drawLine(rampEdgeX, y, rampB, rampTop);
        graphics.drawLine(rampEdgeMidX, lastY + ((y - lastY) >> 1), rampB, rampTop);
        int rampStep = ((rampB - rampA) << 8) / 12;

        for(int sl = 0; sl < 12; sl++) {
          graphics.setColor((sl & 1) == 0 ? palette[1] : palette[5]);
          graphics.fillRect(rampA + ((rampStep * sl) >> 8), rampPeakY, (rampStep >> 8) + 1, rampTop - rampPeakY);
        } 
      } 
      
      // Props 4-6 use distanceLevel kind 3, giving four shadow sizes, and are skipped where
      // isOffScreen hides them behind the frame. Kind 5 alternates sides by segment, and kind 6
      // draws a rotated pair at both edges on even segments.
      if(hasGoal) {
        int goalKind = segmentData[row][13];
        if(goalKind != 0) {
          int level3 = distanceLevel(3, row * 40 - (distance >> 8) % 40);
          switch(goalKind) {
            case 4: {
              int sx = segmentData[row][8];
              int sy = segmentData[row][7];
              if(!isOffScreen(sx, sy, row)) {
                graphics.drawImage(shadowImages[level3], sx, sy, 3);
              }
              break;
            }
            case 5: {
              int markY = segmentData[row][7];
              if((segmentNo & 1) == 0) {
                int sx = segmentData[row][8];
                if(!isOffScreen(sx, markY, row)) {
                  graphics.drawImage(shadowImages[level3], sx, markY, 3);
                }
              } else {
                int sx = segmentData[row][9];
                if(!isOffScreen(sx, markY, row)) {
                  graphics.drawImage(shadowImages[level3], sx, markY, 3);
                }
              }
              break;
            }
            case 6:
              if((segmentNo & 1) == 0) {
                if(!isOffScreen(segmentData[row][0], segmentData[row][12], row)) {
                  directGraphics.drawImage(shadowImages[level3], segmentData[row][0], segmentData[row][12],
                                           3, DirectGraphics.ROTATE_90);
                }

                if(!isOffScreen(segmentData[row][2], segmentData[row][12], row)) {
                  directGraphics.drawImage(shadowImages[level3], segmentData[row][2], segmentData[row][12],
                                           3, DirectGraphics.ROTATE_270);
                }
              }
          }
        }
      }
      
      // This row becomes the farther one for the next, nearer row.
      lastX1 = x1;
      lastX2 = x2;
      lastY = y;
      if(hasRivals && rivalObjects[row] != null) {
        for(int ri = rivalObjects[row].size() - 1; ri >= 0; --ri) {
          int[] rival = (int[]) rivalObjects[row].elementAt(ri);
          // distance % 10240 is the bike's place within its 40-unit segment in 8-bit fixed point;
          // kind 2 gives 0-6, matching the seven rival images.
          int level = distanceLevel(2, row * 40 + (((rival[1] & 0xffff) >> 8) * 40 - distance % 10240 >> 8));
          int rivalX = rival[2];
          int rivalY = rival[3];
          // The bike is drawn just before the first rival below y 172 so nearer rivals overlap it;
          // playerDrawn then stops the second draw after the loop.
          if(rivalY > 172 && playerDrawn == 0) {
            playerDrawn = 1;
            drawPlayer(bike);
          }
          
          // A rival whose lateral speed is at or below 0 (crashed) is drawn only on even ticks, so
          // it blinks.
          if(rival[6] > 0 || (RaceCanvas.tick & 1) == 0) {
            graphics.drawImage(rivalImages[level], rivalX, rivalY, 33); 
          } 
        } 
      }
    }

    if(playerDrawn == 0) {
      drawPlayer(bike);
    }
    
    drawBanners(bike);
    drawHud(bike);
  }
  
  /**
   * Draws the bike or runs the crash sequence. With transitionTimer at 0 the bike is drawn
   * normally; otherwise the timer drops by frameStep on each call. Above 4608 the explosion plays,
   * with the bike still drawn while the timer exceeds 6912. Between 0 and 4608 the bike slides
   * from cameraStart to cameraTarget without being drawn. At 0 or below, the target is set and
   * running restored. Example: a timer of 2304 gives factor 128, halfway.
   */
  private void drawPlayer(Bike bike) {
    if(transitionTimer == 0) {
      bike.drawBike(graphics, directGraphics, screenWidth, screenHeight);
    } else if((transitionTimer -= frameStep) <= 0) {
      transitionTimer = 0;
      bike.lateralPos = cameraTarget;
      bike.running = true;
    } else if(transitionTimer > 0 && transitionTimer < 4608) {
      bike.lateralPos = cameraTarget + ((cameraStart - cameraTarget) * ((transitionTimer << 8) / 4608) >> 8);
    } else {
      if(transitionTimer > 6912) {
        bike.drawBike(graphics, directGraphics, screenWidth, screenHeight); 
      } 
      
      for(int index = 0; index < 7; ++index) {
        // Sprites start one call apart: frame = index + explosionFrame - 6. At explosionFrame 0
        // only sprite 6 shows frame 0, and past 12 none are drawn.
        int frame = index + explosionFrame - 6;
        if(frame >= 0 && frame < 7) {
          graphics.drawImage(explosionImages[frame],
                             screenWidth / 2 + explosionOffsets[index][0],
                             screenHeight - 2 - explosionOffsets[index][1],
                             33);
        }
      } 
      
      ++explosionFrame; 
    } 
    
    if(particles[0][2] > 0) {
      // Ticks 0-3 map to frames 0, 1, 2, 1.
      int frameIdx = RaceCanvas.tick & 3;
      if(frameIdx == 3) {
        frameIdx = 1;
      } 
      
      graphics.drawImage(smogImages[frameIdx], screenWidth / 2, screenHeight, 33);
      // Cleared on each draw, so smoke shows only on frames where handleCollisions refilled slot
      // 0.
      particles[0][2] = 0;
    } 
  }

  /**
   * True when a prop lies at or beyond a frame bound on a row past that bound, or at or below
   * minTopY on a row past minTopOffset as stored.
   */
  private boolean isOffScreen(int x, int y, int row) {
    if((x <= leftBoundX && row > leftBoundRow) ||
       (x >= rightBoundX && row > rightBoundRow) ||
       (y >= minTopY && row > minTopOffset)) {
      return true;
    }
  
    return false;
  }
  
  /**
   * Maps a distance in units to a size level: kind 1 gives 0-9 for the sign copies (a higher level
   * is smaller), kind 2 gives 0-6 for the rival images and kind 3 gives 0-3 for the shadows. Any
   * other kind gives 0. Example: kind 3 with 130 gives 2.
   */
  private int distanceLevel(int kind, int dist) {
    switch(kind) {
      case 1:
        int level;
        if(dist > 300) {
          level = 9;
        } else if(dist > 200) {
          level = 8;
        } else if(dist > 120) {
          level = 7;
        } else if(dist > 85) {
          level = 6;
        } else if(dist > 65) {
          level = 5;
        } else if(dist > 50) {
          level = 4;
        } else if(dist > 38) {
          level = 3;
        } else if(dist > 27) {
          level = 2;
        } else if(dist > 20) {
          level = 1;
        } else {
          level = 0;
        }

        return level;
      case 2:
        if(dist > 140) {
          level = 6;
        } else if(dist > 70) {
          level = 5;
        } else if(dist > 40) {
          level = 4;
        } else if(dist > 24) {
          level = 3;
        } else if(dist > 15) {
          level = 2;
        } else if(dist > 10) {
          level = 1;
        } else {
          level = 0;
        }

        return level;
      case 3:
        if(dist > 200) {
          level = 3;
        } else if(dist > 120) {
          level = 2;
        } else if(dist > 50) {
          level = 1;
        } else {
          level = 0;
        }

        return level;
      default:
        break;
    }

    return 0;
  }
  
  /**
   * Scales progress onto a bar. Rival markers sit at 33 + 78·units / length, capped at 109, and
   * the bike's at 32 + 76·units / length, capped at 108, where length is (streamPos - 2)·40 units.
   * Example: halfway puts the bike marker at 70.
   */
  private void drawHud(Bike bike) {
    graphics.drawImage(timeLabelImage, 0, 0, 20);
    if(hasRivals) {
      for(int index = 0; index < 4; index++) {
        int rivalX = 33 + 78 * ((rivalData[index][1] * 40) >> 16) / ((tracks[trackIndex].streamPos - 2) * 40);
        if(rivalX > 109) rivalX = 109;
        graphics.drawImage(rivalMarkerImage, rivalX, 16, 20);
      }
      
      // The position digit is read from source x (4 - rivalsAhead)·22. In first place, the frame
      // at x 110 flashes on even ticks; without rivals, the 15-wide frame at x 132 is used.
      drawClipped(positionNumberImage, (4 - rivalsAhead) * 22, 0, 22, 18, graphics, 5, 7);
      if(rivalsAhead == 0 && (RaceCanvas.tick & 1) == 0) {
        drawClipped(positionNumberImage, 110, 0, 22, 18, graphics, 5, 7);
      } 
    } else {
      drawClipped(positionNumberImage, 132, 0, 15, 18, graphics, 5, 7);
    } 
    
    int position = 32 + 76 * (bike.distance >> 8) / ((tracks[trackIndex].streamPos - 2) * 40);
    if(position > 108) position = 108;
    graphics.drawImage(progressMarker, position, 17, 20);
  }
  
  // Copies wavy lines of the screen above into the buffer to draw a rippled reflection below.
  private void drawWave(int x, int y, int w, int h) {
    // Clamps the width to the screen and moves y to the row just above the horizon.
    if(x + w > screenWidth) w = screenWidth - x;
    y--;    
    // Only lines of one parity are refreshed per tick; the others keep their previous pixels in
    // pixelBuffer.
    for(int line = RaceCanvas.tick & 1; line < h; line += 2) {
      int lineH = (120 - line << 9) / (line + 1);
      int offset = y - line + (Trig.sin[(line + (lineH + (wavePhase >> 8))) % 360] * 3 >> 16);
      if(offset < 0) offset = -offset;    
      if(offset > y) offset = y;
      
      directGraphics.getPixels(pixelBuffer, line * w, w, x, offset, w, 1, DirectGraphics.TYPE_USHORT_444_RGB);
    } 
    
    directGraphics.drawPixels(pixelBuffer, false, 0, w, x, y + 1, w, h, 0, DirectGraphics.TYPE_USHORT_444_RGB);
  }
  
  /**
   * Speed eases toward a per-mode limit where the increment reaches zero. Mode 1 stops at (1400 -
   * 42r)·32, which is 44800 for rival 0; mode 2 at (465 - 18r)·128, which is 59520; mode 3 at
   * (1243 - 56r)·64, which is 79552. Higher-numbered rivals get lower limits, and other modes
   * change nothing.
   */
  private void accelerateRival(Bike bike, int rival) {
    if(bike.mode == 1) {
      rivalData[rival][4] += ((1400 - rival * 42) - (rivalData[rival][4] >> 5)) * frameStep >> 8;
    } else if(bike.mode == 2) {
      rivalData[rival][4] += ((465 - rival * 18) - (rivalData[rival][4] >> 7)) * frameStep >> 8;
    } else if(bike.mode == 3) {
      rivalData[rival][4] += ((1243 - rival * 56) - (rivalData[rival][4] >> 6)) * frameStep >> 8;
    }
  }
  
  /**
   * Applies a constant per-mode deceleration scaled by frameStep; no lower limit is applied here.
   */
  private void brakeRival(Bike bike, int rival) {
    if(bike.mode == 1) {
      rivalData[rival][4] -= 1322 * frameStep >> 8;
    } else if(bike.mode == 2) {
      rivalData[rival][4] -= 1264 * frameStep >> 8;
    } else if(bike.mode == 3) {
      rivalData[rival][4] -= 1022 * frameStep >> 8;
    } 
  }
  
  /**
   * Returns false when the curve ahead is too sharp for the rival's speed. In mode 1 at speed
   * 44800, 44800 / 1300 = 34, so a |offset| above 26 brakes; modes other than 1-3 always report
   * clear.
   */
  private boolean isRivalClear(Bike bike, int rival, int offset) {
    if(bike.mode == 1) {
      if(60 - Math.abs(offset) < rivalData[rival][4] / 1300) {
        return  false; 
      }
    } else if(bike.mode == 2) {
      if(62 - Math.abs(offset) < rivalData[rival][4] / 1745) {
        return  false; 
      }
    } else if(bike.mode == 3) {
      if(74 - Math.abs(offset) < rivalData[rival][4] / 1608) {
        return  false; 
      }
    } 
    
    return true;
  }
  
  /**
   * For each rival, reads the curve ahead by speed, reacts to ramps two segments ahead and steers
   * toward the lateral target. It then advances, tests the crossed segments for ramps, handles
   * contact with the bike and counts rivals ahead. A crashed rival ([6] = -1) keeps moving
   * sideways at 64 per 256 steps, but never accelerates, brakes or crashes again.
   */
  private void updateRivals(Bike bike) { 
    rivalsAhead = 0;
    for(int ri = 0; ri < 4; ri++) {
      int curveType = tracks[trackIndex].midPoints.get(rivalData[ri][1] >> 16, false);
      int swing = 3072;
      if(curveType == 1) {
        swing = 2048;
      } else if(curveType == 5) {
        swing = 1280;
      } 
      
      // The look-ahead is (speed·frameStep) >> 21 segments past the current one; a raw 0 or 1
      // counts as straight.
      int turn = tracks[trackIndex].startPoints.get((rivalData[ri][1] >> 16) + (rivalData[ri][4] * frameStep >> 0x15), false) - 0x100;
      if(turn == -256 || turn == -255) {
        turn = 0;
      } 

      // A ramp two segments ahead sends the rival to a quarter swing: positive for value 1,
      // otherwise negative. Its lateral speed becomes (32 + 0..31)·2, which is 64-126.
      int rampFlag = tracks[trackIndex].flags.get((rivalData[ri][1] >> 16) + 2, false);
      if(rampFlag != 0) {
        rivalData[ri][5] = rampFlag == 1 ? swing >> 2 : -swing >> 2;
        rivalData[ri][6] = 32 + (RaceCanvas.nextRandom() & 0x1f) << 1;
      } 
      
      int prevPosition = rivalData[ri][1];
      int rivalY = rivalData[ri][3];
      int rivalX = rivalData[ri][2];
      if(rivalData[ri][6] >= 0) {
        if(isRivalClear(bike, ri, turn)) {
          accelerateRival(bike, ri);      
        } else {
          brakeRival(bike, ri);
        } 
      }
      
      int speedCap = rivalData[ri][6];
      if(speedCap < 0) {
        speedCap = 64; 
      } 
      
      // The rival moves toward target [5] by speedCap·frameStep / 256 per update.
      if(rivalData[ri][0] < rivalData[ri][5]) {
        // Overshooting the target picks a new one; pickRivalTarget changes it only while turn is
        // below 15.
        if((rivalData[ri][0] += (speedCap * frameStep >> 8)) > rivalData[ri][5]) {
          pickRivalTarget(ri, turn, swing); 
        }
      } else if((rivalData[ri][0] -= (speedCap * frameStep >> 8)) < rivalData[ri][5]) {
        pickRivalTarget(ri, turn, swing);
      } 
    
      // (speed·frameStep) >> 12 is in the same 8.8 units as bike.distance; << 8 then / 40 turns it
      // into 16.16 segments.
      rivalData[ri][1] += (rivalData[ri][4] * frameStep >> 0xc << 8) / 40;
      if(rivalData[ri][6] >= 0) {
        int seg = rivalData[ri][1] >> 16;
        int seg0 = prevPosition >> 16;
        int seg1 = seg0 + 1;
        int segEnd = seg;
        // Checks every segment entered this step, or only the current one when the rival moved at
        // most one segment.
        if(seg - seg0 <= 1) {
          seg1 = seg;
        } 
        for(int checkSeg = seg1; checkSeg <= segEnd; ++checkSeg) {
          int hazard = tracks[trackIndex].flags.get(checkSeg, false);
          // The ramp box is half a swing toward the hazard side, a swing wide, 2560 (10 units)
          // deep, with no margin. On a hit the rival is parked just before the segment start with
          // speed 0 and marked crashed.
          if(hazard != 0 && boundsOverlap(rivalData[ri][0], (rivalData[ri][1] >> 8) * 40,
                                          (prevPosition >> 8) * 40, hazard == 2 ? -swing >> 1 : swing >> 1,
                                          (seg * 40) << 8, swing, 2560, 0)) {
            rivalData[ri][1] = (seg << 16) - 1;
            rivalData[ri][4] = 0;
            rivalData[ri][5] = hazard == 2 ? -swing >> 1 : swing >> 1;
            rivalData[ri][6] = -1;
            break;
          }
        }
      } 
      
      if(rivalData[ri][6] >= 0) {
        int segNow = (rivalData[ri][1] * 40) >> 8;
        // Contact uses last frame's screen position as the old state and a fresh y, without curve
        // or hill, as the new one, with 172 as the bike's line. Crossing downward means the bike
        // caught the rival: the bike drops to 3/4 of the rival's speed, with a wobble and
        // vibration. Crossing upward means the rival caught the bike: the rival shifts 10 units
        // and drops to 3/4 of the bike's speed.
        if(rivalY > 129 && rivalY < 344 && rivalX > 63 && rivalX < 113) {
          int relZ = -((bike.distance >> 8) % 40) + (((rivalData[ri][1] & 0xffff) * 40) >> 16);
          if(relZ <= 0) relZ = 1;
          int perspective = 1280 / relZ;
          if(perspective <= 0) perspective = 1;
          int screenY = perspective + ((screenHeight / 2) - 10);
          if(rivalY <= 172 && screenY >= 172) {
            bike.speed = rivalData[ri][4] - (rivalData[ri][4] >> 2);
            bike.startDelay = 2560;
            bike.wobbleStartMillis = System.currentTimeMillis();
            GameScreen.vibrate(100);
          } 
          
          if(rivalY >= 172 && screenY <= 172) {
            rivalData[ri][0] -= 10;
            rivalData[ri][4] =  bike.speed - (bike.speed >> 2);
          } 
        } 
        
        if(rivalData[ri][1] * 41 < 0) {
          rivalData[ri][1] = 52377648;
        } 
      } 
      
      // A rival counts as ahead when it is more than 35 units (6400 + 2560 in 8.8) past the bike;
      // for example, with the bike at 100 units, the rival must be beyond 135.
      if(rivalData[ri][1] * 40 >> 16 > (bike.distance + 6400 + 2560 >> 8)) {
        rivalsAhead++;
      }
    } 
  }

  /**
   * Picks a new target and lateral speed only when turn is below 15. For swing 3072 and a
   * non-negative random value, the target is -2304 + r % 4608, which lies within -2304..2303. The
   * lateral speed is 32-63.
   */
  private void pickRivalTarget(int rival, int turn, int swing) {
    if(turn < 15) {
      rivalData[rival][5] = -swing + (swing >> 2) + RaceCanvas.nextRandom() % ((swing << 1) - (swing >> 1));
      rivalData[rival][6] = 32 + (RaceCanvas.nextRandom() & 0x1f);
      rivalData[rival][7] = rival * (16 + (RaceCanvas.nextRandom() & 0xf)) + (RaceCanvas.nextRandom() & 7);
    }
  }
  
  /**
   * The rows passed are found as in handleCollisions, offset 25 units ahead of the bike. A
   * cellTypes value above -5 adds a banner and has 0x40 subtracted, so values up to 59 are not
   * added twice. The stored value picks image |v|, flipped unless it is positive.
   */
  private void drawBanners(Bike bike) {
    int farRow = ((bike.distance >> 8) + 25) / 40;
    int nearRow = ((bike.prevDistance >> 8) + 25) / 40;
    int firstRow = nearRow + 1;
    int lastRow = farRow;
    if(farRow - nearRow <= 1) {
      firstRow = farRow;
    }
    
    for(int row = firstRow; row <= lastRow; row++) {
      if(tracks[trackIndex].cellTypes[row] > -5) {
        // A new banner starts above the screen at its centred slot. With an empty list and a
        // 40-pixel image, x is 88 - 20 = 68, held in 8.8.
        bannerList.addElement(new int[] {2, ((screenWidth >> 1) - (((bannerList.size() + 1) * bannerImages[0].getWidth()) >> 1)) +
                              (bannerList.size() * bannerImages[0].getWidth()) << 8,
                                         -(bannerImages[0].getHeight() << 8), tracks[trackIndex].cellTypes[row], row});
        tracks[trackIndex].cellTypes[row] -= 0x40;
      }
    } 
    
    for(int bi = 0; bi < bannerList.size(); bi++) {
      int[] banner = (int[]) bannerList.elementAt(bi);
      // Ten rows past its own row, the banner starts leaving.
      if(farRow > banner[4] + 10) {
        banner[0] = 3;
      }
      
      if(banner[0] == 2) {
        // The banner drops at 8 pixels per 256 frameStep until y 30 (7680), then settles.
        if(banner[2] < 7680) {
          banner[2] += 2048 * frameStep >> 8;
          if(banner[2] >= 7680) {
            banner[2] = 7680;
            banner[0] = 0;
          } 
        } 
      } else if(banner[0] == 3) {
        banner[2] -= 2048 * frameStep >> 8;
        if(banner[2] < - (bannerImages[0].getHeight() << 8)) {
          bannerList.removeElementAt(bi--);
          continue;
        } 
      } else {
        // Settled banners slide at 4 pixels per 256 frameStep toward centred slots one pixel
        // apart, re-centring as the list changes.
        int slot = bannerImages[0].getWidth() + 1;
        int target = ((screenWidth >> 1) - (bannerList.size() * slot >> 1) + (bi * slot)) << 8;
        if(banner[1] < target) {
          banner[1] += 1024 * frameStep >> 8;
          if(banner[1] > target) {
            banner[1] = target;
          } 
        } else if(banner[1] > target) {
          banner[1] -= 1024 * frameStep >> 8;
          if(banner[1] < target) {
            banner[1] = target;
          } 
        } 
      } 

      directGraphics.drawImage(bannerImages[banner[3] >= 0 ? banner[3] : -banner[3]],
                               banner[1] >> 8,
                               banner[2] >> 8,
                               20,
                               banner[3] > 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
    } 
  }
  
  /**
   * Tests the bike against each row passed since prevDistance, or only the current row if it moved
   * at most one. The checks run in order: off-road at the run's entry, ramps, posts, cross
   * markers, the run's side limits, walls, barrier bytes of 64, road objects and plain off-road. A
   * crash or a side-limit clamp returns at once. stopZ places the bike one step more than 25 units
   * before the row: farRow 10 gives 102400 - 6401 = 95999.
   */
  public void handleCollisions(Bike bike) {
    int farRow = ((bike.distance >> 8) + 25) / 40;
    int nearRow = ((bike.prevDistance >> 8) + 25) / 40;
    int firstRow = nearRow + 1;
    int lastRow = farRow;
    if(farRow - nearRow <= 1) {
      firstRow = farRow; 
    }
    
    for(int row = firstRow; row <= lastRow; row++) {
      int curveType = tracks[trackIndex].midPoints.get(row, false);
      int curveOffset = 3072;
      if(curveType == 1) {
        curveOffset = 2048;
      } else if(curveType == 5) {
        curveOffset = 1280;
      } 
      
      int goalHere = tracks[trackIndex].leftBounds.get(row, false);
      int goalPrev = tracks[trackIndex].leftBounds.get(row - 1, false);
      int goalNext = tracks[trackIndex].leftBounds.get(row + 1, false);
      int stopZ = (farRow * 40 << 8) - 6400 - 1;
      // Entering the run's first segment with |lateral| beyond half-width minus 384 is a crash
      // that also zeroes speed.
      if((-bike.lateralPos < -(curveOffset - 384) ||
          -bike.lateralPos > curveOffset - 384)
          && bike.running
          && goalHere != 0
          && goalPrev == 0) {
        beginRestart(bike, 0, stopZ, true);
        return;
      } 
      
      // A ramp uses the same side box as for rivals; after the crash the bike is sent to -1536 for
      // value 1, or 1536 otherwise.
      int rampHere = tracks[trackIndex].flags.get(row, false);
      if(rampHere != 0
          && hitTest(bike, (rampHere == 2 ? curveOffset >> 1 : -curveOffset >> 1),
                     farRow * 40 << 8, curveOffset, 2560)) {
        beginRestart(bike, rampHere == 1 ? -1536 : 1536, stopZ, false);
        return;
      } 
      
      int kind = (tracks[trackIndex].topBounds.get(row, false) & 0xf0000) >> 16;
      if(kind != 0) {
        int wantLeft = 0;
        int wantRight = 0;
        if(kind <= 3) {
          // Posts are solid only on every fourth row, matching drawRoad, and collide within 312
          // wide and 1280 deep.
          if((row & 3) == 0) {
            if(kind == 3) {
              wantRight = wantLeft = 1;
            } else if(kind == 2) {
              wantRight = 1;
            } else if(kind == 1) {
              wantLeft = 1;
            } 
            
            if(wantLeft != 0
                && hitTest(bike, -4272, farRow * 40 << 8, 312, 1280)) {
              beginRestart(bike, 0, stopZ, false);
              return;
            } 
            
            if(wantRight != 0
                && hitTest(bike, 4272, farRow * 40 << 8, 312, 1280)) {
              beginRestart(bike, 0, stopZ, false);
              return;
            } 
          } 
        } else if(kind <= 6) {
          if((row & 1) == 0) {
            if((kind - 3) == 3 && (row & 1) == 0) {
              wantRight = wantLeft = 1;
            } else if((kind - 3) == 2) {
              wantRight = 1;
            } else if((kind - 3) == 1) {
              wantLeft = 1;
            } 
            
            if(wantLeft != 0
                && hitTest(bike, -curveOffset - 312,
                           farRow * 40 << 8, 312, 1280)) {
              beginRestart(bike, 0, stopZ, false);
              return;
            } 
            
            if(wantRight != 0
                && hitTest(bike, curveOffset, farRow * 40 << 8, 312, 1280)) {
              beginRestart(bike, 0, stopZ, false);
              return;
            }
          }
        }
      }
      
      int barrierBits = tracks[trackIndex].bottomBounds.get(row, false);
      // Inside the run, lateral is clamped one unit inside curveOffset - 384, with a bump away
      // from that side.
      if(goalHere != 0 && goalNext != 0) {
        if(-bike.lateralPos < -(curveOffset - 384)) {
          bike.lateralPos = curveOffset - 384 - 1;
          bike.bump(-2);
          gameHost.sound.playSound(5, 1);
          return;
        } 
        
        if(-bike.lateralPos > curveOffset - 384) {
          bike.lateralPos = -curveOffset + 384 + 1;
          bike.bump(2);
          gameHost.sound.playSound(5, 1);
          return;
        } 
      }
      
      int wallKind = (tracks[trackIndex].rightBounds.get(row, false) & 0xf0000) >> 16;
      if(wallKind != 0) {
        int leftWall = 0;
        int rightWall = 0;
        if(wallKind == 3) {
          rightWall = leftWall = 1;
        } else if(wallKind == 1) {
          leftWall = 1;
        } else if(wallKind == 2) {
          rightWall = 1;
        }
        // Walls stand at lateral curveOffset (left) or -curveOffset (right), 384 units either
        // side. The first two cases catch a crossing since the last step and the third an overlap.
        // Each pushes the bike one unit clear on the side it came from or is nearer to.
        if(leftWall != 0) {
          if(-bike.prevLateralPos <= -(curveOffset - 384)
              && -bike.lateralPos >= -(curveOffset + 384)) {
            bike.lateralPos = curveOffset + 384 + 1;
            bike.bump(2);
            gameHost.sound.playSound(5, 1);
          } else if(-bike.prevLateralPos >= -(curveOffset + 384)
                      && -bike.lateralPos <= -(curveOffset - 384)) {
            bike.lateralPos = curveOffset - 384 - 1;
            bike.bump(-2);
            gameHost.sound.playSound(5, 1);
          } else if(-bike.lateralPos < -(curveOffset - 384)
                      && -bike.lateralPos > -(curveOffset + 384)) {
            if(-bike.lateralPos < -curveOffset) {
              bike.lateralPos = curveOffset + 384 + 1;
              bike.bump(2);
              gameHost.sound.playSound(5, 1);
            } else if(-bike.lateralPos > -curveOffset) {
              bike.lateralPos = curveOffset - 384 - 1;
              bike.bump(-2);
              gameHost.sound.playSound(5, 1);
            } 
          } 
        } 
        
        if(rightWall != 0) {
          if(-bike.prevLateralPos >= curveOffset - 384
              && -bike.lateralPos <= curveOffset + 384) {
            bike.lateralPos = -(curveOffset + 384 + 1);
            bike.bump(-2);
            gameHost.sound.playSound(5, 1);
          } else if(-bike.prevLateralPos <= curveOffset + 384
                      && -bike.lateralPos >= curveOffset - 384) {
            bike.lateralPos = -(curveOffset - 384 - 1);
            bike.bump(2);
            gameHost.sound.playSound(5, 1);
          } else if(-bike.lateralPos > curveOffset - 384
                      && -bike.lateralPos < curveOffset + 384) {
            if(-bike.lateralPos > curveOffset) {
              bike.lateralPos = -(curveOffset + 384 + 1);
              bike.bump(-2);
              gameHost.sound.playSound(5, 1);
            } else if(-bike.lateralPos < curveOffset) {
              bike.lateralPos = -(curveOffset - 384 - 1);
              bike.bump(2);
              gameHost.sound.playSound(5, 1);
            } 
          } 
        } 
      }
      
      // Running past the road edge on a side whose barrier byte is 64 crashes the bike, placing it
      // 5 units after stopZ.
      if(transitionTimer == 0
          && ((-bike.lateralPos < -curveOffset
               && (barrierBits & 0xff00) >> 8 == 64)
              || (-bike.lateralPos > curveOffset
                  && (barrierBits & 0xff) == 64))) {
        beginRestart(bike, 0, stopZ + 1280, false);
        return;
      } 

      new Vector();
      Vector objects = tracks[trackIndex].getRow(row, false);
      for(int oi = 0; oi < objects.size(); oi++) {
        int[] obj = (int[]) objects.elementAt(oi);
        
        // Objects are 768 wide and 768 deep; the crash puts the bike one step more than 28 units
        // before the object.
        if(hitTest(bike, obj[0], obj[1] << 8, 768, 768)) {
          beginRestart(bike, 0, (obj[1] << 8) - 6400 - 768 - 1, false);
          return;
        }
      } 
      
      // Plain off-road riding without a crash refills spent smoke particles, takes 256 from any
      // speed above 7680 with a short delay, and vibrates.
      if((-bike.lateralPos < -curveOffset || -bike.lateralPos > curveOffset) &&
         transitionTimer == 0) {
        for(int pi = 0; pi < 6; pi++) {
          if(particles[pi][2] <= 0) {
            particles[pi][0] = (screenWidth >> 1) - 4 + (RaceCanvas.nextRandom() & 7);
            particles[pi][1] = screenHeight - 14 + (RaceCanvas.nextRandom() & 0xf) << 8;
            particles[pi][2] = 6 + (pi << 1) << 8;
          } 
        } 
        
        if(bike.speed > 7680) {
          bike.startDelay = 256;
          bike.speed -= 256;
        } 
        
        GameScreen.vibrate(50);
      } 
    } 
  }

  /**
   * Uses the bike's current and previous distance with a 25-unit (6400) margin ahead.
   */
  private boolean hitTest(Bike bike, int objLateral, int objDist, int objWidth, int objDepth) {
    return boundsOverlap(bike.lateralPos, bike.distance, bike.prevDistance,
                         objLateral, objDist, objWidth, objDepth, 6400);
  }
  
  /**
   * Longitudinally true when objDist was crossed between prevDistance + 5120 and distance + 5120,
   * or lies within objDepth of distance + margin. Laterally, the 384-wide box centred on -lateral
   * must overlap objWidth centred on objLateral. Example: lateral 0 against a post at -4272, 312
   * wide, spans -4428..-4116 and misses -192..192.
   */
  private boolean boundsOverlap(int lateral, int distance, int prevDistance, int objLateral, int objDist,
                                int objWidth, int objDepth, int margin) {
    int gap = objDist - (distance + margin);
    if(gap < 0) gap = -gap;
    if((prevDistance + 5120 <= objDist && distance + 5120 >= objDist) || gap < objDepth) {
      int limit = 192;
      if(-lateral + limit > objLateral - (objWidth >> 1) &&
         -lateral - limit < objLateral + (objWidth >> 1)) {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Starts the crash countdown unless the bike is already stopped and restart is false. Only a
   * running bike is moved to newDistance and gets new explosion offsets: x -15..14 and y 0..59 for
   * non-negative random values. restart also zeroes speed. transitionTimer 9216, cameraStart and
   * cameraTarget set the path that drawPlayer follows.
   */
  private void beginRestart(Bike bike, int target, int newDistance, boolean restart) {
    if(!bike.running && !restart) {
      return;
    }
    
    gameHost.sound.playSound(4, 1);
    if(bike.running) {
      bike.distance = newDistance;
    } 
    
    if(restart) {
      bike.speed = 0;
    } 
    
    bike.bump(0);
    transitionTimer = 9216;
    cameraStart = bike.lateralPos;
    cameraTarget = target;
    if(bike.running) {
      explosionFrame = 0;
      for(int index = 0; index < explosionOffsets.length; ++index) {
        explosionOffsets[index][0] = -15 + RaceCanvas.nextRandom() % 30;
        explosionOffsets[index][1] = RaceCanvas.nextRandom() % 60; 
      }
    } 
    
    bike.running = false;
    GameScreen.vibrate(500);
  }

  /**
   * Draws a source rectangle at dstX, dstY after trimming it to the screen. Parts left of or above
   * 0 are cut from the source's left or top, and width past the right edge is cut. A rectangle
   * wholly above, below or right of the screen is skipped. Example: dstX -5 with width 20 draws
   * the source's last 15 columns at x 0.
   */
  public static void drawClipped(Image image, int srcX, int srcY, int srcW, int srcH,
                                 Graphics graphics, int dstX, int dstY) {
    if(dstY + srcH <= 0 || dstY >= screenHeight) {
      return;
    }
    
    if(dstX < 0) {
      srcX -= dstX;
      srcW += dstX;
      dstX = 0;
    } else {
      if(dstX > screenWidth) {
        return;
      }
      if(dstX + srcW > screenWidth) {
        srcW -= dstX + srcW - screenWidth;
        if(srcW <= 0) {
          return;
        }
      }
    }
    
    if(dstY < 0) {
      srcY -= dstY;
      srcH += dstY;
      dstY = 0;
    } else if(srcH > screenHeight) {
      srcH = screenHeight;
    }

    GameScreen.drawSpriteFrame(image, srcX, srcY, srcW, srcH, graphics, dstX, dstY);
  }
}
