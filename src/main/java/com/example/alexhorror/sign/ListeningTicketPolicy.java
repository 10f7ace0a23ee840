/*
 * Keeps per-player listening tickets, intent windows and pending voice clip ids in caller-owned
 * maps keyed by player UUID, and decides when a ticket is opened, replaced, read or cleared. A
 * candidate replaces the stored ticket when there is none, the old one has expired, or the
 * candidate is at least as relevant. On replacement an intent window is planned and stored, or any
 * old window is removed when intent is off. Expiry and successful use remove a player's ticket and
 * window together, and expiry also drops the pending clip, so the maps stay aligned. A separate
 * helper adjusts a base acceptance threshold by context and clamps it to a fixed range.
 */
package com.example.alexhorror.sign;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class ListeningTicketPolicy {
    private ListeningTicketPolicy() {
    }

    /**
     * A player with no recorded callback is always ready. Otherwise the player is ready once
     * cooldownMs has passed: last 1000, now 31000 and cooldown 30000 is ready, since 30000 >=
     * 30000.
     */
    static boolean isCooldownReady(Long lastCallbackMs, long nowMs, long cooldownMs) {
        return lastCallbackMs == null || nowMs - lastCallbackMs >= cooldownMs;
    }

    /**
     * Draws a TTL uniformly in [minMs, maxMs). If max is not above min, the span clamps to zero
     * and minMs is returned. For example, min 20000, max 40000 and a draw of 0.5 give 30000.
     */
    static long computeTicketTtlMs(long minMs, long maxMs, Random random) {
        long span = Math.max(0L, maxMs - minMs);
        return minMs + (long) (random.nextDouble() * span);
    }

    static OpenResult applyOpenTicket(
        Map<UUID, SignController.ListeningTicket> tickets,
        Map<UUID, SignController.ListeningIntentWindow> windows,
        UUID playerId,
        SignController.ListeningTicket candidate,
        long nowMs,
        boolean intentEnabled,
        boolean voiceSource,
        boolean inCaveOrNight,
        boolean novelRelativeToRecentSigns,
        double thresholdUsed,
        Random random
    ) {
        // Ties go to the candidate, so an equally relevant new ticket replaces the old one and
        // resets its expiry.
        SignController.ListeningTicket existing = tickets.get(playerId);
        boolean shouldReplace = existing == null
            || shouldReplaceTicket(existing.expiresAtMs, existing.relevanceScore, candidate.relevanceScore, nowMs);
        SignController.ListeningIntentWindow window = null;
        if (shouldReplace) {
            tickets.put(playerId, candidate);
            if (intentEnabled) {
                String content = candidate.content == null ? "" : candidate.content;
                ListeningIntentPolicy.WindowPlan plan = ListeningIntentPolicy.planWindow(
                    content,
                    candidate.relevanceScore,
                    voiceSource,
                    inCaveOrNight,
                    novelRelativeToRecentSigns,
                    thresholdUsed,
                    nowMs,
                    candidate.expiresAtMs,
                    random
                );
                // The window opens at nowMs, while its ready time, band, reason and scores all
                // come from the plan.
                window = new SignController.ListeningIntentWindow(
                    nowMs,
                    plan.readyAtMs,
                    plan.band,
                    plan.reason,
                    plan.intentScore,
                    plan.thresholdUsed
                );
                windows.put(playerId, window);
            } else {
                // Removing the window keeps a replacement ticket from inheriting a window that was
                // planned for the previous ticket.
                windows.remove(playerId);
            }
        }
        // When nothing is replaced, the stored ticket and window stay untouched and the result
        // carries a null window.
        return new OpenResult(shouldReplace, window);
    }

    static OpenDecision evaluateOpenDecision(
        boolean hasExisting,
        long existingExpiresAtMs,
        double existingRelevanceScore,
        double candidateRelevanceScore,
        long nowMs,
        long minMs,
        long maxMs,
        Random random
    ) {
        // The TTL is drawn even when no replacement follows, so the Random advances on every call.
        long ttl = computeTicketTtlMs(minMs, maxMs, random);
        boolean shouldReplace = !hasExisting
            || shouldReplaceTicket(existingExpiresAtMs, existingRelevanceScore, candidateRelevanceScore, nowMs);
        return new OpenDecision(ttl, shouldReplace);
    }

    static boolean shouldReplaceTicket(
        long existingExpiresAtMs,
        double existingRelevanceScore,
        double candidateRelevanceScore,
        long nowMs
    ) {
        // Expiry uses strict less-than, so a ticket whose expiry equals nowMs still counts as
        // live.
        return existingExpiresAtMs < nowMs || candidateRelevanceScore >= existingRelevanceScore;
    }

    static boolean isExpired(long expiresAtMs, long nowMs) {
        return expiresAtMs < nowMs;
    }

    static SignController.ListeningTicket getActiveTicket(
        Map<UUID, SignController.ListeningTicket> tickets,
        Map<UUID, SignController.ListeningIntentWindow> windows,
        Map<UUID, UUID> pendingVoiceClipByPlayer,
        UUID playerId,
        long nowMs
    ) {
        SignController.ListeningTicket ticket = tickets.get(playerId);
        if (ticket == null) {
            return null;
        }
        // Reading an expired ticket also clears its window and pending clip, so callers get null
        // and no stale state is left behind.
        if (isExpired(ticket.expiresAtMs, nowMs)) {
            tickets.remove(playerId);
            windows.remove(playerId);
            pendingVoiceClipByPlayer.remove(playerId);
            return null;
        }
        return ticket;
    }

    static void pruneExpiredTickets(
        Map<UUID, SignController.ListeningTicket> tickets,
        Map<UUID, SignController.ListeningIntentWindow> windows,
        Map<UUID, UUID> pendingVoiceClipByPlayer,
        long nowMs
    ) {
        // Entries are removed through the iterator so the ticket map can shrink during the loop
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, SignController.ListeningTicket>> it = tickets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SignController.ListeningTicket> entry = it.next();
            if (isExpired(entry.getValue().expiresAtMs, nowMs)) {
                UUID playerId = entry.getKey();
                it.remove();
                windows.remove(playerId);
                pendingVoiceClipByPlayer.remove(playerId);
            }
        }
    }

    static void clearAfterSuccessfulUse(
        Map<UUID, SignController.ListeningTicket> tickets,
        Map<UUID, SignController.ListeningIntentWindow> windows,
        Map<UUID, UUID> pendingVoiceClipByPlayer,
        Map<UUID, Long> lastCallbackAtMs,
        UUID playerId,
        long nowMs,
        boolean clearPendingVoiceClip
    ) {
        // Stamping the callback time here starts the cooldown that isCooldownReady checks. The
        // pending clip is kept unless clearPendingVoiceClip is set.
        tickets.remove(playerId);
        windows.remove(playerId);
        lastCallbackAtMs.put(playerId, nowMs);
        if (clearPendingVoiceClip) {
            pendingVoiceClipByPlayer.remove(playerId);
        }
    }

    static boolean isPendingVoiceClip(Map<UUID, UUID> pendingVoiceClipByPlayer, UUID playerId, UUID clipId) {
        UUID pendingClip = pendingVoiceClipByPlayer.get(playerId);
        return pendingClip != null && pendingClip.equals(clipId);
    }

    static void markPendingVoiceClip(Map<UUID, UUID> pendingVoiceClipByPlayer, UUID playerId, UUID clipId) {
        pendingVoiceClipByPlayer.put(playerId, clipId);
    }

    static void clearPendingVoiceClip(Map<UUID, UUID> pendingVoiceClipByPlayer, UUID playerId, UUID clipId) {
        // The two-argument remove clears the entry only while it still maps to this clip, so a
        // newer clip marked for the player survives.
        pendingVoiceClipByPlayer.remove(playerId, clipId);
    }

    /**
     * Pairs the drawn TTL with the replacement verdict without touching any map.
     */
    static final class OpenDecision {
        final long ttlMs;
        final boolean shouldReplace;

        OpenDecision(long ttlMs, boolean shouldReplace) {
            this.ttlMs = ttlMs;
            this.shouldReplace = shouldReplace;
        }
    }

    /**
     * Reports whether the candidate was stored, along with the window created for it, which is
     * null when none was created.
     */
    static final class OpenResult {
        final boolean replaced;
        final SignController.ListeningIntentWindow window;

        OpenResult(boolean replaced, SignController.ListeningIntentWindow window) {
            this.replaced = replaced;
            this.window = window;
        }
    }

    static double computeDynamicThreshold(
        double baseThreshold,
        boolean inCaveOrNight,
        boolean inForest,
        long nowMs,
        long lastCallbackMs,
        boolean voiceSource,
        int voiceBacklog,
        long chatAgeMs
    ) {
        // Worked example: base 0.60, night, not forest, last callback 30s ago and a chat source
        // aged 10s give 0.60 - 0.04 + 0.06 - 0.05 = 0.57, which lies inside the clamp.
        double threshold = baseThreshold;
        if (inCaveOrNight) {
            threshold -= 0.04D;
        }
        if (inForest) {
            threshold -= 0.02D;
        }
        // A lastCallbackMs of zero or less skips the recency terms entirely. A gap between 90 and
        // 180 seconds also leaves the threshold unchanged.
        if (lastCallbackMs > 0L) {
            long since = Math.max(0L, nowMs - lastCallbackMs);
            if (since < 45_000L) {
                threshold += 0.06D;
            } else if (since < 90_000L) {
                threshold += 0.03D;
            } else if (since >= 180_000L) {
                threshold -= 0.05D;
            }
        }
        // Voice and chat adjustments are exclusive: a voice source is lowered only by backlog
        // size, and chatAgeMs is ignored.
        if (voiceSource) {
            if (voiceBacklog >= 4) {
                threshold -= 0.04D;
            } else if (voiceBacklog >= 2) {
                threshold -= 0.02D;
            }
        } else if (chatAgeMs <= 20_000L) {
            threshold -= 0.05D;
        } else if (chatAgeMs <= 60_000L) {
            threshold -= 0.02D;
        }
        // The result is clamped to [0.42, 0.82] however many adjustments stack up.
        return Math.max(0.42D, Math.min(0.82D, threshold));
    }
}
