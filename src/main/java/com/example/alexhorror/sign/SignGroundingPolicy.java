/*
 * Builds the grounding brief that limits what a sign reply may say about a finalized conversation
 * turn. The brief fixes the response mode, the allowed concepts and facts, a fixed forbidden set,
 * a threat ceiling and one grounded fallback line. build merges vocabulary from the intent
 * decision, a resolved response pack, the selected observed event, the active scene and the entity
 * references found in the turn. silent yields an empty brief in mode NONE when no reply should
 * happen. The two fallback-pool methods later turn a brief, or a bare event, into candidate lines,
 * preferring a pack's own lines.
 */
package com.example.alexhorror.sign;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SignGroundingPolicy {

    /**
     * Passed unchanged into every brief, built or silent, so these topics stay forbidden whatever
     * vocabulary is allowed.
     */
    private static final Set<String> ALWAYS_FORBIDDEN = Set.of(
            "browser",
            "firefox",
            "chrome",
            "phone",
            "school",
            "family",
            "real_world_location",
            "unrelated_history",
            "invented_fact"
    );

    /**
     * Never instantiated; every member is static.
     */
    private SignGroundingPolicy() {
    }

    /**
     * Each concept set is assembled into fresh HashSets, so duplicates from different sources
     * collapse and the decision's own keyword set is not modified.
     */
    static SignGroundingBrief build(FinalizedConversationTurn finalizedTurn,
                                    AlexConversationIntentPolicy.Decision decision,
                                    ObservedAlexEventContext selectedObservedEvent,
                                    AlexConversationScene scene) {
        // Any of these three conditions short-circuits to a silent brief with reason
        // "intent_silence"; past this point finalizedTurn and decision are known to be non-null.
        if (finalizedTurn == null || decision == null || !decision.opensListeningTicket()) {
            return silent(finalizedTurn, "intent_silence");
        }

        // Only the two direct permissions keep their own mode; every other permission value
        // becomes CONVERSATION_ECHO.
        SignResponseMode responseMode = switch (decision.replyPermission()) {
            case DIRECT_INVOCATION -> SignResponseMode.DIRECT_INVOCATION;
            case DIRECT_REPLY -> SignResponseMode.DIRECT_REPLY;
            default -> SignResponseMode.CONVERSATION_ECHO;
        };
        ResponsePackRegistry.ResponsePackResolution responsePackResolution =
                ResponsePackRegistry.resolveDetailed(responseMode, selectedObservedEvent);
        AlexResponsePack responsePack = responsePackResolution.pack();
        SignThreatIntensityPolicy.ThreatLevel threatCeiling =
                SignThreatIntensityPolicy.ceilingFor(selectedObservedEvent, scene);
        // When the ceiling from the event and scene does not allow the pack's own ceiling, the
        // pack's ceiling replaces it. Without a pack the event and scene ceiling stands.
        if (responsePack != null && !threatCeiling.allows(responsePack.threatCeiling())) {
            threatCeiling = responsePack.threatCeiling();
        }
        Set<String> allowedConcepts = new HashSet<>(decision.relevantKeywords());
        Set<String> allowedFacts = new HashSet<>();
        long now = System.currentTimeMillis();
        Set<ConversationEntityReference> entityReferences =
                ConversationEntityReferencePolicy.extractFromTurn(finalizedTurn, selectedObservedEvent, scene, now);
        allowedConcepts.add("alex");
        // An explicit invocation is grounded even with no event. Its context vocabulary may be
        // added again below for an active event, which the set simply absorbs.
        if (responseMode == SignResponseMode.DIRECT_INVOCATION) {
            allowedConcepts.addAll(DirectInvocationPolicy.baseGroundingConcepts());
            allowedConcepts.addAll(contextVocabulary(responseMode, selectedObservedEvent));
            allowedFacts.add("Player explicitly invoked Alex.");
        }
        if (responsePack != null) {
            allowedConcepts.addAll(responsePack.allowedVocabulary());
            allowedFacts.addAll(responsePack.allowedFacts());
        }
        // An expired event still travels in the brief as selectedObservedEvent but contributes no
        // concepts or facts. Enum names become lowercase concepts, for example CAVE_CRYING gives
        // "cave_crying".
        if (selectedObservedEvent != null && selectedObservedEvent.isActiveAt(System.currentTimeMillis())) {
            allowedConcepts.addAll(selectedObservedEvent.allowedConcepts());
            allowedConcepts.addAll(contextVocabulary(responseMode, selectedObservedEvent));
            allowedFacts.add(selectedObservedEvent.authorizedFacts());
            allowedConcepts.add(selectedObservedEvent.eventType().name().toLowerCase(Locale.ROOT));
            allowedConcepts.add(selectedObservedEvent.observability().name().toLowerCase(Locale.ROOT));
        }
        // Only the scene's reason enters, lowercased in the same way, and only while the scene is
        // active.
        if (scene != null && scene.isActiveAt(System.currentTimeMillis())) {
            allowedConcepts.add(scene.reason().name().toLowerCase(Locale.ROOT));
        }
        // Any extracted reference adds its normalized text plus a fixed set of verbs, so a reply
        // can talk about saving, leaving or looking away from that entity.
        if (!entityReferences.isEmpty()) {
            for (ConversationEntityReference reference : entityReferences) {
                allowedConcepts.add(reference.normalizedText());
            }
            allowedConcepts.addAll(Set.of("save", "looked", "away", "leave", "left", "help"));
        }
        // Removes blank entries, such as an event whose authorizedFacts is blank, so they never
        // count as grounding.
        allowedConcepts.removeIf(String::isBlank);
        allowedFacts.removeIf(String::isBlank);
        String groundedFallback = groundedFallback(finalizedTurn, selectedObservedEvent);
        return new SignGroundingBrief(
                responseMode,
                decision.reasonCode(),
                finalizedTurn,
                selectedObservedEvent,
                scene,
                allowedFacts,
                allowedConcepts,
                entityReferences,
                ALWAYS_FORBIDDEN,
                threatCeiling,
                responsePack,
                responsePackResolution.source(),
                finalizedTurn.speakerId(),
                decision.immediateReplyAllowed(),
                groundedFallback,
                finalizedTurn.turnId()
        );
    }

    /**
     * Mode NONE with empty sets, a LOW ceiling, pack source "none", no immediate reply and an
     * empty fallback. A null turn still yields a brief, with a null speaker and turn id -1.
     */
    static SignGroundingBrief silent(FinalizedConversationTurn finalizedTurn, String reason) {
        return new SignGroundingBrief(
                SignResponseMode.NONE,
                reason,
                finalizedTurn,
                null,
                null,
                Set.of(),
                Set.of(),
                Set.of(),
                ALWAYS_FORBIDDEN,
                SignThreatIntensityPolicy.ThreatLevel.LOW,
                null,
                "none",
                finalizedTurn == null ? null : finalizedTurn.speakerId(),
                false,
                "",
                finalizedTurn == null ? -1L : finalizedTurn.turnId()
        );
    }

    /**
     * Returns the first non-empty source in priority order: pack lines, hardcoded lines for audio
     * cave crying, audio behind-you, and door knocking, then invocation lines, then the single
     * grounded fallback, else an empty list.
     */
    static List<String> authoredFallbackPool(SignGroundingBrief grounding) {
        if (grounding == null || grounding.responseMode() == SignResponseMode.NONE) {
            return List.of();
        }
        // A pack with an empty fallback list falls through to the event checks rather than
        // returning nothing.
        if (grounding.responsePack() != null && !grounding.responsePack().fallbackLines().isEmpty()) {
            return grounding.responsePack().fallbackLines();
        }
        ObservedAlexEventContext event = grounding.selectedObservedEvent();
        if (event != null && event.eventType() == ObservedAlexEventContext.EventType.CAVE_CRYING
                && event.observability() == ObservedAlexEventContext.Observability.AUDIO) {
            return List.of(
                    "you kept listening",
                    "it was never outside",
                    "you heard enough",
                    "you should have left it below"
            );
        }
        if (event != null
                && (event.eventType() == ObservedAlexEventContext.EventType.BEHIND_YOU
                || event.eventType() == ObservedAlexEventContext.EventType.RIGHT_BEHIND_YOU)
                && event.observability() == ObservedAlexEventContext.Observability.AUDIO) {
            return List.of("you heard me", "i was close", "you still listened");
        }
        // Door knocking with an observability other than world change or audio falls through to
        // the later checks.
        if (event != null && event.eventType() == ObservedAlexEventContext.EventType.DOOR_KNOCKING) {
            if (event.observability() == ObservedAlexEventContext.Observability.WORLD_CHANGE) {
                return List.of("you left it open", "it opened anyway");
            }
            if (event.observability() == ObservedAlexEventContext.Observability.AUDIO) {
                return List.of("you heard knocking", "you kept listening");
            }
        }
        // Reached for an invocation whose event, if any, matched none of the cases above; this
        // list takes precedence over groundedFallback.
        if (grounding.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
            return List.of("you called first", "you asked for me", "i am here", "you were looking");
        }
        if (grounding.groundedFallback() != null && !grounding.groundedFallback().isBlank()) {
            return List.of(grounding.groundedFallback());
        }
        return List.of();
    }

    /**
     * Always resolves as DIRECT_REPLY whatever mode the caller was in, and yields an empty list
     * when no pack resolves.
     */
    static List<String> authoredFallbackPoolForEvent(ObservedAlexEventContext event) {
        if (event == null) {
            return List.of();
        }
        AlexResponsePack pack = ResponsePackRegistry.resolve(SignResponseMode.DIRECT_REPLY, event);
        return pack == null ? List.of() : pack.fallbackLines();
    }

    /**
     * Matches plain substrings of the lowercased combined text, so "where" and "there" both
     * contain "her". For example, with a confirmed GHOST_MINING event, "what was that" returns
     * "you heard mining".
     */
    private static String groundedFallback(FinalizedConversationTurn finalizedTurn,
                                           ObservedAlexEventContext selectedObservedEvent) {
        if (finalizedTurn == null) {
            return "";
        }
        // With no event, the only grounded line is for a turn that names Alex; anything else
        // returns empty.
        if (selectedObservedEvent == null) {
            if (DirectInvocationPolicy.mentionsAlexName(finalizedTurn.combinedText())) {
                return "you called first";
            }
            return "";
        }
        // An unconfirmed event never produces a fallback, whatever the text says.
        if (!selectedObservedEvent.confirmed()) {
            return "";
        }
        String text = finalizedTurn.combinedText().toLowerCase(Locale.ROOT);
        if ((selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.SIGN_READ
                || selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.DIRECT_REPLY)
                && (text.contains("sign") || text.contains("place") || text.contains("put"))) {
            return "you found it";
        }
        if (selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.BEHIND_YOU
                || selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.RIGHT_BEHIND_YOU
                || selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.ALEX_SIGHTING) {
            // Audio accepts "sound" as a trigger but visual does not. ALEX_SIGHTING shares these
            // rules, so an audio sighting asked about with "who" also returns "you heard me".
            if ((text.contains("who") || text.contains("what") || text.contains("her") || text.contains("sound"))
                    && selectedObservedEvent.observability() == ObservedAlexEventContext.Observability.AUDIO) {
                return "you heard me";
            }
            if ((text.contains("who") || text.contains("what") || text.contains("her"))
                    && selectedObservedEvent.observability() == ObservedAlexEventContext.Observability.VISUAL) {
                return "you turned too late";
            }
        }
        // Cave crying requires "sound"; "who" or "what" alone produce nothing.
        if (selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.CAVE_CRYING
                && text.contains("sound")) {
            return "you heard me";
        }
        if (selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.GHOST_MINING
                && (text.contains("sound") || text.contains("what") || text.contains("that"))) {
            return "you heard mining";
        }
        // The text must mention "door". World change further needs "open", audio answers
        // regardless, and any other observability returns empty.
        if (selectedObservedEvent.eventType() == ObservedAlexEventContext.EventType.DOOR_KNOCKING
                && text.contains("door")) {
            if (selectedObservedEvent.observability() == ObservedAlexEventContext.Observability.WORLD_CHANGE
                    && text.contains("open")) {
                return "you left it open";
            }
            if (selectedObservedEvent.observability() == ObservedAlexEventContext.Observability.AUDIO) {
                return "you heard knocking";
            }
        }
        return "";
    }

    /**
     * Returns a fresh set, so callers may add to it freely. Invocation words come first, then
     * event-specific words. A null event returns only the invocation words, which are empty in
     * other modes.
     */
    private static Set<String> contextVocabulary(SignResponseMode responseMode,
                                                 ObservedAlexEventContext selectedObservedEvent) {
        Set<String> vocabulary = new HashSet<>();
        if (responseMode == SignResponseMode.DIRECT_INVOCATION) {
            vocabulary.addAll(Set.of(
                    "called", "calling", "asked", "asking", "looking", "looked", "here", "answer",
                    "reply", "waiting", "again", "wanted", "want", "first"
            ));
        }
        if (selectedObservedEvent == null) {
            return vocabulary;
        }
        // Event types not listed here add nothing, leaving only the concepts the event itself
        // declares in build.
        switch (selectedObservedEvent.eventType()) {
            case CAVE_CRYING -> vocabulary.addAll(Set.of(
                    "heard", "hear", "listening", "sound", "crying", "cry", "below", "deeper",
                    "outside", "left", "followed", "following", "enough", "dark", "cave", "kept",
                    "never"
            ));
            case BEHIND_YOU, RIGHT_BEHIND_YOU -> vocabulary.addAll(Set.of(
                    "behind", "close", "heard", "hear", "turned", "turning", "nearby", "still",
                    "there", "me"
            ));
            case DOOR_KNOCKING -> vocabulary.addAll(Set.of(
                    "door", "knock", "knocking", "heard", "hear", "open", "opened", "left"
            ));
            case GHOST_MINING -> vocabulary.addAll(Set.of(
                    "heard", "hear", "mining", "mine", "sound", "blocks", "below", "cave"
            ));
            case SIGN_READ, DIRECT_REPLY -> vocabulary.addAll(Set.of(
                    "sign", "read", "found", "placed", "message", "came", "back", "looked", "looking"
            ));
            default -> {
                // Keep generic observed-event grounding only.
            }
        }
        return vocabulary;
    }
}
