/*
 * Holds one immutable description of an observed event aimed at a target player. It records
 * witnesses, place, observation and expiry times, intensity, how the event was observed and what
 * may be said about it. The compact constructor swaps nulls for defaults, deriving the event key
 * from the type and the instance id from that key, and copies both sets. The shorter constructor
 * builds the instance id from key, target and time, and fills the confirmation text from the flag.
 * isActiveAt counts only confirmed, unexpired events as current.
 */
package com.example.alexhorror.sign;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

record ObservedAlexEventContext(
    EventType eventType,
    String eventKey,
    String eventInstanceId,
    String eventPhase,
    UUID targetPlayerId,
    Set<UUID> witnessPlayerIds,
    ResourceKey<Level> dimension,
    BlockPos approximatePosition,
    long observedAtMs,
    long expiryAtMs,
    EventIntensity eventIntensity,
    Observability observability,
    boolean confirmed,
    String whyConfirmed,
    String authorizedFacts,
    Set<String> allowedConcepts,
    SignThreatIntensityPolicy.ThreatLevel threatCeiling,
    String fallbackPoolId
) {
    enum EventType {
        BEHIND_YOU,
        RIGHT_BEHIND_YOU,
        ALEX_SIGHTING,
        SIGN_READ,
        DIRECT_REPLY,
        DOOR_KNOCKING,
        CAVE_CRYING,
        GHOST_MINING,
        FUTURE_RULE_VIOLATION
    }

    enum EventIntensity {
        LOW,
        MEDIUM,
        HIGH
    }

    enum Observability {
        VISUAL,
        AUDIO,
        SIGN_READ,
        DIRECT_MESSAGE,
        WORLD_CHANGE,
        MIXED
    }

    /**
     * eventKey is defaulted first, so a missing instance id becomes the defaulted key plus
     * ":unknown", e.g. "theotheralex:sign_read:unknown" for SIGN_READ. Set.copyOf yields
     * unmodifiable sets and throws on null elements. eventType, target, dimension and position
     * stay null if given null.
     */
    ObservedAlexEventContext {
        eventKey = eventKey == null || eventKey.isBlank() ? defaultEventKey(eventType) : eventKey;
        eventInstanceId = eventInstanceId == null || eventInstanceId.isBlank()
            ? eventKey + ":unknown"
            : eventInstanceId;
        witnessPlayerIds = witnessPlayerIds == null ? Set.of() : Set.copyOf(witnessPlayerIds);
        allowedConcepts = allowedConcepts == null ? Set.of() : Set.copyOf(allowedConcepts);
        eventPhase = eventPhase == null ? "none" : eventPhase;
        whyConfirmed = whyConfirmed == null ? "" : whyConfirmed;
        authorizedFacts = authorizedFacts == null ? "" : authorizedFacts;
        eventIntensity = eventIntensity == null ? EventIntensity.LOW : eventIntensity;
        observability = observability == null ? Observability.MIXED : observability;
        threatCeiling = threatCeiling == null ? SignThreatIntensityPolicy.ThreatLevel.LOW : threatCeiling;
        fallbackPoolId = fallbackPoolId == null ? "" : fallbackPoolId;
    }

    /**
     * E.g. CAVE_CRYING with no target at observedAtMs 5000 gives instance id
     * "theotheralex:cave_crying:unknown:5000"; fallbackPoolId is always blank on this path.
     */
    ObservedAlexEventContext(
        EventType eventType,
        String eventPhase,
        UUID targetPlayerId,
        Set<UUID> witnessPlayerIds,
        ResourceKey<Level> dimension,
        BlockPos approximatePosition,
        long observedAtMs,
        long expiryAtMs,
        EventIntensity eventIntensity,
        Observability observability,
        boolean confirmed,
        String authorizedFacts,
        Set<String> allowedConcepts,
        SignThreatIntensityPolicy.ThreatLevel threatCeiling
    ) {
        this(
            eventType,
            defaultEventKey(eventType),
            defaultEventKey(eventType) + ":" + (targetPlayerId == null ? "unknown" : targetPlayerId) + ":" + observedAtMs,
            eventPhase,
            targetPlayerId,
            witnessPlayerIds,
            dimension,
            approximatePosition,
            observedAtMs,
            expiryAtMs,
            eventIntensity,
            observability,
            confirmed,
            confirmed ? "legacy_confirmed_observation" : "unconfirmed",
            authorizedFacts,
            allowedConcepts,
            threatCeiling,
            ""
        );
    }

    /**
     * Expiry is inclusive: at nowMs equal to expiryAtMs a confirmed event still counts, and
     * unconfirmed events never do.
     */
    boolean isActiveAt(long nowMs) {
        return confirmed && nowMs <= expiryAtMs;
    }

    /**
     * A null type maps to "theotheralex:unknown". The switch has no default, so a new EventType
     * constant without a case fails to compile.
     */
    static String defaultEventKey(EventType type) {
        if (type == null) {
            return "theotheralex:unknown";
        }
        return switch (type) {
            case BEHIND_YOU -> "theotheralex:behind_you";
            case RIGHT_BEHIND_YOU -> "theotheralex:right_behind_you";
            case ALEX_SIGHTING -> "theotheralex:alex_sighting";
            case SIGN_READ -> "theotheralex:sign_read";
            case DIRECT_REPLY -> "theotheralex:direct_reply";
            case DOOR_KNOCKING -> "theotheralex:door_knocking";
            case CAVE_CRYING -> "theotheralex:cave_crying";
            case GHOST_MINING -> "theotheralex:ghost_mining";
            case FUTURE_RULE_VIOLATION -> "theotheralex:future_rule_violation";
        };
    }
}
