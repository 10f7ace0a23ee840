/*
 * Holds an optional memory UUID for a frame and saves it under "MemoryId". The same save data
 * doubles as the client sync payload, so the client ends up with the server's id.
 */
package com.example.alexhorror.photomemory;

import com.example.alexhorror.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class PhotoFrameBlockEntity extends BlockEntity {
    @Nullable
    private UUID memoryId;

    public PhotoFrameBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ModBlockEntities.PHOTO_FRAME.get(), pos, state);
    }

    @Nullable
    public UUID memoryId() {
        return this.memoryId;
    }

    /**
     * m_6596_ marks the entity changed. The block update with flag 3 is sent only when a level is
     * attached, so an id set before that is only stored.
     */
    public void setMemoryId(@Nullable UUID memoryId) {
        this.memoryId = memoryId;
        m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // A null id writes no key, and loading turns a missing key back into null, so a cleared id
        // stays cleared after a reload.
        if (this.memoryId != null) {
            tag.m_128362_("MemoryId", this.memoryId);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.memoryId = tag.m_128403_("MemoryId") ? tag.m_128342_("MemoryId") : null;
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // A packet without a tag loads an empty one, which resets memoryId to null.
        this.m_142466_(tag != null ? tag : new CompoundTag());
    }

    @Override
    public Packet m_58483_() {
        return this.getUpdatePacket();
    }
}
