// Stand-in for Minecraft's net.minecraft.world.level.block.SkullBlock: a head on the ground, turned in sixteenths.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SkullBlock extends BaseEntityBlock {
    // ROTATION
    public static final IntegerProperty f_56314_ = BlockStateProperties.ROTATION_16;
    private static final VoxelShape SHAPE = m_49796_(4, 0, 4, 12, 8, 12);

    public SkullBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56314_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SkullBlockEntity(pos, state);
    }
}
