// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block-local shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private static final double EPSILON = 1.0E-7;
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    // toAabbs
    public List<AABB> m_83299_() {
        return boxes;
    }

    // isEmpty
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public boolean isEmpty() {
        return m_83281_();
    }

    // move
    public VoxelShape m_83216_(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.m_82386_(dx, dy, dz)).toList());
    }

    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            min = Math.min(min, low(box, axis));
        }
        return min;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, high(box, axis));
        }
        return max;
    }

    // Whether one box fills the whole block space.
    public boolean isFullBlock() {
        for (AABB box : boxes) {
            boolean full = true;
            for (Direction.Axis axis : Direction.Axis.values()) {
                if (low(box, axis) > EPSILON || high(box, axis) < 1.0 - EPSILON) {
                    full = false;
                }
            }
            if (full) {
                return true;
            }
        }
        return false;
    }

    // Whether one box fills the whole unit face on the given side.
    public boolean coversFace(Direction face) {
        Direction.Axis axis = face.m_122434_();
        boolean positive = face.m_122429_() + face.m_122430_() + face.m_122431_() > 0;
        for (AABB box : boxes) {
            boolean touches = positive ? high(box, axis) >= 1.0 - EPSILON : low(box, axis) <= EPSILON;
            if (!touches) {
                continue;
            }
            boolean covers = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && (low(box, other) > EPSILON || high(box, other) < 1.0 - EPSILON)) {
                    covers = false;
                }
            }
            if (covers) {
                return true;
            }
        }
        return false;
    }

    static double low(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.f_82288_;
            case Y -> box.f_82289_;
            case Z -> box.f_82290_;
        };
    }

    static double high(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.f_82291_;
            case Y -> box.f_82292_;
            case Z -> box.f_82293_;
        };
    }

    boolean contains(double x, double y, double z) {
        for (AABB box : boxes) {
            if (x > box.f_82288_ && x < box.f_82291_ && y > box.f_82289_ && y < box.f_82292_
                    && z > box.f_82290_ && z < box.f_82293_) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
