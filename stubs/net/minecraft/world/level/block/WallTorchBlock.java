// Stand-in for Minecraft's net.minecraft.world.level.block.WallTorchBlock: a torch fixed to the side of a block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallTorchBlock extends TorchBlock {
    // FACING
    public static final DirectionProperty f_58119_ = BlockStateProperties.f_61374_;

    public WallTorchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_58119_);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return hangsOnSturdy(level, pos, state.m_61143_(f_58119_));
    }
}
