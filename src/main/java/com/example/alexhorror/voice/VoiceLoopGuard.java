/*
 * Tracks, per target player UUID, when replayed voice is being played to that player, so that
 * player's own incoming packets can be dropped instead of being captured again. beginReplay and
 * endReplay raise and lower a count of active replays. endReplay also sets a deadline that lasts a
 * short tail beyond the replay. shouldSuppressIncoming drops packets while either of these holds
 * and counts each drop. All state is static, and every public method synchronizes on the class.
 */
package com.example.alexhorror.voice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Prevents replayed outgoing voice from being treated as new incoming speech.
 */
public final class VoiceLoopGuard {
    // Suppression tail after a replay ends; longer in solo worlds.
    private static final long TAIL_SUPPRESSION_MS_SOLO = 3200L;
    private static final long TAIL_SUPPRESSION_MS_MULTIPLAYER = 850L;

    /**
     * Per-player deadline in epoch milliseconds; entries are removed lazily once the deadline has
     * passed.
     */
    private static final Map<UUID, Long> SUPPRESS_UNTIL_MS = new HashMap<>();
    /**
     * Count of overlapping replays per player; a player with no active replay has no entry rather
     * than an entry of 0.
     */
    private static final Map<UUID, Integer> ACTIVE_REPLAY_LOCKS = new HashMap<>();
    private static long loopSuppressedPacketCount = 0L;

    private VoiceLoopGuard() {
    }

    public static synchronized void beginReplay(UUID targetPlayerId, boolean soloMode) {
        if (targetPlayerId == null) {
            return;
        }
        int active = ACTIVE_REPLAY_LOCKS.getOrDefault(targetPlayerId, 0);
        ACTIVE_REPLAY_LOCKS.put(targetPlayerId, active + 1);
        VoiceDebug.log("loop guard begin replay target={} activeLocks={} soloMode={}", targetPlayerId, active + 1, soloMode);
    }

    public static synchronized void endReplay(UUID targetPlayerId, boolean soloMode) {
        if (targetPlayerId == null) {
            return;
        }

        // An unmatched end, with a count of 0 or no entry, just leaves no entry, so the count
        // never goes negative.
        int active = ACTIVE_REPLAY_LOCKS.getOrDefault(targetPlayerId, 0);
        if (active <= 1) {
            ACTIVE_REPLAY_LOCKS.remove(targetPlayerId);
        } else {
            ACTIVE_REPLAY_LOCKS.put(targetPlayerId, active - 1);
        }

        long now = System.currentTimeMillis();
        long suppressMs = soloMode ? TAIL_SUPPRESSION_MS_SOLO : TAIL_SUPPRESSION_MS_MULTIPLAYER;
        long until = now + suppressMs;
        long previous = SUPPRESS_UNTIL_MS.getOrDefault(targetPlayerId, 0L);
        // The deadline is only ever extended: a solo end at +3200 ms followed by a multiplayer end
        // at +850 ms keeps the later solo deadline.
        if (until > previous) {
            SUPPRESS_UNTIL_MS.put(targetPlayerId, until);
        }
        VoiceDebug.log("loop guard end replay target={} suppressMs={} until={} activeLocks={} soloMode={}",
                targetPlayerId, suppressMs, until, ACTIVE_REPLAY_LOCKS.getOrDefault(targetPlayerId, 0), soloMode);
    }

    public static synchronized boolean shouldSuppressIncoming(UUID speakerId) {
        if (speakerId == null) {
            return false;
        }

        if (ACTIVE_REPLAY_LOCKS.getOrDefault(speakerId, 0) > 0) {
            loopSuppressedPacketCount++;
            return true;
        }

        long now = System.currentTimeMillis();
        Long until = SUPPRESS_UNTIL_MS.get(speakerId);
        if (until == null) {
            return false;
        }

        // The deadline instant itself still suppresses; only a strictly later time expires the
        // entry and removes it.
        if (now > until) {
            SUPPRESS_UNTIL_MS.remove(speakerId);
            return false;
        }

        loopSuppressedPacketCount++;
        return true;
    }

    public static synchronized long getLoopSuppressedPacketCount() {
        return loopSuppressedPacketCount;
    }

    public static synchronized int getActiveSuppressionCount() {
        cleanupExpired();
        // A player with both an active lock and a pending deadline is counted twice here.
        return SUPPRESS_UNTIL_MS.size() + ACTIVE_REPLAY_LOCKS.size();
    }

    public static synchronized int getActiveReplayLockCount() {
        return ACTIVE_REPLAY_LOCKS.size();
    }


    public static synchronized void clear() {
        SUPPRESS_UNTIL_MS.clear();
        ACTIVE_REPLAY_LOCKS.clear();
        loopSuppressedPacketCount = 0L;
    }

    /**
     * Called only from the synchronized getActiveSuppressionCount, so iterating the plain HashMap
     * never interleaves with other guard methods.
     */
    private static void cleanupExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = SUPPRESS_UNTIL_MS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (now > entry.getValue()) {
                it.remove();
            }
        }
    }
}
