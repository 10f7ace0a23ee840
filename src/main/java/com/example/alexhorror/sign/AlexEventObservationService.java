/*
 * Keeps a per-player, in-memory record of moments the player could have perceived from Alex, such
 * as sign replies, sign reads, sounds and sightings, and opens a timed conversation scene for
 * each. The public record methods are thin wrappers that fill in keys, phases, facts and concepts,
 * then funnel through recordPlayerFacingEvent or the two sign methods into record and a scene
 * start. The query methods selectRelevantEvent, selectDelayedReminder and sceneFor later read the
 * two static maps. Each query first calls prune, which drops expired entries for every player, so
 * stored state shrinks only when something is queried.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder; the private constructor blocks instances, and both maps plus the scene
 * counter are shared by every caller in the process.
 */
public final class AlexEventObservationService {
    /**
     * Lifetime of a conversation scene, 120 s from the moment it is started.
     */
    private static final long DEFAULT_SCENE_TTL_MS = 120_000L;
    /**
     * Expiry window for direct sign replies and also for sign reads, 90 s after the observation
     * time.
     */
    private static final long DEFAULT_DIRECT_REPLY_TTL_MS = 90_000L;
    /**
     * 48 squared is 2304; localWitnesses compares the m_20280_ value between a player and the
     * target against this bound, so the radius is kept pre-squared.
     */
    private static final double LOCAL_SCENE_RADIUS_SQ = 48.0D * 48.0D;
    /**
     * Events keyed by player UUID. An event is appended under its target and under each witness
     * id, so one event object can sit in several lists.
     */
    private static final Map<UUID, List<ObservedAlexEventContext>> EVENTS_BY_PLAYER = new HashMap<>();
    /**
     * Holds only the latest scene per player; starting a new scene overwrites the old one for
     * every participant of the new scene.
     */
    private static final Map<UUID, AlexConversationScene> SCENE_BY_PLAYER = new HashMap<>();
    /**
     * Post-incremented on each scene start, so ids rise from 1; only clearForTest resets it.
     */
    private static long nextSceneId = 1L;

    private AlexEventObservationService() {
    }

    /**
     * Records a confirmed LOW-intensity DIRECT_REPLY event at the target's position and opens a
     * scene that also pulls in nearby players; a null target is ignored.
     */
    static void recordDirectReply(ServerPlayer target, String signText, long nowMs) {
        if (target == null) return;
        // Copied into a HashSet because Set.of is immutable and the sign keywords must be added.
        Set<String> concepts = new HashSet<>(Set.of("sign", "found", "placed", "reply", "alex"));
        concepts.addAll(SignTextQuality.extractKeywords(signText));
        ObservedAlexEventContext event = new ObservedAlexEventContext(
            ObservedAlexEventContext.EventType.DIRECT_REPLY,
            "sign_response",
            target.m_20148_(),
            Set.of(),
            target.m_9236_().m_46472_(),
            target.m_20183_(),
            nowMs,
            nowMs + DEFAULT_DIRECT_REPLY_TTL_MS,
            ObservedAlexEventContext.EventIntensity.LOW,
            ObservedAlexEventContext.Observability.DIRECT_MESSAGE,
            true,
            "Alex placed a direct sign reply near the player.",
            concepts,
            SignThreatIntensityPolicy.ThreatLevel.LOW
        );
        // The event is stored before the scene starts, and both use the same concept set.
        record(event);
        startScene(target, AlexConversationScene.Reason.DIRECT_REPLY, concepts, nowMs, SignThreatIntensityPolicy.ThreatLevel.LOW);
    }

