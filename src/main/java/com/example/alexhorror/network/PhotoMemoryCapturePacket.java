/*
 * Asks a client to capture a photo memory: the packet carries an observer entity id and a request
 * id, and on the client it calls PhotoMemoryClient.requestCapture with both.
 * PhotoMemoryUploadPacket carries a request id of the same type back to
 * PhotoMemoryController.receiveCaptureUpload on the server.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.PhotoMemoryClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class PhotoMemoryCapturePacket {
    private final int observerEntityId;
    private final UUID captureRequestId;

    public PhotoMemoryCapturePacket(int observerEntityId, UUID captureRequestId) {
        this.observerEntityId = observerEntityId;
        this.captureRequestId = captureRequestId;
    }

    public static void encode(PhotoMemoryCapturePacket message, FriendlyByteBuf buffer) {
        // The int and the UUID are written in this order and read back in the same order in
        // decode. Java evaluates constructor arguments left to right, which keeps them aligned.
        buffer.m_130130_(message.observerEntityId);
        buffer.m_130077_(message.captureRequestId);
    }

    public static PhotoMemoryCapturePacket decode(FriendlyByteBuf buffer) {
        return new PhotoMemoryCapturePacket(buffer.m_130242_(), buffer.m_130259_());
    }

    public static void handle(PhotoMemoryCapturePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PhotoMemoryClient.requestCapture(message.observerEntityId, message.captureRequestId)));
        context.setPacketHandled(true);
    }
}
