// Stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock: a gate that blocks when closed and lets through when open.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    // OPEN
    public static final BooleanProperty f_53341_ = BlockStateProperties.OPEN;
    private static final VoxelShape ACROSS_Z = m_49796_(0, 0, 6, 16, 24, 10);
    private static final VoxelShape ACROSS_X = m_49796_(6, 0, 0, 10, 24, 16);

    public FenceGateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, f_53341_);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.m_61143_(f_53341_)) {
            return Shapes.empty();
        }
        return state.m_61143_(f_54117_).m_122434_() == Direction.Axis.Z ? ACROSS_Z : ACROSS_X;
    }
}
