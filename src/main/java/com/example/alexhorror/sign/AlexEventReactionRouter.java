/*
 * Classifies a player's turn into a reaction category by ordered phrase matching, then picks or
 * checks the observed Alex event that the turn most plausibly reacts to. categorize and
 * preferredObservability both normalize the text first. selectRelevantEvent keeps active events
 * whose DIRECT_REPLY response pack permits the category and, in strict voice mode, whose age fits
 * a window widened by anchor words, then returns the highest-scoring one. isRelevantReaction
 * applies the same pack, modality and voice checks to a single given event. No state is kept
 * between calls.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.sign.ObservedAlexEventContext.EventIntensity;
import com.example.alexhorror.sign.ObservedAlexEventContext.Observability;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class AlexEventReactionRouter {
    private AlexEventReactionRouter() {
    }

    /**
     * NONE means the turn is not read as a reaction; every other value is matched against a
     * response pack's reactionCategories.
     */
    enum ReactionCategory {
        NONE,
        CONFUSION_QUESTION,
        FEAR_STARTLE,
        ESCAPE_PLEA,
        ACKNOWLEDGEMENT,
        EVENT_AWARE_COMMENTARY
    }

    /**
     * Checks run in a fixed priority and the first match wins, e.g. "stop, what is that?" returns
     * ESCAPE_PLEA rather than CONFUSION_QUESTION. Matching is by substring, so "stop" also matches
     * inside "stopped" and "what" inside "whatever".
     */
    static ReactionCategory categorize(String turnText) {
        String text = normalize(turnText);
        if (text.isBlank()) {
            return ReactionCategory.NONE;
        }
        if (containsAny(text, "leave me alone", "stop", "let me go", "i need out", "go away")) {
            return ReactionCategory.ESCAPE_PLEA;
        }
        if (containsAny(text, "what the hell", "oh my god", "scared", "afraid", "fuck", "shit", "jesus")) {
            return ReactionCategory.FEAR_STARTLE;
        }
        if (containsAny(text, "it is her", "it's her", "its her", "something is following me", "that was alex", "that is alex")) {
            return ReactionCategory.ACKNOWLEDGEMENT;
        }
        // Commentary is tested before the question rule because phrases such as "what do you want"
        // or "am i safe?" would otherwise fall into CONFUSION_QUESTION through "what" or the
        // trailing "?".
        if (isEventAwareCommentary(text)) {
            return ReactionCategory.EVENT_AWARE_COMMENTARY;
        }
        // The endsWith("?") test works because normalize keeps question marks.
        if (text.endsWith("?")
                || containsAny(text, "what", "who", "why", "did you hear", "did you see", "is that alex", "was that alex", "was that her")) {
            return ReactionCategory.CONFUSION_QUESTION;
        }
        return ReactionCategory.NONE;
    }

    static ObservedAlexEventContext selectRelevantEvent(
            List<ObservedAlexEventContext> events,
            long nowMs,
            String turnText
    ) {
        return selectRelevantEvent(events, nowMs, turnText, false);
    }

    /**
     * Returns null for a null or empty list, or when no event survives the filters. With category
     * NONE the pack filter is skipped, so any active event can win on score alone.
     */
    static ObservedAlexEventContext selectRelevantEvent(
            List<ObservedAlexEventContext> events,
            long nowMs,
            String turnText,
            boolean strictVoiceReaction
    ) {
        if (events == null || events.isEmpty()) {
            return null;
        }
        ReactionCategory category = categorize(turnText);
        Observability preferred = preferredObservability(turnText);
        return events.stream()
                .filter(event -> event != null && event.isActiveAt(nowMs))
                .filter(event -> category == ReactionCategory.NONE || packPermits(event, category))
                .filter(event -> !strictVoiceReaction || voiceReactionEligible(turnText, event, category, nowMs))
                .max(Comparator.comparingDouble(event -> score(event, category, preferred, nowMs, turnText)))
                .orElse(null);
    }

    static boolean isRelevantReaction(String turnText, ObservedAlexEventContext event) {
        return isRelevantReaction(turnText, event, false, System.currentTimeMillis());
    }

    /**
     * The event must resolve to a DIRECT_REPLY pack, that pack must permit the category, and the
     * event's modality must fit the turn. For example, "did you hear that?" is a
     * CONFUSION_QUESTION preferring AUDIO, so a VISUAL event fails even if its pack permits
     * questions.
     */
    static boolean isRelevantReaction(
            String turnText,
            ObservedAlexEventContext event,
            boolean strictVoiceReaction,
            long nowMs
    ) {
        ReactionCategory category = categorize(turnText);
        if (category == ReactionCategory.NONE || event == null) {
            return false;
        }
        AlexResponsePack pack = ResponsePackRegistry.resolve(SignResponseMode.DIRECT_REPLY, event);
        return pack != null
                && packPermits(event, category)
                && modalityCompatible(turnText, event)
                && (!strictVoiceReaction || voiceReactionEligible(turnText, event, category, nowMs));
    }

    /**
     * Audio words are tested first, so "did you hear her" yields AUDIO. Short visual fragments
     * like "her" and "see" also match inside longer words such as "there" or "seem". A null result
     * means no preference.
     */
    static Observability preferredObservability(String turnText) {
        String text = normalize(turnText);
        if (containsAny(text, "hear", "heard", "sound", "noise", "listen", "breath", "voice")) {
            return Observability.AUDIO;
        }
        if (containsAny(text, "see", "saw", "seen", "look", "alex", "her", "who was that", "is that")) {
            return Observability.VISUAL;
        }
        if (containsAny(text, "door open", "opened", "block", "changed", "moved")) {
            return Observability.WORLD_CHANGE;
        }
        return null;
    }

    /**
     * Commentary is allowed by any resolved pack with at least one fallback line, whatever its
     * reactionCategories hold. Every other category must be listed in the pack.
     */
    private static boolean packPermits(ObservedAlexEventContext event, ReactionCategory category) {
        AlexResponsePack pack = ResponsePackRegistry.resolve(SignResponseMode.DIRECT_REPLY, event);
        if (pack == null) {
            return false;
        }
        if (category == ReactionCategory.EVENT_AWARE_COMMENTARY) {
            return !pack.fallbackLines().isEmpty();
        }
        return pack.permitsCategory(category);
    }

    /**
     * Apostrophes are removed here because normalize keeps them; this lets "that's creepy" and
     * "thats creepy" match the same phrase.
     */
    private static boolean isEventAwareCommentary(String text) {
        return containsAny(text.replace("'", ""),
                "that was creepy",
                "thats creepy",
                "that is creepy",
                "that was scary",
                "thats scary",
                "that is scary",
                "you scared me",
                "you are scaring me",
                "ur scaring me",
                "not funny",
                "this isnt funny",
                "this is not funny",
                "laughing at me",
                "are you laughing",
                "why are you laughing",
                "why are you scaring me",
                "what do you want",
                "what do you want from me",
                "how safe is this cave",
                "is this cave safe",
                "am i safe",
                "are we safe",
                "is this safe"
        );
    }

    /**
     * With no preference every event passes. A MIXED event satisfies a VISUAL or WORLD_CHANGE
     * preference but not an AUDIO one, and any other mismatch fails.
     */
    private static boolean modalityCompatible(String turnText, ObservedAlexEventContext event) {
        Observability preferred = preferredObservability(turnText);
        if (preferred == null) {
            return true;
        }
        if (event.observability() == preferred) {
            return true;
        }
        return event.observability() == Observability.MIXED && preferred != Observability.AUDIO;
    }

    /**
     * The turn must still fall inside the event's age window. It must also carry an event anchor,
     * be a plea or startle, or be event-aware commentary. An anchor also widens the window.
     */
    private static boolean voiceReactionEligible(
            String turnText,
            ObservedAlexEventContext event,
            ReactionCategory category,
            long nowMs
    ) {
        if (event == null || category == ReactionCategory.NONE) {
            return false;
        }
        String text = normalize(turnText);
        if (text.isBlank()) {
            return false;
        }
        boolean explicitEventAnchor = hasEventSpecificAnchor(text, event);
        boolean strongPanic = category == ReactionCategory.ESCAPE_PLEA
                || category == ReactionCategory.FEAR_STARTLE
                && containsAny(text, "what the hell", "oh my god", "scared", "afraid", "fuck", "shit", "jesus");
        boolean directEventQuestion = explicitEventAnchor && category == ReactionCategory.CONFUSION_QUESTION;
        boolean exactEventCommentary = category == ReactionCategory.EVENT_AWARE_COMMENTARY;
        // Clamped at zero so an observation stamped slightly after nowMs counts as fresh instead
        // of getting a negative age.
        long ageMs = Math.max(0L, nowMs - event.observedAtMs());
        long maxAgeMs = voiceReactionWindowMs(event, explicitEventAnchor);
        if (ageMs > maxAgeMs) {
            return false;
        }
        return explicitEventAnchor || strongPanic || directEventQuestion || exactEventCommentary;
    }

    /**
     * Audio events get shorter limits at LOW and MEDIUM intensity. Every other case uses the
     * general table, so HIGH audio and MEDIUM non-audio events share the widest limits. For a LOW
     * audio event seen 40 s ago, a turn without an anchor is rejected (limit 25 s), while "what
     * was that noise" passes (limit 60 s).
     */
    private static long voiceReactionWindowMs(ObservedAlexEventContext event, boolean explicitEventAnchor) {
        if (event == null) {
            return 0L;
        }
        if (event.observability() == Observability.AUDIO) {
            if (event.eventIntensity() == EventIntensity.LOW) {
                return explicitEventAnchor ? 60_000L : 25_000L;
            }
            if (event.eventIntensity() == EventIntensity.MEDIUM) {
                return explicitEventAnchor ? 75_000L : 35_000L;
            }
        }
        if (event.eventIntensity() == EventIntensity.LOW) {
            return explicitEventAnchor ? 75_000L : 35_000L;
        }
        return explicitEventAnchor ? 90_000L : 45_000L;
    }

    /**
     * Generic sensory and cave words anchor any event. Otherwise one of the event's allowed
     * concepts must appear as a substring of the turn; concepts shorter than four characters, and
     * "alex" itself, never count.
     */
    private static boolean hasEventSpecificAnchor(String text, ObservedAlexEventContext event) {
        if (text == null || text.isBlank()) {
            return false;
        }
        if (containsAny(text,
                "hear", "heard", "sound", "noise", "listen", "breath", "breathing",
                "blow", "blowing", "footstep", "footsteps", "behind", "close",
                "cry", "crying", "voice", "echo", "knock", "knocking",
                "pound", "pounding", "door", "mining", "block", "cave",
                "saw", "see", "seen", "look", "watching", "staring", "entity", "glimpse"
        )) {
            return true;
        }
        if (event != null) {
            for (String concept : event.allowedConcepts()) {
                if (concept != null && concept.length() >= 4 && !"alex".equals(concept)) {
                    if (text.contains(concept.toLowerCase(java.util.Locale.ROOT))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recency falls linearly from 1.0 at observation to 0 after 150 s. For example, take a
     * confirmed MEDIUM audio event 30 s old, an audio-preferring turn, and a pack that permits the
     * category: it scores 0.8 + 1.0 + 0.35 + 2.0 + 1.0 = 5.15, plus 0.25 per shared keyword. A
     * non-MIXED modality mismatch costs 3.0, more than recency, confirmation and intensity can add
     * together (at most 2.6).
     */
    private static double score(
            ObservedAlexEventContext event,
            ReactionCategory category,
            Observability preferred,
            long nowMs,
            String turnText
    ) {
        double score = Math.max(0.0, 150_000.0 - Math.max(0L, nowMs - event.observedAtMs())) / 150_000.0;
        score += event.confirmed() ? 1.0 : 0.0;
        score += switch (event.eventIntensity()) {
            case HIGH -> 0.6;
            case MEDIUM -> 0.35;
            case LOW -> 0.1;
        };
        if (preferred != null && event.observability() == preferred) {
            score += 2.0;
        }
        if (preferred != null && event.observability() != preferred && event.observability() != Observability.MIXED) {
            score -= 3.0;
        }
        if (category != ReactionCategory.NONE && packPermits(event, category)) {
            score += 1.0;
        }
        // Keywords must equal an allowed concept exactly, unlike the substring test in
        // hasEventSpecificAnchor.
        Set<String> turnKeys = SignTextQuality.extractKeywords(turnText);
        for (String key : turnKeys) {
            if (event.allowedConcepts().contains(key)) {
                score += 0.25;
            }
        }
        return score;
    }

    /**
     * Every character other than a-z, digits, space, '?' and apostrophe becomes a space, and
     * whitespace runs collapse, so "What?!  Alex…" becomes "what? alex". Null becomes the empty
     * string, which every caller treats as no match.
     */
    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9 ?']", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Plain substring search with no word boundaries; blank text matches no phrase.
     */
    private static boolean containsAny(String text, String... phrases) {
        if (text == null || text.isBlank()) {
            return false;
        }
        for (String phrase : phrases) {
            if (text.contains(phrase)) {
                return true;
            }
        }
        return false;
    }
}
