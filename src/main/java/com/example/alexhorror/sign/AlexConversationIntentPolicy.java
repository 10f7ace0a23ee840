/*
 * Classifies one finalized chat or voice turn into a Decision that says whether a reply may
 * follow, how soon, and with which keywords and observed event. The text is lowercased and reduced
 * to letters, digits, spaces and question marks, then run through a fixed ladder of checks: blank
 * or noise, real-world personal topics, a nearby player called alex, grounded questions, direct
 * invocation, name mentions, direct address, event reactions, help calls and ambiguous references.
 * The first matching check returns, so reordering branches changes outcomes. Most permissive
 * branches also require an observed event or scene that is active at nowMs.
 */
package com.example.alexhorror.sign;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Immutable deterministic classifier for finalized-turn conversation decisions. */
public final class AlexConversationIntentPolicy {
    /**
     * Runs only on normalized lowercase text. The word boundaries keep longer words from matching,
     * so "alexander" does not count as a name mention.
     */
    private static final Pattern DIRECT_ALEX_PATTERN = Pattern.compile("\\b(alex|herobree|alexbrine)\\b");
    /**
     * Phrases survive normalization because '?' is kept and other punctuation becomes a space. For
     * example, "are you there?!" normalizes to "are you there?", and the boundary before '?' still
     * matches.
     */
    private static final Pattern DIRECT_ADDRESS_PATTERN = Pattern.compile("\\b(are you there|show yourself|leave me alone|why are you doing this|did you do this|did you place this|did you place that|did you put this|did you put that)\\b");
    /**
     * Word boundaries stop "her" from matching inside words such as "where". Several longer
     * phrases here already contain a shorter listed term, so any of them is enough for a match.
     */
    private static final Pattern AMBIGUOUS_REFERENCE_PATTERN = Pattern.compile("\\b(her|she|that girl|the one behind us|who put that there|was that her|did you hear that|did you see that|was someone there|what was that|what was that sound|who was that|why is the door open)\\b");
    /**
     * Only used to silence a turn that has no name and no direct-address phrase. A real-world
     * topic combined with an Alex signal keeps going through the ladder.
     */
    private static final Pattern REAL_WORLD_PERSONAL_PATTERN = Pattern.compile(
            "\\b(browser|firefox|chrome|phone|school|family|mom|dad|sister|brother|address|city|country|discord|youtube|tiktok)\\b");
    /**
     * Matches any 3 to 15 letter word, then whitespace, then one of the listed verbs. For example,
     * "steve help" matches, and so does "please help", because the first word is not checked
     * against player names.
     */
    private static final Pattern LOCAL_HELP_CALL_PATTERN = Pattern.compile(
            "\\b[a-z]{3,15}\\s*,?\\s+(help|run|leave|look|listen|come)\\b");
    /**
     * Phrases typical of players coordinating with each other. They are consulted only when a
     * nearby player is named alex.
     */
    private static final Pattern PLAYER_COORDINATION_PATTERN = Pattern.compile(
            "\\b(come here|help me|follow me|wait|stop|run|look|listen)\\b");

    /**
     * All members are static, so there are no instances.
     */
    private AlexConversationIntentPolicy() {
    }

    public enum Classification {
        NONE,
        LOW_SIGNAL,
        UNRELATED,
        DIRECT_ALEX_NAME_MENTION,
        DIRECT_INVOCATION,
        DIRECT_ADDRESS,
        CLEAR_ALEX_DISCUSSION,
        AMBIGUOUS_LOCAL_REFERENCE,
        CONVERSATION_ECHO_CANDIDATE
    }

    /**
     * NONE is produced only by silence(). DIRECT_INVOCATION is chosen only for an invocation that
     * has no active observed event.
     */
    public enum ReplyPermission {
        NONE,
        DIRECT_INVOCATION,
        DIRECT_REPLY,
        DELAYED_ECHO
    }

