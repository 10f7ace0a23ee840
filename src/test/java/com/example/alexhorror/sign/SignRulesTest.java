package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.example.alexhorror.sign.AlexConversationIntentPolicy.Classification;
import com.example.alexhorror.sign.AlexConversationIntentPolicy.ReplyPermission;
import com.example.alexhorror.sign.ObservedAlexEventContext.EventIntensity;
import com.example.alexhorror.sign.ObservedAlexEventContext.EventType;
import com.example.alexhorror.sign.ObservedAlexEventContext.Observability;
import com.example.alexhorror.sign.SignThreatIntensityPolicy.ThreatLevel;

/**
 * Pins the sign and conversation rules by their reason codes, so renaming a code breaks these
 * asserts just as a change in behaviour would.
 */
class SignRulesTest {
    private static final UUID PLAYER = UUID.randomUUID();
    private static final long NOW = 1_000_000L;

    /**
     * Every event shares PLAYER, the times NOW and NOW + 60_000 and a LOW threat. Only type, key,
     * observability, confirmation, intensity and fallback pool vary.
     */
    private static ObservedAlexEventContext event(String key, EventType type, Observability observability,
                                                  boolean confirmed, EventIntensity intensity, String fallbackPool) {
        return new ObservedAlexEventContext(type, key, key + ":1", "none", PLAYER, Set.of(), null, null,
                NOW, NOW + 60_000L, intensity, observability, confirmed, "test", "",
                Set.of(), ThreatLevel.LOW, fallbackPool);
    }

    private static ObservedAlexEventContext behindYou() {
        return event("theotheralex:behind_you", EventType.BEHIND_YOU, Observability.AUDIO, true, EventIntensity.MEDIUM, "");
    }

    /**
     * Concepts are fixed at heard and behind. The lines tests expect to pass share one of them,
     * and the cake line shares none.
     */
    private static SignGroundingBrief brief(SignResponseMode mode, ObservedAlexEventContext event, ThreatLevel ceiling,
                                            AlexConversationScene scene) {
        return new SignGroundingBrief(mode, "test", null, event, scene, Set.of(), Set.of("heard", "behind"),
                Set.of(), Set.of(), ceiling, null, "test", PLAYER, true, "", 1L);
    }

    private static FinalizedConversationTurn turn(String text, FinalizedConversationTurn.Source source) {
        return new FinalizedConversationTurn(PLAYER, source, text, List.of(text), List.of(), NOW, NOW, 1L, 0.9D);
    }

    @Test
    void llmLinesAreCleanedOrDropped() {
        // A speaker prefix and wrapping quotes are stripped rather than dropping the line.
        assertEquals("you heard me", SignTextQuality.sanitizeLlmResponse("Alex: \"you heard me\""));
        // Asterisk stage directions drop the whole line instead of being cut out.
        assertNull(SignTextQuality.sanitizeLlmResponse("*whispers* behind you"));
        assertNull(SignTextQuality.sanitizeLlmResponse("As an AI I cannot do that"));
        // A first-meeting phrase is swapped for a fixed line, not dropped.
        assertEquals("We've met before.", SignTextQuality.sanitizeLlmResponse("nice to meet you"));
        // Ten words come back as the first eight.
        assertEquals("one two three four five six seven eight",
                SignTextQuality.sanitizeLlmResponse("one two three four five six seven eight nine ten"));
        assertTrue(SignTextQuality.isVeryGenericResponse("Turn around!"));
        // Different case and a trailing full stop don't stop a repeat from counting as too close.
        assertTrue(SignTextQuality.isResponseTooCloseToRecent(List.of("you heard me"), "You heard me."));
        assertFalse(SignTextQuality.isResponseTooCloseToRecent(List.of("you heard me"), "the door stayed open"));
    }

