// Stand-in for Minecraft's net.minecraft.util.Mth: the math helpers the code calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    // sin
    public static float m_14031_(float value) {
        return (float) Math.sin(value);
    }

    public static float sin(float value) {
        return m_14031_(value);
    }

    // cos
    public static float m_14089_(float value) {
        return (float) Math.cos(value);
    }

    public static float cos(float value) {
        return m_14089_(value);
    }

    // floor
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    // ceil
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    // clamp(int)
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    // clamp(float)
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    // clamp(double)
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    // wrapDegrees(float): into [-180, 180)
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    // lerp(float)
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    // atan2
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static double atan2(double y, double x) {
        return m_14136_(y, x);
    }
}
