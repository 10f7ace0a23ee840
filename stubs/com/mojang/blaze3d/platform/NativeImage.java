// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: an in-memory ABGR pixel buffer read from and written to PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.m_84988_(x, y, swapRedBlue(read.getRGB(x, y)));
            }
        }
        return image;
    }

    public int m_84982_() {
        return this.width;
    }

    public int m_85084_() {
        return this.height;
    }

    public int m_84985_(int x, int y) {
        return this.pixels[this.index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        this.pixels[this.index(x, y)] = abgr;
    }

    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                out.setRGB(x, y, swapRedBlue(this.m_84985_(x, y)));
            }
        }
        if (!ImageIO.write(out, "png", path.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + this.width + "x" + this.height);
        }
        return y * this.width + x;
    }

    // ABGR <-> ARGB: red and blue trade places, alpha and green stay.
    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >> 16) & 0xFF);
    }
}