    @Test
    void groundingValidatorAcceptsOnlyGroundedLines() {
        SignGroundingBrief medium = brief(SignResponseMode.DIRECT_REPLY, behindYou(), ThreatLevel.MEDIUM, null);
        assertTrue(SignGroundingValidator.validate("you heard me", medium).accepted());
        assertEquals("model_no_sign", SignGroundingValidator.validate("NO_SIGN", medium).reason());
        assertEquals("no_grounding", SignGroundingValidator.validate("you heard me", null).reason());
        // This contains heard yet fails as source_provenance, so a concept match does not outrank
        // that check.
        assertEquals("source_provenance", SignGroundingValidator.validate("I heard you say it", medium).reason());
        assertEquals("forbidden_fact", SignGroundingValidator.validate("check discord", medium).reason());
        // This contains behind yet fails on the name Steve.
        assertEquals("unsupported_named_entity", SignGroundingValidator.validate("Steve was behind", medium).reason());
        assertEquals("concept_drift", SignGroundingValidator.validate("the cake tasted sweet", medium).reason());
        // The event is unchanged; only the brief's ceiling drops from MEDIUM to LOW.
        SignGroundingBrief low = brief(SignResponseMode.DIRECT_REPLY, behindYou(), ThreatLevel.LOW, null);
        assertEquals("threat_above_ceiling", SignGroundingValidator.validate("you will die here", low).reason());
        // Authored fallbacks skip the concept check: the line rejected as concept_drift above
        // passes here.
        assertTrue(SignGroundingValidator.validateAuthoredFallback("the cake tasted sweet", medium).accepted());
    }

    @Test
    void threatCeilingFollowsConfirmedEventsAndScenes() {
        assertEquals(ThreatLevel.HIGH, SignThreatIntensityPolicy.estimateLineThreat("I'm watching"));
        assertEquals(ThreatLevel.MEDIUM, SignThreatIntensityPolicy.estimateLineThreat("don't turn"));
        assertEquals(ThreatLevel.LOW, SignThreatIntensityPolicy.estimateLineThreat("hello"));
        ObservedAlexEventContext high = event("k:a", EventType.ALEX_SIGHTING, Observability.VISUAL, true, EventIntensity.HIGH, "");
        ObservedAlexEventContext unconfirmed = event("k:a", EventType.ALEX_SIGHTING, Observability.VISUAL, false, EventIntensity.HIGH, "");
        AlexConversationScene scene = new AlexConversationScene(AlexConversationScene.Reason.CAVE_EVENT, PLAYER, Set.of(),
                null, null, NOW, NOW + 1000L, 7L, ThreatLevel.MEDIUM);
        assertEquals(ThreatLevel.HIGH, SignThreatIntensityPolicy.ceilingFor(high, null));
        // An unconfirmed sighting falls to LOW despite HIGH intensity, and a scene lifts it to the
        // scene's MEDIUM.
        assertEquals(ThreatLevel.LOW, SignThreatIntensityPolicy.ceilingFor(unconfirmed, null));
        assertEquals(ThreatLevel.MEDIUM, SignThreatIntensityPolicy.ceilingFor(unconfirmed, scene));
    }

    @Test
    void directInvocationSeparatesContactFromMentions() {
        // The name twice in one message counts as a repeated call without any timestamps.
        assertEquals("repeated_direct_name_call", DirectInvocationPolicy.classify("alex alex", false, false).reason());
        assertEquals("ordinary_reference", DirectInvocationPolicy.classify("have you tried the other alex mod", false, false).reason());
        assertTrue(DirectInvocationPolicy.classify("Alex, where are you?", false, false).directInvocation());
        // The second flag alone makes a nameless question a direct invocation. Without it the same
        // text is no_invocation.
        assertTrue(DirectInvocationPolicy.classify("why are you doing this", true, false).directInvocation());
        assertEquals("no_invocation", DirectInvocationPolicy.classify("why are you doing this", false, false).reason());
        assertTrue(DirectInvocationPolicy.classify("i like alex", false, false).passiveMention());
        // A gap of 10 000 is a repeat and 30 000 is not, so the cutoff lies between them.
        assertTrue(DirectInvocationPolicy.isRepeatedDirectNameCall(NOW - 10_000L, NOW));
        assertFalse(DirectInvocationPolicy.isRepeatedDirectNameCall(NOW - 30_000L, NOW));
    }