    public record Decision(
            Classification classification,
            double confidence,
            String reasonCode,
            ReplyPermission replyPermission,
            boolean immediateReplyAllowed,
            boolean delayedEchoAllowed,
            boolean silenceRequired,
            Set<String> relevantKeywords,
            boolean requiredSceneEvidence,
            ObservedAlexEventContext selectedObservedEvent,
            FinalizedConversationTurn.Source source
    ) {
        /**
         * Null keywords become an empty set, and a null source defaults to CHAT. Set.copyOf makes
         * the stored keywords immutable, so later changes to the HashSet built by keywords()
         * cannot reach the record; it also throws on null elements.
         */
        public Decision {
            relevantKeywords = relevantKeywords == null ? Set.of() : Set.copyOf(relevantKeywords);
            source = source == null ? FinalizedConversationTurn.Source.CHAT : source;
        }

        /**
         * Every silence() decision has NONE and silenceRequired true, so it never opens a ticket.
         * Every allow() call in classify passes silenceRequired false and a permission other than
         * NONE, so each of those opens one.
         */
        boolean opensListeningTicket() {
            return this.replyPermission != ReplyPermission.NONE && !this.silenceRequired;
        }
    }

    /**
     * Shorthand that treats the turn as not a repeated name call.
     */
    static Decision classify(
            FinalizedConversationTurn turn,
            ObservedAlexEventContext observedEvent,
            AlexConversationScene scene,
            long nowMs
    ) {
        return classify(turn, observedEvent, scene, nowMs, false);
    }

    /**
     * Shorthand with no nearby player names, which disables the nearby-alex coordination check.
     */
    static Decision classify(
            FinalizedConversationTurn turn,
            ObservedAlexEventContext observedEvent,
            AlexConversationScene scene,
            long nowMs,
            boolean repeatedDirectNameCall
    ) {
        return classify(turn, observedEvent, scene, nowMs, repeatedDirectNameCall, Set.of());
    }

