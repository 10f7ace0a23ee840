/*
 * Keeps process-wide counters for sign generation events and formats them into status strings, and
 * tracks a short per-player history of sign outcomes used to compute recent fallback ratios. Each
 * record method bumps one shared atomic counter, and the two format methods read those counters
 * back. Outcome history lives in a map the caller owns and passes in. recordOutcome appends to it
 * and caps its length, and getRecentStats prunes entries older than the window before counting.
 * Both rely on entries being appended in time order.
 */
package com.example.alexhorror.sign;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

final class SignTelemetry {

    /**
     * Per-player cap on stored outcomes: appending the 97th entry drops the oldest one.
     */
    private static final int SIGN_OUTCOME_HISTORY_MAX = 96;

    /**
     * Counters are static, so every caller shares them; no method here resets them.
     */
    private static final AtomicInteger llmSuccessCount = new AtomicInteger();
    private static final AtomicInteger llmFallbackCount = new AtomicInteger();
    private static final AtomicInteger intentWindowOpenedCount = new AtomicInteger();
    private static final AtomicInteger intentDelayedTriggerCount = new AtomicInteger();
    private static final AtomicInteger intentImmediateTriggerCount = new AtomicInteger();
    private static final AtomicInteger plannerCallCount = new AtomicInteger();
    private static final AtomicInteger plannerAcceptedCount = new AtomicInteger();
    private static final AtomicInteger plannerFallbackCount = new AtomicInteger();
    private static final AtomicInteger criticRetryCount = new AtomicInteger();
    private static final AtomicInteger criticRejectCount = new AtomicInteger();

    private SignTelemetry() {
    }

    static void recordLlmSuccess() {
        llmSuccessCount.incrementAndGet();
    }

    static void recordLlmFallback() {
        llmFallbackCount.incrementAndGet();
    }

    static void recordIntentWindowOpened() {
        intentWindowOpenedCount.incrementAndGet();
    }

    static void recordIntentDelayedTrigger() {
        intentDelayedTriggerCount.incrementAndGet();
    }

    static void recordIntentImmediateTrigger() {
        intentImmediateTriggerCount.incrementAndGet();
    }

    static void recordPlannerCall() {
        plannerCallCount.incrementAndGet();
    }

    static void recordPlannerAccepted() {
        plannerAcceptedCount.incrementAndGet();
    }

    static void recordPlannerFallback() {
        plannerFallbackCount.incrementAndGet();
    }

    static void recordCriticRetry() {
        criticRetryCount.incrementAndGet();
    }

    static void recordCriticRejected() {
        criticRejectCount.incrementAndGet();
    }

    /**
     * Each counter is read on its own, so the line is not one consistent snapshot if other threads
     * record at the same time. For example, status "OK" with 3 accepted responses gives
     * "status=OK, llmAcceptedResponses=3, ...".
     */
    static String formatLlmStatus(String status) {
        return "status=" + status
            + ", llmAcceptedResponses=" + llmSuccessCount.get()
            + ", llmFallbackResponses=" + llmFallbackCount.get()
            + ", plannerCalls=" + plannerCallCount.get()
            + ", plannerAccepted=" + plannerAcceptedCount.get()
            + ", plannerFallback=" + plannerFallbackCount.get()
            + ", criticRetries=" + criticRetryCount.get()
            + ", criticRejected=" + criticRejectCount.get();
    }

    /**
     * Shows only the intent counters, with the caller's enabled flag first.
     */
    static String formatIntentStatus(boolean enabled) {
        return "enabled=" + enabled
            + ", windowsOpened=" + intentWindowOpenedCount.get()
            + ", delayedTriggers=" + intentDelayedTriggerCount.get()
            + ", immediateTriggers=" + intentImmediateTriggerCount.get();
    }

    static void recordOutcome(
        Map<UUID, Deque<Outcome>> historyByPlayer,
        UUID playerId,
        boolean fallbackLike,
        boolean contextual,
        long nowMs
    ) {
        // Creates an empty deque the first time a player records, so the history is oldest-first
        // in insertion order.
        Deque<Outcome> history = historyByPlayer.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        history.addLast(new Outcome(nowMs, fallbackLike, contextual));
        // Trims from the front so the newest outcomes survive the cap.
        while (history.size() > SIGN_OUTCOME_HISTORY_MAX) {
            history.removeFirst();
        }
    }

    static OutcomeStats getRecentStats(
        Map<UUID, Deque<Outcome>> historyByPlayer,
        UUID playerId,
        long windowMs,
        long nowMs
    ) {
        // A null id yields zero stats and leaves the map untouched.
        if (playerId == null) {
            return OutcomeStats.empty();
        }
        Deque<Outcome> history = historyByPlayer.get(playerId);
        if (history == null || history.isEmpty()) {
            return OutcomeStats.empty();
        }
        // The window is clamped to at least 1 ms, so with nowMs 10000 and windowMs 0 the start is
        // 9999. Pruning stops at the first entry inside the window, which assumes nowMs values
        // were recorded in non-decreasing order.
        long windowStart = nowMs - Math.max(1L, windowMs);
        while (!history.isEmpty() && history.peekFirst().realTimeMs < windowStart) {
            // Expired entries are removed from the caller's shared history, so this read also
            // changes state.
            history.removeFirst();
        }
        if (history.isEmpty()) {
            return OutcomeStats.empty();
        }
        // Total ends up equal to the pruned deque size. For example, three entries with one
        // fallback give a fallbackRatio of about 0.333.
        int total = 0;
        int fallback = 0;
        for (Outcome entry : history) {
            total += 1;
            if (entry.fallbackLike) {
                fallback += 1;
            }
        }
        return new OutcomeStats(total, fallback);
    }

    /**
     * Immutable record of one sign result at a wall-clock time.
     */
    static final class Outcome {
        final long realTimeMs;
        final boolean fallbackLike;
        final boolean contextual;

        Outcome(long realTimeMs, boolean fallbackLike, boolean contextual) {
            this.realTimeMs = realTimeMs;
            this.fallbackLike = fallbackLike;
            this.contextual = contextual;
        }
    }

    static final class OutcomeStats {
        final int total;
        final int fallback;

        private OutcomeStats(int total, int fallback) {
            this.total = total;
            this.fallback = fallback;
        }

        static OutcomeStats empty() {
            return new OutcomeStats(0, 0);
        }

        /**
         * A zero total returns 0.0 instead of dividing by zero.
         */
        double fallbackRatio() {
            if (total <= 0) {
                return 0.0;
            }
            return (double) fallback / (double) total;
        }
    }
}
