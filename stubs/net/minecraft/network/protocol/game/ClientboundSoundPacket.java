// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket: a sound played for one client at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import java.util.Locale;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    /**
     * Keeps exact doubles; Minecraft's packet rounds coordinates to eighths of a block.
     */
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                  float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "sound %s source=%s at %.1f %.1f %.1f volume=%.2f pitch=%.2f",
                BuiltInRegistries.f_256894_.m_7981_(sound.m_203334_()), source, x, y, z, volume, pitch);
    }
}
