/*
 * Scores each incoming Opus packet per speaker and decides whether to keep it. analyzePacket
 * decodes with a per-speaker decoder and measures RMS, peak, the share of loud samples and the
 * zero-crossing rate. It folds these into a small score and updates that speaker's run counters
 * and adaptive noise floor. A frame is kept once two net speech frames have built up, or while a
 * hangover window is still open. State lives in a map keyed by speaker and changes only under the
 * class lock; clear closes every decoder.
 */
package com.example.alexhorror.voice;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stage A packet gate for live upstream frames.
 *
 * Decodes each packet and scores it with a simple per-speaker VAD; frames are kept
 * while speech is confirmed, during a short hangover, or when decoding is unavailable
 * and the packet is large enough.
 */
public final class VoiceSpeechGate {
    private static final int SILENCE_THRESHOLD = 700;
    private static final int MIN_FRAMES_FOR_CONFIRMED_SPEECH = 2;
    private static final int STAGE_A_HANGOVER_FRAMES = 6;
    private static final int HARD_KEEP_PACKET_BYTES = 40;
    private static final int BASE_NOISE_FLOOR_RMS = 220;
    private static final int MIN_NOISE_FLOOR_RMS = 80;
    private static final int MAX_NOISE_FLOOR_RMS = 3000;
    private static final double NOISE_FLOOR_ALPHA = 0.08;
    private static final int RMS_MARGIN_OVER_NOISE = 320;
    private static final double MIN_ACTIVE_RATIO = 0.045;
    private static final double MIN_ZCR = 0.01;
    private static final double MAX_ZCR = 0.24;
    private static final double MAX_CREST_FACTOR = 12.0;
    private static final int MIN_VAD_SCORE = 5;

    /**
     * The map is concurrent, but SpeakerState fields are plain and depend on the synchronized
     * methods for consistency.
     */
    private static final Map<UUID, SpeakerState> STATES = new ConcurrentHashMap<>();

    private VoiceSpeechGate() {
    }

