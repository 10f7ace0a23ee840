/*
 * Buffers transcribed fragments per speaker and releases each speaker's fragments as one finalized
 * turn once that speaker has gone quiet or the turn has grown too old. Text arrives through
 * addFragment. For a VOICE buffer, recordVoiceCapture registers a clip's timing before its
 * transcription arrives, and the turn then stays open while that clip is pending.
 * rejectVoiceCapture drops a clip that will yield no text. drainReady, called with the current
 * time, returns finished turns and clears their state. All times are caller-supplied milliseconds,
 * and all calls share the same plain HashMaps and turn counter.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class ConversationTurnBuffer {
    private final FinalizedConversationTurn.Source source;
    private final long quietDelayMs;
    private final long maxAccumulationMs;
    /**
     * Holds one open turn per speaker. An entry can exist with no fragments yet, when it was
     * created by recordVoiceCapture.
     */
    private final Map<UUID, PendingTurn> pendingBySpeaker = new HashMap<>();
    /**
     * Clip timings keyed by clip id, so a later fragment carrying that id can use the capture's
     * real start and end instead of its arrival time. Entries go away when the clip is rejected or
     * when a drained turn lists the id among its fragment ids.
     */
    private final Map<UUID, VoiceClipTiming> voiceClipTimingById = new HashMap<>();
    /**
     * Increasing id given to each finalized turn, starting at 1.
     */
    private long nextTurnId = 1L;

    ConversationTurnBuffer(FinalizedConversationTurn.Source source, long quietDelayMs, long maxAccumulationMs) {
        this.source = source;
        this.quietDelayMs = quietDelayMs;
        this.maxAccumulationMs = maxAccumulationMs;
    }

    /**
     * Null speaker or text is ignored, and so is text that is blank after sanitizing. If
     * fragmentId matches a recorded clip, that clip's start and end are used, otherwise both are
     * nowMs. A match also removes the id from pendingClipIds, which lets drainReady release the
     * turn.
     */
    void addFragment(UUID speakerId, String fragmentText, UUID fragmentId, double confidence, long nowMs) {
        if (speakerId == null || fragmentText == null) {
            return;
        }
        String cleanText = sanitizeFragmentForTurn(fragmentText);
        if (cleanText.isBlank()) {
            return;
        }
        VoiceClipTiming clipTiming = fragmentId == null ? null : voiceClipTimingById.get(fragmentId);
        long fragmentStartedAtMs = clipTiming == null ? nowMs : clipTiming.startedAtMs;
        long fragmentEndedAtMs = clipTiming == null ? nowMs : clipTiming.endedAtMs;
        // A new turn starts at the fragment's start, and an existing turn's start only moves
        // earlier: a turn started at 5000 that receives a clip begun at 4200 now starts at 4200.
        PendingTurn pending = pendingBySpeaker.computeIfAbsent(speakerId, ignored -> new PendingTurn(fragmentStartedAtMs));
        pending.startedAtMs = Math.min(pending.startedAtMs, fragmentStartedAtMs);
        pending.fragments.add(cleanText);
        if (fragmentId != null) {
            pending.fragmentIds.add(fragmentId);
            pending.pendingClipIds.remove(fragmentId);
        }
        // Confidence is clamped to [0,1] before averaging, so 1.4 counts as 1.0 and -0.2 as 0.0.
        pending.confidenceSum += Math.max(0.0D, Math.min(1.0D, confidence));
        pending.confidenceCount++;
        // Arrival time drives the quiet clock for chat, while lastCaptureEndedAtMs only ever
        // grows.
        pending.lastFragmentAtMs = nowMs;
        pending.lastCaptureEndedAtMs = Math.max(pending.lastCaptureEndedAtMs, fragmentEndedAtMs);
    }

    /**
     * Start and end are swapped if given reversed, so (900, 300) is stored as 300..900. The clip
     * id joins pendingClipIds and holds the speaker's turn open until a fragment with that id
     * arrives, the clip is rejected, or the hard cap passes.
     */
    void recordVoiceCapture(UUID speakerId, UUID clipId, long startedAtMs, long endedAtMs) {
        if (source != FinalizedConversationTurn.Source.VOICE || speakerId == null || clipId == null) {
            return;
        }
        long clipStartedAtMs = Math.min(startedAtMs, endedAtMs);
        long clipEndedAtMs = Math.max(startedAtMs, endedAtMs);
        voiceClipTimingById.put(clipId, new VoiceClipTiming(speakerId, clipStartedAtMs, clipEndedAtMs));
        // May create a turn with no fragments. drainReady skips such turns, so they stay until
        // text or a rejection arrives.
        PendingTurn pending = pendingBySpeaker.computeIfAbsent(speakerId, ignored -> new PendingTurn(clipStartedAtMs));
        pending.startedAtMs = Math.min(pending.startedAtMs, clipStartedAtMs);
        pending.lastCaptureEndedAtMs = Math.max(pending.lastCaptureEndedAtMs, clipEndedAtMs);
        pending.pendingClipIds.add(clipId);
    }

    void rejectVoiceCapture(UUID speakerId, UUID clipId) {
        if (source != FinalizedConversationTurn.Source.VOICE || speakerId == null || clipId == null) {
            return;
        }
        PendingTurn pending = pendingBySpeaker.get(speakerId);
        if (pending != null) {
            pending.pendingClipIds.remove(clipId);
            // The entry is dropped only when it has no text and no other awaited clip.
            if (pending.fragments.isEmpty() && pending.pendingClipIds.isEmpty()) {
                pendingBySpeaker.remove(speakerId);
            }
        }
        voiceClipTimingById.remove(clipId);
    }

    /**
     * Example with quietDelayMs 1500 and maxAccumulationMs 12000: a voice turn whose last fragment
     * arrived at 10000 and whose capture ended at 10400 becomes quiet at 11900. If a clip is still
     * pending, it waits until startedAtMs + 12000 instead.
     */
    List<FinalizedConversationTurn> drainReady(long nowMs) {
        List<FinalizedConversationTurn> ready = new ArrayList<>();
        List<UUID> finishedSpeakers = new ArrayList<>();
        for (Map.Entry<UUID, PendingTurn> entry : pendingBySpeaker.entrySet()) {
            PendingTurn pending = entry.getValue();
            if (pending.fragments.isEmpty()) {
                continue;
            }
            // For voice, a capture that ended after the last fragment arrived still counts as
            // speech, so quiet is measured from whichever is later.
            long lastSpeechActivityAtMs = source == FinalizedConversationTurn.Source.VOICE
                ? Math.max(pending.lastCaptureEndedAtMs, pending.lastFragmentAtMs)
                : pending.lastFragmentAtMs;
            boolean quiet = nowMs - lastSpeechActivityAtMs >= quietDelayMs;
            boolean hardCap = nowMs - pending.startedAtMs >= maxAccumulationMs;
            // While a known voice clip still awaits its transcription, hold the turn open
            // unless the hard cap has been reached.
            boolean waitingOnKnownVoiceClip = source == FinalizedConversationTurn.Source.VOICE && !pending.pendingClipIds.isEmpty();
            if ((quiet && !waitingOnKnownVoiceClip) || hardCap) {
                ready.add(toFinalizedTurn(entry.getKey(), pending));
                finishedSpeakers.add(entry.getKey());
            }
        }
        // Removal happens in a second loop because removing from the map inside the for-each over
        // entrySet would throw ConcurrentModificationException.
        for (UUID speakerId : finishedSpeakers) {
            PendingTurn removed = pendingBySpeaker.remove(speakerId);
            if (removed != null) {
                // Timings of clips whose text went into this turn are not needed once it is
                // finalized.
                for (UUID fragmentId : removed.fragmentIds) {
                    voiceClipTimingById.remove(fragmentId);
                }
            }
        }
        return ready;
    }

    int pendingCount() {
        return pendingBySpeaker.size();
    }

    /**
     * quietMs is measured from the last fragment's arrival, even for voice. Ages are floored at 0
     * if nowMs is earlier than the recorded times.
     */
    String debugSummary(long nowMs) {
        if (pendingBySpeaker.isEmpty()) {
            return source.name().toLowerCase(Locale.ROOT) + "_pending=0";
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<UUID, PendingTurn> entry : pendingBySpeaker.entrySet()) {
            PendingTurn pending = entry.getValue();
            parts.add(entry.getKey() + ":fragments=" + pending.fragments.size() + ",ageMs=" + Math.max(0L, nowMs - pending.startedAtMs) + ",quietMs=" + Math.max(0L, nowMs - pending.lastFragmentAtMs));
        }
        return source.name().toLowerCase(Locale.ROOT) + "_pending=" + String.join(";", parts);
    }

    /**
     * Reduces a fragment to one line. Newlines, other control characters, the Unicode replacement
     * character U+FFFD and a fixed three-character sequence become spaces, whitespace runs shrink
     * to one space, and the ends are trimmed. Null gives "".
     */
    static String sanitizeFragmentForTurn(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\n', ' ')
            .replace('\r', ' ')
            .replace("\uFFFD", " ")
            .replace("\u00EF\u00BF\u00BD", " ")
            .replaceAll("\\p{Cntrl}", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Looks for the same two markers that sanitizeFragmentForTurn replaces, and returns false for
     * null.
     */
    static boolean containsMalformedTranscriptMarker(String value) {
        if (value == null) {
            return false;
        }
        return value.contains("\uFFFD")
            || value.contains("\u00EF\u00BF\u00BD");
    }

    private FinalizedConversationTurn toFinalizedTurn(UUID speakerId, PendingTurn pending) {
        // Fragments are already sanitized, so this only tidies the spaces where they are joined.
        String combined = String.join(" ", pending.fragments).replaceAll("\\s+", " ").trim();
        // Defaults to 1.0 when no confidence was counted. Every added fragment counts one, and
        // drainReady skips empty turns.
        double averageConfidence = pending.confidenceCount <= 0 ? 1.0D : pending.confidenceSum / pending.confidenceCount;
        // The turn's end time is its last fragment's arrival time, not the clip end. The live
        // lists are copied by the record's constructor.
        return new FinalizedConversationTurn(
            speakerId,
            source,
            combined,
            pending.fragments,
            pending.fragmentIds,
            pending.startedAtMs,
            pending.lastFragmentAtMs,
            nextTurnId++,
            averageConfidence
        );
    }

    private record VoiceClipTiming(UUID speakerId, long startedAtMs, long endedAtMs) {
    }

    /**
     * Mutable per-speaker accumulator whose three time fields all start at the same instant.
     */
    private static final class PendingTurn {
        long startedAtMs;
        final List<String> fragments = new ArrayList<>();
        final List<UUID> fragmentIds = new ArrayList<>();
        final List<UUID> pendingClipIds = new ArrayList<>();
        long lastFragmentAtMs;
        long lastCaptureEndedAtMs;
        double confidenceSum;
        int confidenceCount;

        PendingTurn(long startedAtMs) {
            this.startedAtMs = startedAtMs;
            this.lastFragmentAtMs = startedAtMs;
            this.lastCaptureEndedAtMs = startedAtMs;
        }
    }
}
