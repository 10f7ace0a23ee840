/*
 * Two static checks for short voice captures. The first accepts a transcript only if its
 * confidence is at least 0.78 and its normalized text exactly matches a fixed phrase set. The
 * second requires every one of five capture metrics to meet its fixed minimum.
 */
package com.example.alexhorror.voice;

import java.util.Locale;
import java.util.Set;

public final class VoiceShortIntentPolicy {
    private static final double MIN_INTENT_CONFIDENCE = 0.78;
    private static final Set<String> HIGH_SIGNAL_PHRASES = Set.of(
            "hi", "hey", "hello", "yo", "sup",
            "ok", "okay", "yeah", "yes", "no",
            "alex",
            "help", "help me", "run", "stop", "wait", "hide", "behind you",
            "who is there", "whos there", "where are you", "are you here",
            "i heard something", "something is here"
    );

    private VoiceShortIntentPolicy() {
    }

    public static boolean isHighSignalTranscript(String rawText, double confidence) {
        if (rawText == null || confidence < MIN_INTENT_CONFIDENCE) {
            return false;
        }

        String normalized = normalize(rawText);
        return HIGH_SIGNAL_PHRASES.contains(normalized);
    }

    public static boolean isStrongShortSpeechCapture(
            double durationSeconds,
            int activeSamples,
            double clipRms,
            double speechRatio,
            int speechStreak
    ) {
        return durationSeconds >= 0.35
                && activeSamples >= 900
                && clipRms >= 700.0
                && speechRatio >= 0.50
                && speechStreak >= 6;
    }

    /**
     * Lowercases the text, turns punctuation into spaces and collapses whitespace: "Hey!" becomes
     * "hey", which matches, while "Who's there?" becomes "who s there", which is not in the set.
     */
    private static String normalize(String value) {
        return value
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }


}
