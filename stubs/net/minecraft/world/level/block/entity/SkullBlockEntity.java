// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SkullBlockEntity: a head block and the player it shows.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import standin.HostLog;

public class SkullBlockEntity extends BlockEntity {
    @Nullable
    private CompoundTag owner;

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SKULL, pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("SkullOwner")) {
            owner = tag.m_128469_("SkullOwner").m_6426_();
            HostLog.print("skull", f_58858_.m_123341_() + " " + f_58858_.m_123342_() + " " + f_58858_.m_123343_()
                    + " owner " + owner.m_128461_("Name"));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) {
            tag.m_128365_("SkullOwner", owner.m_6426_());
        }
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }
}
