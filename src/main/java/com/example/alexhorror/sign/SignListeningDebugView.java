/*
 * Builds one-line debug strings that describe the sign-listening state as comma-separated
 * key=value pairs. Both ticket variants end with the same backlog, cooldown, topic-lock, intent
 * and llm fields, so logs from either case line up. Doubles are printed with two decimals in a
 * fixed locale.
 */
package com.example.alexhorror.sign;

import java.util.Locale;

final class SignListeningDebugView {

    /**
     * The private constructor keeps this class from being instantiated, since it only holds static
     * helpers.
     */
    private SignListeningDebugView() {
    }

    static String noTicket(int approvedBacklog, long cooldownRemainingMs, String topicLockText, String intentStatus, String llmStatus) {
        return "ticket=none"
                + ", approvedBacklog=" + approvedBacklog
                + ", cooldownRemainingMs=" + cooldownRemainingMs
                + ", topicLock=" + topicLockText
                + ", intent=" + intentStatus
                + ", llm=" + llmStatus;
    }

    /**
     * Takes intentScore and intentThreshold as nullable boxed values, because either one may be
     * absent while a ticket is active.
     */
    static String activeTicket(
            String source,
            double relevanceScore,
            long ageMs,
            long expiresInMs,
            String intentBand,
            String intentReason,
            Double intentScore,
            Double intentThreshold,
            long intentReadyInMs,
            int approvedBacklog,
            long cooldownRemainingMs,
            String topicLockText,
            String intentStatus,
            String llmStatus
    ) {
        return "ticket=active"
                + ", source=" + source
                + ", relevance=" + formatDouble(relevanceScore)
                + ", ageMs=" + ageMs
                + ", expiresInMs=" + expiresInMs
                + ", intentBand=" + intentBand
                + ", intentReason=" + intentReason
                + ", intentScore=" + formatOptionalDouble(intentScore)
                + ", intentThreshold=" + formatOptionalDouble(intentThreshold)
                + ", intentReadyInMs=" + intentReadyInMs
                + ", approvedBacklog=" + approvedBacklog
                + ", cooldownRemainingMs=" + cooldownRemainingMs
                + ", topicLock=" + topicLockText
                + ", intent=" + intentStatus
                + ", llm=" + llmStatus;
    }

    static String topicLock(String topic, String strategy, double confidence, long remainingMs) {
        // For example, topic "door", strategy "keyword", confidence 0.756 and 1200 give
        // "door(keyword, 0.76, 1200ms)".
        return topic + "(" + strategy + ", " + formatDouble(confidence) + ", " + remainingMs + "ms)";
    }

    private static String formatOptionalDouble(Double value) {
        // Prints null as "n/a" rather than the word null.
        return value == null ? "n/a" : formatDouble(value);
    }

    private static String formatDouble(double value) {
        // Locale.ROOT keeps the decimal separator a dot on any default locale, so 0.5 always
        // prints as "0.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
