// Stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock: a thin carpet lying on the block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CarpetBlock extends Block {
    private static final VoxelShape SHAPE = m_49796_(0, 0, 0, 16, 1, 16);

    public CarpetBlock(Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return !level.m_8055_(pos.m_7495_()).m_60795_();
    }
}
