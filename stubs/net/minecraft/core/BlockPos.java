// Stand-in for Minecraft's net.minecraft.core.BlockPos: an immutable block position (plus its mutable variant).
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    // ZERO
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    // containing(x, y, z)
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public static BlockPos containing(double x, double y, double z) {
        return m_274561_(x, y, z);
    }

    // containing(position)
    public static BlockPos m_274446_(Vec3 position) {
        return m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public static BlockPos containing(Vec3 position) {
        return m_274446_(position);
    }

    private static long pack(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_SHIFT;
    }

    // asLong
    public long m_121878_() {
        return pack(m_123341_(), m_123342_(), m_123343_());
    }

    // of(long)
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    // offset(dx, dy, dz)
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    // above
    public BlockPos m_7494_() {
        return m_121945_(Direction.UP);
    }

    public BlockPos m_6630_(int n) {
        return m_5484_(Direction.UP, n);
    }

    // below
    public BlockPos m_7495_() {
        return m_121945_(Direction.DOWN);
    }

    public BlockPos m_6625_(int n) {
        return m_5484_(Direction.DOWN, n);
    }

    // north
    public BlockPos m_122012_() {
        return m_121945_(Direction.NORTH);
    }

    public BlockPos m_122013_(int n) {
        return m_5484_(Direction.NORTH, n);
    }

    // south
    public BlockPos m_122019_() {
        return m_121945_(Direction.SOUTH);
    }

    public BlockPos m_122020_(int n) {
        return m_5484_(Direction.SOUTH, n);
    }

    // west
    public BlockPos m_122024_() {
        return m_121945_(Direction.WEST);
    }

    public BlockPos m_122025_(int n) {
        return m_5484_(Direction.WEST, n);
    }

    // east
    public BlockPos m_122029_() {
        return m_121945_(Direction.EAST);
    }

    public BlockPos m_122030_(int n) {
        return m_5484_(Direction.EAST, n);
    }

    // relative(direction)
    public BlockPos m_121945_(Direction d) {
        return m_5484_(d, 1);
    }

    // relative(direction, n)
    public BlockPos m_5484_(Direction d, int n) {
        return n == 0 ? this : m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    // immutable
    public BlockPos m_7949_() {
        return this;
    }

    // betweenClosed(a, b): each position in the box once, as fresh immutable positions
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int minX = Math.min(a.m_123341_(), b.m_123341_());
        int minY = Math.min(a.m_123342_(), b.m_123342_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_());
        int sizeX = Math.abs(a.m_123341_() - b.m_123341_()) + 1;
        int sizeY = Math.abs(a.m_123342_() - b.m_123342_()) + 1;
        int sizeZ = Math.abs(a.m_123343_() - b.m_123343_()) + 1;
        long total = (long) sizeX * sizeY * sizeZ;
        return () -> new Iterator<>() {
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) {
                    throw new NoSuchElementException();
                }
                int x = (int) (index % sizeX);
                int y = (int) ((index / sizeX) % sizeY);
                int z = (int) (index / sizeX / sizeY);
                index++;
                return new BlockPos(minX + x, minY + y, minZ + z);
            }
        };
    }

    // Mojang names used by a few mod files
    public BlockPos offset(int dx, int dy, int dz) {
        return m_7918_(dx, dy, dz);
    }

    public BlockPos above() {
        return m_7494_();
    }

    public BlockPos above(int n) {
        return m_6630_(n);
    }

    public BlockPos below() {
        return m_7495_();
    }

    public BlockPos below(int n) {
        return m_6625_(n);
    }

    public BlockPos relative(Direction d, int n) {
        return m_5484_(d, n);
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        // set(x, y, z)
        public MutableBlockPos m_122178_(int x, int y, int z) {
            m_142451_(x);
            m_142448_(y);
            m_142443_(z);
            return this;
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public BlockPos m_5484_(Direction d, int n) {
            return new BlockPos(m_123341_() + d.m_122429_() * n, m_123342_() + d.m_122430_() * n, m_123343_() + d.m_122431_() * n);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(this);
        }
    }
}
