/*
 * Holds an unmodifiable copy of pixel coordinates, so the caller's set can change freely.
 */
package com.example.alexhorror.client.render;

import java.util.Set;

public record EyeMask(Set<EyeMask.Pixel> pixels) {
    public EyeMask {
        pixels = Set.copyOf(pixels);
    }

    public record Pixel(int x, int y) {
    }
}
