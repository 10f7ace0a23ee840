/*
 * Carries a grayscale on/off flag and a duration in ticks from server to client, where
 * MoogCityClientEffects.setGrayscale applies them after a debug log line.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.client.MoogCityClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class MoogCityEffectPacket {
    private final boolean grayscaleEnabled;
    private final int durationTicks;

    /**
     * The single-argument form sends a duration of 0; what 0 means is decided by setGrayscale.
     */
    public MoogCityEffectPacket(boolean grayscaleEnabled) {
        this(grayscaleEnabled, 0);
    }

    public MoogCityEffectPacket(boolean grayscaleEnabled, int durationTicks) {
        this.grayscaleEnabled = grayscaleEnabled;
        this.durationTicks = durationTicks;
    }

    /**
     * On the wire the boolean comes first, then the int through m_130130_. decode reads them in
     * that same order as constructor arguments, so the two methods must change together.
     */
    public static void encode(MoogCityEffectPacket message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.grayscaleEnabled);
        buffer.m_130130_(message.durationTicks);
    }

    public static MoogCityEffectPacket decode(FriendlyByteBuf buffer) {
        return new MoogCityEffectPacket(buffer.readBoolean(), buffer.m_130242_());
    }

    public static void handle(MoogCityEffectPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Logged at info level for every packet that reaches the client's work queue.
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client packet_handle enabled={} durationTicks={} note=network packet reached client work queue", message.grayscaleEnabled, message.durationTicks);
            MoogCityClientEffects.setGrayscale(message.grayscaleEnabled, message.durationTicks);
        }));
        context.setPacketHandled(true);
    }
}
