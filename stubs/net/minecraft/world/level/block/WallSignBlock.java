// Stand-in for Minecraft's net.minecraft.world.level.block.WallSignBlock: a sign hung on the side of a block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallSignBlock extends SignBlock {
    // FACING
    public static final DirectionProperty f_58064_ = BlockStateProperties.f_61374_;

    public WallSignBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_58064_);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return level.m_8055_(pos.m_121945_(state.m_61143_(f_58064_).m_122424_())).m_280296_();
    }
}