    /**
     * Records that the observer had a credible chance to read an Alex sign. It uses the sign's
     * position when given and the observer's position otherwise, then opens a scene for the
     * observer alone.
     */
    static void recordSignRead(ServerPlayer observer, String signEventId, String authoredText,
                               BlockPos signPos, SignObservationPolicy.ObservationMethod method, long nowMs) {
        if (observer == null) return;
        Set<String> concepts = new HashSet<>(Set.of("sign", "read", "saw", "alex"));
        concepts.addAll(SignTextQuality.extractKeywords(authoredText));
        // Any method other than DIRECT_INTERACTION, including null, is treated as a passive
        // line-of-sight read.
        String phase = method == SignObservationPolicy.ObservationMethod.DIRECT_INTERACTION
            ? "direct_interaction"
            : "passive_line_of_sight";
        // Nulls become readable text: a missing id reads "unknown" and missing text becomes empty,
        // so the facts string never contains "null".
        String facts = "Player had a credible chance to read Alex sign "
            + (signEventId == null ? "unknown" : signEventId)
            + " with text: " + (authoredText == null ? "" : authoredText);
        ObservedAlexEventContext event = new ObservedAlexEventContext(
            ObservedAlexEventContext.EventType.SIGN_READ,
            phase,
            observer.m_20148_(),
            Set.of(),
            observer.m_9236_().m_46472_(),
            signPos == null ? observer.m_20183_() : signPos,
            nowMs,
            nowMs + DEFAULT_DIRECT_REPLY_TTL_MS,
            ObservedAlexEventContext.EventIntensity.LOW,
            ObservedAlexEventContext.Observability.SIGN_READ,
            true,
            facts,
            concepts,
            SignThreatIntensityPolicy.ThreatLevel.LOW
        );
        record(event);
        // Unlike startScene, no local witnesses are gathered here; the scene participants are only
        // the observer's own id.
        startSceneForParticipants(observer, AlexConversationScene.Reason.SIGN_READ, Set.of(observer.m_20148_()), nowMs, SignThreatIntensityPolicy.ThreatLevel.LOW);
    }

    /**
     * Adapter for callers that only know an event type. It takes the key from defaultEventKey,
     * leaves the instance id null so one is generated, and passes an empty fallback pool id.
     */
    static void recordObservedEvent(ServerPlayer target, ObservedAlexEventContext.EventType type,
                                    ObservedAlexEventContext.Observability observability,
                                    ObservedAlexEventContext.EventIntensity intensity,
                                    String phase, String authorizedFacts, Set<String> allowedConcepts,
                                    long ttlMs, long nowMs) {
        recordPlayerFacingEvent(
            target,
            ObservedAlexEventContext.defaultEventKey(type),
            null,
            phase,
            type,
            observability,
            intensity,
            authorizedFacts,
            allowedConcepts,
            ttlMs,
            nowMs,
            "controller_reported_perceivable_moment",
            ""
        );
    }

