package com.example.alexhorror.voice;

import com.example.alexhorror.sign.SignController;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class VoiceClipStore {
    private static final int MAX_CLIPS_PER_SPEAKER = 24;
    private static final int MAX_FRAMES_PER_CLIP = 180;

    // Conservative filtering for ASR-bound utterances.
    private static final int MIN_FRAMES_PER_CLIP = 14;
    private static final long CLIP_GAP_MS = 320L;
    private static final int PACKET_LOG_EVERY = 50;
    private static final int MIN_PACKET_BYTES = 10;
    private static final int SIGNIFICANT_PACKET_BYTES = 24;
    private static final int MIN_SIGNIFICANT_FRAMES = 9;
    private static final int MIN_SIGNIFICANT_STREAK = 7;
    private static final double MIN_SIGNIFICANT_RATIO = 0.33;
    private static final double MAX_TINY_RATIO = 0.58;
    private static final double MIN_AVG_PACKET_BYTES = 21.0;
    private static final int MIN_STAGE_A_SPEECH_FRAMES = 14;
    private static final int MIN_STAGE_A_SPEECH_STREAK = 7;
    private static final double MIN_STAGE_A_SPEECH_RATIO = 0.30;
    private static final double MIN_STAGE_A_AVG_RMS = 520.0;
    private static final double MIN_CLIP_DURATION_SECONDS = 0.9;
    private static final double MAX_CLIP_DURATION_SECONDS = 10.0;
    private static final int MIN_ACTIVE_SAMPLES_STAGE_B = 1;
    private static final double MIN_CLIP_RMS_STAGE_B = 700.0;
    private static final double MIN_CLIP_DURATION_HARD_SECONDS = 0.55;
    private static final int MIN_ACTIVE_SAMPLES_HARD = 1200;
    private static final double MIN_CLIP_RMS_HARD = 450.0;
    private static final double MIN_HUMAN_PRIORITY_SPEECH_RATIO = 0.28;
    private static final int MIN_HUMAN_PRIORITY_SPEECH_STREAK = 6;
    private static final double NON_HUMAN_RMS_CUTOFF = 800.0;
    private static final double HIGH_SPEECH_RATIO = 0.45;
    private static final double MEDIUM_SPEECH_RATIO = 0.25;
    private static final double HIGH_CLIP_RMS = 700.0;
    private static final int TRANSCRIPTION_MIN_SCORE = 55;
    private static final int MAX_PENDING_TRANSCRIPTION_CANDIDATES = 120;
    private static final int MAX_QUEUED_UTTERANCES_PER_SPEAKER = 2;
    private static final int TRANSCRIPTION_MAX_PER_PLAYER_PER_MINUTE = 6;
    private static final int TRANSCRIPTION_MAX_GLOBAL_PER_MINUTE = 18;
    private static final long TRANSCRIPTION_WINDOW_MS = 60_000L;
    private static final long UTTERANCE_JOIN_GAP_MS = 850L;
    private static final long UTTERANCE_QUIET_MS = 900L;
    private static final long MAX_UTTERANCE_DURATION_MS = 10_000L;
    private static final long MAX_TRANSCRIPTION_QUEUE_AGE_MS = 20_000L;
    private static final int RECENT_REJECT_SIGNATURE_LIMIT = 200;
    private static final int MAX_APPROVED_TRANSCRIPTS_PER_SPEAKER = 20;

    private static final Map<UUID, CaptureState> ACTIVE_CAPTURES = new HashMap<>();
    private static final Map<UUID, PendingUtterance> PENDING_UTTERANCES_BY_SPEAKER = new HashMap<>();
    private static final Map<UUID, Deque<VoiceClip>> CLIPS_BY_SPEAKER = new HashMap<>();
    private static final Deque<VoiceClip> PENDING_TRANSCRIPTION_CANDIDATES = new ArrayDeque<>();
    private static final Set<UUID> TRANSCRIPTION_STARTED = new HashSet<>();
    private static final Deque<String> RECENT_REJECT_SIGNATURES = new ArrayDeque<>();
    private static final Map<String, Boolean> REJECT_SIGNATURE_LOOKUP = new HashMap<>();
    private static final Deque<Long> GLOBAL_TRANSCRIPTION_SEND_TIMES = new ArrayDeque<>();
    private static final Map<UUID, Deque<Long>> PLAYER_TRANSCRIPTION_SEND_TIMES = new HashMap<>();
    private static final Map<UUID, TranscriptionVerdict> CLIP_TRANSCRIPTION_VERDICTS = new HashMap<>();
    private static final Map<UUID, Deque<ApprovedTranscript>> APPROVED_TRANSCRIPTS_BY_SPEAKER = new HashMap<>();

    private static long droppedTinyPackets;
    private static long droppedStageANonSpeechPackets;
    private static long rejectedShortClips;
    private static long rejectedHeuristicClips;
    private static long rejectedStageBDuration;
    private static long rejectedStageBNoActive;
    private static long rejectedStageBLowRms;
    private static long rejectedNonHumanPriority;
    private static long rejectedHardQuality;
    private static long rejectedTranscriptionScore;
    private static long deferredTranscriptionByBudget;
    private static long acceptedTranscriptionCandidates;
    private static long approvedByTranscription;
    private static long rejectedByTranscription;
    private static long discardedStaleTranscriptionCandidates;
    private static volatile boolean requireApprovedTranscriptForPlayback;

    private VoiceClipStore() {
    }

    public static synchronized void onMicrophonePacket(UUID speakerId, byte[] opusEncodedData, boolean whispering) {
        if (speakerId == null || opusEncodedData == null || opusEncodedData.length == 0) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        flushReadyUtterances(nowMs);

        if (opusEncodedData.length < MIN_PACKET_BYTES) {
            droppedTinyPackets++;
            if (VoiceDebug.isEnabled() && droppedTinyPackets % 25 == 0) {
                VoiceDebug.log("dropped tiny packets count={} lastSpeaker={} lastBytes={}", droppedTinyPackets, speakerId, opusEncodedData.length);
            }
            return;
        }

        VoiceSpeechGate.PacketAnalysis analysis = VoiceSpeechGate.analyzePacket(speakerId, opusEncodedData);
        if (!analysis.keepFrame()) {
            droppedStageANonSpeechPackets++;
            if (VoiceDebug.isEnabled() && droppedStageANonSpeechPackets % 40 == 0) {
                VoiceDebug.log("stageA dropped non-speech packets={} lastSpeaker={} reason={}",
                        droppedStageANonSpeechPackets,
                        speakerId,
                        analysis.reason());
            }
            return;
        }

        CaptureState capture = ACTIVE_CAPTURES.get(speakerId);
        if (capture == null || nowMs - capture.lastPacketMs > CLIP_GAP_MS) {
            finalizeCapture(speakerId, capture);
            capture = new CaptureState(nowMs);
            ACTIVE_CAPTURES.put(speakerId, capture);
        }

        capture.lastPacketMs = nowMs;
        capture.frames.add(new VoiceFrame(opusEncodedData.clone(), whispering));
        capture.packetCount++;
        capture.totalPacketBytes += opusEncodedData.length;
        if (opusEncodedData.length >= SIGNIFICANT_PACKET_BYTES) {
            capture.significantFrames++;
            capture.currentSignificantStreak++;
            if (capture.currentSignificantStreak > capture.maxSignificantStreak) {
                capture.maxSignificantStreak = capture.currentSignificantStreak;
            }
        } else {
            capture.currentSignificantStreak = 0;
        }

        if (analysis.coreSpeech()) {
            capture.stageASpeechFrames++;
            capture.currentStageASpeechStreak++;
            if (capture.currentStageASpeechStreak > capture.maxStageASpeechStreak) {
                capture.maxStageASpeechStreak = capture.currentStageASpeechStreak;
            }
        } else {
            capture.currentStageASpeechStreak = Math.max(0, capture.currentStageASpeechStreak - 1);
        }

        if (analysis.rms() > 0) {
            capture.stageARmsSamples++;
            capture.stageARmsSum += analysis.rms();
        }

        if (analysis.sampleCount() > 0) {
            capture.totalDecodedSamples += analysis.sampleCount();
            capture.activeDecodedSamples += analysis.activeSamples();
            long packetEnergy = (long) analysis.rms() * (long) analysis.rms() * (long) analysis.sampleCount();
            capture.decodedEnergy += packetEnergy;
        }

        if (VoiceDebug.isEnabled() && (capture.packetCount == 1 || capture.packetCount % PACKET_LOG_EVERY == 0)) {
            VoiceDebug.log("stageA details speaker={} reason={} vadScore={} noiseFloor={} rms={} activeSamples={}/{}",
                    speakerId,
                    analysis.reason(),
                    analysis.vadScore(),
                    analysis.noiseFloorRms(),
                    analysis.rms(),
                    analysis.activeSamples(),
                    analysis.sampleCount());
        }

        if (VoiceDebug.isEnabled() && (capture.packetCount == 1 || capture.packetCount % PACKET_LOG_EVERY == 0)) {
            VoiceDebug.log("capture packet speaker={} packets={} frameBytes={} whisper={} activeFrames={}",
                    speakerId,
                    capture.packetCount,
                    opusEncodedData.length,
                    whispering,
                    capture.frames.size());
        }

        if (capture.frames.size() >= MAX_FRAMES_PER_CLIP) {
            finalizeCapture(speakerId, capture);
            ACTIVE_CAPTURES.put(speakerId, new CaptureState(nowMs));
        }
    }

    public static synchronized boolean hasAnyClipForTarget(UUID targetPlayerId) {
        flushStaleCaptures();
        for (Map.Entry<UUID, Deque<VoiceClip>> entry : CLIPS_BY_SPEAKER.entrySet()) {
            if (entry.getKey().equals(targetPlayerId)) {
                continue;
            }
            if (!entry.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean hasAnyClipIncludingTarget(UUID targetPlayerId) {
        flushStaleCaptures();
        Deque<VoiceClip> clips = CLIPS_BY_SPEAKER.get(targetPlayerId);
        return clips != null && !clips.isEmpty();
    }

    public static synchronized VoiceClip pickRandomClip(UUID targetPlayerId, UUID avoidSpeakerId) {
        flushStaleCaptures();

        List<VoiceClip> candidates = new ArrayList<>();
        List<VoiceClip> fallbackCandidates = new ArrayList<>();
        for (Map.Entry<UUID, Deque<VoiceClip>> entry : CLIPS_BY_SPEAKER.entrySet()) {
            UUID speaker = entry.getKey();
            if (speaker.equals(targetPlayerId)) {
                continue;
            }
            for (VoiceClip clip : entry.getValue()) {
                fallbackCandidates.add(clip);
                if (avoidSpeakerId != null && avoidSpeakerId.equals(speaker)) {
                    continue;
                }
                candidates.add(clip);
            }
        }

        List<VoiceClip> pool = !candidates.isEmpty() ? candidates : fallbackCandidates;
        if (pool.isEmpty()) {
            return null;
        }
        return pickPreferredSpeechClip(pool);
    }

    public static synchronized VoiceClip pickRandomClipIncludingTarget(UUID targetPlayerId, UUID avoidSpeakerId) {
        flushStaleCaptures();

        List<VoiceClip> candidates = new ArrayList<>();
        List<VoiceClip> fallbackCandidates = new ArrayList<>();
        for (Map.Entry<UUID, Deque<VoiceClip>> entry : CLIPS_BY_SPEAKER.entrySet()) {
            UUID speaker = entry.getKey();
            for (VoiceClip clip : entry.getValue()) {
                fallbackCandidates.add(clip);
                if (avoidSpeakerId != null && avoidSpeakerId.equals(speaker)) {
                    continue;
                }
                candidates.add(clip);
            }
        }

        List<VoiceClip> pool = !candidates.isEmpty() ? candidates : fallbackCandidates;
        if (pool.isEmpty()) {
            return null;
        }
        return pickPreferredSpeechClip(pool);
    }

    public static synchronized VoiceClip pickRandomApprovedClip(UUID speakerId) {
        if (speakerId == null) {
            return null;
        }

        flushStaleCaptures();
        Deque<VoiceClip> clips = CLIPS_BY_SPEAKER.get(speakerId);
        if (clips == null || clips.isEmpty()) {
            return null;
        }

        List<VoiceClip> approved = new ArrayList<>();
        for (VoiceClip clip : clips) {
            if (CLIP_TRANSCRIPTION_VERDICTS.get(clip.clipId()) == TranscriptionVerdict.APPROVED) {
                approved.add(clip);
            }
        }

        if (approved.isEmpty()) {
            return null;
        }

        return weightedPick(approved);
    }

    private static VoiceClip pickPreferredSpeechClip(List<VoiceClip> pool) {
        List<VoiceClip> transcriptFiltered = filterPoolByTranscriptVerdict(pool);
        if (transcriptFiltered.isEmpty()) {
            return null;
        }

        List<VoiceClip> highPriority = new ArrayList<>();
        List<VoiceClip> mediumPriority = new ArrayList<>();
        for (VoiceClip clip : transcriptFiltered) {
            if (clip.speechRatio() >= HIGH_SPEECH_RATIO && clip.clipRms() >= HIGH_CLIP_RMS) {
                highPriority.add(clip);
            } else if (clip.speechRatio() >= MEDIUM_SPEECH_RATIO) {
                mediumPriority.add(clip);
            }
        }

        if (!highPriority.isEmpty()) {
            return weightedPick(highPriority);
        }
        if (!mediumPriority.isEmpty()) {
            return weightedPick(mediumPriority);
        }
        return weightedPick(transcriptFiltered);
    }

    private static List<VoiceClip> filterPoolByTranscriptVerdict(List<VoiceClip> pool) {
        List<VoiceClip> approved = new ArrayList<>();
        for (VoiceClip clip : pool) {
            TranscriptionVerdict verdict = CLIP_TRANSCRIPTION_VERDICTS.get(clip.clipId());
            if (verdict == TranscriptionVerdict.APPROVED) {
                approved.add(clip);
            }
        }

        if (requireApprovedTranscriptForPlayback) {
            return approved;
        }

        if (!approved.isEmpty()) {
            return approved;
        }
        return pool;
    }

    private static VoiceClip weightedPick(List<VoiceClip> clips) {
        int totalWeight = 0;
        for (VoiceClip clip : clips) {
            totalWeight += clipWeight(clip);
        }

        if (totalWeight <= 0) {
            int idx = ThreadLocalRandom.current().nextInt(clips.size());
            return clips.get(idx).copy();
        }

        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        int running = 0;
        for (VoiceClip clip : clips) {
            running += clipWeight(clip);
            if (roll < running) {
                return clip.copy();
            }
        }

        return clips.get(clips.size() - 1).copy();
    }

    private static int clipWeight(VoiceClip clip) {
        int speechWeight = (int) Math.round(clip.speechRatio() * 120.0);
        int rmsWeight = (int) Math.round(Math.min(30.0, clip.clipRms() / 50.0));
        int activeWeight = Math.min(25, Math.max(0, clip.activeSamples() / 300));
        return Math.max(1, speechWeight + rmsWeight + activeWeight);
    }

    public static synchronized void flushStaleCaptures() {
        long nowMs = System.currentTimeMillis();
        List<UUID> speakers = new ArrayList<>(ACTIVE_CAPTURES.keySet());
        for (UUID speakerId : speakers) {
            CaptureState capture = ACTIVE_CAPTURES.get(speakerId);
            if (capture == null || nowMs - capture.lastPacketMs <= CLIP_GAP_MS) {
                continue;
            }

            finalizeCapture(speakerId, capture);
            ACTIVE_CAPTURES.remove(speakerId);
        }

        flushReadyUtterances(nowMs);
    }

    public static synchronized void clearAll() {
        VoiceDebug.log("clearing voice clip store activeCaptures={} speakersWithClips={} totalClips={}",
            ACTIVE_CAPTURES.size(),
            CLIPS_BY_SPEAKER.size(),
            getTotalClipCountInternal());
        ACTIVE_CAPTURES.clear();
        PENDING_UTTERANCES_BY_SPEAKER.clear();
        CLIPS_BY_SPEAKER.clear();
        PENDING_TRANSCRIPTION_CANDIDATES.clear();
        TRANSCRIPTION_STARTED.clear();
        RECENT_REJECT_SIGNATURES.clear();
        REJECT_SIGNATURE_LOOKUP.clear();
        GLOBAL_TRANSCRIPTION_SEND_TIMES.clear();
        PLAYER_TRANSCRIPTION_SEND_TIMES.clear();
        CLIP_TRANSCRIPTION_VERDICTS.clear();
        APPROVED_TRANSCRIPTS_BY_SPEAKER.clear();
        VoiceSpeechGate.clear();
        droppedTinyPackets = 0;
        droppedStageANonSpeechPackets = 0;
        rejectedShortClips = 0;
        rejectedHeuristicClips = 0;
        rejectedStageBDuration = 0;
        rejectedStageBNoActive = 0;
        rejectedStageBLowRms = 0;
        rejectedNonHumanPriority = 0;
        rejectedHardQuality = 0;
        rejectedTranscriptionScore = 0;
        deferredTranscriptionByBudget = 0;
        acceptedTranscriptionCandidates = 0;
        approvedByTranscription = 0;
        rejectedByTranscription = 0;
        discardedStaleTranscriptionCandidates = 0;
        requireApprovedTranscriptForPlayback = false;
    }

    public static synchronized int getActiveCaptureCount() {
        return ACTIVE_CAPTURES.size();
    }

    public static synchronized int getSpeakersWithClipsCount() {
        return CLIPS_BY_SPEAKER.size();
    }

    public static synchronized int getTotalClipCount() {
        return getTotalClipCountInternal();
    }

    public static synchronized long getDroppedTinyPackets() {
        return droppedTinyPackets;
    }

    public static synchronized long getRejectedShortClips() {
        return rejectedShortClips;
    }

    public static synchronized long getDroppedStageANonSpeechPackets() {
        return droppedStageANonSpeechPackets;
    }

    public static synchronized long getRejectedHeuristicClips() {
        return rejectedHeuristicClips;
    }

    public static synchronized long getRejectedStageBDuration() {
        return rejectedStageBDuration;
    }

    public static synchronized long getRejectedStageBNoActive() {
        return rejectedStageBNoActive;
    }

    public static synchronized long getRejectedStageBLowRms() {
        return rejectedStageBLowRms;
    }

    public static synchronized long getRejectedNonHumanPriority() {
        return rejectedNonHumanPriority;
    }

    public static synchronized long getRejectedHardQuality() {
        return rejectedHardQuality;
    }

    public static synchronized long getRejectedTranscriptionScore() {
        return rejectedTranscriptionScore;
    }

    public static synchronized long getDeferredTranscriptionByBudget() {
        return deferredTranscriptionByBudget;
    }

    public static synchronized long getAcceptedTranscriptionCandidates() {
        return acceptedTranscriptionCandidates;
    }

    public static synchronized long getApprovedByTranscription() {
        return approvedByTranscription;
    }

    public static synchronized long getRejectedByTranscription() {
        return rejectedByTranscription;
    }

    public static synchronized long getDiscardedStaleTranscriptionCandidateCount() {
        return discardedStaleTranscriptionCandidates;
    }

    public static synchronized int getPendingUtteranceCount() {
        return PENDING_UTTERANCES_BY_SPEAKER.size();
    }

    public static synchronized int getPendingTranscriptionCandidateCount() {
        return PENDING_TRANSCRIPTION_CANDIDATES.size();
    }

    public static synchronized int getTranscriptionMinScore() {
        return TRANSCRIPTION_MIN_SCORE;
    }

    public static synchronized int getApprovedTranscriptBacklogCount(UUID speakerId) {
        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        return deque == null ? 0 : deque.size();
    }

    public static synchronized int getApprovedClipCount(UUID speakerId) {
        if (speakerId == null) {
            return 0;
        }
        Deque<VoiceClip> clips = CLIPS_BY_SPEAKER.get(speakerId);
        if (clips == null || clips.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (VoiceClip clip : clips) {
            if (CLIP_TRANSCRIPTION_VERDICTS.get(clip.clipId()) == TranscriptionVerdict.APPROVED) {
                count++;
            }
        }
        return count;
    }

    public static synchronized List<VoiceTranscriptSnippet> getApprovedTranscriptSnippets(UUID speakerId, int maxEntries) {
        if (speakerId == null || maxEntries <= 0) {
            return List.of();
        }

        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (deque == null || deque.isEmpty()) {
            return List.of();
        }

        List<VoiceTranscriptSnippet> out = new ArrayList<>();
        Iterator<ApprovedTranscript> it = deque.descendingIterator();
        while (it.hasNext() && out.size() < maxEntries) {
            ApprovedTranscript entry = it.next();
            out.add(new VoiceTranscriptSnippet(
                    entry.clipId(),
                    entry.speakerId(),
                    entry.text(),
                    entry.confidence(),
                    entry.createdAtMs()
            ));
        }

        Collections.reverse(out);
        return out;
    }

    public static synchronized VoiceClip pickRelevantApprovedClip(UUID speakerId, String promptText) {
        if (speakerId == null) {
            return null;
        }

        Deque<VoiceClip> clips = CLIPS_BY_SPEAKER.get(speakerId);
        Deque<ApprovedTranscript> transcripts = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (clips == null || clips.isEmpty() || transcripts == null || transcripts.isEmpty()) {
            return null;
        }

        Map<UUID, ApprovedTranscript> transcriptByClip = new HashMap<>();
        for (ApprovedTranscript transcript : transcripts) {
            transcriptByClip.put(transcript.clipId(), transcript);
        }

        VoiceClip best = null;
        int bestScore = 0;
        for (VoiceClip clip : clips) {
            if (CLIP_TRANSCRIPTION_VERDICTS.get(clip.clipId()) != TranscriptionVerdict.APPROVED) {
                continue;
            }

            ApprovedTranscript transcript = transcriptByClip.get(clip.clipId());
            if (transcript == null) {
                continue;
            }

            int score = relevanceScore(promptText, transcript.text());
            if (score > bestScore || (score == bestScore && best != null && clip.createdAtMs() > best.createdAtMs())) {
                best = clip;
                bestScore = score;
            }
        }

        if (bestScore <= 0 || best == null) {
            return null;
        }

        return best.copy();
    }

    private static int relevanceScore(String prompt, String transcript) {
        if (transcript == null || transcript.isBlank()) {
            return 0;
        }

        String lowerPrompt = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        String lowerTranscript = transcript.toLowerCase(Locale.ROOT);

        if (isGreetingLike(lowerPrompt) && isGreetingLike(lowerTranscript)) {
            return 8;
        }
        if (isAgreementPrompt(lowerPrompt) && isAgreementClip(lowerTranscript)) {
            return 7;
        }
        if (isQuestionLike(lowerPrompt) && isQuestionLike(lowerTranscript)) {
            return 4;
        }
        int overlap = 0;
        for (String token : lowerPrompt.replaceAll("[^a-z0-9 ]", " ").split("\\s+")) {
            if (token.length() >= 4 && lowerTranscript.contains(token)) {
                overlap++;
            }
        }
        return overlap;
    }

    private static boolean isGreetingLike(String text) {
        return text.matches(".*\\b(hi|hey|hello|yo|sup)\\b.*");
    }

    private static boolean isAgreementPrompt(String text) {
        return text.matches(".*\\b(ok|okay|yes|yeah|right|coming|follow|ready)\\b.*");
    }

    private static boolean isAgreementClip(String text) {
        return text.matches(".*\\b(ok|okay|yes|yeah|yep|right|sure)\\b.*");
    }

    private static boolean isQuestionLike(String text) {
        return text.contains("?") || text.matches(".*\\b(why|what|where|when|who|how|are|did|do)\\b.*");
    }

    public static synchronized String pollApprovedTranscriptText(UUID speakerId, long maxAgeMs) {
        if (speakerId == null) {
            return null;
        }

        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (deque == null || deque.isEmpty()) {
            return null;
        }

        long nowMs = System.currentTimeMillis();
        while (!deque.isEmpty()) {
            ApprovedTranscript newest = deque.peekLast();
            if (newest == null) {
                break;
            }
            if (nowMs - newest.createdAtMs() > maxAgeMs) {
                deque.removeLast();
                continue;
            }
            deque.removeLast();
            return newest.text();
        }

        return null;
    }

    public static synchronized VoiceTranscriptSnippet peekApprovedTranscript(UUID speakerId, long maxAgeMs) {
        if (speakerId == null) {
            return null;
        }

        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (deque == null || deque.isEmpty()) {
            return null;
        }

        long nowMs = System.currentTimeMillis();
        while (!deque.isEmpty()) {
            ApprovedTranscript newest = deque.peekLast();
            if (newest == null) {
                return null;
            }
            if (nowMs - newest.createdAtMs() > maxAgeMs) {
                deque.removeLast();
                continue;
            }
            return new VoiceTranscriptSnippet(
                    newest.clipId(),
                    newest.speakerId(),
                    newest.text(),
                    newest.confidence(),
                    newest.createdAtMs()
            );
        }

        return null;
    }

    public static synchronized boolean consumeApprovedTranscript(UUID speakerId, UUID clipId) {
        if (speakerId == null || clipId == null) {
            return false;
        }

        Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.get(speakerId);
        if (deque == null || deque.isEmpty()) {
            return false;
        }

        Iterator<ApprovedTranscript> it = deque.descendingIterator();
        while (it.hasNext()) {
            ApprovedTranscript entry = it.next();
            if (clipId.equals(entry.clipId())) {
                it.remove();
                return true;
            }
        }

        return false;
    }

    public static synchronized void setRequireApprovedTranscriptForPlayback(boolean value) {
        requireApprovedTranscriptForPlayback = value;
    }

    public static synchronized boolean isRequireApprovedTranscriptForPlayback() {
        return requireApprovedTranscriptForPlayback;
    }

    public static synchronized VoiceClip pollTranscriptionCandidate() {
        long nowMs = System.currentTimeMillis();
        flushStaleCaptures();
        flushReadyUtterances(nowMs);
        pruneTranscriptionBudgetWindows(nowMs);

        boolean deferred = false;
        Iterator<VoiceClip> iterator = PENDING_TRANSCRIPTION_CANDIDATES.iterator();
        while (iterator.hasNext()) {
            VoiceClip next = iterator.next();

            TranscriptionVerdict verdict = CLIP_TRANSCRIPTION_VERDICTS.get(next.clipId());
            if (verdict == TranscriptionVerdict.APPROVED || verdict == TranscriptionVerdict.REJECTED) {
                iterator.remove();
                continue;
            }

            if (nowMs - next.captureEndedAtMs() > MAX_TRANSCRIPTION_QUEUE_AGE_MS) {
                iterator.remove();
                rejectQueuedCandidate(next, "queue_stale");
                continue;
            }

            if (!canSpendTranscriptionBudget(next.speakerId(), nowMs)) {
                deferred = true;
                continue;
            }

            iterator.remove();
            markTranscriptionBudgetSpent(next.speakerId(), nowMs);
            if (TRANSCRIPTION_STARTED.add(next.clipId())) {
                SignController.onVoiceCaptureEnded(next.speakerId(), next.clipId(), next.captureStartedAtMs(), next.captureEndedAtMs());
            }
            return next.copy();
        }
        if (deferred) {
            deferredTranscriptionByBudget++;
        }
        return null;
    }

    public static synchronized void requeueTranscriptionCandidate(VoiceClip clip) {
        if (clip == null || !clip.transcriptionCandidate()) {
            return;
        }

        TranscriptionVerdict verdict = CLIP_TRANSCRIPTION_VERDICTS.get(clip.clipId());
        if (verdict == TranscriptionVerdict.APPROVED || verdict == TranscriptionVerdict.REJECTED) {
            return;
        }

        PENDING_TRANSCRIPTION_CANDIDATES.addLast(clip.copy());
        while (PENDING_TRANSCRIPTION_CANDIDATES.size() > MAX_PENDING_TRANSCRIPTION_CANDIDATES) {
            PENDING_TRANSCRIPTION_CANDIDATES.removeFirst();
        }
    }

    public static synchronized void markTranscriptionApproved(UUID clipId) {
        markTranscriptionApproved(clipId, null, null, 0.0);
    }

    public static synchronized void markTranscriptionApproved(UUID clipId, UUID speakerId, String text, double confidence) {
        if (clipId == null) {
            return;
        }
        TRANSCRIPTION_STARTED.remove(clipId);
        TranscriptionVerdict previous = CLIP_TRANSCRIPTION_VERDICTS.put(clipId, TranscriptionVerdict.APPROVED);
        if (previous != TranscriptionVerdict.APPROVED) {
            approvedByTranscription++;
        }

        if (speakerId != null && text != null && !text.isBlank()) {
            Deque<ApprovedTranscript> deque = APPROVED_TRANSCRIPTS_BY_SPEAKER.computeIfAbsent(speakerId, id -> new ArrayDeque<>());
            deque.addLast(new ApprovedTranscript(clipId, speakerId, text.trim(), confidence, System.currentTimeMillis()));
            while (deque.size() > MAX_APPROVED_TRANSCRIPTS_PER_SPEAKER) {
                deque.removeFirst();
            }
        }
    }

    public static synchronized void markTranscriptionRejected(UUID clipId) {
        if (clipId == null) {
            return;
        }
        TRANSCRIPTION_STARTED.remove(clipId);
        TranscriptionVerdict previous = CLIP_TRANSCRIPTION_VERDICTS.put(clipId, TranscriptionVerdict.REJECTED);
        if (previous != TranscriptionVerdict.REJECTED) {
            rejectedByTranscription++;
        }
    }

    private static void finalizeCapture(UUID speakerId, CaptureState capture) {
        if (speakerId == null || capture == null) {
            return;
        }

        if (capture.frames.size() < MIN_FRAMES_PER_CLIP) {
            rejectedShortClips++;
            VoiceDebug.log("discarded short voice clip speaker={} frames={} minRequired={}", speakerId, capture.frames.size(), MIN_FRAMES_PER_CLIP);
            ClipMetrics shortMetrics = new ClipMetrics(capture.frames.size(), 0.0, 0.0, 0, 0.0, 0, 0.0, 0.0, 0.0);
            rememberRejectedSignature(shortMetrics);
            VoiceAnalysisExporter.exportClip(speakerId, false, "SHORT_CLIP", shortMetrics, capture.frames);
            return;
        }

        int frameCount = capture.frames.size();
        double significantRatio = capture.significantFrames / (double) frameCount;
        int tinyFrames = frameCount - capture.significantFrames;
        double tinyRatio = tinyFrames / (double) frameCount;
        double avgPacketBytes = capture.totalPacketBytes / (double) frameCount;
        double stageASpeechRatio = capture.stageASpeechFrames / (double) frameCount;
        double stageAAvgRms = capture.stageARmsSamples > 0
            ? (capture.stageARmsSum / (double) capture.stageARmsSamples)
            : 0.0;
        long durationMs = Math.max(1L, capture.lastPacketMs - capture.firstPacketMs);
        double measuredDurationSeconds = durationMs / 1000.0;
        // Floor the wall-clock duration by the frame-based duration (20 ms per frame).
        double frameDurationSeconds = frameCount * 0.020;
        double durationSeconds = Math.max(measuredDurationSeconds, frameDurationSeconds * 0.8);
        int activeSamples = capture.activeDecodedSamples;
        double clipRms = 0.0;
        if (capture.totalDecodedSamples > 0 && capture.decodedEnergy > 0L) {
            clipRms = Math.sqrt(capture.decodedEnergy / (double) capture.totalDecodedSamples);
        }
        ClipMetrics metrics = new ClipMetrics(
            frameCount,
            durationSeconds,
            stageASpeechRatio,
            capture.maxStageASpeechStreak,
            clipRms,
            activeSamples,
            significantRatio,
            tinyRatio,
            avgPacketBytes
        );

            boolean strongShortSpeechCapture = VoiceShortIntentPolicy.isStrongShortSpeechCapture(
                durationSeconds,
                activeSamples,
                clipRms,
                stageASpeechRatio,
                capture.maxStageASpeechStreak
            );

            boolean failedHardQuality = (durationSeconds < MIN_CLIP_DURATION_HARD_SECONDS && !strongShortSpeechCapture)
                || activeSamples < MIN_ACTIVE_SAMPLES_HARD
                || clipRms < MIN_CLIP_RMS_HARD;

        if (failedHardQuality) {
            rejectedHardQuality++;
            VoiceDebug.log("discarded hard-quality clip speaker={} duration={} activeSamples={} clipRms={} speechRatio={} speechStreak={}",
                    speakerId,
                    String.format("%.2f", durationSeconds),
                    activeSamples,
                    String.format("%.2f", clipRms),
                    String.format("%.2f", stageASpeechRatio),
                    capture.maxStageASpeechStreak);
            rememberRejectedSignature(metrics);
                VoiceAnalysisExporter.exportClip(speakerId, false, "HARD_QUALITY", metrics, capture.frames);
            return;
        }

            boolean failedStageBDuration = (durationSeconds <= MIN_CLIP_DURATION_SECONDS && !strongShortSpeechCapture)
                || durationSeconds > MAX_CLIP_DURATION_SECONDS;
        boolean failedStageBNoActive = activeSamples < MIN_ACTIVE_SAMPLES_STAGE_B;
        boolean failedStageBLowRms = clipRms < MIN_CLIP_RMS_STAGE_B;

        if (failedStageBDuration) {
            rejectedStageBDuration++;
        }
        if (failedStageBNoActive) {
            rejectedStageBNoActive++;
        }
        if (failedStageBLowRms) {
            rejectedStageBLowRms++;
        }

        boolean failedStageBLikeVcr = failedStageBDuration || failedStageBNoActive || failedStageBLowRms;
        if (failedStageBLikeVcr) {
            rememberRejectedSignature(metrics);
            VoiceAnalysisExporter.exportClip(speakerId, false, "STAGE_B_BASIC", metrics, capture.frames);
            return;
        }

        boolean failedHumanPriority = capture.maxStageASpeechStreak < MIN_HUMAN_PRIORITY_SPEECH_STREAK
            || (stageASpeechRatio < MIN_HUMAN_PRIORITY_SPEECH_RATIO && clipRms < NON_HUMAN_RMS_CUTOFF);
        if (failedHumanPriority) {
            rejectedNonHumanPriority++;
            VoiceDebug.log("discarded non-human-priority clip speaker={} speechRatio={} speechStreak={} clipRms={} activeSamples={} duration={}",
                    speakerId,
                    String.format("%.2f", stageASpeechRatio),
                    capture.maxStageASpeechStreak,
                    String.format("%.2f", clipRms),
                    activeSamples,
                    String.format("%.2f", durationSeconds));
            rememberRejectedSignature(metrics);
            VoiceAnalysisExporter.exportClip(speakerId, false, "NON_HUMAN_PRIORITY", metrics, capture.frames);
            return;
        }

            boolean failedStageA = ((capture.stageASpeechFrames < MIN_STAGE_A_SPEECH_FRAMES
                || capture.maxStageASpeechStreak < MIN_STAGE_A_SPEECH_STREAK
                || stageASpeechRatio < MIN_STAGE_A_SPEECH_RATIO
                || stageAAvgRms < MIN_STAGE_A_AVG_RMS) && !strongShortSpeechCapture);
        boolean failedStageBFallback = capture.significantFrames < MIN_SIGNIFICANT_FRAMES
            || capture.maxSignificantStreak < MIN_SIGNIFICANT_STREAK
            || significantRatio < MIN_SIGNIFICANT_RATIO
            || tinyRatio > MAX_TINY_RATIO
            || avgPacketBytes < MIN_AVG_PACKET_BYTES;

        boolean failedHeuristics = failedStageA || failedStageBFallback;

        if (failedHeuristics) {
            rejectedHeuristicClips++;
            VoiceDebug.log("discarded stageB clip speaker={} frames={} duration={} activeSamples={} clipRms={} speechFrames={} speechRatio={} speechStreak={} avgRms={} significantFrames={} significantRatio={} maxStreak={} avgBytes={} tinyRatio={}",
                    speakerId,
                    frameCount,
                    String.format("%.2f", durationSeconds),
                    activeSamples,
                    String.format("%.2f", clipRms),
                    capture.stageASpeechFrames,
                    String.format("%.2f", stageASpeechRatio),
                    capture.maxStageASpeechStreak,
                    String.format("%.2f", stageAAvgRms),
                    capture.significantFrames,
                    String.format("%.2f", significantRatio),
                    capture.maxSignificantStreak,
                    String.format("%.2f", avgPacketBytes),
                    String.format("%.2f", tinyRatio));
            rememberRejectedSignature(metrics);
            VoiceAnalysisExporter.exportClip(speakerId, false, "HEURISTICS", metrics, capture.frames);
            return;
        }

        int transcriptionScore = computeTranscriptionScore(metrics);
        boolean transcriptionCandidate = transcriptionScore >= TRANSCRIPTION_MIN_SCORE || strongShortSpeechCapture;
        if (!transcriptionCandidate) {
            rememberRejectedSignature(metrics);
        }

        VoiceClip clip = new VoiceClip(
            UUID.randomUUID(),
            speakerId,
            System.currentTimeMillis(),
            capture.firstPacketMs,
            capture.lastPacketMs,
            new ArrayList<>(capture.frames),
            stageASpeechRatio,
            clipRms,
            activeSamples,
            durationSeconds,
            transcriptionScore,
            transcriptionCandidate
        );

        queueSpeechSegment(clip);
        VoiceDebug.log("stored voice segment speaker={} frames={} duration={} activeSamples={} clipRms={} speechRatio={} speechStreak={} avgRms={} significantRatio={} maxStreak={} avgBytes={} candidate={}",
                speakerId,
                clip.frames().size(),
                String.format("%.2f", durationSeconds),
                activeSamples,
                String.format("%.2f", clipRms),
                String.format("%.2f", stageASpeechRatio),
                capture.maxStageASpeechStreak,
                String.format("%.2f", stageAAvgRms),
                String.format("%.2f", significantRatio),
                capture.maxSignificantStreak,
                String.format("%.2f", avgPacketBytes),
            transcriptionCandidate);

        VoiceAnalysisExporter.exportClip(speakerId, true, "ACCEPTED_SEGMENT", metrics, capture.frames);
    }

    private static int computeTranscriptionScore(ClipMetrics metrics) {
        int score = 0;

        double speechRatio = metrics.speechRatio();
        if (speechRatio >= 0.58) {
            score += 30;
        } else if (speechRatio >= 0.45) {
            score += 22;
        } else if (speechRatio >= 0.34) {
            score += 12;
        }

        int speechStreak = metrics.speechStreak();
        if (speechStreak >= 16) {
            score += 20;
        } else if (speechStreak >= 11) {
            score += 14;
        } else if (speechStreak >= 8) {
            score += 8;
        }

        double duration = metrics.durationSeconds();
        if (duration >= 1.0 && duration <= 4.0) {
            score += 15;
        } else if (duration >= 0.75 && duration <= 5.0) {
            score += 8;
        }

        double clipRms = metrics.clipRms();
        if (clipRms >= 750 && clipRms <= 2600) {
            score += 15;
        } else if (clipRms >= 500 && clipRms <= 3500) {
            score += 8;
        }

        double tinyRatio = metrics.tinyRatio();
        if (tinyRatio <= 0.35) {
            score += 10;
        } else if (tinyRatio <= 0.50) {
            score += 5;
        }

        if (metrics.significantRatio() >= 0.50) {
            score += 5;
        }

        if (isKnownRejectedPattern(metrics)) {
            score -= 12;
        }

        return Math.max(0, Math.min(100, score));
    }

    private static void queueSpeechSegment(VoiceClip segment) {
        if (segment == null || segment.speakerId() == null || segment.frames().isEmpty()) {
            return;
        }

        PendingUtterance utterance = PENDING_UTTERANCES_BY_SPEAKER.get(segment.speakerId());
        if (utterance == null) {
            utterance = new PendingUtterance(segment.speakerId());
            PENDING_UTTERANCES_BY_SPEAKER.put(segment.speakerId(), utterance);
        } else {
            long gapMs = Math.max(0L, segment.captureStartedAtMs() - utterance.lastCaptureEndedAtMs);
            long proposedDurationMs = Math.max(0L, segment.captureEndedAtMs() - utterance.startedAtMs);
            if (gapMs > UTTERANCE_JOIN_GAP_MS || proposedDurationMs > MAX_UTTERANCE_DURATION_MS) {
                sealUtterance(utterance);
                utterance = new PendingUtterance(segment.speakerId());
                PENDING_UTTERANCES_BY_SPEAKER.put(segment.speakerId(), utterance);
            }
        }

        utterance.add(segment);
    }

    private static void flushReadyUtterances(long nowMs) {
        if (PENDING_UTTERANCES_BY_SPEAKER.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, PendingUtterance>> iterator = PENDING_UTTERANCES_BY_SPEAKER.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingUtterance utterance = iterator.next().getValue();
            if (utterance == null || utterance.isEmpty()) {
                iterator.remove();
                continue;
            }

            if (nowMs - utterance.lastCaptureEndedAtMs < UTTERANCE_QUIET_MS) {
                continue;
            }

            sealUtterance(utterance);
            iterator.remove();
        }
    }

    private static void sealUtterance(PendingUtterance utterance) {
        if (utterance == null || utterance.isEmpty()) {
            return;
        }

        VoiceClip merged = utterance.toVoiceClip();
        if (merged == null || !merged.transcriptionCandidate()) {
            rejectedTranscriptionScore++;
            VoiceDebug.log("discarded low-score utterance speaker={} segments={} durationMs={}",
                    utterance.speakerId,
                    utterance.segments.size(),
                    Math.max(0L, utterance.lastCaptureEndedAtMs - utterance.startedAtMs));
            return;
        }

        Deque<VoiceClip> clips = CLIPS_BY_SPEAKER.computeIfAbsent(merged.speakerId(), k -> new ArrayDeque<>());
        clips.addLast(merged);
        while (clips.size() > MAX_CLIPS_PER_SPEAKER) {
            clips.removeFirst();
        }
        CLIP_TRANSCRIPTION_VERDICTS.put(merged.clipId(), TranscriptionVerdict.PENDING);
        acceptedTranscriptionCandidates++;
        enqueueTranscriptionCandidate(merged);
        VoiceDebug.log("queued voice utterance speaker={} segments={} frames={} durationMs={} queue={}",
                merged.speakerId(),
                utterance.segments.size(),
                merged.frames().size(),
                Math.max(0L, merged.captureEndedAtMs() - merged.captureStartedAtMs()),
                PENDING_TRANSCRIPTION_CANDIDATES.size());
    }

    private static void enqueueTranscriptionCandidate(VoiceClip clip) {
        if (clip == null) {
            return;
        }

        PENDING_TRANSCRIPTION_CANDIDATES.addLast(clip.copy());
        trimQueuedUtterancesForSpeaker(clip.speakerId());
        while (PENDING_TRANSCRIPTION_CANDIDATES.size() > MAX_PENDING_TRANSCRIPTION_CANDIDATES) {
            VoiceClip dropped = PENDING_TRANSCRIPTION_CANDIDATES.removeFirst();
            rejectQueuedCandidate(dropped, "queue_capacity");
        }
    }

    private static void trimQueuedUtterancesForSpeaker(UUID speakerId) {
        if (speakerId == null) {
            return;
        }

        int queued = 0;
        for (VoiceClip candidate : PENDING_TRANSCRIPTION_CANDIDATES) {
            if (speakerId.equals(candidate.speakerId()) && !TRANSCRIPTION_STARTED.contains(candidate.clipId())) {
                queued++;
            }
        }

        Iterator<VoiceClip> iterator = PENDING_TRANSCRIPTION_CANDIDATES.iterator();
        while (queued > MAX_QUEUED_UTTERANCES_PER_SPEAKER && iterator.hasNext()) {
            VoiceClip candidate = iterator.next();
            if (!speakerId.equals(candidate.speakerId()) || TRANSCRIPTION_STARTED.contains(candidate.clipId())) {
                continue;
            }
            iterator.remove();
            queued--;
            rejectQueuedCandidate(candidate, "superseded_by_newer_utterance");
        }
    }

    private static void rejectQueuedCandidate(VoiceClip clip, String reason) {
        if (clip == null) {
            return;
        }

        boolean wasStarted = TRANSCRIPTION_STARTED.contains(clip.clipId());
        markTranscriptionRejected(clip.clipId());
        if ("queue_stale".equals(reason)) {
            discardedStaleTranscriptionCandidates++;
        }
        if (wasStarted) {
            SignController.onVoiceTranscriptRejected(clip.speakerId(), clip.clipId(), reason);
        }
        VoiceDebug.log("discarded queued voice utterance clip={} speaker={} reason={}",
                clip.clipId(),
                clip.speakerId(),
                reason);
    }

    private static void rememberRejectedSignature(ClipMetrics metrics) {
        String signature = clipSignature(metrics);
        if (REJECT_SIGNATURE_LOOKUP.containsKey(signature)) {
            return;
        }

        REJECT_SIGNATURE_LOOKUP.put(signature, Boolean.TRUE);
        RECENT_REJECT_SIGNATURES.addLast(signature);
        while (RECENT_REJECT_SIGNATURES.size() > RECENT_REJECT_SIGNATURE_LIMIT) {
            String old = RECENT_REJECT_SIGNATURES.removeFirst();
            REJECT_SIGNATURE_LOOKUP.remove(old);
        }
    }

    private static boolean isKnownRejectedPattern(ClipMetrics metrics) {
        return REJECT_SIGNATURE_LOOKUP.containsKey(clipSignature(metrics));
    }

    private static String clipSignature(ClipMetrics metrics) {
        int speechBin = (int) Math.round(metrics.speechRatio() * 10.0);
        int streakBin = metrics.speechStreak() / 2;
        int rmsBin = (int) Math.round(metrics.clipRms() / 200.0);
        int durationBin = (int) Math.round(metrics.durationSeconds() * 2.0);
        int tinyBin = (int) Math.round(metrics.tinyRatio() * 10.0);
        return speechBin + ":" + streakBin + ":" + rmsBin + ":" + durationBin + ":" + tinyBin;
    }

    private static void pruneTranscriptionBudgetWindows(long nowMs) {
        pruneWindow(GLOBAL_TRANSCRIPTION_SEND_TIMES, nowMs);
        for (Deque<Long> times : PLAYER_TRANSCRIPTION_SEND_TIMES.values()) {
            pruneWindow(times, nowMs);
        }
    }

    private static void pruneWindow(Deque<Long> times, long nowMs) {
        while (!times.isEmpty() && nowMs - times.peekFirst() > TRANSCRIPTION_WINDOW_MS) {
            times.removeFirst();
        }
    }

    private static boolean canSpendTranscriptionBudget(UUID speakerId, long nowMs) {
        pruneTranscriptionBudgetWindows(nowMs);
        if (GLOBAL_TRANSCRIPTION_SEND_TIMES.size() >= TRANSCRIPTION_MAX_GLOBAL_PER_MINUTE) {
            return false;
        }
        Deque<Long> playerTimes = PLAYER_TRANSCRIPTION_SEND_TIMES.computeIfAbsent(speakerId, id -> new ArrayDeque<>());
        return playerTimes.size() < TRANSCRIPTION_MAX_PER_PLAYER_PER_MINUTE;
    }

    private static void markTranscriptionBudgetSpent(UUID speakerId, long nowMs) {
        GLOBAL_TRANSCRIPTION_SEND_TIMES.addLast(nowMs);
        PLAYER_TRANSCRIPTION_SEND_TIMES.computeIfAbsent(speakerId, id -> new ArrayDeque<>()).addLast(nowMs);
    }

    private enum TranscriptionVerdict {
        PENDING,
        APPROVED,
        REJECTED
    }

    private static int getTotalClipCountInternal() {
        int total = 0;
        for (Deque<VoiceClip> deque : CLIPS_BY_SPEAKER.values()) {
            total += deque.size();
        }
        return total;
    }

    private static final class CaptureState {
        private final List<VoiceFrame> frames = new ArrayList<>();
        private long lastPacketMs;
        private long firstPacketMs;
        private int packetCount;
        private long totalPacketBytes;
        private int significantFrames;
        private int currentSignificantStreak;
        private int maxSignificantStreak;
        private int stageASpeechFrames;

        private int currentStageASpeechStreak;
        private int maxStageASpeechStreak;
        private long stageARmsSum;
        private int stageARmsSamples;
        private int totalDecodedSamples;
        private int activeDecodedSamples;
        private long decodedEnergy;

        private CaptureState(long nowMs) {
            this.lastPacketMs = nowMs;
            this.firstPacketMs = nowMs;
            this.packetCount = 0;
            this.totalPacketBytes = 0L;
            this.significantFrames = 0;
            this.currentSignificantStreak = 0;
            this.maxSignificantStreak = 0;
            this.stageASpeechFrames = 0;
            this.currentStageASpeechStreak = 0;
            this.maxStageASpeechStreak = 0;
            this.stageARmsSum = 0L;
            this.stageARmsSamples = 0;
            this.totalDecodedSamples = 0;
            this.activeDecodedSamples = 0;
            this.decodedEnergy = 0L;
        }
    }

    private static final class PendingUtterance {
        private final UUID speakerId;
        private final List<VoiceClip> segments = new ArrayList<>();
        private long startedAtMs;
        private long lastCaptureEndedAtMs;

        private PendingUtterance(UUID speakerId) {
            this.speakerId = speakerId;
        }

        private void add(VoiceClip segment) {
            if (segments.isEmpty()) {
                startedAtMs = segment.captureStartedAtMs();
            }
            segments.add(segment);
            lastCaptureEndedAtMs = Math.max(lastCaptureEndedAtMs, segment.captureEndedAtMs());
        }

        private boolean isEmpty() {
            return segments.isEmpty();
        }

        private VoiceClip toVoiceClip() {
            if (segments.isEmpty()) {
                return null;
            }

            List<VoiceFrame> frames = new ArrayList<>();
            long activeSamples = 0L;
            double weightedSpeech = 0.0;
            double weightedEnergy = 0.0;
            int weightedFrames = 0;
            int bestScore = 0;
            boolean anyCandidate = false;

            for (VoiceClip segment : segments) {
                int frameCount = Math.max(1, segment.frames().size());
                weightedFrames += frameCount;
                weightedSpeech += segment.speechRatio() * frameCount;
                weightedEnergy += segment.clipRms() * segment.clipRms() * frameCount;
                activeSamples += segment.activeSamples();
                bestScore = Math.max(bestScore, segment.transcriptionScore());
                anyCandidate |= segment.transcriptionCandidate();
                for (VoiceFrame frame : segment.frames()) {
                    frames.add(new VoiceFrame(frame.opusData().clone(), frame.whispering()));
                }
            }

            if (frames.isEmpty()) {
                return null;
            }

            double durationSeconds = Math.max(Math.max(1L, lastCaptureEndedAtMs - startedAtMs) / 1000.0, frames.size() * 0.020);
            double speechRatio = weightedFrames <= 0 ? 0.0 : weightedSpeech / weightedFrames;
            double clipRms = weightedFrames <= 0 ? 0.0 : Math.sqrt(weightedEnergy / weightedFrames);
            boolean candidate = anyCandidate || bestScore >= TRANSCRIPTION_MIN_SCORE;

            return new VoiceClip(
                    UUID.randomUUID(),
                    speakerId,
                System.currentTimeMillis(),
                    startedAtMs,
                    lastCaptureEndedAtMs,
                    frames,
                    speechRatio,
                    clipRms,
                    (int) Math.min(Integer.MAX_VALUE, activeSamples),
                    durationSeconds,
                    bestScore,
                    candidate
            );
        }
    }

    public record ClipMetrics(
        int frameCount,
        double durationSeconds,
        double speechRatio,
        int speechStreak,
        double clipRms,
        int activeSamples,
        double significantRatio,
        double tinyRatio,
        double avgPacketBytes
    ) {
    }

    public static final class VoiceClip {
        private final UUID clipId;
        private final UUID speakerId;
        private final long createdAtMs;
        private final long captureStartedAtMs;
        private final long captureEndedAtMs;
        private final List<VoiceFrame> frames;
        private final double speechRatio;
        private final double clipRms;
        private final int activeSamples;
        private final double durationSeconds;
        private final int transcriptionScore;
        private final boolean transcriptionCandidate;

        private VoiceClip(
            UUID clipId,
            UUID speakerId,
            long createdAtMs,
            long captureStartedAtMs,
            long captureEndedAtMs,
            List<VoiceFrame> frames,
            double speechRatio,
            double clipRms,
            int activeSamples,
            double durationSeconds,
            int transcriptionScore,
            boolean transcriptionCandidate
        ) {
            this.clipId = clipId;
            this.speakerId = speakerId;
            this.createdAtMs = createdAtMs;
            this.captureStartedAtMs = captureStartedAtMs;
            this.captureEndedAtMs = captureEndedAtMs;
            this.frames = frames;
            this.speechRatio = speechRatio;
            this.clipRms = clipRms;
            this.activeSamples = activeSamples;
            this.durationSeconds = durationSeconds;
            this.transcriptionScore = transcriptionScore;
            this.transcriptionCandidate = transcriptionCandidate;
        }

        public UUID clipId() {
            return clipId;
        }

        public UUID speakerId() {
            return speakerId;
        }

        public long createdAtMs() {
            return createdAtMs;
        }

        public long captureStartedAtMs() {
            return captureStartedAtMs;
        }

        public long captureEndedAtMs() {
            return captureEndedAtMs;
        }

        public List<VoiceFrame> frames() {
            return frames;
        }

        public double speechRatio() {
            return speechRatio;
        }

        public double clipRms() {
            return clipRms;
        }

        public int activeSamples() {
            return activeSamples;
        }

        public double durationSeconds() {
            return durationSeconds;
        }

        public int transcriptionScore() {
            return transcriptionScore;
        }

        public boolean transcriptionCandidate() {
            return transcriptionCandidate;
        }

        private VoiceClip copy() {
            List<VoiceFrame> copiedFrames = new ArrayList<>(frames.size());
            for (VoiceFrame frame : frames) {
                copiedFrames.add(new VoiceFrame(frame.opusData().clone(), frame.whispering()));
            }
            return new VoiceClip(
                clipId,
                speakerId,
                createdAtMs,
                captureStartedAtMs,
                captureEndedAtMs,
                copiedFrames,
                speechRatio,
                clipRms,
                activeSamples,
                durationSeconds,
                transcriptionScore,
                transcriptionCandidate
            );
        }
    }

    public static final class VoiceFrame {
        private final byte[] opusData;
        private final boolean whispering;

        private VoiceFrame(byte[] opusData, boolean whispering) {
            this.opusData = opusData;
            this.whispering = whispering;
        }

        public byte[] opusData() {
            return opusData;
        }

        public boolean whispering() {
            return whispering;
        }
    }

    public record VoiceTranscriptSnippet(
            UUID clipId,
            UUID speakerId,
            String text,
            double confidence,
            long createdAtMs
    ) {
    }

    private record ApprovedTranscript(
            UUID clipId,
            UUID speakerId,
            String text,
            double confidence,
            long createdAtMs
    ) {
    }
}
