/*
 * Temporarily sets four sound sources (ambient, weather, blocks, neutral) to 0.0 and later writes
 * back the values read before the first mute. The begin method records the old values in
 * ORIGINAL_VOLUMES, zeroes the sources and pushes out a shared millisecond deadline. The restore
 * step runs only when tick is called at or after that deadline, or when restore is called
 * directly.
 */
package com.example.alexhorror.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

public final class HomeReplicaSilenceClient {
    private static final SoundSource[] MUTED_SOURCES = new SoundSource[]{SoundSource.AMBIENT, SoundSource.WEATHER, SoundSource.BLOCKS, SoundSource.NEUTRAL};
    private static final Map<SoundSource, Float> ORIGINAL_VOLUMES = new EnumMap<SoundSource, Float>(SoundSource.class);
    private static long restoreAtMillis = 0L;

    private HomeReplicaSilenceClient() {
    }

    public static void begin(int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91066_ == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Ticks become milliseconds at 50 ms each, with a floor of 20 ticks; for example
        // durationTicks 5 gives 1000 ms and 100 gives 5000 ms. Taking the max keeps an overlapping
        // shorter call from pulling the deadline earlier.
        restoreAtMillis = Math.max(restoreAtMillis, now + Math.max(20, durationTicks) * 50L);
        for (SoundSource source : MUTED_SOURCES) {
            // Only the first call records the volume, so overlapping silences restore the real original
            ORIGINAL_VOLUMES.putIfAbsent(source, minecraft.f_91066_.m_92147_(source));
            minecraft.f_91066_.m_246669_(source).m_231514_(0.0);
        }
    }

    public static void tick() {
        if (restoreAtMillis > 0L && System.currentTimeMillis() >= restoreAtMillis) {
            HomeReplicaSilenceClient.restore();
        }
    }

    public static void restore() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.f_91066_ != null) {
            for (Map.Entry<SoundSource, Float> entry : ORIGINAL_VOLUMES.entrySet()) {
                minecraft.f_91066_.m_246669_(entry.getKey()).m_231514_((double)entry.getValue().floatValue());
            }
        }
        // Clearing the map lets the next begin record fresh values, and a zero deadline stops tick
        // from firing again.
        ORIGINAL_VOLUMES.clear();
        restoreAtMillis = 0L;
    }
}
