/*
 * Carries one flag from a client to the server saying whether vanilla music is playing, and on
 * arrival passes it to AlexThemeRainController.updateClientMusicState for the sending player.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.AlexThemeRainController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ClientMusicStatePacket {
    private final boolean vanillaMusicPlaying;

    public ClientMusicStatePacket(boolean vanillaMusicPlaying) {
        this.vanillaMusicPlaying = vanillaMusicPlaying;
    }

    public static void encode(ClientMusicStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.vanillaMusicPlaying);
    }

    public static ClientMusicStatePacket decode(FriendlyByteBuf buf) {
        return new ClientMusicStatePacket(buf.readBoolean());
    }

    public static void handle(ClientMusicStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The update is queued onto the main thread instead of running on the network thread;
        // getSender is null when this arrives on the client side, so the flag is then dropped.
        context.enqueueWork(() -> {
            net.minecraft.server.level.ServerPlayer player = context.getSender();
            if (player != null) {
                AlexThemeRainController.updateClientMusicState(player, msg.vanillaMusicPlaying);
            }
        });
        context.setPacketHandled(true);
    }
}
