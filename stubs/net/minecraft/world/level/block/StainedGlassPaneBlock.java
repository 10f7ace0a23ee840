// Stand-in for Minecraft's net.minecraft.world.level.block.StainedGlassPaneBlock: a coloured glass pane, kept as its middle post.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StainedGlassPaneBlock extends Block {
    private static final VoxelShape SHAPE = m_49796_(7, 0, 7, 9, 16, 9);

    public StainedGlassPaneBlock(Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