    /**
     * Common path for every player-facing event. It fills defaults for type, intensity and
     * instance id, builds a confirmed event at the target's position, stores it, and opens a scene
     * with local witnesses whose threat ceiling matches the intensity.
     */
    public static void recordPlayerFacingEvent(ServerPlayer target, String eventKey, String eventInstanceId, String phase,
                                               ObservedAlexEventContext.EventType compatibilityType,
                                               ObservedAlexEventContext.Observability observability,
                                               ObservedAlexEventContext.EventIntensity intensity,
                                               String authorizedFacts, Set<String> allowedConcepts,
                                               long ttlMs, long nowMs, String whyConfirmed,
                                               String fallbackPoolId) {
        if (target == null) return;
        // When no type is supplied, it is inferred from substrings of the event key, falling back
        // to ALEX_SIGHTING.
        ObservedAlexEventContext.EventType type = compatibilityType == null
            ? compatibilityTypeFor(eventKey)
            : compatibilityType;
        // A null intensity counts as LOW when choosing the threat ceiling.
        ObservedAlexEventContext.EventIntensity safeIntensity = intensity == null
            ? ObservedAlexEventContext.EventIntensity.LOW
            : intensity;
        // One-to-one mapping: for example, a MEDIUM sound gives the scene a MEDIUM ceiling.
        SignThreatIntensityPolicy.ThreatLevel ceiling = switch (safeIntensity) {
            case HIGH -> SignThreatIntensityPolicy.ThreatLevel.HIGH;
            case MEDIUM -> SignThreatIntensityPolicy.ThreatLevel.MEDIUM;
            case LOW -> SignThreatIntensityPolicy.ThreatLevel.LOW;
        };
        // The expiry is at least 1 s away: ttlMs 0 gives nowMs + 1000, while 120000 gives nowMs +
        // 120000. Null concepts fall back to the lower-cased type name, for example
        // "door_knocking".
        ObservedAlexEventContext event = new ObservedAlexEventContext(
            type,
            eventKey,
            eventInstanceId == null || eventInstanceId.isBlank()
                ? buildInstanceId(eventKey, phase, target.m_20148_(), nowMs)
                : eventInstanceId,
            phase,
            target.m_20148_(),
            Set.of(),
            target.m_9236_().m_46472_(),
            target.m_20183_(),
            nowMs,
            nowMs + Math.max(1000L, ttlMs),
            intensity,
            observability,
            true,
            whyConfirmed,
            authorizedFacts,
            allowedConcepts == null ? Set.of(type.name().toLowerCase(Locale.ROOT)) : allowedConcepts,
            ceiling,
            fallbackPoolId
        );
        record(event);
        // The scene reuses the event's concept set and takes its reason from the resolved type.
        startScene(target, sceneReasonFor(type), event.allowedConcepts(), nowMs, ceiling);
    }

    /**
     * Audio wrappers from here on differ only in type, phase, facts, concepts and lifetime. This
     * one and the visual reveal below keep events for 90 s; most others keep them for 120 s.
     */
    public static void recordBehindYouAudio(ServerPlayer target, long nowMs) {
        recordObservedEvent(
            target,
            ObservedAlexEventContext.EventType.BEHIND_YOU,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "audio_behind",
            "Player heard Alex behind them.",
            Set.of("heard", "sound", "behind", "alex"),
            90_000L,
            nowMs
        );
    }

    public static void recordRightBehindYouVisual(ServerPlayer target, long nowMs) {
        recordObservedEvent(
            target,
            ObservedAlexEventContext.EventType.RIGHT_BEHIND_YOU,
            ObservedAlexEventContext.Observability.VISUAL,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "visual_reveal",
            "Player visibly saw Alex after the Right Behind You reveal.",
            Set.of("saw", "seen", "behind", "turned", "late", "alex"),
            90_000L,
            nowMs
        );
    }

    public static void recordDoorKnockingAudio(ServerPlayer target, long nowMs) {
        recordObservedEvent(
            target,
            ObservedAlexEventContext.EventType.DOOR_KNOCKING,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "knock_heard",
            "Player heard Alex knocking at a nearby door.",
            Set.of("door", "knock", "knocking", "sound", "heard", "alex"),
            120_000L,
            nowMs
        );
    }

    /**
     * Reuses the DOOR_KNOCKING type, so it shares the knocking event key from defaultEventKey and
     * is told apart only by phase "pound_heard" and its concepts.
     */
    public static void recordDoorPoundingAudio(ServerPlayer target, long nowMs) {
        recordObservedEvent(
            target,
            ObservedAlexEventContext.EventType.DOOR_KNOCKING,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "pound_heard",
            "Player heard Alex pounding at a nearby door.",
            Set.of("door", "pound", "pounding", "open", "sound", "heard", "alex"),
            120_000L,
            nowMs
        );
    }

    public static void recordCaveCryingAudio(ServerPlayer target, long nowMs) {
        recordObservedEvent(
            target,
            ObservedAlexEventContext.EventType.CAVE_CRYING,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "cry_heard",
            "Player heard Alex crying nearby in a cave.",
            Set.of("sound", "heard", "crying", "cave", "alex"),
            120_000L,
            nowMs
        );
    }

