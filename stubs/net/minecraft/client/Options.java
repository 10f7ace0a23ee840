// Stand-in for Minecraft's net.minecraft.client.Options: camera perspective, hidden GUI and per-source sound volumes.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);

    public Options() {
        for (SoundSource source : SoundSource.values()) {
            this.soundVolumes.put(source, new OptionInstance<>("soundCategory." + source.name().toLowerCase(), 1.0));
        }
    }

    public CameraType m_92176_() {
        return this.cameraType;
    }

    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Double> m_246669_(SoundSource source) {
        return this.soundVolumes.get(source);
    }

    public float m_92147_(SoundSource source) {
        return this.m_246669_(source).m_231551_().floatValue();
    }
}
