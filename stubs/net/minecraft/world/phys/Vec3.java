// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0.0, 0.0, 0.0);
    public static final Vec3 ZERO = f_82478_;

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Unit look vector for a pitch (xRot) and yaw (yRot) in degrees.
    public static Vec3 m_82498_(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    public static Vec3 atCenterOf(Vec3i pos) {
        return m_82512_(pos);
    }

    public static Vec3 m_82528_(Vec3i pos) {
        return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return m_82539_(pos);
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return m_82520_(dx, dy, dz);
    }

    public Vec3 m_82549_(Vec3 other) {
        return m_82520_(other.x, other.y, other.z);
    }

    public Vec3 add(Vec3 other) {
        return m_82549_(other);
    }

    public Vec3 m_82546_(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public Vec3 subtract(Vec3 other) {
        return m_82546_(other);
    }

    public double m_82526_(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double dot(Vec3 other) {
        return m_82526_(other);
    }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public Vec3 normalize() {
        return m_82541_();
    }

    public Vec3 m_82542_(double fx, double fy, double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return m_82542_(fx, fy, fz);
    }

    public Vec3 m_82490_(double factor) {
        return m_82542_(factor, factor, factor);
    }

    public Vec3 scale(double factor) {
        return m_82490_(factor);
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public double length() {
        return m_82553_();
    }

    public double m_82556_() {
        return x * x + y * y + z * z;
    }

    public double lengthSqr() {
        return m_82556_();
    }

    public double m_82557_(Vec3 other) {
        double dx = other.x - x;
        double dy = other.y - y;
        double dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 other) {
        return m_82557_(other);
    }

    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }

    public double distanceTo(Vec3 other) {
        return m_82554_(other);
    }

    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta);
    }

    public double m_165924_() {
        return Math.sqrt(horizontalDistanceSqr());
    }

    public double horizontalDistanceSqr() {
        return x * x + z * z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
