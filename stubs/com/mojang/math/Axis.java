// Stand-in for Mojang's com.mojang.math.Axis: makes joml rotations about a unit axis.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    // XP
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);

    // rotation(radians)
    Quaternionf m_252961_(float radians);

    // rotationDegrees
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180.0F));
    }
}
