/*
 * Turns the client's moon-eyes sky rendering on or off from a single boolean sent by the server.
 * The value is applied through MoonEyesSkyRenderer.setActive on the main thread.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.MoonEyesSkyRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class MoonEyesStatePacket {
    private final boolean active;

    public MoonEyesStatePacket(boolean active) {
        this.active = active;
    }

    public static void encode(MoonEyesStatePacket message, FriendlyByteBuf buffer) {
        // One boolean is the whole payload, and decode reads back exactly that one value.
        buffer.writeBoolean(message.active);
    }

    public static MoonEyesStatePacket decode(FriendlyByteBuf buffer) {
        return new MoonEyesStatePacket(buffer.readBoolean());
    }

    public static void handle(MoonEyesStatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-bound packets change the render state; any other packet is marked handled
        // and dropped.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // Queued so the renderer's flag is set on the main thread rather than the network
            // thread.
            context.enqueueWork(() -> MoonEyesSkyRenderer.setActive(message.active));
        }
        context.setPacketHandled(true);
    }
}
