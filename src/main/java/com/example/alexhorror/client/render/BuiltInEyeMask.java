/*
 * Two preset eye masks given as pixel coordinates. ALEX_2X1 marks two 2×1 pairs on row 12, and
 * PLAYER_2X2 adds row 13 to make two 2×2 blocks.
 */
package com.example.alexhorror.client.render;

import java.util.Set;

public enum BuiltInEyeMask {
    ALEX_2X1(new EyeMask(Set.of(
            new EyeMask.Pixel(9, 12),
            new EyeMask.Pixel(10, 12),
            new EyeMask.Pixel(13, 12),
            new EyeMask.Pixel(14, 12)
    ))),
    PLAYER_2X2(new EyeMask(Set.of(
            new EyeMask.Pixel(9, 12),
            new EyeMask.Pixel(10, 12),
            new EyeMask.Pixel(9, 13),
            new EyeMask.Pixel(10, 13),
            new EyeMask.Pixel(13, 12),
            new EyeMask.Pixel(14, 12),
            new EyeMask.Pixel(13, 13),
            new EyeMask.Pixel(14, 13)
    )));

    private final EyeMask mask;

    BuiltInEyeMask(EyeMask mask) {
        this.mask = mask;
    }

    public EyeMask mask() {
        return mask;
    }
}
