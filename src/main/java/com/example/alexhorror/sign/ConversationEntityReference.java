/*
 * Records a name, place or object mentioned in conversation, with its source, confidence, expiry
 * and permitted use. The compact constructor fills defaults and cleans the text, and
 * authorizesName compares a candidate against the stored normalized form while the reference is
 * still active.
 */
package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.UUID;

record ConversationEntityReference(
        String entityText,
        String normalizedText,
        EntityKind entityKind,
        Provenance provenance,
        double confidence,
        UUID linkedMinecraftPlayerId,
        long expiryAtMs,
        AllowedUse allowedUse
) {
    enum EntityKind {
        PLAYER_USERNAME,
        TURN_INTRODUCED_PERSON,
        EXPLICIT_ALIAS,
        PLACE,
        OBJECT,
        UNKNOWN
    }

    enum Provenance {
        GAME_STATE,
        CURRENT_TURN,
        LOCAL_CONVERSATION,
        EXPLICIT_SELF_IDENTIFICATION,
        EXPLICIT_ALIAS_STATEMENT
    }

    enum AllowedUse {
        MENTION_ONLY,
        LOCAL_SCENE_REFERENCE,
        CONFIRMED_IDENTITY_REFERENCE
    }

    ConversationEntityReference {
        entityText = entityText == null ? "" : entityText.trim();
        // An explicit normalized form wins; otherwise the trimmed entity text is used, so
        // "Steve-99" becomes "steve99".
        normalizedText = normalize(normalizedText == null || normalizedText.isBlank() ? entityText : normalizedText);
        entityKind = entityKind == null ? EntityKind.UNKNOWN : entityKind;
        provenance = provenance == null ? Provenance.CURRENT_TURN : provenance;
        // Clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        confidence = Math.max(0.0, Math.min(1.0, confidence));
        allowedUse = allowedUse == null ? AllowedUse.MENTION_ONLY : allowedUse;
    }

    boolean activeAt(long nowMs) {
        // A non-positive expiry never expires, and at exactly expiryAtMs the reference still
        // counts as active.
        return expiryAtMs <= 0L || nowMs <= expiryAtMs;
    }

    boolean authorizesName(String candidateName, long nowMs) {
        return activeAt(nowMs)
                && !normalizedText.isBlank()
                && normalizedText.equals(normalize(candidateName));
    }

    static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // Lowercases with the root locale, then drops everything outside a-z, digits and
        // underscore, including spaces and accented letters.
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "").trim();
    }
}
