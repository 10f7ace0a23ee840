// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundStopSoundPacket: stops a sound id and/or source on one client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import javax.annotation.Nullable;

public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    @Nullable
    private final ResourceLocation name;
    @Nullable
    private final SoundSource source;

    public ClientboundStopSoundPacket(@Nullable ResourceLocation name, @Nullable SoundSource source) {
        this.name = name;
        this.source = source;
    }

    @Override
    public String toString() {
        return "stop_sound " + (name == null ? "*" : name) + " source=" + (source == null ? "*" : source);
    }
}
