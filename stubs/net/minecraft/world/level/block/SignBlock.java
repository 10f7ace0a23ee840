// Stand-in for Minecraft's net.minecraft.world.level.block.SignBlock: base of signs, which carry a sign block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SignBlock extends BaseEntityBlock {
    protected SignBlock(Properties properties) {
        super(properties.noCollision());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SignBlockEntity(pos, state);
    }
}
