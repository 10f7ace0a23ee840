/*
 * Bundles everything a sign response must stay grounded in: the mode, the finalized turn, an
 * observed event or scene, allowed and forbidden facts, a threat ceiling, a response pack and
 * fallback text. The compact constructor swaps nulls for defaults and copies the sets into
 * immutable ones, so later caller changes do not reach the brief. source() falls back to CHAT, and
 * sourceAllowedConcepts() adds hearing words only for voice turns that also have independent
 * context.
 */
package com.example.alexhorror.sign;

import java.util.Set;
import java.util.UUID;

record SignGroundingBrief(SignResponseMode responseMode,
                          String reason,
                          FinalizedConversationTurn finalizedTurn,
                          ObservedAlexEventContext selectedObservedEvent,
                          AlexConversationScene scene,
                          Set<String> allowedFacts,
                          Set<String> allowedConcepts,
                          Set<ConversationEntityReference> entityReferences,
                          Set<String> forbiddenFacts,
                          SignThreatIntensityPolicy.ThreatLevel threatCeiling,
                          AlexResponsePack responsePack,
                          String responsePackSource,
                          UUID targetPlayerId,
                          boolean immediate,
                          String groundedFallback,
                          long requestTurnId) {
    /**
     * Defaults are applied before the fields are assigned; finalizedTurn, selectedObservedEvent,
     * scene, responsePack and targetPlayerId may still be null. Set.copyOf rejects null elements.
     */
    SignGroundingBrief {
        responseMode = responseMode == null ? SignResponseMode.NONE : responseMode;
        reason = reason == null ? "" : reason;
        allowedFacts = allowedFacts == null ? Set.of() : Set.copyOf(allowedFacts);
        allowedConcepts = allowedConcepts == null ? Set.of() : Set.copyOf(allowedConcepts);
        entityReferences = entityReferences == null ? Set.of() : Set.copyOf(entityReferences);
        forbiddenFacts = forbiddenFacts == null ? Set.of() : Set.copyOf(forbiddenFacts);
        threatCeiling = threatCeiling == null ? SignThreatIntensityPolicy.ThreatLevel.LOW : threatCeiling;
        // A blank value such as "  " becomes "none", just like null.
        responsePackSource = responsePackSource == null || responsePackSource.isBlank() ? "none" : responsePackSource;
        // Trimmed, so " run " is stored as "run".
        groundedFallback = groundedFallback == null ? "" : groundedFallback.trim();
    }

    /**
     * Falls back to CHAT when the turn is missing or has no source.
     */
    FinalizedConversationTurn.Source source() {
        return finalizedTurn == null || finalizedTurn.source() == null
                ? FinalizedConversationTurn.Source.CHAT
                : finalizedTurn.source();
    }

    Set<String> sourceAllowedConcepts() {
        // A VOICE turn with neither an observed event nor a scene still gets an empty set.
        if (source() != FinalizedConversationTurn.Source.VOICE || !hasIndependentResponseContext()) {
            return Set.of();
        }
        return Set.of(
                "heard",
                "hear",
                "say",
                "said",
                "again",
                "sounded",
                "afraid",
                "voice"
        );
    }

    boolean hasIndependentResponseContext() {
        // Either an observed event or a scene is enough.
        return selectedObservedEvent != null || scene != null;
    }
}
