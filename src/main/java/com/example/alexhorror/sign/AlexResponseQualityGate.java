/*
 * Decides whether a candidate line for Alex to speak may be used, returning an accept or a reject
 * with a short reason code. evaluate runs a fixed sequence of checks against the grounding brief
 * and stops at the first failure, so the reported reason is the earliest rule broken. The checks
 * cover plan presence, banned templates, sense modality against the observed event, stock phrases,
 * Alex naming itself, and whether the line ties back to the brief's concepts or vocabulary.
 */
package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.Set;

final class AlexResponseQualityGate {
    /**
     * Matched as substrings of the normalized line, so longer text containing a phrase is caught
     * too; any match rejects, so set iteration order does not change the result.
     */
    private static final Set<String> ALEX_SELF_THIRD_PERSON = Set.of(
            "alex saw",
            "alex heard",
            "alex is",
            "alex was",
            "alex knows"
    );

    private AlexResponseQualityGate() {
    }

    static Result evaluate(String line, SignGroundingBrief brief) {
        // A null brief or NONE mode rejects before the line is examined, so a blank line with no
        // plan reports no_plan_anchor rather than blank.
        if (brief == null || brief.responseMode() == SignResponseMode.NONE) {
            return Result.reject("no_plan_anchor");
        }
        String normalized = SignTextQuality.normalizeForQuality(line);
        if (normalized.isBlank()) {
            return Result.reject("blank");
        }
        AlexResponsePack pack = brief.responsePack();
        // Banned templates are compared to the whole normalized line by exact equality, not by
        // substring.
        if (pack != null && pack.bannedTemplates().contains(normalized)) {
            return Result.reject("banned_template");
        }
        // Without a pack, a line passes only when no observed event was selected; with a pack but
        // no event, modality is not checked at all.
        if (pack == null && brief.selectedObservedEvent() != null) {
            return Result.reject("missing_response_pack");
        }
        if (pack != null && brief.selectedObservedEvent() != null && !modalityFits(normalized, brief.selectedObservedEvent())) {
            return Result.reject("modality_mismatch");
        }
        if (isGenericWeakLine(normalized)) {
            return Result.reject("generic_weak_line");
        }
        for (String phrase : ALEX_SELF_THIRD_PERSON) {
            if (normalized.contains(phrase)) {
                return Result.reject("alex_self_third_person");
            }
        }
        if (!hasMeaningfulAnchor(normalized, brief)) {
            return Result.reject("missing_meaningful_anchor");
        }
        return Result.accept();
    }

    private static boolean modalityFits(String normalized, ObservedAlexEventContext event) {
        if (event == null) {
            return true;
        }
        // Claims are detected by substring, so "hear" also matches "heard" and "look" matches
        // "looking".
        boolean audioClaim = normalized.contains("heard")
                || normalized.contains("hear")
                || normalized.contains("listening")
                || normalized.contains("sound")
                || normalized.contains("voice");
        boolean visualClaim = normalized.contains("saw")
                || normalized.contains("seen")
                || normalized.contains("look")
                || normalized.contains("watching")
                || normalized.contains("turned");
        // Audio events forbid visual wording, visual events forbid audio wording, and world
        // changes forbid both; for example, "i heard the door" under VISUAL returns false. Any
        // other observability accepts.
        return switch (event.observability()) {
            case AUDIO -> !visualClaim;
            case VISUAL -> !audioClaim;
            case WORLD_CHANGE -> !audioClaim && !visualClaim;
            default -> true;
        };
    }

    private static boolean isGenericWeakLine(String normalized) {
        // Exact matches only, so "im still here now" passes this check.
        return normalized.equals("i am behind you")
                || normalized.equals("im behind you")
                || normalized.equals("i am still here")
                || normalized.equals("im still here")
                || normalized.equals("i am here again")
                || normalized.equals("im here again")
                || normalized.equals("i can see you")
                || normalized.equals("you are not alone");
    }

    private static boolean hasMeaningfulAnchor(String normalized, SignGroundingBrief brief) {
        // Direct invocation is anchored by reply-style words alone and needs neither an observed
        // event nor keyword overlap.
        if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
            return containsAny(normalized, "called", "asked", "looking", "first", "answer", "reply");
        }
        if (brief.selectedObservedEvent() == null) {
            return false;
        }
        Set<String> responseKeys = SignTextQuality.extractKeywords(normalized);
        if (responseKeys.isEmpty()) {
            return false;
        }
        // A single keyword found in either the brief's allowed concepts or the pack's allowed
        // vocabulary is enough.
        for (String key : responseKeys) {
            if (brief.allowedConcepts().contains(key)) {
                return true;
            }
            if (brief.responsePack() != null && brief.responsePack().allowedVocabulary().contains(key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAny(String normalized, String... words) {
        // Null is treated as empty, which contains none of the words.
        String lower = normalized == null ? "" : normalized.toLowerCase(java.util.Locale.ROOT);
        for (String word : words) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts always carry "accepted"; rejects with a null or blank reason get "rejected" instead.
     */
    record Result(boolean accepted, String reason) {
        static Result accept() {
            return new Result(true, "accepted");
        }

        static Result reject(String reason) {
            return new Result(false, reason == null || reason.isBlank() ? "rejected" : reason);
        }
    }
}
