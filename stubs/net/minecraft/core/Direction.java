// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces with their axis, step and yaw.
package net.minecraft.core;

import net.minecraft.util.Mth;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum Direction {
    DOWN(0, 1, -1, "down", Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    // get3DDataValue
    public int m_122411_() {
        return data3d;
    }

    // getOpposite
    public Direction m_122424_() {
        return values()[oppositeIndex];
    }

    public Direction getOpposite() {
        return m_122424_();
    }

    // getClockWise (around Y)
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    // getCounterClockWise (around Y)
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    // getStepX
    public int m_122429_() {
        return normal.m_123341_();
    }

    // getStepY
    public int m_122430_() {
        return normal.m_123342_();
    }

    // getStepZ
    public int m_122431_() {
        return normal.m_123343_();
    }

    // getAxis
    public Axis m_122434_() {
        return axis;
    }

    // toYRot
    public float m_122435_() {
        return (float) ((data2d & 3) * 90);
    }

    // getNormal
    public Vec3i m_122436_() {
        return normal;
    }

    // from2DDataValue
    public static Direction m_122407_(int value) {
        return BY_2D[Math.abs(value % 4)];
    }

    // fromYRot
    public static Direction m_122364_(double yRot) {
        return m_122407_(Mth.m_14107_(yRot / 90.0D + 0.5D) & 3);
    }

    public static Direction fromYRot(double yRot) {
        return m_122364_(yRot);
    }

    // getNearest(x, y, z)
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.normal.m_123341_() + y * d.normal.m_123342_() + z * d.normal.m_123343_();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements Predicate<Direction> {
        X("x"),
        Y("y"),
        Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        // isVertical
        public boolean m_122478_() {
            return this == Y;
        }

        // isHorizontal
        public boolean m_122479_() {
            return this != Y;
        }

        @Override
        public boolean test(Direction d) {
            return d != null && d.m_122434_() == this;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = Arrays.asList(faces);
        }

        @Override
        public boolean test(Direction d) {
            return d != null && faces.contains(d);
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
