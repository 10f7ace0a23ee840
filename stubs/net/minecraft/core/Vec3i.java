// Stand-in for Minecraft's net.minecraft.core.Vec3i: an immutable integer 3-vector.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // getX
    public int m_123341_() {
        return x;
    }

    // getY
    public int m_123342_() {
        return y;
    }

    // getZ
    public int m_123343_() {
        return z;
    }

    protected Vec3i m_142451_(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i m_142448_(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i m_142443_(int z) {
        this.z = z;
        return this;
    }

    // distSqr
    public double m_123331_(Vec3i other) {
        double dx = x - other.m_123341_();
        double dy = y - other.m_123342_();
        double dz = z - other.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    // closerThan
    public boolean m_123314_(Vec3i other, double distance) {
        return m_123331_(other) < distance * distance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.m_123341_() == x && v.m_123342_() == y && v.m_123343_() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.m_123342_()) {
            return y - other.m_123342_();
        }
        if (z != other.m_123343_()) {
            return z - other.m_123343_();
        }
        return x - other.m_123341_();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public int getX() {
        return m_123341_();
    }

    public int getY() {
        return m_123342_();
    }

    public int getZ() {
        return m_123343_();
    }
}