    public static void recordGhostMiningAudio(ServerPlayer target, long nowMs) {
        recordObservedEvent(
            target,
            ObservedAlexEventContext.EventType.GHOST_MINING,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "mining_heard",
            "Player heard impossible mining nearby.",
            Set.of("sound", "heard", "mining", "blocks", "cave", "alex"),
            120_000L,
            nowMs
        );
    }

    /**
     * Passes an explicit key, fallback pool and confirmation reason instead of using
     * defaultEventKey, while still filing the event under BEHIND_YOU.
     */
    public static void recordFootstepsBehindAudio(ServerPlayer target, long nowMs) {
        recordPlayerFacingEvent(
            target,
            "theotheralex:footsteps_behind",
            null,
            "footsteps_heard",
            ObservedAlexEventContext.EventType.BEHIND_YOU,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "Player heard footsteps behind them.",
            Set.of("sound", "heard", "footsteps", "behind", "alex"),
            120_000L,
            nowMs,
            "targeted_sound_sent_to_player",
            "footsteps_behind_audio"
        );
    }

    /**
     * The sudden flag switches the key, phase, facts and pool together and raises intensity from
     * LOW to MEDIUM, which also raises the scene ceiling.
     */
    public static void recordAlexBreathingAudio(ServerPlayer target, boolean sudden, long nowMs) {
        recordPlayerFacingEvent(
            target,
            sudden ? "theotheralex:alex_sudden_breath" : "theotheralex:alex_breathing",
            null,
            sudden ? "sudden_breath_heard" : "breathing_heard",
            ObservedAlexEventContext.EventType.ALEX_SIGHTING,
            ObservedAlexEventContext.Observability.AUDIO,
            sudden ? ObservedAlexEventContext.EventIntensity.MEDIUM : ObservedAlexEventContext.EventIntensity.LOW,
            sudden ? "Player heard Alex breathe suddenly behind them." : "Player heard Alex breathing nearby.",
            Set.of("sound", "heard", "breathing", "breath", "behind", "alex"),
            120_000L,
            nowMs,
            "targeted_sound_sent_to_player",
            sudden ? "alex_sudden_breath_audio" : "alex_breathing_audio"
        );
    }

    public static void recordCaveAmbienceAudio(ServerPlayer target, long nowMs) {
        recordPlayerFacingEvent(
            target,
            "theotheralex:cave_ambience",
            null,
            "cave_ambience_heard",
            ObservedAlexEventContext.EventType.CAVE_CRYING,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.LOW,
            "Player heard Alex-linked cave ambience.",
            Set.of("sound", "heard", "cave", "ambience", "alex"),
            120_000L,
            nowMs,
            "targeted_sound_sent_to_player",
            "cave_ambience_audio"
        );
    }

    /**
     * A null or blank phase becomes "glimpse_seen"; any other phase passes through unchanged.
     */
    public static void recordDistantGlimpseVisual(ServerPlayer target, String phase, long nowMs) {
        recordPlayerFacingEvent(
            target,
            "theotheralex:distant_glimpse",
            null,
            phase == null || phase.isBlank() ? "glimpse_seen" : phase,
            ObservedAlexEventContext.EventType.ALEX_SIGHTING,
            ObservedAlexEventContext.Observability.VISUAL,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "Player visibly saw Alex during a distant glimpse.",
            Set.of("saw", "seen", "glimpse", "watching", "alex"),
            120_000L,
            nowMs,
            "director_confirmed_player_saw_glimpse",
            "distant_glimpse_visual"
        );
    }

    public static void recordStaringEntityVisual(ServerPlayer target, long nowMs) {
        recordPlayerFacingEvent(
            target,
            "theotheralex:staring_entity",
            null,
            "staring_entity_manifested",
            ObservedAlexEventContext.EventType.ALEX_SIGHTING,
            ObservedAlexEventContext.Observability.VISUAL,
            ObservedAlexEventContext.EventIntensity.LOW,
            "A staring entity manifested for this player.",
            Set.of("saw", "seen", "staring", "entity", "watching", "alex"),
            120_000L,
            nowMs,
            "controller_spawned_player_facing_entity",
            "staring_entity_visual"
        );
    }

