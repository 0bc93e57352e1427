// Stand-in for Nokia's UI API (com.nokia.mid.*) for running the game under MicroEmulator.
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * DirectGraphics on a MicroEmulator Graphics (the paint Graphics or a mutable image's). It draws
 * through the AWT Graphics2D behind it, whose transform holds the translation, and reads pixels
 * back from the BufferedImage that Graphics2D draws into. All state stays in the Graphics.
 */
class DirectGraphicsImpl implements DirectGraphics {
    private final J2SEDisplayGraphics g;
    private final Graphics2D awt;

    DirectGraphicsImpl(Graphics g) {
        this.g = (J2SEDisplayGraphics) g;
        this.awt = this.g.getGraphics();
    }

    public void setARGBColor(int argb) {
        // setColor keeps getColor right; the AWT colour then adds the alpha for the fills that
        // follow, until the next Graphics.setColor makes it opaque again.
        g.setColor(argb & 0xFFFFFF);
        awt.setColor(new Color(argb, true));
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argb);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        int[] xs = new int[nPoints];
        int[] ys = new int[nPoints];
        System.arraycopy(xPoints, xOffset, xs, 0, nPoints);
        System.arraycopy(yPoints, yOffset, ys, 0, nPoints);
        Color old = awt.getColor();
        awt.setColor(new Color(argb, true));
        awt.fillPolygon(xs, ys, nPoints);
        awt.setColor(old);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int w = img.getWidth();
        int h = img.getHeight();
        int rotation = manipulation & ~FLIP_HORIZONTAL;

        // Maps image coordinates to the transformed image, whose top-left corner is at 0,0.
        // Rotation is counter-clockwise and comes before the flip.
        AffineTransform t = new AffineTransform();
        int tw = w;
        int th = h;
        if (rotation == ROTATE_90) {
            t = new AffineTransform(0, -1, 1, 0, 0, w);
            tw = h;
            th = w;
        } else if (rotation == 180) {
            t = new AffineTransform(-1, 0, 0, -1, w, h);
        } else if (rotation == ROTATE_270) {
            t = new AffineTransform(0, 1, -1, 0, h, 0);
            tw = h;
            th = w;
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            t.preConcatenate(new AffineTransform(-1, 0, 0, 1, tw, 0));
        }

        // The anchor applies to the transformed image.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= tw / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= tw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= th / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= th;
        }
        t.preConcatenate(AffineTransform.getTranslateInstance(x, y));

        java.awt.Image source;
        if (img.isMutable()) {
            source = ((J2SEMutableImage) img).getImage();
        } else {
            source = ((J2SEImmutableImage) img).getImage();
        }
        awt.drawImage(source, t, null);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        AffineTransform t = awt.getTransform();
        int[] argb = new int[width * height];
        surface().getRGB(x + (int) t.getTranslateX(), y + (int) t.getTranslateY(), width, height,
                argb, 0, width);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                int v = ((p >> 12) & 0xF00) | ((p >> 8) & 0xF0) | ((p >> 4) & 0xF);
                if (format == TYPE_USHORT_4444_ARGB) {
                    v |= (p >>> 16) & 0xF000;
                }
                pixels[offset + row * scanlength + col] = (short) v;
            }
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // 4444 pixels keep their alpha when it is asked for or when the surface has alpha (a
        // DirectUtils image); otherwise they are opaque.
        boolean alpha = format == TYPE_USHORT_4444_ARGB
                && (transparency || surface().getColorModel().hasAlpha());
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int v = pixels[offset + row * scanlength + col];
                int p = ((v & 0xF00) << 12) | ((v & 0xF0) << 8) | ((v & 0xF) << 4);
                p |= p >> 4;
                p |= alpha ? ((v >> 12) & 0xF) * 0x11000000 : 0xFF000000;
                argb[row * width + col] = p;
            }
        }
        BufferedImage block = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        block.setRGB(0, 0, width, height, argb, 0, width);

        // Without transparency the pixels replace what is there, alpha included; with it they
        // are composited over it.
        Composite old = awt.getComposite();
        if (!transparency) {
            awt.setComposite(AlphaComposite.Src);
        }
        awt.drawImage(block, x, y, null);
        awt.setComposite(old);
    }

    public int getNativePixelFormat() {
        return TYPE_USHORT_444_RGB;
    }

    /** The image this Graphics draws into: the screen buffer during paint, else the image's buffer. */
    private BufferedImage surface() {
        return (BufferedImage) ((J2SEMutableImage) g.getImage()).getImage();
    }
}
