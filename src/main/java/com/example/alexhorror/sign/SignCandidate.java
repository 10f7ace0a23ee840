/*
 * Holds one proposed sign message with its origin, grounding, observed event, fallback lines and
 * expiry, filling in defaults for missing values at construction. Callers can filter candidates
 * with validAt and choose one with chooseHighestPriority, where the lower origin priority number
 * wins.
 */
package com.example.alexhorror.sign;

import java.util.List;
import java.util.Optional;

record SignCandidate(SignOrigin origin,
                     String intent,
                     String audience,
                     SignController.SignType signType,
                     SignGroundingBrief groundingBrief,
                     ObservedAlexEventContext observedEvent,
                     String contextSummary,
                     List<String> authoredFallbackLines,
                     String fallbackSource,
                     long validUntilMs,
                     String trackingKey) {

    /**
     * Parameters are reassigned in order, so trackingKey falls back to the already-normalized
     * intent: "unknown_intent" when both are blank. The fallback lines are copied into an
     * unmodifiable list.
     */
    SignCandidate {
        if (origin == null) {
            throw new IllegalArgumentException("Sign candidate origin is required");
        }
        intent = intent == null || intent.isBlank() ? "unknown_intent" : intent.trim();
        audience = audience == null || audience.isBlank() ? "one_player" : audience.trim();
        contextSummary = contextSummary == null ? "" : contextSummary.trim();
        signType = signType == null ? SignController.SignType.CHAT_RESPONSE : signType;
        authoredFallbackLines = authoredFallbackLines == null ? List.of() : List.copyOf(authoredFallbackLines);
        fallbackSource = fallbackSource == null || fallbackSource.isBlank() ? "none" : fallbackSource.trim();
        // A negative expiry is clamped to 0, which validAt treats as never expiring.
        validUntilMs = Math.max(0L, validUntilMs);
        trackingKey = trackingKey == null || trackingKey.isBlank() ? intent : trackingKey.trim();
    }

    SignLane lane() {
        return this.origin.lane();
    }

    boolean isEventCandidate() {
        return this.origin == SignOrigin.EVENT_IMMEDIATE || this.origin == SignOrigin.EVENT_DELAYED;
    }

    FinalizedConversationTurn finalizedTurn() {
        return this.groundingBrief == null ? null : this.groundingBrief.finalizedTurn();
    }

    /**
     * The bound is inclusive, so a candidate is still valid at exactly validUntilMs.
     */
    boolean validAt(long nowMs) {
        return this.validUntilMs <= 0L || nowMs <= this.validUntilMs;
    }

    static Optional<SignCandidate> chooseHighestPriority(List<SignCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Optional.empty();
        }
        // Null entries are skipped, so a list holding only nulls yields an empty Optional.
        return candidates.stream()
            .filter(candidate -> candidate != null)
            .min((left, right) -> Integer.compare(left.origin().priority(), right.origin().priority()));
    }
}