    public static void recordVoiceEchoAudio(ServerPlayer target, long nowMs) {
        recordPlayerFacingEvent(
            target,
            "theotheralex:voice_echo",
            null,
            "voice_echo_heard",
            ObservedAlexEventContext.EventType.ALEX_SIGHTING,
            ObservedAlexEventContext.Observability.AUDIO,
            ObservedAlexEventContext.EventIntensity.MEDIUM,
            "Player heard a replayed voice echo nearby.",
            Set.of("sound", "heard", "voice", "echo", "alex"),
            120_000L,
            nowMs,
            "voice_playback_started_for_player",
            "voice_echo_audio"
        );
    }

    /**
     * Integration events are always HIGH, so their scene ceiling is HIGH, and they live 150 s. The
     * fallback pool swaps colons for underscores, so "mod:thing" becomes "mod_thing", and a null
     * key gives "integration_event".
     */
    public static void recordIntegrationMixed(ServerPlayer target, String integrationKey, String phase,
                                              String facts, Set<String> concepts, long nowMs) {
        recordPlayerFacingEvent(
            target,
            integrationKey,
            null,
            phase,
            ObservedAlexEventContext.EventType.ALEX_SIGHTING,
            ObservedAlexEventContext.Observability.MIXED,
            ObservedAlexEventContext.EventIntensity.HIGH,
            facts,
            concepts,
            150_000L,
            nowMs,
            "integration_adapter_confirmed_perceivable_phase",
            integrationKey == null ? "integration_event" : integrationKey.replace(':', '_')
        );
    }

    /**
     * Treats the turn as chat, which means the router runs without strict voice matching.
     */
    static ObservedAlexEventContext selectRelevantEvent(UUID playerId, long nowMs, String turnText) {
        return selectRelevantEvent(playerId, nowMs, turnText, FinalizedConversationTurn.Source.CHAT);
    }

    /**
     * Prunes expired data for all players, then hands the player's remaining events to
     * AlexEventReactionRouter. Only VOICE turns request strict matching; a null player or an empty
     * list yields null.
     */
    static ObservedAlexEventContext selectRelevantEvent(UUID playerId, long nowMs, String turnText,
                                                        FinalizedConversationTurn.Source source) {
        if (playerId == null) return null;
        prune(nowMs);
        List<ObservedAlexEventContext> events = EVENTS_BY_PLAYER.get(playerId);
        if (events == null || events.isEmpty()) return null;
        boolean strictVoiceReaction = source == FinalizedConversationTurn.Source.VOICE;
        return AlexEventReactionRouter.selectRelevantEvent(events, nowMs, turnText, strictVoiceReaction);
    }

    /**
     * From the player's active events, keeps those eligible for a delayed reminder that have not
     * been delivered yet, and returns the one with the highest reminderScore, or null when none
     * qualify.
     */
    static ObservedAlexEventContext selectDelayedReminder(UUID playerId, long nowMs, Set<String> deliveredInstanceIds) {
        if (playerId == null) return null;
        prune(nowMs);
        List<ObservedAlexEventContext> events = EVENTS_BY_PLAYER.get(playerId);
        if (events == null || events.isEmpty()) return null;
        return events.stream()
            .filter(event -> event != null && event.isActiveAt(nowMs))
            .filter(event -> isReminderCandidate(event, nowMs, deliveredInstanceIds))
            .max(Comparator.comparingDouble(event -> reminderScore(event, nowMs)))
            .orElse(null);
    }

