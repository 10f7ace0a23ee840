/*
 * Tracks one sign, tied to a ticket, that a target player is expected to read, timed in game time
 * rather than milliseconds. Identity and text fields are fixed at construction, with nulls
 * replaced by "unknown" or blank text. The sample count, observed flag and observation method stay
 * mutable for other code to update, starting at 0, false and null.
 */
package com.example.alexhorror.sign;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

final class PendingSignObservation {
    final long ticketId;
    final UUID targetPlayerId;
    final ResourceKey<Level> dimension;
    final BlockPos signPos;
    final String signEventId;
    final String authoredText;
    final String expectedRenderedText;
    final long createdGameTime;
    final long expiryGameTime;
    int consecutiveValidSamples;
    boolean observed;
    SignObservationPolicy.ObservationMethod observationMethod;

    PendingSignObservation(
        long ticketId,
        UUID targetPlayerId,
        ResourceKey<Level> dimension,
        BlockPos signPos,
        String signEventId,
        String authoredText,
        String expectedRenderedText,
        long createdGameTime,
        long expiryGameTime
    ) {
        this.ticketId = ticketId;
        this.targetPlayerId = targetPlayerId;
        this.dimension = dimension;
        this.signPos = signPos == null ? null : signPos.m_7949_();
        this.signEventId = signEventId == null ? "unknown" : signEventId;
        this.authoredText = authoredText == null ? "" : authoredText;
        this.expectedRenderedText = expectedRenderedText == null ? "" : expectedRenderedText;
        this.createdGameTime = createdGameTime;
        this.expiryGameTime = expiryGameTime;
    }

    /**
     * Strictly greater, so the tick equal to expiryGameTime is still live.
     */
    boolean isExpired(long gameTime) {
        return gameTime > expiryGameTime;
    }
}