    static Decision classify(
            FinalizedConversationTurn turn,
            ObservedAlexEventContext observedEvent,
            AlexConversationScene scene,
            long nowMs,
            boolean repeatedDirectNameCall,
            Set<String> nearbyPlayerNames
    ) {
        // A null turn is handled here; silence() then falls back to the CHAT source.
        if (turn == null || turn.combinedText() == null || turn.combinedText().isBlank()) {
            return silence(turn, Classification.LOW_SIGNAL, "blank_turn");
        }

        // Trace: "Alex, are you there?!" becomes "alex are you there?". The comma and '!' turn
        // into spaces, the spaces collapse and the string is trimmed.
        String normalized = normalize(turn.combinedText());
        // Text made only of punctuation normalizes to an empty string. For noise, "hahalol"
        // matches but "haha lol" does not, because the noise pattern allows no spaces.
        if (normalized.isBlank() || isNoise(normalized)) {
            return silence(turn, Classification.LOW_SIGNAL, "low_signal");
        }

        if (REAL_WORLD_PERSONAL_PATTERN.matcher(normalized).find() && !hasAlexSignal(normalized)) {
            return silence(turn, Classification.UNRELATED, "real_world_unrelated");
        }

        // An event or scene counts only while isActiveAt(nowMs) holds. A stale one is treated
        // exactly like a missing one.
        boolean hasEvent = observedEvent != null && observedEvent.isActiveAt(nowMs);
        boolean hasScene = scene != null && scene.isActiveAt(nowMs);
        boolean directName = DIRECT_ALEX_PATTERN.matcher(normalized).find();
        // Voice turns get stricter passive-name handling than typed chat.
        boolean voiceSource = turn.source() == FinalizedConversationTurn.Source.VOICE;
        boolean directAddress = DIRECT_ADDRESS_PATTERN.matcher(normalized).find();
        boolean ambiguous = AMBIGUOUS_REFERENCE_PATTERN.matcher(normalized).find();

        // Silences a turn like "alex come here" when a nearby player is named alex and nothing is
        // happening. Any active event or scene bypasses this check.
        if (directName && isNearbyPlayerCoordination(normalized, nearbyPlayerNames) && !hasEvent && !hasScene) {
            return silence(turn, Classification.UNRELATED, "nearby_player_named_alex_coordination");
        }

        // The invocation check is told about grounding if either an event or a scene is active.
        // groundedEventQuestion, however, needs a real event.
        boolean eventQuestion = DirectInvocationPolicy.isEventQuestion(normalized);
        DirectInvocationPolicy.Result invocation = DirectInvocationPolicy.classify(
                normalized,
                hasEvent || hasScene,
                repeatedDirectNameCall);
        boolean groundedEventQuestion = eventQuestion && hasEvent;
        // A named, question-like turn with an active event wins before invocation handling. It
        // gets the same decision as the next branch, which covers event questions without a name.
        if (directName && asksGroundedQuestion(normalized) && hasEvent) {
            return allow(
                    Classification.DIRECT_ADDRESS,
                    0.95D,
                    "direct_grounded_address",
                    ReplyPermission.DIRECT_REPLY,
                    true,
                    false,
                    false,
                    keywords(normalized),
                    false,
                    observedEvent,
                    turn.source()
            );
        }
        if (groundedEventQuestion) {
            return allow(
                    Classification.DIRECT_ADDRESS,
                    0.95D,
                    "direct_grounded_address",
                    ReplyPermission.DIRECT_REPLY,
                    true,
                    false,
                    false,
                    keywords(normalized),
                    false,
                    observedEvent,
                    turn.source()
            );
        }
        // keywords() returns a mutable set, so invocation grounding concepts can be added. Reply
        // permission upgrades to DIRECT_REPLY only with an active event; a scene alone yields
        // DIRECT_INVOCATION.
        if (invocation.directInvocation()) {
            Set<String> invocationConcepts = keywords(normalized);
            invocationConcepts.addAll(invocation.groundingConcepts());
            return allow(
                    Classification.DIRECT_INVOCATION,
                    0.88D,
                    "direct_invocation_" + invocation.reason(),
                    hasEvent ? ReplyPermission.DIRECT_REPLY : ReplyPermission.DIRECT_INVOCATION,
                    true,
                    false,
                    false,
                    invocationConcepts,
                    false,
                    observedEvent,
                    turn.source()
            );
        }
        // Question-plus-event cases already returned above. This branch therefore catches a named
        // direct address with an event or scene, or a named question backed only by a scene.
        if (directName && (directAddress || asksGroundedQuestion(normalized)) && (hasEvent || hasScene)) {
            return allow(
                    Classification.DIRECT_ADDRESS,
                    0.95D,
                    "direct_grounded_address",
                    ReplyPermission.DIRECT_REPLY,
                    true,
                    false,
                    false,
                    keywords(normalized),
                    false,
                    observedEvent,
                    turn.source()
            );
        }
        // The invocation policy's reason string decides this silence. Changing that string in
        // DirectInvocationPolicy changes this branch.
        if (directName && "ordinary_reference".equals(invocation.reason())) {
            return silence(turn, Classification.UNRELATED, "ordinary_alex_reference");
        }
        // A voice passive mention is silenced here, while the same typed mention falls through to
        // the next branch.
        if (voiceSource && directName && invocation.passiveMention()) {
            return silence(turn, Classification.UNRELATED, "voice_passive_alex_reference");
        }
        if (directName && invocation.passiveMention()) {
            // Example: with no event and no scene, the result is confidence 0.70, DELAYED_ECHO, no
            // immediate reply and delayed echo allowed. With either one active, it is 0.84,
            // DIRECT_REPLY and an immediate reply.
            boolean delayedOnly = !hasEvent && !hasScene;
            return allow(
                    Classification.DIRECT_ALEX_NAME_MENTION,
                    delayedOnly ? 0.70D : 0.84D,
                    delayedOnly ? "passive_name_no_scene" : "passive_name_with_scene",
                    delayedOnly ? ReplyPermission.DELAYED_ECHO : ReplyPermission.DIRECT_REPLY,
                    hasEvent || hasScene,
                    delayedOnly,
                    false,
                    keywords(normalized),
                    false,
                    observedEvent,
                    turn.source()
            );
        }
        // Voice turns reaching this point that name Alex without a direct-address phrase or a
        // question are dropped.
        if (voiceSource && directName && !directAddress && !asksGroundedQuestion(normalized)) {
            return silence(turn, Classification.UNRELATED, "voice_unanchored_alex_reference");
        }

        // What remains is typed name mentions, plus voice mentions that carry an address phrase or
        // a question with no event or scene. Both get the same delayed or direct split as the
        // passive branch.
        if (directName) {
            boolean delayedOnly = !hasEvent && !hasScene;
            return allow(
                    Classification.DIRECT_ALEX_NAME_MENTION,
                    delayedOnly ? 0.70D : 0.84D,
                    delayedOnly ? "direct_name_no_scene" : "direct_name_with_scene",
                    delayedOnly ? ReplyPermission.DELAYED_ECHO : ReplyPermission.DIRECT_REPLY,
                    hasEvent || hasScene,
                    delayedOnly,
                    false,
                    keywords(normalized),
                    false,
                    observedEvent,
                    turn.source()
            );
        }

        // A direct-address phrase without a name needs an active event or scene. Otherwise it
        // falls through to reaction and ambiguity handling.
        if (directAddress && (hasEvent || hasScene)) {
            return allow(
                    Classification.DIRECT_ADDRESS,
                    0.90D,
                    "direct_address_with_scene",
                    ReplyPermission.DIRECT_REPLY,
                    true,
                    false,
                    false,
                    keywords(normalized),
                    false,
                    observedEvent,
                    turn.source()
            );
        }

        // Categorization and relevance use the raw turn text, not the normalized form. The
        // category is computed even when the next check fails.
        AlexEventReactionRouter.ReactionCategory reactionCategory =
                AlexEventReactionRouter.categorize(turn.combinedText());
        if (hasEvent && AlexEventReactionRouter.isRelevantReaction(
                turn.combinedText(),
                observedEvent,
                voiceSource,
                nowMs)) {
            Set<String> concepts = keywords(normalized);
            // The lowercased category name is added both as a keyword and as the suffix of the
            // reason code.
            concepts.add(reactionCategory.name().toLowerCase(Locale.ROOT));
            return allow(
                    Classification.AMBIGUOUS_LOCAL_REFERENCE,
                    0.86D,
                    "event_reaction_" + reactionCategory.name().toLowerCase(Locale.ROOT),
                    ReplyPermission.DIRECT_REPLY,
                    true,
                    false,
                    false,
                    concepts,
                    true,
                    observedEvent,
                    turn.source()
            );
        }

        // Requires an active event. The fixed concept words are added so the reply can be matched
        // against help or leaving themes.
        if (LOCAL_HELP_CALL_PATTERN.matcher(normalized).find() && hasEvent) {
            Set<String> concepts = keywords(normalized);
            concepts.addAll(Set.of("help", "save", "looked", "away", "leave"));
            return allow(
                    Classification.CONVERSATION_ECHO_CANDIDATE,
                    0.72D,
                    "local_person_help_call_observed_event",
                    ReplyPermission.DIRECT_REPLY,
                    true,
                    false,
                    false,
                    concepts,
                    true,
                    observedEvent,
                    turn.source()
            );
        }

        // Example: "was that her" has no question form, so it yields DELAYED_ECHO. "was that her?"
        // ends in '?', so it yields DIRECT_REPLY with an immediate reply.
        if (ambiguous && hasEvent) {
            ReplyPermission permission = asksGroundedQuestion(normalized)
                    ? ReplyPermission.DIRECT_REPLY
                    : ReplyPermission.DELAYED_ECHO;
            return allow(
                    Classification.AMBIGUOUS_LOCAL_REFERENCE,
                    0.78D,
                    "ambiguous_reference_observed_event",
                    permission,
                    permission == ReplyPermission.DIRECT_REPLY,
                    permission == ReplyPermission.DELAYED_ECHO,
                    false,
                    keywords(normalized),
                    true,
                    observedEvent,
                    turn.source()
            );
        }

        // Ambiguous references backed only by a scene can only be echoed later, at the lowest
        // allowed confidence.
        if (ambiguous && hasScene) {
            return allow(
                    Classification.CONVERSATION_ECHO_CANDIDATE,
                    0.67D,
                    "ambiguous_reference_scene",
                    ReplyPermission.DELAYED_ECHO,
                    false,
                    true,
                    false,
                    keywords(normalized),
                    true,
                    observedEvent,
                    turn.source()
            );
        }

        // Ambiguous wording with no event or scene is low signal rather than unrelated.
        if (ambiguous) {
            return silence(turn, Classification.LOW_SIGNAL, "ambiguous_without_scene");
        }

        return silence(turn, Classification.UNRELATED, "no_alex_signal");
    }