    /**
     * Returns the player's scene only while it is still active; prune has already removed scenes
     * that have expired.
     */
    static AlexConversationScene sceneFor(UUID playerId, long nowMs) {
        if (playerId == null) return null;
        prune(nowMs);
        AlexConversationScene scene = SCENE_BY_PLAYER.get(playerId);
        return scene != null && scene.isActiveAt(nowMs) ? scene : null;
    }

    /**
     * Queries with an empty turn text, and that query also prunes. The output looks like
     * "observedEvent=BEHIND_YOU:AUDIO, scene=ALEX_SIGHTING:expiresInMs=42000", with the remaining
     * time clamped at 0.
     */
    static String debugSummary(UUID playerId, long nowMs) {
        ObservedAlexEventContext event = selectRelevantEvent(playerId, nowMs, "");
        AlexConversationScene scene = sceneFor(playerId, nowMs);
        String eventText = event == null ? "none" : event.eventType().name() + ":" + event.observability().name();
        String sceneText = scene == null
            ? "none"
            : scene.reason().name() + ":expiresInMs=" + Math.max(0L, scene.expiryAtMs() - nowMs);
        return "observedEvent=" + eventText + ", scene=" + sceneText;
    }

    /**
     * Stores a prebuilt event through the same indexing as live events, skipping null.
     */
    static void recordForTest(ObservedAlexEventContext event) {
        if (event != null) record(event);
    }

    /**
     * Resets all shared state, including the scene counter, so test scene ids start again at 1.
     */
    static void clearForTest() {
        EVENTS_BY_PLAYER.clear();
        SCENE_BY_PLAYER.clear();
        nextSceneId = 1L;
    }

    /**
     * Logs every stored event, then indexes it under each witness and under the target, creating
     * lists when needed.
     */
    private static void record(ObservedAlexEventContext event) {
        AlexHorrorMod.LOGGER.info("[AlexEventObservation] eventKey={} instanceId={} phase={} player={} observability={} whyConfirmed={} expiry={} concepts={} fallbackPool={}",
            event.eventKey(),
            event.eventInstanceId(),
            event.eventPhase(),
            event.targetPlayerId(),
            event.observability(),
            event.whyConfirmed(),
            event.expiryAtMs(),
            event.allowedConcepts(),
            event.fallbackPoolId());
        for (UUID witness : event.witnessPlayerIds()) {
            EVENTS_BY_PLAYER.computeIfAbsent(witness, id -> new ArrayList<>()).add(event);
        }
        EVENTS_BY_PLAYER.computeIfAbsent(event.targetPlayerId(), id -> new ArrayList<>()).add(event);
    }

    /**
     * localWitnesses returns a fresh mutable HashSet, which is why the target's own id can be
     * added to it before the scene is built.
     */
    private static void startScene(ServerPlayer target, AlexConversationScene.Reason reason,
                                   Set<String> concepts, long nowMs, SignThreatIntensityPolicy.ThreatLevel ceiling) {
        Set<UUID> participants = localWitnesses(target);
        participants.add(target.m_20148_());
        startSceneForParticipants(target, reason, participants, nowMs, ceiling);
    }

    /**
     * Builds one scene anchored at the target's position and level, expiring DEFAULT_SCENE_TTL_MS
     * later, with the next sequential id.
     */
    private static void startSceneForParticipants(ServerPlayer target, AlexConversationScene.Reason reason,
                                                  Set<UUID> participants, long nowMs, SignThreatIntensityPolicy.ThreatLevel ceiling) {
        AlexConversationScene scene = new AlexConversationScene(
            reason,
            target.m_20148_(),
            participants,
            target.m_9236_().m_46472_(),
            target.m_20183_(),
            nowMs,
            nowMs + DEFAULT_SCENE_TTL_MS,
            nextSceneId++,
            ceiling
        );
        // Every participant shares the same scene object; players outside this set keep whatever
        // scene they had before.
        for (UUID participant : participants) {
            SCENE_BY_PLAYER.put(participant, scene);
        }
    }

