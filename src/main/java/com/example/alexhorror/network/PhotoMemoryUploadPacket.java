/*
 * Carries a PNG image from a client to the server as the answer to a capture request, keyed by
 * that request's id, and hands it with the sending player to
 * PhotoMemoryController.receiveCaptureUpload.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.PhotoMemoryController;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class PhotoMemoryUploadPacket {
    /**
     * This is the same 262,144-byte cap as in PhotoMemoryImageDataPacket and is checked in decode
     * before the array is allocated. A length of 0 passes and yields an empty array.
     */
    private static final int MAX_BYTES = 256 * 1024;

    private final UUID captureRequestId;
    private final byte[] pngBytes;

    public PhotoMemoryUploadPacket(UUID captureRequestId, byte[] pngBytes) {
        this.captureRequestId = captureRequestId;
        this.pngBytes = pngBytes;
    }

    public static void encode(PhotoMemoryUploadPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.captureRequestId);
        buffer.m_130130_(message.pngBytes.length);
        buffer.writeBytes(message.pngBytes);
    }

    public static PhotoMemoryUploadPacket decode(FriendlyByteBuf buffer) {
        UUID captureRequestId = buffer.m_130259_();
        int length = buffer.m_130242_();
        if (length < 0 || length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid Photo Memory upload size: " + length);
        }

        byte[] bytes = new byte[length];
        // readBytes fills the whole array, so the buffer must still hold at least length bytes
        // after the prefix, or Netty throws.
        buffer.readBytes(bytes);
        return new PhotoMemoryUploadPacket(captureRequestId, bytes);
    }

    public static void handle(PhotoMemoryUploadPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Only a server-side receipt has a sender, so uploads arriving on any other side are
            // dropped.
            if (sender != null) {
                PhotoMemoryController.receiveCaptureUpload(sender, message.captureRequestId, message.pngBytes);
            }
        });
        context.setPacketHandled(true);
    }
}
