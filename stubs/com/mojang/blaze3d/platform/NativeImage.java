// Stand-in for Minecraft's NativeImage: decodes an image (ImageIO) and gives its pixels packed as ABGR.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] abgr;

    private NativeImage(int width, int height, int[] abgr) {
        this.width = width;
        this.height = height;
        this.abgr = abgr;
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Not a readable image");
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            pixels[i] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
        }
        return new NativeImage(width, height, pixels);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the " + width + " x " + height + " image");
        }
        return abgr[y * width + x];
    }

    /**
     * Frees nothing, as the pixels are a Java array; Minecraft's NativeImage releases native
     * memory here.
     */
    @Override
    public void close() {
    }
}
