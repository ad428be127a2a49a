// Stand-in for blaze3d's com.mojang.blaze3d.platform.NativeImage: an ARGB pixel grid, read from PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The clear flag is ignored, because a Java array always starts zeroed; the real image leaves
     * its memory uninitialised unless clear is true.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not an image");
        }
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    public int getPixel(int x, int y) {
        check(x, y);
        return pixels[x + y * width];
    }

    public void setPixel(int x, int y, int argb) {
        check(x, y);
        pixels[x + y * width] = argb;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
