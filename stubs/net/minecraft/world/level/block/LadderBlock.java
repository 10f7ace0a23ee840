// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: a ladder hung on the side of a block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LadderBlock extends Block {
    // FACING
    public static final DirectionProperty f_54337_ = BlockStateProperties.f_61374_;

    public LadderBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING is declared here; the real ladder also has WATERLOGGED.
        builder.m_61104_(f_54337_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return panel(state.m_61143_(f_54337_).m_122424_(), 3);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return hangsOnSturdy(level, pos, state.m_61143_(f_54337_));
    }
}
