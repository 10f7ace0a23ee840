// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: how two shapes are combined.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    // AND
    BooleanOp f_82689_ = (first, second) -> first && second;

    // apply
    boolean m_82701_(boolean first, boolean second);
}
