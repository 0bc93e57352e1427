// Stand-in for Nokia's UI API (com.nokia.mid.*) for running the game under MicroEmulator.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {
    private DirectUtils() {
    }

    /**
     * A mutable image filled with argb that keeps per-pixel alpha. MicroEmulator backs mutable
     * images with an opaque BufferedImage in the private field img; it is swapped for an ARGB one.
     * getGraphics makes each Graphics from that field, so drawing goes into the new buffer.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        buffer.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            Field field = J2SEMutableImage.class.getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, buffer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return image;
    }

    /** A DirectGraphics for g; make a new one for every paint. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphicsImpl(g);
    }
}