    /**
     * Gathers the ids of the other online players from the server's list whose
     * m_9236_().m_46472_() matches the target's and whose m_20280_ value against the target is
     * within 2304. It returns an empty set when m_20194_ yields null.
     */
    private static Set<UUID> localWitnesses(ServerPlayer target) {
        Set<UUID> witnesses = new HashSet<>();
        MinecraftServer server = target.m_20194_();
        if (server == null) return witnesses;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null
                || player.m_20148_().equals(target.m_20148_())
                || !player.m_9236_().m_46472_().equals(target.m_9236_().m_46472_())
                || player.m_20280_(target) > LOCAL_SCENE_RADIUS_SQ) {
                continue;
            }
            witnesses.add(player.m_20148_());
        }
        return witnesses;
    }

    /**
     * Exhaustive switch over the event types. Sign reads share the DIRECT_REPLY scene reason, and
     * the three "behind" or sighting types collapse into ALEX_SIGHTING.
     */
    private static AlexConversationScene.Reason sceneReasonFor(ObservedAlexEventContext.EventType type) {
        return switch (type) {
            case DIRECT_REPLY -> AlexConversationScene.Reason.DIRECT_REPLY;
            case SIGN_READ -> AlexConversationScene.Reason.DIRECT_REPLY;
            case ALEX_SIGHTING, BEHIND_YOU, RIGHT_BEHIND_YOU -> AlexConversationScene.Reason.ALEX_SIGHTING;
            case DOOR_KNOCKING -> AlexConversationScene.Reason.DOOR_EVENT;
            case CAVE_CRYING, GHOST_MINING -> AlexConversationScene.Reason.CAVE_EVENT;
            case FUTURE_RULE_VIOLATION -> AlexConversationScene.Reason.FUTURE_RULE_EVENT;
        };
    }

    /**
     * Substring checks run in order and the first match wins: "theotheralex:right_behind_you"
     * becomes BEHIND_YOU, while a key containing both "door" and "mining" becomes DOOR_KNOCKING. A
     * null or unmatched key becomes ALEX_SIGHTING.
     */
    private static ObservedAlexEventContext.EventType compatibilityTypeFor(String eventKey) {
        String key = eventKey == null ? "" : eventKey.toLowerCase(Locale.ROOT);
        if (key.contains("door")) return ObservedAlexEventContext.EventType.DOOR_KNOCKING;
        if (key.contains("cave_cry") || key.contains("cave_ambience")) return ObservedAlexEventContext.EventType.CAVE_CRYING;
        if (key.contains("ghost_mining") || key.contains("mining")) return ObservedAlexEventContext.EventType.GHOST_MINING;
        if (key.contains("behind_you") || key.contains("footsteps")) return ObservedAlexEventContext.EventType.BEHIND_YOU;
        if (key.contains("sighting") || key.contains("glimpse") || key.contains("staring")) return ObservedAlexEventContext.EventType.ALEX_SIGHTING;
        return ObservedAlexEventContext.EventType.ALEX_SIGHTING;
    }

    /**
     * Produces key:phase:playerId:nowMs, for example
     * "theotheralex:voice_echo:voice_echo_heard:<uuid>:5000". Blank parts are replaced, so two
     * events with the same key, phase, player and millisecond get the same id.
     */
    private static String buildInstanceId(String eventKey, String phase, UUID playerId, long nowMs) {
        String key = eventKey == null || eventKey.isBlank() ? "theotheralex:unknown" : eventKey;
        String safePhase = phase == null || phase.isBlank() ? "phase" : phase;
        return key + ":" + safePhase + ":" + (playerId == null ? "unknown" : playerId) + ":" + nowMs;
    }

    private static double score(ObservedAlexEventContext event, Set<String> turnKeys, long nowMs) {
        double score = Math.max(0L, DEFAULT_SCENE_TTL_MS - Math.max(0L, nowMs - event.observedAtMs())) / (double) DEFAULT_SCENE_TTL_MS;
        score += event.confirmed() ? 1.0D : 0.0D;
        score += switch (event.eventIntensity()) {
            case HIGH -> 0.6D;
            case MEDIUM -> 0.35D;
            case LOW -> 0.1D;
        };
        for (String key : turnKeys) {
            if (event.allowedConcepts().contains(key)) score += 0.25D;
        }
        return score;
    }

    /**
     * Removes inactive events from every player's list and drops lists that become empty. It also
     * drops null or inactive scenes, so maps shrink only when a query runs.
     */
    private static void prune(long nowMs) {
        Iterator<Map.Entry<UUID, List<ObservedAlexEventContext>>> it = EVENTS_BY_PLAYER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<ObservedAlexEventContext>> entry = it.next();
            entry.getValue().removeIf(event -> !event.isActiveAt(nowMs));
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        SCENE_BY_PLAYER.entrySet().removeIf(entry -> entry.getValue() == null || !entry.getValue().isActiveAt(nowMs));
    }

    /**
     * An event qualifies when its key is eligible and its age is at least 15 s and at most 60 s,
     * or 120 s for HIGH. For example, a MEDIUM event is rejected at 10 s, accepted at 40 s and
     * rejected at 70 s. The final check skips events whose reminderKey is already in the delivered
     * set.
     */
    private static boolean isReminderCandidate(ObservedAlexEventContext event, long nowMs, Set<String> deliveredInstanceIds) {
        if (!isDelayedReminderEligible(event)) return false;
        long ageMs = Math.max(0L, nowMs - event.observedAtMs());
        long maxAgeMs = event.eventIntensity() == ObservedAlexEventContext.EventIntensity.HIGH ? 120_000L : 60_000L;
        if (ageMs < 15_000L || ageMs > maxAgeMs) return false;
        String instanceId = reminderKey(event);
        return deliveredInstanceIds == null || !deliveredInstanceIds.contains(instanceId);
    }

    /**
     * Only three exact keys qualify, compared case-insensitively; any other key, including one
     * built from a type's default, is rejected unless it matches one of them.
     */
    private static boolean isDelayedReminderEligible(ObservedAlexEventContext event) {
        if (event == null) return false;
        String key = event.eventKey() == null ? "" : event.eventKey().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "theotheralex:behind_you", "theotheralex:right_behind_you", "theotheralex:cave_crying" -> true;
            default -> false;
        };
    }

    /**
     * Prefers the stored instance id; otherwise it builds key:phase:observedAt from the default
     * key and a "phase" placeholder, so callers can record delivered ids consistently.
     */
    static String reminderKey(ObservedAlexEventContext event) {
        if (event == null) return "event:unknown";
        String instanceId = event.eventInstanceId();
        if (instanceId != null && !instanceId.isBlank()) return instanceId;
        String key = event.eventKey() == null || event.eventKey().isBlank()
            ? ObservedAlexEventContext.defaultEventKey(event.eventType())
            : event.eventKey();
        String phase = event.eventPhase() == null || event.eventPhase().isBlank() ? "phase" : event.eventPhase();
        return key + ":" + phase + ":" + event.observedAtMs();
    }

    /**
     * The age score peaks at 35 s and falls linearly to 0 at 85 s on either side, then gets the
     * intensity bonus. For example, MEDIUM at 35 s scores 1.35, MEDIUM at 15 s scores about 0.765
     * + 0.35 = 1.115, and HIGH at 120 s scores 0.6.
     */
    private static double reminderScore(ObservedAlexEventContext event, long nowMs) {
        long ageMs = Math.max(0L, nowMs - event.observedAtMs());
        double windowScore = 1.0D - Math.min(1.0D, Math.abs(ageMs - 35_000.0D) / 85_000.0D);
        return windowScore + switch (event.eventIntensity()) {
            case HIGH -> 0.6D;
            case MEDIUM -> 0.35D;
            case LOW -> 0.1D;
        };
    }
}
