// Stand-in for Minecraft's net.minecraft.world.level.block.FenceBlock: a fence, kept as its post (one and a half blocks tall).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    private static final VoxelShape SHAPE = m_49796_(6, 0, 6, 10, 24, 10);

    public FenceBlock(Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
