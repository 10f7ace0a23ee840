// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound to play, with source, volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_();

    SoundSource m_8070_();

    float m_7769_();

    float m_7783_();

    double m_7772_();

    double m_7780_();

    double m_7778_();

    boolean m_7796_();
}
