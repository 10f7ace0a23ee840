// Stand-in for Minecraft's net.minecraft.world.level.block.WallBlock: a wall, kept as its post (one and a half blocks tall).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends Block {
    private static final VoxelShape SHAPE = m_49796_(4, 0, 4, 12, 24, 12);

    public WallBlock(Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
