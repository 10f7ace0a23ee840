// Stand-in for Minecraft's net.minecraft.world.phys.AABB: axis-aligned box with real geometry.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    // The unit cube of one block.
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public AABB m_82363_(double dx, double dy, double dz) {
        double minX = f_82288_, minY = f_82289_, minZ = f_82290_, maxX = f_82291_, maxY = f_82292_, maxZ = f_82293_;
        if (dx < 0) minX += dx; else maxX += dx;
        if (dy < 0) minY += dy; else maxY += dy;
        if (dz < 0) minZ += dz; else maxZ += dz;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(f_82288_ - dx, f_82289_ - dy, f_82290_ - dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    public AABB m_82400_(double d) {
        return m_82377_(d, d, d);
    }

    public AABB inflate(double d) {
        return m_82400_(d);
    }

    // deflate
    public AABB m_82406_(double d) {
        return m_82400_(-d);
    }

    public AABB m_82383_(Vec3 v) {
        return m_82386_(v.x, v.y, v.z);
    }

    public AABB move(Vec3 v) {
        return m_82383_(v);
    }

    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(f_82288_ + dx, f_82289_ + dy, f_82290_ + dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_
                && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    public boolean m_82390_(Vec3 v) {
        return v.x >= f_82288_ && v.x < f_82291_ && v.y >= f_82289_ && v.y < f_82292_ && v.z >= f_82290_ && v.z < f_82293_;
    }

    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double t = clipFraction(from, to);
        return t < 0 ? Optional.empty() : Optional.of(from.m_165921_(to, t));
    }

    // Host helper: fraction along from->to where the segment enters this box (0 if it starts inside), or -1.
    public double clipFraction(Vec3 from, Vec3 to) {
        double tMin = 0.0, tMax = 1.0;
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {f_82288_, f_82289_, f_82290_};
        double[] max = {f_82291_, f_82292_, f_82293_};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return -1;
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1;
        }
        return tMin;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
                && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
