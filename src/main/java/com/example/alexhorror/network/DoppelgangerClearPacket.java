/*
 * Carries one owner UUID from the server to the client, where handle clears the client-side
 * doppelganger tracking for that owner. encode and decode each touch only that single field, so
 * they stay in step. Clearing is deferred through enqueueWork so the tracker is changed on the
 * main thread rather than the network thread.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.DoppelgangerClientTracker;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoppelgangerClearPacket {
    private static final Logger LOGGER = LoggerFactory.getLogger(DoppelgangerClearPacket.class);
    private final UUID ownerId;

    public DoppelgangerClearPacket(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public static void encode(DoppelgangerClearPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.ownerId);
    }

    public static DoppelgangerClearPacket decode(FriendlyByteBuf buf) {
        return new DoppelgangerClearPacket(buf.m_130259_());
    }

    public static void handle(DoppelgangerClearPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Packets arriving in any other direction do no work but are still marked handled below.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> {
                LOGGER.info("[Doppelganger] Clear packet received (owner={})", msg.ownerId);
                // DoppelgangerClientTracker.clear is called with the UUID exactly as decoded.
                DoppelgangerClientTracker.clear(msg.ownerId);
            });
        }
        context.setPacketHandled(true);
    }
}
