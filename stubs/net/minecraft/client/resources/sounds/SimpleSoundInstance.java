// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a one-shot sound, e.g. a UI sound heard at the listener.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, volume, pitch, 0.0, 0.0, 0.0, true);
    }

    public ResourceLocation m_7904_() {
        return this.location;
    }

    public SoundSource m_8070_() {
        return this.source;
    }

    public float m_7769_() {
        return this.volume;
    }

    public float m_7783_() {
        return this.pitch;
    }

    public double m_7772_() {
        return this.x;
    }

    public double m_7780_() {
        return this.y;
    }

    public double m_7778_() {
        return this.z;
    }

    public boolean m_7796_() {
        return this.relative;
    }
}