    /**
     * Passes every field through unchanged. The Decision constructor does the keyword copy and the
     * source default.
     */
    private static Decision allow(
            Classification classification,
            double confidence,
            String reasonCode,
            ReplyPermission replyPermission,
            boolean immediateReplyAllowed,
            boolean delayedEchoAllowed,
            boolean silenceRequired,
            Set<String> relevantKeywords,
            boolean requiredSceneEvidence,
            ObservedAlexEventContext selectedObservedEvent,
            FinalizedConversationTurn.Source source
    ) {
        return new Decision(
                classification,
                confidence,
                reasonCode,
                replyPermission,
                immediateReplyAllowed,
                delayedEchoAllowed,
                silenceRequired,
                relevantKeywords,
                requiredSceneEvidence,
                selectedObservedEvent,
                source
        );
    }

    /**
     * Confidence 0, permission NONE, silence required, no keywords and no selected event. The
     * source still reflects the turn when one exists.
     */
    private static Decision silence(FinalizedConversationTurn turn, Classification classification, String reasonCode) {
        return new Decision(
                classification,
                0.0D,
                reasonCode,
                ReplyPermission.NONE,
                false,
                false,
                true,
                Set.of(),
                false,
                null,
                turn == null ? FinalizedConversationTurn.Source.CHAT : turn.source()
        );
    }

