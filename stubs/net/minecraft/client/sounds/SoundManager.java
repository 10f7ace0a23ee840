// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays a client sound by printing it, unless its source is muted.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import standin.HostLog;

public class SoundManager {
    private final Options options;

    public SoundManager(Options options) {
        this.options = options;
    }

    public void m_120367_(SoundInstance sound) {
        float volume = sound.m_7769_() * this.options.m_92147_(SoundSource.MASTER);
        if (sound.m_8070_() != SoundSource.MASTER) {
            volume *= this.options.m_92147_(sound.m_8070_());
        }
        if (volume <= 0.0F) {
            return;
        }
        String where = sound.m_7796_() ? "listener"
                : String.format(Locale.ROOT, "%.2f %.2f %.2f", sound.m_7772_(), sound.m_7780_(), sound.m_7778_());
        HostLog.print("sound", sound.m_7904_() + " " + where + " " + sound.m_8070_() + " volume=" + volume + " pitch=" + sound.m_7783_() + " (client)");
    }
}
