// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: building and comparing box shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.m_83299_());
        for (VoxelShape other : others) {
            boxes.addAll(other.m_83299_());
        }
        return new VoxelShape(boxes);
    }

    // create(aabb)
    public static VoxelShape m_83064_(AABB box) {
        return new VoxelShape(List.of(box));
    }

    // joinIsNotEmpty: whether op(a, b) holds anywhere, tested on every cell cut by the boxes' edges
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.m_82701_(false, false)) {
            return true;
        }
        double[] xs = cuts(a, b, Direction.Axis.X);
        double[] ys = cuts(a, b, Direction.Axis.Y);
        double[] zs = cuts(a, b, Direction.Axis.Z);
        for (int i = 0; i + 1 < xs.length; i++) {
            double x = (xs[i] + xs[i + 1]) / 2.0;
            for (int j = 0; j + 1 < ys.length; j++) {
                double y = (ys[j] + ys[j + 1]) / 2.0;
                for (int k = 0; k + 1 < zs.length; k++) {
                    double z = (zs[k] + zs[k + 1]) / 2.0;
                    if (op.m_82701_(a.contains(x, y, z), b.contains(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double[] cuts(VoxelShape a, VoxelShape b, Direction.Axis axis) {
        TreeSet<Double> cuts = new TreeSet<>();
        for (VoxelShape shape : new VoxelShape[]{a, b}) {
            for (AABB box : shape.m_83299_()) {
                cuts.add(VoxelShape.low(box, axis));
                cuts.add(VoxelShape.high(box, axis));
            }
        }
        return cuts.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
