/*
 * Tells the client to start the moon-eyes screen flicker. The length in ticks travels as a single
 * int, and MoonEyesScreenFlicker.start is run on the main thread.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.MoonEyesScreenFlicker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class MoonEyesFlickerPacket {
    private final int durationTicks;

    public MoonEyesFlickerPacket(int durationTicks) {
        this.durationTicks = durationTicks;
    }

    public static void encode(MoonEyesFlickerPacket message, FriendlyByteBuf buffer) {
        // The duration is written with m_130130_ and read back with m_130242_ in decode, the same
        // pairing the spawn packet uses for its count.
        buffer.m_130130_(message.durationTicks);
    }

    public static MoonEyesFlickerPacket decode(FriendlyByteBuf buffer) {
        return new MoonEyesFlickerPacket(buffer.m_130242_());
    }

    public static void handle(MoonEyesFlickerPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A server-bound packet starts no flicker but is still marked handled.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> MoonEyesScreenFlicker.start(message.durationTicks));
        }
        context.setPacketHandled(true);
    }
}
