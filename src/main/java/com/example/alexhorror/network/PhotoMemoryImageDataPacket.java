/*
 * Sends a stored photo memory's PNG bytes, keyed by memory id, from the server to a client, where
 * PhotoMemoryClient.receiveMemoryImage takes them; PhotoMemoryImageRequestPacket is what triggers
 * it.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.PhotoMemoryClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class PhotoMemoryImageDataPacket {
    /**
     * 256 × 1024 = 262,144 bytes. decode rejects any larger or negative length before allocating,
     * so a bad length cannot force a huge array.
     */
    private static final int MAX_BYTES = 256 * 1024;

    private final UUID memoryId;
    private final byte[] pngBytes;

    public PhotoMemoryImageDataPacket(UUID memoryId, byte[] pngBytes) {
        this.memoryId = memoryId;
        this.pngBytes = pngBytes;
    }

    public static void encode(PhotoMemoryImageDataPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.memoryId);
        // The length prefix tells decode how many bytes to read. Senders must keep images at or
        // below MAX_BYTES, because encode writes any length but decode throws
        // IllegalArgumentException above it.
        buffer.m_130130_(message.pngBytes.length);
        buffer.writeBytes(message.pngBytes);
    }

    public static PhotoMemoryImageDataPacket decode(FriendlyByteBuf buffer) {
        UUID memoryId = buffer.m_130259_();
        int length = buffer.m_130242_();
        if (length < 0 || length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid Photo Memory image size: " + length);
        }

        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new PhotoMemoryImageDataPacket(memoryId, bytes);
    }

    public static void handle(PhotoMemoryImageDataPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PhotoMemoryClient.receiveMemoryImage(message.memoryId, message.pngBytes)));
        context.setPacketHandled(true);
    }
}
