/*
 * Immutable record of one finished turn of chat or voice from a single speaker, as built by
 * ConversationTurnBuffer.
 */
package com.example.alexhorror.sign;

import java.util.List;
import java.util.UUID;

public record FinalizedConversationTurn(
    UUID speakerId,
    Source source,
    String combinedText,
    List<String> fragments,
    List<UUID> fragmentIds,
    long startedAtMs,
    long endedAtMs,
    long turnId,
    double confidence
) {
    public enum Source {
        CHAT,
        VOICE
    }

    /**
     * Null lists become empty and lists are copied unmodifiable, text is trimmed, and confidence
     * is clamped to [0,1], so 1.3 becomes 1.0.
     */
    public FinalizedConversationTurn {
        fragments = fragments == null ? List.of() : List.copyOf(fragments);
        fragmentIds = fragmentIds == null ? List.of() : List.copyOf(fragmentIds);
        combinedText = combinedText == null ? "" : combinedText.trim();
        confidence = Math.max(0.0D, Math.min(1.0D, confidence));
    }
}
