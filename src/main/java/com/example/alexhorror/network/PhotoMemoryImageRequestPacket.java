/*
 * Lets a client ask the server for a photo memory's image by id. The server looks the memory up in
 * PhotoMemoryStore for the sender's current level and, if it finds one, answers only that player
 * with a PhotoMemoryImageDataPacket.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.photomemory.PhotoMemoryStore;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class PhotoMemoryImageRequestPacket {
    private final UUID memoryId;

    public PhotoMemoryImageRequestPacket(UUID memoryId) {
        this.memoryId = memoryId;
    }

    public static void encode(PhotoMemoryImageRequestPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.memoryId);
    }

    public static PhotoMemoryImageRequestPacket decode(FriendlyByteBuf buffer) {
        return new PhotoMemoryImageRequestPacket(buffer.m_130259_());
    }

    public static void handle(PhotoMemoryImageRequestPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender, as on a client-side receipt, or a level that is not a ServerLevel
            // ends the handler with no reply.
            Level currentLevel = player != null ? player.m_9236_() : null;
            if (!(currentLevel instanceof ServerLevel level)) {
                return;
            }

            // An unknown id also gets no reply, so the client receives nothing rather than an
            // error.
            PhotoMemoryStore.Memory memory = PhotoMemoryStore.get(level).getMemory(message.memoryId);
            if (memory == null) {
                return;
            }

            // The reply takes its id from the stored memory, not from the request.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PhotoMemoryImageDataPacket(memory.memoryId(), memory.pngBytes()));
        });
        context.setPacketHandled(true);
    }
}
