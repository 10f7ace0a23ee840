/*
 * Carries one entity UUID and an add/remove flag to the client, where handle adds that id to or
 * removes it from StaringChickenClientTracker.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.StaringChickenClientTracker;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class StaringChickenPacket {
    private final UUID entityId;
    private final boolean add;

    public StaringChickenPacket(UUID entityId, boolean add) {
        this.entityId = entityId;
        this.add = add;
    }

    /**
     * The UUID is written first and the flag second; decode reads them in that same order, so
     * changing one side without the other corrupts the message.
     */
    public static void encode(StaringChickenPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.entityId);
        buf.writeBoolean(msg.add);
    }

    public static StaringChickenPacket decode(FriendlyByteBuf buf) {
        return new StaringChickenPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(StaringChickenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // A packet arriving in any other direction changes nothing, but it is still marked handled
        // below.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // enqueueWork defers the tracker change to the main game thread instead of running it
            // on the network thread.
            context.enqueueWork(() -> {
                if (msg.add) {
                    StaringChickenClientTracker.add(msg.entityId);
                } else {
                    StaringChickenClientTracker.remove(msg.entityId);
                }
            });
        }
        context.setPacketHandled(true);
    }
}