    @Test
    void conversationIntentNeedsAnAnchor() {
        FinalizedConversationTurn.Source chat = FinalizedConversationTurn.Source.CHAT;
        FinalizedConversationTurn.Source voice = FinalizedConversationTurn.Source.VOICE;
        assertEquals("low_signal", AlexConversationIntentPolicy.classify(turn("lol", chat), null, null, NOW).reasonCode());
        assertEquals("real_world_unrelated", AlexConversationIntentPolicy.classify(turn("my phone died", chat), null, null, NOW).reasonCode());
        // The same question is a direct reply when an event is given, and ambiguous_without_scene
        // without one.
        AlexConversationIntentPolicy.Decision grounded =
                AlexConversationIntentPolicy.classify(turn("what was that", chat), behindYou(), null, NOW);
        assertEquals(Classification.DIRECT_ADDRESS, grounded.classification());
        assertEquals(ReplyPermission.DIRECT_REPLY, grounded.replyPermission());
        assertEquals("ambiguous_without_scene",
                AlexConversationIntentPolicy.classify(turn("what was that", chat), null, null, NOW).reasonCode());
        assertEquals(ReplyPermission.DIRECT_INVOCATION,
                AlexConversationIntentPolicy.classify(turn("alex are you there", chat), null, null, NOW).replyPermission());
        // A passive mention over voice gets its own code, while the same words in chat get a
        // delayed echo.
        assertEquals("voice_passive_alex_reference",
                AlexConversationIntentPolicy.classify(turn("i love alex", voice), null, null, NOW).reasonCode());
        assertEquals(ReplyPermission.DELAYED_ECHO,
                AlexConversationIntentPolicy.classify(turn("i love alex", chat), null, null, NOW).replyPermission());
        // In the six-argument overload, a nearby player named Alex makes a call by name read as
        // talk to that player.
        assertEquals("nearby_player_named_alex_coordination", AlexConversationIntentPolicy.classify(
                turn("alex come here", chat), null, null, NOW, false, Set.of("Alex")).reasonCode());
    }

    @Test
    void listeningIntentOpensTicketsOnlyForSignal() {
        // A bare name opens a ticket even when typed. The second argument marks voice, where 0.5
        // confidence is too low.
        assertEquals(ListeningIntentPolicy.Action.OPEN_TICKET,
                ListeningIntentPolicy.classify("alex", false, 1.0D, false, "").action());
        assertEquals("low_confidence_voice", ListeningIntentPolicy.classify("help me", true, 0.5D, false, "").reason());
        assertEquals(ListeningIntentPolicy.Action.REMEMBER_ONLY,
                ListeningIntentPolicy.classify("this is my base", false, 1.0D, false, "").action());
        assertEquals("low_signal", ListeningIntentPolicy.classify("lol", false, 1.0D, false, "").reason());
        // The same sentence is typed_statement when typed and casual_statement when spoken at 0.9.
        assertEquals("typed_statement", ListeningIntentPolicy.classify("the forest looks strange today", false, 1.0D, false, "").reason());
        assertEquals("casual_statement", ListeningIntentPolicy.classify("the forest looks strange today", true, 0.9D, false, "").reason());
        // Random(1) fixes the jitter so the band and timing repeat. Strike lands 900 to 2200 after
        // NOW.
        ListeningIntentPolicy.WindowPlan urgent = ListeningIntentPolicy.planWindow("who are you?", 0.95D, false, false,
                true, 0.6D, NOW, NOW + 60_000L, new Random(1));
        assertEquals("strike", urgent.band);
        assertTrue(urgent.readyAtMs >= NOW + 900L && urgent.readyAtMs <= NOW + 2200L);
        // With the limit only 500 past NOW, readiness is NOW itself, with no added delay.
        ListeningIntentPolicy.WindowPlan late = ListeningIntentPolicy.planWindow("ok then", 0.3D, false, false,
                true, 0.6D, NOW, NOW + 500L, new Random(1));
        assertEquals("linger", late.band);
        assertEquals(NOW, late.readyAtMs);
    }

