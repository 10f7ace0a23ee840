// Stand-in for Minecraft's net.minecraft.world.level.block.GlassBlock: a clear glass block; sight passes through it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GlassBlock extends Block {
    public GlassBlock(Properties properties) {
        super(properties);
    }

    // getVisualShape: glass does not block sight
    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }
}
