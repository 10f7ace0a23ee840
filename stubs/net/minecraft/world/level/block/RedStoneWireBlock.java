// Stand-in for Minecraft's net.minecraft.world.level.block.RedStoneWireBlock: redstone dust lying on a sturdy block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class RedStoneWireBlock extends Block {
    public RedStoneWireBlock(Properties properties) {
        super(properties.noCollision());
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return standsOnSturdy(level, pos);
    }
}