    @Test
    void replyBudgetSpendsEachEventOnce() {
        // This state is shared by every case below, so each case depends on what the earlier
        // recordSuccess calls wrote.
        Map<UUID, Long> lastReply = new HashMap<>();
        Map<UUID, Long> lastInvocation = new HashMap<>();
        Set<String> eventReplies = SignReplyBudgetPolicy.newEventReplyInstanceSet();
        Set<Long> sceneEchoes = SignReplyBudgetPolicy.newSceneEchoSet();
        SignGroundingBrief reply = brief(SignResponseMode.DIRECT_REPLY, behindYou(), ThreatLevel.MEDIUM, null);
        // The fourth number after NOW is 0 everywhere except the world-cooldown case, where it
        // sits 10 before NOW.
        assertTrue(SignReplyBudgetPolicy.evaluate(reply, lastReply, lastInvocation, eventReplies, sceneEchoes,
                NOW, 1000L, 1000L, 0L, 1000L).allowed());
        SignReplyBudgetPolicy.recordSuccess(reply, lastReply, lastInvocation, eventReplies, sceneEchoes, NOW);
        // At 5000 later, past every 1000 limit passed, the event instance is still spent.
        assertEquals("event_reply_spent", SignReplyBudgetPolicy.evaluate(reply, lastReply, lastInvocation, eventReplies,
                sceneEchoes, NOW + 5000L, 1000L, 1000L, 0L, 1000L).reason());

        SignGroundingBrief invocation = brief(SignResponseMode.DIRECT_INVOCATION, null, ThreatLevel.LOW, null);
        SignReplyBudgetPolicy.recordSuccess(invocation, lastReply, lastInvocation, eventReplies, sceneEchoes, NOW);
        // Only 500 of the 1000 cooldown have passed since the recorded invocation.
        assertEquals("direct_invocation_cooldown", SignReplyBudgetPolicy.evaluate(invocation, lastReply, lastInvocation,
                eventReplies, sceneEchoes, NOW + 500L, 1000L, 1000L, 0L, 1000L).reason());

        AlexConversationScene scene = new AlexConversationScene(AlexConversationScene.Reason.SIGN_READ, PLAYER, Set.of(),
                null, null, NOW, NOW + 1000L, 9L, ThreatLevel.LOW);
        SignGroundingBrief echo = brief(SignResponseMode.CONVERSATION_ECHO, null, ThreatLevel.LOW, scene);
        // The echo is spent per scene: a second echo for scene 9 is refused even at NOW.
        SignReplyBudgetPolicy.recordSuccess(echo, lastReply, lastInvocation, eventReplies, sceneEchoes, NOW);
        assertEquals("scene_echo_spent", SignReplyBudgetPolicy.evaluate(echo, lastReply, lastInvocation, eventReplies,
                sceneEchoes, NOW, 1000L, 1000L, 0L, 1000L).reason());
        SignGroundingBrief plain = brief(SignResponseMode.DIRECT_REPLY, null, ThreatLevel.LOW, null);
        // A fresh reply map and no event leave the world time, 10 before NOW, as the only recorded
        // activity.
        assertEquals("world_conversation_cooldown", SignReplyBudgetPolicy.evaluate(plain, new HashMap<>(), lastInvocation,
                eventReplies, sceneEchoes, NOW, 1000L, 1000L, NOW - 10L, 1000L).reason());
        // NONE is refused by its mode, even with a null ceiling.
        assertEquals("none_mode", SignReplyBudgetPolicy.evaluate(brief(SignResponseMode.NONE, null, null, null), lastReply,
                lastInvocation, eventReplies, sceneEchoes, NOW, 1000L, 1000L, 0L, 1000L).reason());
    }

    @Test
    void responsePackFallsBackFromExactToGeneric() {
        assertEquals("event_key_observability", ResponsePackRegistry.resolveDetailed(SignResponseMode.DIRECT_REPLY, behindYou()).source());
        assertEquals("direct_invocation", ResponsePackRegistry.resolveDetailed(SignResponseMode.DIRECT_INVOCATION, null).pack().id());
        // With no event, a direct reply resolves to a null pack rather than a generic one.
        assertNull(ResponsePackRegistry.resolveDetailed(SignResponseMode.DIRECT_REPLY, null).pack());
        // A fallback pool name picks its own pack; without one, the same event gets the generic
        // audio pack (below).
        assertEquals("theotheralex:voice_echo/audio", ResponsePackRegistry.resolveDetailed(SignResponseMode.DIRECT_REPLY,
                event("x:y", EventType.ALEX_SIGHTING, Observability.AUDIO, true, EventIntensity.LOW, "voice_echo_audio")).pack().id());
        // An integration: key falls to the mixed integration pack even though the event is visual.
        assertEquals("integration:generic_mixed", ResponsePackRegistry.resolveDetailed(SignResponseMode.DIRECT_REPLY,
                event("integration:foo", EventType.ALEX_SIGHTING, Observability.VISUAL, true, EventIntensity.LOW, "")).pack().id());
        assertEquals("theotheralex:generic_audio", ResponsePackRegistry.resolveDetailed(SignResponseMode.DIRECT_REPLY,
                event("x:y", EventType.ALEX_SIGHTING, Observability.AUDIO, true, EventIntensity.LOW, "")).pack().id());
    }


