/*
 * Tells a client to start HomeReplicaSilenceClient for a given number of ticks, which is the
 * packet's only field.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.HomeReplicaSilenceClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class HomeReplicaSilencePacket {
    private final int durationTicks;

    public HomeReplicaSilencePacket(int durationTicks) {
        this.durationTicks = durationTicks;
    }

    public static void encode(HomeReplicaSilencePacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.durationTicks);
    }

    public static HomeReplicaSilencePacket decode(FriendlyByteBuf buffer) {
        return new HomeReplicaSilencePacket(buffer.m_130242_());
    }

    public static void handle(HomeReplicaSilencePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the call only on the physical client, and the nested supplier keeps
        // the client class from being loaded on a dedicated server. The work is queued to the main
        // thread, while the packet is marked handled at once.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> HomeReplicaSilenceClient.begin(message.durationTicks)));
        context.setPacketHandled(true);
    }
}
