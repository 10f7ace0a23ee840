// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock: a flower growing on dirt or grass.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class FlowerBlock extends Block {
    public FlowerBlock(Properties properties) {
        super(properties.noCollision());
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_60713_(Blocks.f_50440_) || below.m_60713_(Blocks.f_50493_) || below.m_60713_(Blocks.f_50546_)
                || below.m_60713_(Blocks.f_152549_) || below.m_60713_(Blocks.f_220864_);
    }
}
