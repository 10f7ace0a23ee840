/*
 * Folds per-speaker voice clip events into finished conversation turns. The enqueue methods only
 * add capture-timing and transcript events to a concurrent queue. drainReady, pendingSpeakerCount
 * and debugSummary first apply those events to per-clip state in clipsBySpeaker and prune stale
 * clips. drainReady then walks each speaker's timed clips in start order, emits a ReadyTurn for
 * each one whose accepted text is settled, and discards clips that ended without usable text.
 * Events for one clip may arrive in any order, because state is created by whichever event comes
 * first.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

final class VoiceUtteranceCoordinator {
    /**
     * Added to the larger of the transcription deadline and the hard cap to get the pruning age
     * for clips that never settle.
     */
    private static final long ORPHAN_CLIP_GRACE_MS = 2_000L;

    private final long utteranceMergeGapMs;
    private final long utteranceQuietMs;
    private final long transcriptionDeadlineMs;
    private final long hardCapMs;

    /**
     * Written by the enqueue methods and drained only by applyQueuedEvents; the clip map itself is
     * read and changed only by the three public draining methods.
     */
    private final Queue<Event> events = new ConcurrentLinkedQueue<>();
    /**
     * Speaker id to clip id to state; an empty inner map is removed so pendingSpeakerCount counts
     * only speakers with live clips.
     */
    private final Map<UUID, Map<UUID, ClipState>> clipsBySpeaker = new HashMap<>();

    /**
     * Starts at 1 and increases once per emitted turn, so turn ids follow emission order.
     */
    private long nextTurnId = 1L;

    VoiceUtteranceCoordinator(
            long utteranceMergeGapMs,
            long utteranceQuietMs,
            long legacyTranscriptionDeadlineMs,
            long hardCapMs
    ) {
        // Each window is clamped to at least 1 ms, so a configured 0 or negative value behaves as
        // 1 ms rather than making every comparison trivially true.
        this.utteranceMergeGapMs = Math.max(1L, utteranceMergeGapMs);
        this.utteranceQuietMs = Math.max(1L, utteranceQuietMs);
        this.transcriptionDeadlineMs = Math.max(1L, legacyTranscriptionDeadlineMs);
        this.hardCapMs = Math.max(1L, hardCapMs);
    }

    void enqueueCaptureEnded(UUID speakerId, UUID clipId, long captureStartedAtMs, long captureEndedAtMs) {
        // Both ids key the clip maps, so an event missing either is dropped.
        if (speakerId == null || clipId == null) {
            return;
        }
        events.add(new CaptureEnded(speakerId, clipId, captureStartedAtMs, captureEndedAtMs));
    }

    void enqueueTranscriptAccepted(UUID speakerId, UUID clipId, String text, double confidence) {
        if (speakerId == null || clipId == null) {
            return;
        }
        events.add(new TranscriptAccepted(speakerId, clipId, text, confidence));
    }

    void enqueueTranscriptRejected(UUID speakerId, UUID clipId, String reason) {
        if (speakerId == null || clipId == null) {
            return;
        }
        events.add(new TranscriptRejected(speakerId, clipId, reason));
    }

    List<ReadyTurn> drainReady(long nowMs) {
        applyQueuedEvents();
        pruneStaleOrphanClips(nowMs);

        List<ReadyTurn> ready = new ArrayList<>();
        for (Map.Entry<UUID, Map<UUID, ClipState>> speakerEntry : clipsBySpeaker.entrySet()) {
            UUID speakerId = speakerEntry.getKey();
            // Only clips that have received a CaptureEnded take part here; a transcript-only clip
            // waits until its timing arrives or pruning removes it. Clips are ordered by start,
            // then by end, on a copied list, so removing from the map later does not disturb the
            // walk.
            List<ClipState> clips = speakerEntry.getValue().values().stream()
                    .filter(ClipState::hasCaptureTiming)
                    .sorted(Comparator.comparingLong((ClipState clip) -> clip.captureStartedAtMs)
                            .thenComparingLong(clip -> clip.captureEndedAtMs))
                    .toList();

            int index = 0;
            Set<UUID> consumed = new HashSet<>();
            while (index < clips.size()) {
                // collectNextGroup yields the single clip at index, so each pass examines one clip
                // and index advances by one.
                List<ClipState> group = collectNextGroup(clips, index);
                index += group.size();

                ReadyTurn turn = finalizeIfReady(speakerId, group, nowMs);
                if (turn != null) {
                    ready.add(turn);
                    for (ClipState clip : group) {
                        consumed.add(clip.clipId);
                    }
                    continue;
                }

                // A clip with no usable text that is rejected or past the transcription deadline
                // can never produce a turn, so it is marked for removal; any other clip stays for
                // a later drain.
                if (allTerminalWithoutText(group, nowMs)) {
                    for (ClipState clip : group) {
                        consumed.add(clip.clipId);
                    }
                }
            }

            if (!consumed.isEmpty()) {
                Map<UUID, ClipState> speakerClips = speakerEntry.getValue();
                consumed.forEach((UUID id) -> speakerClips.remove(id));
            }
        }

        // Speakers whose last clip was consumed are dropped so they no longer count as pending.
        clipsBySpeaker.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        return ready;
    }

    int pendingSpeakerCount() {
        applyQueuedEvents();
        // Uses the wall clock, unlike drainReady and debugSummary, which take the caller's time.
        pruneStaleOrphanClips(System.currentTimeMillis());
        return clipsBySpeaker.size();
    }

    /**
     * Produces text such as voice_pending=<speaker>:clips=2,unresolved=1,ageMs=350. ageMs is 0
     * when no clip of that speaker has capture timing, because the oldest start then defaults to
     * nowMs.
     */
    String debugSummary(long nowMs) {
        applyQueuedEvents();
        pruneStaleOrphanClips(nowMs);
        if (clipsBySpeaker.isEmpty()) {
            return "voice_pending=0";
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<UUID, Map<UUID, ClipState>> entry : clipsBySpeaker.entrySet()) {
            long oldest = entry.getValue().values().stream()
                    .filter(ClipState::hasCaptureTiming)
                    .mapToLong(clip -> clip.captureStartedAtMs)
                    .min()
                    .orElse(nowMs);
            long unresolved = entry.getValue().values().stream().filter(clip -> !clip.terminal()).count();
            parts.add(entry.getKey() + ":clips=" + entry.getValue().size()
                    + ",unresolved=" + unresolved
                    + ",ageMs=" + Math.max(0L, nowMs - oldest));
        }
        return "voice_pending=" + String.join(";", parts);
    }

    private void applyQueuedEvents() {
        Event event;
        while ((event = events.poll()) != null) {
            UUID speakerId = event.speakerId();
            UUID clipId = event.clipId();

            Map<UUID, ClipState> speakerClips = clipsBySpeaker.computeIfAbsent(speakerId, id -> new HashMap<>());
            ClipState clip = speakerClips.computeIfAbsent(clipId, id -> new ClipState(speakerId, clipId));
            // firstSeenAtMs records when the event was applied, not when it was enqueued, so a
            // clip's pruning age starts at the first drain that sees it.
            long nowMs = System.currentTimeMillis();
            if (clip.firstSeenAtMs <= 0L) {
                clip.firstSeenAtMs = nowMs;
            }
            clip.lastUpdatedAtMs = nowMs;
            event.applyTo(clip);
        }
    }

    private void pruneStaleOrphanClips(long nowMs) {
        // Example: a deadline of 8000 and a hard cap of 15000 give 17000. An untimed clip first
        // seen at 1000 is pruned from 18000, and an unsettled timed clip that ended at 5000 is
        // pruned from 22000.
        long staleWithoutTimingMs = Math.max(transcriptionDeadlineMs, hardCapMs) + ORPHAN_CLIP_GRACE_MS;
        long staleUnresolvedWithTimingMs = Math.max(transcriptionDeadlineMs, hardCapMs) + ORPHAN_CLIP_GRACE_MS;

        for (Map<UUID, ClipState> speakerClips : clipsBySpeaker.values()) {
            speakerClips.entrySet().removeIf((Map.Entry<UUID, ClipState> entry) -> {
                ClipState clip = entry.getValue();
                if (clip == null) {
                    return true;
                }

                long firstSeen = clip.firstSeenAtMs > 0L ? clip.firstSeenAtMs : nowMs;
                if (!clip.hasCaptureTiming()) {
                    // An untimed clip that is already rejected or accepted is dropped at once,
                    // since drainReady never considers untimed clips.
                    return clip.terminal() || (nowMs - firstSeen) >= staleWithoutTimingMs;
                }

                if (!clip.terminal() && (nowMs - clip.captureEndedAtMs) >= staleUnresolvedWithTimingMs) {
                    return true;
                }

                return false;
            });
        }

        clipsBySpeaker.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    private List<ClipState> collectNextGroup(List<ClipState> clips, int startIndex) {
        if (startIndex < 0 || startIndex >= clips.size()) {
            return List.of();
        }
        return List.of(clips.get(startIndex));
    }

    /**
     * Returns null unless the clip has accepted text, no clip is still awaiting a transcript
     * within the deadline, and either the quiet window or the hard cap has elapsed since capture.
     */
    private ReadyTurn finalizeIfReady(UUID speakerId, List<ClipState> group, long nowMs) {
        if (group.isEmpty()) {
            return null;
        }

        List<ClipState> accepted = group.stream()
                .filter(clip -> clip.acceptedText != null && !clip.acceptedText.isBlank())
                .toList();
        if (accepted.isEmpty()) {
            return null;
        }

        long startedAt = group.stream().mapToLong(clip -> clip.captureStartedAtMs).min().orElse(nowMs);
        long lastCaptureEndedAt = group.stream().mapToLong(clip -> clip.captureEndedAtMs).max().orElse(nowMs);
        // Example: with a quiet window of 1200 ms and capture ending at 10000, a drain at 11000
        // waits and a drain at 11200 may finalize.
        boolean quiet = (nowMs - lastCaptureEndedAt) >= utteranceQuietMs;
        boolean hardCap = (nowMs - startedAt) >= hardCapMs;
        // A clip without a result stops blocking once the deadline has passed since its capture
        // ended.
        List<UUID> unresolved = group.stream()
                .filter(clip -> !clip.terminal() && (nowMs - clip.captureEndedAtMs) < transcriptionDeadlineMs)
                .map(clip -> clip.clipId)
                .toList();
        if (!unresolved.isEmpty()) {
            return null;
        }
        if (!quiet && !hardCap) {
            return null;
        }

        List<String> fragments = new ArrayList<>();
        List<UUID> fragmentIds = new ArrayList<>();
        double confidenceSum = 0.0D;
        // Each confidence is clamped to [0, 1] and averaged over kept fragments only; 0.9 and 1.4
        // give (0.9 + 1.0) / 2 = 0.95.
        for (ClipState clip : accepted) {
            String sanitized = ConversationTurnBuffer.sanitizeFragmentForTurn(clip.acceptedText);
            if (sanitized.isBlank()) {
                continue;
            }
            fragments.add(sanitized);
            fragmentIds.add(clip.clipId);
            confidenceSum += Math.max(0.0D, Math.min(1.0D, clip.confidence));
        }
        if (fragments.isEmpty()) {
            return null;
        }

        // Collapses any run of whitespace, including whitespace inside fragments, to one space.
        String combined = String.join(" ", fragments).replaceAll("\\s+", " ").trim();
        double confidence = confidenceSum / fragments.size();
        // hard_cap is reported whenever the cap has elapsed, even if the speaker was also quiet.
        String reason = hardCap ? "hard_cap" : "upstream_utterance_ready";
        // The turn id is taken only here, after every early return, so ids are not used up by
        // clips that were not emitted.
        FinalizedConversationTurn turn = new FinalizedConversationTurn(
                speakerId,
                FinalizedConversationTurn.Source.VOICE,
                combined,
                fragments,
                fragmentIds,
                startedAt,
                lastCaptureEndedAt,
                nextTurnId++,
                confidence
        );
        return new ReadyTurn(
                turn,
                reason,
                group.stream().map(clip -> clip.clipId).toList(),
                unresolved,
                maxCaptureGapMs(group),
                utteranceMergeGapMs
        );
    }

    /**
     * True only when every clip is settled or past the deadline and none carries non-blank
     * accepted text.
     */
    private boolean allTerminalWithoutText(List<ClipState> group, long nowMs) {
        if (group.isEmpty()) {
            return false;
        }

        return group.stream().allMatch(clip -> clip.terminal() || (nowMs - clip.captureEndedAtMs) >= transcriptionDeadlineMs)
                && group.stream().noneMatch(clip -> clip.acceptedText != null && !clip.acceptedText.isBlank());
    }

    /**
     * Largest non-negative gap between one clip's end and the next clip's start, in list order.
     * Ends at 1000 and a start at 1300 give 300, overlapping clips give 0, and a single clip gives
     * 0.
     */
    private static long maxCaptureGapMs(List<ClipState> group) {
        long max = 0L;
        ClipState previous = null;
        for (ClipState current : group) {
            if (previous != null) {
                max = Math.max(max, Math.max(0L, current.captureStartedAtMs - previous.captureEndedAtMs));
            }
            previous = current;
        }
        return max;
    }

    private static final class ClipState {
        final UUID speakerId;
        final UUID clipId;

        /**
         * The MAX and MIN sentinels mean no CaptureEnded has been applied yet; hasCaptureTiming
         * tests for them.
         */
        long captureStartedAtMs = Long.MAX_VALUE;
        long captureEndedAtMs = Long.MIN_VALUE;
        /**
         * 0 means no event has been applied yet; applyQueuedEvents sets it once.
         */
        long firstSeenAtMs = 0L;
        long lastUpdatedAtMs = 0L;

        /**
         * An empty string means no accepted transcript; terminal and the accepted filters treat
         * blank text the same way.
         */
        String acceptedText = "";
        double confidence = 0.0D;
        boolean rejected;
        String rejectReason = "";

        ClipState(UUID speakerId, UUID clipId) {
            this.speakerId = speakerId;
            this.clipId = clipId;
        }

        boolean hasCaptureTiming() {
            return captureStartedAtMs != Long.MAX_VALUE && captureEndedAtMs != Long.MIN_VALUE;
        }

        boolean terminal() {
            return this.rejected || (this.acceptedText != null && !this.acceptedText.isBlank());
        }
    }

    private sealed interface Event permits CaptureEnded, TranscriptAccepted, TranscriptRejected {
        UUID speakerId();

        UUID clipId();

        void applyTo(ClipState clip);
    }

    private record CaptureEnded(UUID speakerId, UUID clipId, long captureStartedAtMs, long captureEndedAtMs)
            implements Event {
        @Override
        public void applyTo(ClipState clip) {
            // Start and end are ordered, so reversed input such as (500, 200) is stored as 200 to
            // 500.
            clip.captureStartedAtMs = Math.min(captureStartedAtMs, captureEndedAtMs);
            clip.captureEndedAtMs = Math.max(captureStartedAtMs, captureEndedAtMs);
        }
    }

    private record TranscriptAccepted(UUID speakerId, UUID clipId, String text, double confidence) implements Event {
        @Override
        public void applyTo(ClipState clip) {
            // An acceptance clears any earlier rejection, so the later of the two events in queue
            // order decides the clip's state.
            clip.acceptedText = text == null ? "" : text.trim();
            clip.confidence = confidence;
            clip.rejected = false;
            clip.rejectReason = "";
        }
    }

    private record TranscriptRejected(UUID speakerId, UUID clipId, String reason) implements Event {
        @Override
        public void applyTo(ClipState clip) {
            // A rejection leaves any earlier acceptedText in place, so a clip accepted and then
            // rejected can still yield a turn.
            clip.rejected = true;
            // Blank or null reasons become "rejected"; other reasons are lower-cased with
            // Locale.ROOT so the result does not depend on the default locale.
            clip.rejectReason = reason == null || reason.isBlank()
                    ? "rejected"
                    : reason.toLowerCase(Locale.ROOT);
        }
    }

    record ReadyTurn(
            FinalizedConversationTurn turn,
            String finalizationReason,
            List<UUID> clipIds,
            List<UUID> unresolvedClipIds,
            long maxCaptureGapMs,
            long utteranceMergeGapMs
    ) {
        /**
         * Null lists become empty, and the rest are stored as unmodifiable copies, so later
         * changes to the caller's lists are not seen.
         */
        ReadyTurn {
            clipIds = clipIds == null ? List.of() : List.copyOf(clipIds);
            unresolvedClipIds = unresolvedClipIds == null ? List.of() : List.copyOf(unresolvedClipIds);
        }
    }
}