    @Test
    void llmRepliesMustKeepTheAnchorTheMoveAndThePack() {
        ObservedAlexEventContext event = behindYou();
        AlexResponsePack pack = ResponsePackRegistry.resolve(SignResponseMode.DIRECT_REPLY, event);
        SignGroundingBrief brief = new SignGroundingBrief(SignResponseMode.DIRECT_REPLY, "test", null, event, null, Set.of(),
                Set.of("heard", "close"), Set.of(), Set.of(), ThreatLevel.MEDIUM, pack, "test", PLAYER, true, "", 1L);
        // The anchor must equal the event's instance id. The move confirm_audio passes while
        // threaten fails.
        String reply = "{\"action\":\"REPLY\",\"anchor\":\"%s\",\"move\":\"%s\",\"line\":\"i was close\"}";
        assertTrue(SignLlmResponsePolicy.structuredGroundedResultAcceptedForTest(
                String.format(reply, event.eventInstanceId(), "confirm_audio"), brief));
        assertFalse(SignLlmResponsePolicy.structuredGroundedResultAcceptedForTest(String.format(reply, "wrong", "confirm_audio"), brief));
        assertFalse(SignLlmResponsePolicy.structuredGroundedResultAcceptedForTest(
                String.format(reply, event.eventInstanceId(), "threaten"), brief));
        assertEquals("banned_template", AlexResponseQualityGate.evaluate("i am behind you", brief).reason());
    }
    @Test
    void turnBufferJoinsFragmentsUntilQuiet() {
        // The quiet gap is 1000. The last fragment is at 500, so a drain at 1000 has waited 500
        // and a drain at 1500 the full 1000.
        ConversationTurnBuffer chat = new ConversationTurnBuffer(FinalizedConversationTurn.Source.CHAT, 1000L, 5000L);
        chat.addFragment(PLAYER, "who is\nthere", null, 1.0D, 0L);
        chat.addFragment(PLAYER, "  alex ", null, 0.5D, 500L);
        assertTrue(chat.drainReady(1000L).isEmpty());
        List<FinalizedConversationTurn> ready = chat.drainReady(1500L);
        assertEquals(1, ready.size());
        // The newline and padding collapse to single spaces when fragments join.
        assertEquals("who is there alex", ready.get(0).combinedText());
        // 0.75 equals the mean of the fragments' 1.0 and 0.5.
        assertEquals(0.75D, ready.get(0).confidence(), 1e-9);
        assertEquals(0, chat.pendingCount());

        ConversationTurnBuffer voice = new ConversationTurnBuffer(FinalizedConversationTurn.Source.VOICE, 1000L, 5000L);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        voice.recordVoiceCapture(PLAYER, first, 0L, 400L);
        voice.recordVoiceCapture(PLAYER, second, 500L, 900L);
        // The fragment belongs to the first clip; the second clip never gets a transcript.
        voice.addFragment(PLAYER, "hello", first, 0.9D, 1000L);
        assertTrue(voice.drainReady(3000L).isEmpty(), "a clip still awaiting its transcript holds the turn");
        // Rejecting the pending clip is what frees the held turn.
        voice.rejectVoiceCapture(PLAYER, second);
        assertEquals("hello", voice.drainReady(3000L).get(0).combinedText());
        // U+FFFD, the Unicode replacement character, marks a malformed transcript.
        assertTrue(ConversationTurnBuffer.containsMalformedTranscriptMarker("bad \uFFFD text"));
    }
}