    public synchronized static PacketAnalysis analyzePacket(UUID speakerId, byte[] opusData) {
        if (speakerId == null || opusData == null || opusData.length == 0) {
            return PacketAnalysis.drop("INVALID");
        }

        SpeakerState state = STATES.computeIfAbsent(speakerId, id -> new SpeakerState());
        // A null or empty decode leaves every metric at zero and switches the decision to the
        // packet-size rule.
        short[] pcm = decodeOpus(state, opusData);

        int rms = 0;
        int peak = 0;
        int activeSamples = 0;
        int sampleCount = 0;
        int zeroCrossings = 0;
        boolean decoderProvidedData = false;

        if (pcm != null && pcm.length > 0) {
            decoderProvidedData = true;
            long sumSquares = 0L;
            sampleCount = pcm.length;
            int prevSign = 0;
            for (short sample : pcm) {
                int abs = Math.abs(sample);
                if (abs >= SILENCE_THRESHOLD) {
                    activeSamples++;
                }
                if (abs > peak) {
                    peak = abs;
                }

                int sign = Integer.compare(sample, 0);
                // Zero samples neither count as a crossing nor reset the last sign, so the
                // sequence +, 0, - counts as one crossing.
                if (sign != 0 && prevSign != 0 && sign != prevSign) {
                    zeroCrossings++;
                }
                if (sign != 0) {
                    prevSign = sign;
                }
                sumSquares += ((long) sample) * sample;
            }
            // Integer RMS, truncated: samples 1000 and -1000 give sumSquares 2,000,000 over 2
            // samples, so rms is 1000.
            rms = (int) Math.sqrt((double) sumSquares / pcm.length);
        }

        double activeRatio = sampleCount > 0 ? (double) activeSamples / (double) sampleCount : 0.0;
        double zcr = sampleCount > 0 ? (double) zeroCrossings / (double) sampleCount : 0.0;
        // Silent or undecoded input has rms 0, which makes the crest factor MAX_VALUE and costs
        // one point.
        double crestFactor = rms > 0 ? (double) peak / (double) rms : Double.MAX_VALUE;
        int noiseFloor = state.noiseFloorRms;

        // The highest possible score is 5, equal to MIN_VAD_SCORE, so every test must pass. With a
        // floor of 220, a frame needs rms of at least 540, at least 4.5% of samples at 700 or
        // more, a crossing rate within 0.01 to 0.24, and a peak no more than 12 times rms.
        int vadScore = 0;
        if (rms >= noiseFloor + RMS_MARGIN_OVER_NOISE) {
            vadScore += 2;
        }
        if (activeRatio >= MIN_ACTIVE_RATIO) {
            vadScore += 1;
        }
        if (zcr >= MIN_ZCR && zcr <= MAX_ZCR) {
            vadScore += 1;
        }
        if (crestFactor <= MAX_CREST_FACTOR) {
            vadScore += 1;
        } else {
            vadScore -= 1;
        }

        boolean candidateSpeech;
        // Undecoded packets of 40 bytes or more are counted as speech and so update the run
        // counters like real speech.
        boolean hardKeepFallback = !decoderProvidedData && opusData.length >= HARD_KEEP_PACKET_BYTES;
        if (!decoderProvidedData) {
            candidateSpeech = opusData.length >= HARD_KEEP_PACKET_BYTES;
        } else {
            candidateSpeech = vadScore >= MIN_VAD_SCORE;
        }

        if (candidateSpeech) {
            state.speechFramesInRun++;
            state.silenceFramesInRun = 0;
            state.hangoverFramesLeft = STAGE_A_HANGOVER_FRAMES;
        } else {
            state.silenceFramesInRun++;
            // Non-speech lowers the run by one instead of resetting it, so a run of 3 falls to 2
            // and stays confirmed through one quiet frame.
            state.speechFramesInRun = Math.max(0, state.speechFramesInRun - 1);

            // The floor learns only from non-speech frames, as an 8% moving average of RMS clamped
            // to 80..3000; a floor of 220 with rms 0 gives 0.92*220 + 0.08*80 = 208.8, rounded to
            // 209.
            int clampedRms = Math.max(MIN_NOISE_FLOOR_RMS, Math.min(MAX_NOISE_FLOOR_RMS, rms));
            state.noiseFloorRms = (int) Math.round(((1.0 - NOISE_FLOOR_ALPHA) * state.noiseFloorRms)
                    + (NOISE_FLOOR_ALPHA * clampedRms));

            // Every speech frame refills the hangover to 6, so the next five non-speech frames are
            // kept this way and the sixth brings it to zero.
            if (state.hangoverFramesLeft > 0) {
                state.hangoverFramesLeft--;
            }
        }

        boolean speechLikeNow;
        boolean confirmedSpeech = state.speechFramesInRun >= MIN_FRAMES_FOR_CONFIRMED_SPEECH;
        boolean keepFrame;
        boolean coreSpeech;
        String reason;

        // Branches are checked in order, and reason names the first that applies; only VAD_SPEECH
        // marks the frame as speech-like and as core speech.
        if (confirmedSpeech) {
            keepFrame = true;
            reason = "VAD_SPEECH";
            speechLikeNow = true;
            coreSpeech = true;
        } else if (state.hangoverFramesLeft > 0) {
            keepFrame = true;
            reason = "VAD_HANGOVER";
            speechLikeNow = false;
            coreSpeech = false;
        } else if (hardKeepFallback) {
            keepFrame = true;
            reason = "DECODE_FALLBACK";
            speechLikeNow = false;
            coreSpeech = false;
        } else {
            keepFrame = false;
            reason = "VAD_NON_SPEECH";
            speechLikeNow = false;
            coreSpeech = false;
        }

        return new PacketAnalysis(keepFrame, speechLikeNow, coreSpeech, rms, activeSamples, sampleCount, reason,
            state.noiseFloorRms, vadScore);
    }

    /**
     * Close errors are ignored so that one failing decoder neither stops the others from closing
     * nor prevents the map from being cleared.
     */
    public synchronized static void clear() {
        for (SpeakerState state : STATES.values()) {
            try {
                if (state.decoder != null && !state.decoder.isClosed()) {
                    state.decoder.close();
                }
            } catch (Exception ignored) {
            }
        }
        STATES.clear();
    }

    private static short[] decodeOpus(SpeakerState state, byte[] opusData) {
        try {
            OpusDecoder decoder = state.decoder;
            // Decoders are created lazily and recreated if closed; when the API is missing, the
            // method returns null and tries again on the next packet.
            if (decoder == null || decoder.isClosed()) {
                VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
                if (api == null) {
                    return null;
                }
                decoder = api.createDecoder();
                if (decoder == null) {
                    return null;
                }
                state.decoder = decoder;
            }
            return decoder.decode(opusData);
        } catch (Exception ex) {
            VoiceDebug.warn("stageA decode failed err={}", ex.toString());
            return null;
        }
    }

    public record PacketAnalysis(boolean keepFrame, boolean speechLike, boolean coreSpeech, int rms, int activeSamples, int sampleCount,
                                 String reason, int noiseFloorRms, int vadScore) {
        /**
         * Used only for invalid input: no speaker state is created, and the base noise floor is
         * reported instead of a learned one.
         */
        private static PacketAnalysis drop(String reason) {
            return new PacketAnalysis(false, false, false, 0, 0, 0, reason, BASE_NOISE_FLOOR_RMS, 0);
        }
    }

    private static final class SpeakerState {
        private OpusDecoder decoder = null;
        private int noiseFloorRms = BASE_NOISE_FLOOR_RMS;
        private int speechFramesInRun = 0;
        private int silenceFramesInRun = 0;
        private int hangoverFramesLeft = 0;
    }
}
