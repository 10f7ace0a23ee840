/*
 * Plays the corrupted-Alex sound from ModSounds at a world position on the server level, used when
 * the run-warning scene spawns its entities.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class AnomalySceneSoundHelper {
    private static final float CORRUPTED_SPAWN_VOLUME = 1.0F;
    private static final float CORRUPTED_SPAWN_PITCH = 1.0F;

    private AnomalySceneSoundHelper() {
    }

    /**
     * Does nothing for a null level or position; volume and pitch are both fixed at 1.0.
     */
    static void playCorruptedSpawn(ServerLevel level, Vec3 pos) {
        if (level == null || pos == null) {
            return;
        }
        level.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                ModSounds.ANOMALY_ALEX_CORRUPTED.get(),
                SoundSource.HOSTILE,
                CORRUPTED_SPAWN_VOLUME,
                CORRUPTED_SPAWN_PITCH
        );
    }
}
