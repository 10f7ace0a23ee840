package com.example.alexhorror.voice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoiceShortIntentPolicyTest {
    @Test
    void shortTranscriptsNeedAKnownPhraseAndConfidence() {
        // Case and the exclamation mark don't matter. A known phrase still needs confidence, and
        // null gives false.
        assertTrue(VoiceShortIntentPolicy.isHighSignalTranscript("Help me!", 0.9D));
        assertFalse(VoiceShortIntentPolicy.isHighSignalTranscript("help me", 0.5D));
        assertFalse(VoiceShortIntentPolicy.isHighSignalTranscript("banana", 0.99D));
        assertFalse(VoiceShortIntentPolicy.isHighSignalTranscript(null, 0.99D));
    }

    @Test
    void strongShortCaptureNeedsEveryThreshold() {
        // Lowering only the first value, or only the last, fails.
        assertTrue(VoiceShortIntentPolicy.isStrongShortSpeechCapture(0.4D, 900, 700.0D, 0.5D, 6));
        assertFalse(VoiceShortIntentPolicy.isStrongShortSpeechCapture(0.3D, 900, 700.0D, 0.5D, 6));
        assertFalse(VoiceShortIntentPolicy.isStrongShortSpeechCapture(0.4D, 900, 700.0D, 0.5D, 5));
    }
}
