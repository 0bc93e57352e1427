/*
 * Draws a perspective road surface from one of three 96×96 tiles, which are loaded once into
 * static arrays shared by all instances. The constructor copies the chosen tile (surface 1 to 3)
 * into a short pixel array; drawTile samples it into a shared 176×88 buffer and draws the whole
 * buffer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadRenderer {

    private static Image[] surfaceTiles;
    private static Image surfaceBuffer;
    private static short[] surfacePixels;
    private static short[] outputPixels;

    private int scrollPhase = 0;

    public RoadRenderer(int surface) {
        if (surfaceTiles == null) {
            surfaceTiles = new Image[3];
            for (int i = 0; i < surfaceTiles.length; i++) {
                surfaceTiles[i] = GameScreen.loadImage("c" + (i + 1));
            }

            surfaceBuffer = Image.createImage(surfaceTiles[0].getWidth(), surfaceTiles[0].getHeight());
            surfacePixels = new short[surfaceTiles[0].getWidth() * surfaceTiles[0].getHeight()];
            outputPixels = new short[176 * 88];
        }

        // here we draw a surface to image and then access its pixels.
        Graphics g = surfaceBuffer.getGraphics();
        g.drawImage(surfaceTiles[surface - 1], 0, 0, Graphics.LEFT | Graphics.TOP);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.getPixels(surfacePixels, 0, 96, 0, 0, 96, 96, dg.getNativePixelFormat());
    }

    // Draws the surface in perspective. Each call fills every other pixel of every
    // other row, cycling through the four interleaved positions frame by frame.
    public void drawTile(DirectGraphics g, int dstX, int dstY, int dstW, int startRow, int width, int endRow, int tileX, int tileY) {
        // tileY rows and tileX columns shift the sampling start; indices wrap at 9216 = 96 × 96.
        int sourceIndex = tileY * 96 + (tileX % 96);
        // Phases 0 to 3 give offsets (0,0), (1,0), (0,1) and (1,1); pixels not written keep
        // earlier frames' values, since the full buffer is drawn.
        int col = scrollPhase & 1;
        int row = ((scrollPhase >> 1) & 1);

        int targetIndex = (startRow + row) * width + col;
        // (col − 88) << 4 starts x in 16-fold fixed point, and each sample adds 32, which is two
        // pixels.
        int fixedX = col - 88 << 4;
        int depth = row;

        for (int y = startRow; y < endRow; y += 2) {
            // The source row is depth × 16 / (88 − depth): depth 0 gives row 0 and depth 44 gives
            // row 16, so source rows step faster as depth grows.
            int sourceRowOffset = (depth << 4) / (88 - depth) % 96 * 96;
            for (int x = 0; x < width; x += 2) {
                outputPixels[targetIndex] = surfacePixels[(sourceRowOffset + fixedX / (88 - depth) % 96 + sourceIndex) % 9216];
                targetIndex += 2;
                fixedX += 32;
            }
            fixedX = col - 88 << 4;
            depth += 2;
            // The inner loop already advanced one width; adding another skips the row that belongs
            // to the other phases.
            targetIndex += width;
        }

        g.drawPixels(outputPixels, false, 0, 176, dstX, dstY, 176, 88, 0, g.getNativePixelFormat());
        scrollPhase++;
    }
}
