// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: per-position data of a block, saved as NBT.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockEntity {
    private final BlockEntityType<?> type;
    // level
    @Nullable
    protected Level f_58857_;
    // worldPosition
    protected final BlockPos f_58858_;
    private BlockState blockState;
    @Nullable
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    // getType
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    // setLevel
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    // getBlockState
    public BlockState m_58900_() {
        return blockState;
    }

    // setChanged: the host keeps every block entity in memory, so there is nothing to mark
    public void m_6596_() {
    }

    // load
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) {
            this.persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
    }

    // saveAdditional
    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
    }

    // saveWithoutMetadata
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    // saveWithFullMetadata: the data plus type id and position
    public CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        if (id != null) {
            tag.m_128359_("id", id.toString());
        }
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    // getUpdateTag
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    // getUpdatePacket
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    // Forge: the client side receives the update packet
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            m_142466_(tag);
        }
    }

    // Forge: data other mods keep on this block entity
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }
}
