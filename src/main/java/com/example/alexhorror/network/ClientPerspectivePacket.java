/*
 * Reports a client's camera type to the server as an int and hands it to
 * RightBehindYouController.updateCameraType for the sending player.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.RightBehindYouController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ClientPerspectivePacket {
    private final int cameraType;

    public ClientPerspectivePacket(int cameraType) {
        this.cameraType = cameraType;
    }

    public static void encode(ClientPerspectivePacket msg, FriendlyByteBuf buf) {
        // m_130130_ here must stay paired with m_130242_ in decode, or the int is read back
        // wrongly.
        buf.m_130130_(msg.cameraType);
    }

    public static ClientPerspectivePacket decode(FriendlyByteBuf buf) {
        return new ClientPerspectivePacket(buf.m_130242_());
    }

    public static void handle(ClientPerspectivePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            net.minecraft.server.level.ServerPlayer player = context.getSender();
            // Only a server-side receipt has a sender, so on any other side the value is ignored.
            if (player != null) {
                RightBehindYouController.updateCameraType(player, msg.cameraType);
            }
        });
        context.setPacketHandled(true);
    }
}
