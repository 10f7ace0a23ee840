/*
 * Immutable description of what Alex may use when replying to one event: permitted reaction
 * categories, moves, vocabulary and facts, a threat ceiling, fallback lines and banned templates.
 * The compact constructor replaces nulls with defaults and trims and lowercases the id, key, phase
 * and string sets, which makes permitsMove case-insensitive.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.sign.ObservedAlexEventContext.Observability;
import com.example.alexhorror.sign.SignThreatIntensityPolicy.ThreatLevel;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

record AlexResponsePack(
        String id,
        String eventKey,
        String phase,
        Observability observability,
        Set<AlexEventReactionRouter.ReactionCategory> reactionCategories,
        Set<String> allowedMoves,
        Set<String> allowedVocabulary,
        Set<String> allowedFacts,
        ThreatLevel threatCeiling,
        List<String> fallbackLines,
        Set<String> bannedTemplates
) {
    /**
     * Null or blank strings fall back to fixed defaults, null collections become empty immutable
     * ones, and a null ceiling becomes LOW. reactionCategories and fallbackLines are copied as
     * given, so a null element in either makes construction throw.
     */
    AlexResponsePack {
        id = clean(id, "unknown_pack");
        eventKey = clean(eventKey, "theotheralex:unknown");
        phase = clean(phase, "*");
        reactionCategories = reactionCategories == null ? Set.of() : Set.copyOf(reactionCategories);
        allowedMoves = normalizeSet(allowedMoves);
        allowedVocabulary = normalizeSet(allowedVocabulary);
        allowedFacts = normalizeSet(allowedFacts);
        threatCeiling = threatCeiling == null ? ThreatLevel.LOW : threatCeiling;
        fallbackLines = fallbackLines == null ? List.of() : List.copyOf(fallbackLines);
        bannedTemplates = normalizeSet(bannedTemplates);
    }

    boolean permitsCategory(AlexEventReactionRouter.ReactionCategory category) {
        return category != null
                && category != AlexEventReactionRouter.ReactionCategory.NONE
                && reactionCategories.contains(category);
    }

    boolean permitsMove(String move) {
        return move != null && !move.isBlank() && allowedMoves.contains(move.toLowerCase(Locale.ROOT));
    }

    private static String clean(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Drops null and blank entries; values that differ only in case or surrounding spaces collapse
     * into one entry.
     */
    private static Set<String> normalizeSet(Set<String> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        java.util.HashSet<String> out = new java.util.HashSet<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                out.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(out);
    }
}
