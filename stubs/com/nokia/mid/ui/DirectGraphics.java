// Stand-in for Nokia's UI API (com.nokia.mid.*) for running the game under MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * The drawing calls the game makes beyond MIDP Graphics. Colours are 0xAARRGGBB.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_90 = 90;
    int ROTATE_270 = 270;

    /** 16-bit pixels 0xARGB, four bits per channel. */
    int TYPE_USHORT_4444_ARGB = 4444;
    /** 16-bit pixels 0x0RGB, four bits per channel. */
    int TYPE_USHORT_444_RGB = 444;

    void setARGBColor(int argb);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    int getNativePixelFormat();
}
