/*
 * Holds an immutable scene whose constructor fills null fields with defaults and whose activity
 * check compares a given time to the stored expiry.
 */
package com.example.alexhorror.sign;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A grounded conversation or event context with an absolute expiry timestamp. */
record AlexConversationScene(
        AlexConversationScene.Reason reason,
        UUID targetPlayerId,
        Set<UUID> participantIds,
        ResourceKey<Level> dimension,
        BlockPos center,
        long startedAtMs,
        long expiryAtMs,
        long sceneId,
        SignThreatIntensityPolicy.ThreatLevel threatCeiling
) {
    enum Reason {
        SIGN_READ,
        DIRECT_REPLY,
        ALEX_SIGHTING,
        DOOR_EVENT,
        CAVE_EVENT,
        FUTURE_RULE_EVENT
    }

    AlexConversationScene {
        // Null becomes empty; otherwise an unmodifiable copy, so later edits to the caller's set
        // don't reach the scene.
        participantIds = participantIds == null ? Set.of() : Set.copyOf(participantIds);
        reason = reason == null ? Reason.DIRECT_REPLY : reason;
        threatCeiling = threatCeiling == null
                ? SignThreatIntensityPolicy.ThreatLevel.LOW
                : threatCeiling;
    }

    boolean isActiveAt(long nowMs) {
        // Inclusive: expiry 5000 is active at 5000, not 5001; startedAtMs is not checked.
        return nowMs <= this.expiryAtMs;
    }
}