    /**
     * These are plain substring tests without word boundaries, so "candid you" contains "did you".
     * Any text ending in '?' counts as a question.
     */
    private static boolean asksGroundedQuestion(String normalized) {
        return normalized.contains("did you")
                || normalized.contains("who was that")
                || normalized.contains("what was that")
                || normalized.contains("what was that sound")
                || normalized.contains("who put")
                || normalized.contains("did you hear")
                || normalized.contains("did you see")
                || normalized.contains("why is the door")
                || normalized.endsWith("?");
    }

    /**
     * Only a name or a direct-address phrase exempts a real-world topic from silencing.
     */
    private static boolean hasAlexSignal(String normalized) {
        return DIRECT_ALEX_PATTERN.matcher(normalized).find()
                || DIRECT_ADDRESS_PATTERN.matcher(normalized).find();
    }

    /**
     * Example: nearby names {"Alex"} and "alex wait" give true. "alexbrine wait" gives false,
     * because that name cannot belong to the nearby player.
     */
    private static boolean isNearbyPlayerCoordination(String normalized, Set<String> nearbyPlayerNames) {
        if (nearbyPlayerNames == null || nearbyPlayerNames.isEmpty()) {
            return false;
        }
        // The match is case-insensitive, and null entries compare false rather than throwing.
        boolean nearbyAlex = nearbyPlayerNames.stream().anyMatch(name -> "alex".equalsIgnoreCase(name));
        if (!nearbyAlex
                || normalized.contains("herobree")
                || normalized.contains("alexbrine")) {
            return false;
        }
        return PLAYER_COORDINATION_PATTERN.matcher(normalized).find();
    }

    /**
     * The whole string must be one or more listed tokens run together. Mixed text such as "ok
     * alex" never matches.
     */
    private static boolean isNoise(String normalized) {
        return normalized.matches("^(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing)+$");
    }

    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ?]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Returns a fresh mutable HashSet so that callers can add extra concepts before the record
     * copies it.
     */
    private static Set<String> keywords(String text) {
        return new HashSet<>(SignTextQuality.extractKeywords(text));
    }
}
