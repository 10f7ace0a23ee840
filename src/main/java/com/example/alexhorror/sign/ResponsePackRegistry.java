/*
 * Maps an observed Alex event to an authored response pack that limits what a sign reply may say:
 * allowed reaction categories, moves, vocabulary, claims, a threat ceiling and fallback lines. The
 * static initializer fills two lookup tables once. Each pack is stored under its id and under a
 * composite "eventKey|phase|observability" key. Fallback pool ids are mapped to pack ids.
 * resolveDetailed then walks a fixed ladder: exact key, phase wildcard, fallback pool, integration
 * catch-all, then a generic pack by observability. It returns the pack, which may be null, with a
 * source label naming the rung that matched.
 */
package com.example.alexhorror.sign;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The class is final, has a private constructor and holds only static state, so the two tables
 * exist once per loaded class.
 */
final class ResponsePackRegistry {
    /**
     * pack() hands this same set to every AlexResponsePack as its banned phrases, so an edit here
     * changes all packs at once.
     */
    private static final Set<String> GENERIC_BANNED = Set.of(
        "i am behind you",
        "im behind you",
        "i am still here",
        "im still here",
        "i am here again",
        "im here again",
        "i can see you",
        "you are not alone"
    );

    /**
     * Each pack is held twice, once under its id and once under key(...) of its event key, phase
     * and observability. None of the ids registered here contain "|", so the two kinds of key
     * cannot collide. Only the static initializer writes to this map.
     */
    private static final Map<String, AlexResponsePack> PACKS = new HashMap<>();
    /**
     * Keys are lowercased fallback pool ids and values are pack ids, not composite keys, so
     * resolveDetailed looks each value up in PACKS by id. A value that names an unregistered id
     * makes that rung fall through.
     */
    private static final Map<String, String> FALLBACK_POOL_TO_PACK_ID = new HashMap<>();

    static {
        // Mappings only store strings, so it does not matter that they come before the
        // registrations whose ids they name; nothing reads them until resolution.
        mapFallbackPool("alex_sudden_breath_audio", "theotheralex:alex_sudden_breath/audio");
        mapFallbackPool("alex_breathing_audio", "theotheralex:alex_breathing/audio");
        mapFallbackPool("footsteps_behind_audio", "theotheralex:footsteps_behind/audio");
        mapFallbackPool("cave_ambience_audio", "theotheralex:cave_ambience/audio");
        mapFallbackPool("distant_glimpse_visual", "theotheralex:distant_glimpse/visual");
        mapFallbackPool("staring_entity_visual", "theotheralex:staring_entity/visual");
        mapFallbackPool("voice_echo_audio", "theotheralex:voice_echo/audio");
        mapFallbackPool("integration_anomaly_rephased_run_warning", "integration:anomaly_rephased:run_warning/mixed");
        mapFallbackPool("integration_event", "integration:generic_mixed");

        // Every pack here uses phase "*". The exact lookup in resolveDetailed therefore hits only
        // when the event's phase is null, blank or "*", because key() turns the first two into
        // "*". Any other phase falls to the wildcard rung.
        register(pack(
            "theotheralex:behind_you/audio",
            "theotheralex:behind_you",
            "*",
            ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION),
            Set.of("confirm_audio", "pressure_behind"),
            Set.of("heard", "hear", "sound", "behind", "close", "alex"),
            Set.of("Player heard Alex behind them."),
            SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you heard me", "i was close", "you still listened")
        ));
        register(pack(
            "theotheralex:right_behind_you/visual",
            "theotheralex:right_behind_you",
            "*",
            ObservedAlexEventContext.Observability.VISUAL,
            Set.of(AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION),
            Set.of("confirm_visual", "pressure_seen"),
            Set.of("saw", "seen", "behind", "turned", "late", "alex"),
            Set.of("Player visibly saw Alex after the Right Behind You reveal."),
            SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you turned too late", "you saw enough", "she was there")
        ));

        register(pack("theotheralex:alex_breathing/audio", "theotheralex:alex_breathing", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION),
            Set.of("confirm_audio", "pressure_listening"),
            Set.of("heard", "hear", "listening", "breath", "breathing", "sound", "close", "still"),
            Set.of("Player heard Alex breathing nearby."), SignThreatIntensityPolicy.ThreatLevel.LOW,
            List.of("you heard breathing", "it was close", "keep listening")));

        register(pack("theotheralex:alex_sudden_breath/audio", "theotheralex:alex_sudden_breath", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION),
            Set.of("confirm_audio", "pressure_listening"),
            Set.of("heard", "hear", "breath", "breathing", "sound", "behind", "sudden", "close"),
            Set.of("Player heard Alex breathe suddenly behind them."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you heard breathing", "it was behind you", "too close")));

        register(pack("theotheralex:distant_glimpse/visual", "theotheralex:distant_glimpse", "*", ObservedAlexEventContext.Observability.VISUAL,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.ACKNOWLEDGEMENT, AlexEventReactionRouter.ReactionCategory.ESCAPE_PLEA),
            Set.of("confirm_visual", "deny_distance", "pressure_seen"),
            Set.of("saw", "seen", "glimpse", "watching", "turned", "late", "alex", "there"),
            Set.of("Player visibly saw Alex during a distant glimpse."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you saw enough", "you turned too late", "she was there")));

        register(pack("theotheralex:footsteps_behind/audio", "theotheralex:footsteps_behind", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION),
            Set.of("confirm_audio", "pressure_behind"),
            Set.of("heard", "hear", "footsteps", "steps", "behind", "sound", "close", "alex"),
            Set.of("Player heard footsteps behind them."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you heard footsteps", "they stopped behind you", "do not turn late")));

        register(pack("theotheralex:voice_echo/audio", "theotheralex:voice_echo", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE),
            Set.of("confirm_audio", "echo_back"),
            Set.of("heard", "hear", "voice", "echo", "sound", "again", "replayed"),
            Set.of("Player heard a replayed voice echo nearby."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you heard yourself", "that voice came back", "listen to it again")));

        register(pack("theotheralex:cave_crying/audio", "theotheralex:cave_crying", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.ESCAPE_PLEA),
            Set.of("confirm_audio", "pressure_cave"),
            Set.of("heard", "hear", "listening", "sound", "crying", "cry", "below", "deeper", "outside", "left", "cave", "kept", "never", "enough"),
            Set.of("Player heard Alex crying nearby in a cave."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you kept listening", "it was never outside", "you heard enough", "you should have left it below")));

        register(pack("theotheralex:cave_ambience/audio", "theotheralex:cave_ambience", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE),
            Set.of("confirm_audio", "pressure_cave"),
            Set.of("heard", "hear", "cave", "ambience", "sound", "below", "dark", "alex"),
            Set.of("Player heard Alex-linked cave ambience."), SignThreatIntensityPolicy.ThreatLevel.LOW,
            List.of("the cave answered", "you heard it below", "keep listening")));

        register(pack("theotheralex:door_knocking/audio", "theotheralex:door_knocking", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE),
            Set.of("confirm_audio", "pressure_door"),
            Set.of("door", "knock", "knocking", "heard", "hear", "open", "opened"),
            Set.of("Player heard Alex at a nearby door."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you heard knocking", "the door answered", "keep it closed")));

        // This pack shares its event key with the door_knocking audio pack. Its different
        // observability gives it a separate composite key, so a world-change observation of door
        // knocking resolves here and not to the audio lines.
        register(pack("theotheralex:door_knocking/world_change", "theotheralex:door_knocking", "*", ObservedAlexEventContext.Observability.WORLD_CHANGE,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE),
            Set.of("confirm_world_change", "pressure_door"),
            Set.of("door", "open", "opened", "knock", "knocking", "left", "answered"),
            Set.of("The player's door opened during door knocking."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you left it open", "it opened anyway", "the door answered")));

        register(pack("theotheralex:ghost_mining/audio", "theotheralex:ghost_mining", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE),
            Set.of("confirm_audio", "pressure_mining"),
            Set.of("heard", "hear", "mining", "mine", "blocks", "sound", "below", "cave"),
            Set.of("Player heard impossible mining nearby."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you heard mining", "something mined back", "it was below you")));

        register(pack("theotheralex:staring_entity/visual", "theotheralex:staring_entity", "*", ObservedAlexEventContext.Observability.VISUAL,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.ACKNOWLEDGEMENT),
            Set.of("confirm_visual", "pressure_seen"),
            Set.of("saw", "seen", "staring", "entity", "watching", "alex", "there"),
            Set.of("A staring entity manifested for this player."), SignThreatIntensityPolicy.ThreatLevel.LOW,
            List.of("it watched back", "you saw it staring", "it was waiting")));

        register(pack("theotheralex:sign_read/sign_read", "theotheralex:sign_read", "*", ObservedAlexEventContext.Observability.SIGN_READ,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.ACKNOWLEDGEMENT),
            Set.of("confirm_sign", "pressure_sign"),
            Set.of("sign", "read", "found", "message", "placed", "came", "back"),
            Set.of("Player read an Alex sign."), SignThreatIntensityPolicy.ThreatLevel.LOW,
            List.of("you found it", "you read enough", "it was left for you")));

        register(pack("theotheralex:direct_reply/direct_message", "theotheralex:direct_reply", "*", ObservedAlexEventContext.Observability.DIRECT_MESSAGE,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.ACKNOWLEDGEMENT),
            Set.of("answer_invocation", "deflect_invocation"),
            Set.of("reply", "answered", "asked", "sign", "message", "alex"),
            Set.of("Alex replied directly to the player."), SignThreatIntensityPolicy.ThreatLevel.LOW,
            List.of("you asked first", "you got an answer", "read it again")));

        // The generic_audio and generic_visual packs are what the last rung of resolveDetailed
        // returns when no event-specific pack matches. Like any other pack, they are also
        // reachable through their own composite keys.
        register(pack("theotheralex:generic_audio", "theotheralex:generic_audio", "*", ObservedAlexEventContext.Observability.AUDIO,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE),
            Set.of("confirm_audio", "pressure_listening"),
            Set.of("heard", "hear", "sound", "listening", "close", "again"),
            Set.of("Player heard an Alex-linked event."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you heard it", "it was close", "listen again")));

        register(pack("theotheralex:generic_visual", "theotheralex:generic_visual", "*", ObservedAlexEventContext.Observability.VISUAL,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.ACKNOWLEDGEMENT, AlexEventReactionRouter.ReactionCategory.ESCAPE_PLEA),
            Set.of("confirm_visual", "pressure_seen"),
            Set.of("saw", "seen", "watching", "turned", "late", "there", "alex"),
            Set.of("Player saw an Alex-linked event."), SignThreatIntensityPolicy.ThreatLevel.MEDIUM,
            List.of("you saw her", "you saw enough", "look again")));

        // The two integration packs are the only ones registered here with a HIGH threat ceiling;
        // every theotheralex pack is LOW or MEDIUM.
        register(pack("integration:anomaly_rephased:run_warning/mixed", "integration:anomaly_rephased:run_warning", "*", ObservedAlexEventContext.Observability.MIXED,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.ESCAPE_PLEA),
            Set.of("confirm_scene", "warn_without_attribution"),
            Set.of("run", "warning", "heard", "saw", "anomaly", "leave", "released"),
            Set.of("Player perceived the staged Anomaly run-warning event."), SignThreatIntensityPolicy.ThreatLevel.HIGH,
            List.of("you were warned", "run means run", "leave it behind")));

        // This is the catch-all for any event key starting with "integration:" that matched no
        // earlier rung. It is also reached through the "integration_event" fallback pool.
        register(pack("integration:generic_mixed", "integration:generic_mixed", "*", ObservedAlexEventContext.Observability.MIXED,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.FEAR_STARTLE, AlexEventReactionRouter.ReactionCategory.ESCAPE_PLEA),
            Set.of("confirm_scene", "warn_without_attribution"),
            Set.of("run", "warning", "heard", "saw", "anomaly", "leave", "close"),
            Set.of("Player perceived an integration event."), SignThreatIntensityPolicy.ThreatLevel.HIGH,
            List.of("you were warned", "run means run", "leave it behind")));

        // resolveDetailed fetches this pack by the bare id "direct_invocation" when a direct
        // invocation arrives with no event. Its composite key
        // "theotheralex:direct_invocation|*|direct_message" also lets a matching event find it.
        register(pack("direct_invocation", "theotheralex:direct_invocation", "*", ObservedAlexEventContext.Observability.DIRECT_MESSAGE,
            Set.of(AlexEventReactionRouter.ReactionCategory.CONFUSION_QUESTION, AlexEventReactionRouter.ReactionCategory.ESCAPE_PLEA, AlexEventReactionRouter.ReactionCategory.ACKNOWLEDGEMENT),
            Set.of("answer_invocation", "deflect_invocation"),
            Set.of("called", "calling", "asked", "asking", "looking", "looked", "here", "answer", "reply", "first"),
            Set.of("Player explicitly invoked Alex."), SignThreatIntensityPolicy.ThreatLevel.LOW,
            List.of("you called first", "you asked for me", "you were looking")));
    }

    private ResponsePackRegistry() {
    }

    /**
     * This wrapper drops the source label. It returns null whenever resolveDetailed found no pack,
     * for example for a null event outside direct invocation.
     */
    static AlexResponsePack resolve(SignResponseMode responseMode, ObservedAlexEventContext event) {
        return resolveDetailed(responseMode, event).pack();
    }

    /**
     * Each rung is tried in order, and the method returns at the first hit; the source string
     * names that rung so callers can tell why a pack was chosen. responseMode matters only when
     * event is null: with an event present, the result depends on the event alone.
     */
    static ResponsePackResolution resolveDetailed(SignResponseMode responseMode, ObservedAlexEventContext event) {
        // This check must run before the null-event check; if the two were swapped, every
        // event-less invocation would get "no_event" and a null pack.
        if (responseMode == SignResponseMode.DIRECT_INVOCATION && event == null) {
            return new ResponsePackResolution(PACKS.get("direct_invocation"), "direct_invocation");
        }
        if (event == null) {
            return new ResponsePackResolution(null, "no_event");
        }

        // key() lowercases the parts and fills in defaults. For example, eventKey
        // "TheOtherAlex:Door_Knocking" with phase null and WORLD_CHANGE becomes
        // "theotheralex:door_knocking|*|world_change". That matches the world-change door pack
        // here, labelled "event_phase_exact" even though the pack's phase is the wildcard.
        String exactKey = key(event.eventKey(), event.eventPhase(), event.observability());
        AlexResponsePack exact = PACKS.get(exactKey);
        if (exact != null) {
            return new ResponsePackResolution(exact, "event_phase_exact");
        }

        // This is the same lookup with the phase forced to "*". For example, key
        // theotheralex:behind_you with phase "start" and AUDIO misses the exact lookup above and
        // matches here.
        String wildcardKey = key(event.eventKey(), "*", event.observability());
        AlexResponsePack wildcard = PACKS.get(wildcardKey);
        if (wildcard != null) {
            return new ResponsePackResolution(wildcard, "event_key_observability");
        }

        // This rung is reached only when the event key has no pack for this observability. The
        // pool id is lowercased to match how mapFallbackPool stored it, but the source label keeps
        // the caller's original spelling.
        String fallbackPoolId = event.fallbackPoolId();
        if (fallbackPoolId != null && !fallbackPoolId.isBlank()) {
            String mappedPackId = FALLBACK_POOL_TO_PACK_ID.get(fallbackPoolId.toLowerCase(Locale.ROOT));
            // A missing mapping and a mapping to an unregistered id both fall through to the later
            // rungs instead of returning.
            if (mappedPackId != null) {
                AlexResponsePack mapped = PACKS.get(mappedPackId);
                if (mapped != null) {
                    return new ResponsePackResolution(mapped, "fallback_pool_map:" + fallbackPoolId);
                }
            }
        }

        // Integration events never reach the observability switch below. An unmatched integration
        // event gets the integration generic pack even when its observability is AUDIO.
        if (event.eventKey().startsWith("integration:")) {
            return new ResponsePackResolution(PACKS.get("integration:generic_mixed"), "generic_integration_final:event_key_unmapped");
        }

        // Last resort: a generic pack chosen by how the event was perceived.
        AlexResponsePack finalGeneric = switch (event.observability()) {
            case AUDIO -> PACKS.get("theotheralex:generic_audio");
            case VISUAL -> PACKS.get("theotheralex:generic_visual");
            // MIXED and WORLD_CHANGE both use the visual generic pack, since no generic pack is
            // registered for either.
            case MIXED -> PACKS.get("theotheralex:generic_visual");
            case WORLD_CHANGE -> PACKS.get("theotheralex:generic_visual");
            // SIGN_READ, DIRECT_MESSAGE and any other constant land here without a generic pack,
            // so an unmatched event of that kind resolves to a null pack with source "no_pack".
            default -> null;
        };
        // On a hit the label embeds the lowercased observability; for example, AUDIO gives
        // "generic_audio_final:event_key_unmapped".
        return new ResponsePackResolution(finalGeneric, finalGeneric == null
            ? "no_pack"
            : "generic_" + event.observability().name().toLowerCase(Locale.ROOT) + "_final:event_key_unmapped");
    }

    /**
     * Lists every key of PACKS in sorted order, so each pack appears twice: once by id and once by
     * composite key.
     */
    static String inventorySummary() {
        return String.join(", ", PACKS.keySet().stream().sorted().toList());
    }

    /**
     * A later registration with the same id or the same composite key replaces the earlier map
     * entry without warning.
     */
    private static void register(AlexResponsePack pack) {
        PACKS.put(pack.id(), pack);
        PACKS.put(key(pack.eventKey(), pack.phase(), pack.observability()), pack);
    }

    /**
     * Only the pool id is lowercased, which makes lookups in resolveDetailed case-insensitive; the
     * pack id is stored exactly as given.
     */
    private static void mapFallbackPool(String fallbackPoolId, String packId) {
        FALLBACK_POOL_TO_PACK_ID.put(fallbackPoolId.toLowerCase(Locale.ROOT), packId);
    }

    /**
     * The arguments follow the order of the AlexResponsePack components, with GENERIC_BANNED
     * appended as the last one; keep the two in step when adding a component.
     */
    private static AlexResponsePack pack(String id,
                                         String eventKey,
                                         String phase,
                                         ObservedAlexEventContext.Observability observability,
                                         Set<AlexEventReactionRouter.ReactionCategory> allowedReactions,
                                         Set<String> allowedMoves,
                                         Set<String> allowedVocabulary,
                                         Set<String> allowedClaims,
                                         SignThreatIntensityPolicy.ThreatLevel maxThreatLevel,
                                         List<String> authoredFallbacks) {
        return new AlexResponsePack(
            id,
            eventKey,
            phase,
            observability,
            allowedReactions,
            allowedMoves,
            allowedVocabulary,
            allowedClaims,
            maxThreatLevel,
            authoredFallbacks,
            GENERIC_BANNED
        );
    }

    /**
     * Registration and resolution both build their keys here, so they agree on the format. A null
     * or blank event key becomes "theotheralex:unknown", a null or blank phase "*", and a null
     * observability "mixed". Parts are lowercased but not trimmed, so "door " with a trailing
     * space does not match "door".
     */
    private static String key(String eventKey, String eventPhase, ObservedAlexEventContext.Observability observability) {
        String safeEventKey = eventKey == null || eventKey.isBlank() ? "theotheralex:unknown" : eventKey.toLowerCase(Locale.ROOT);
        String safePhase = eventPhase == null || eventPhase.isBlank() ? "*" : eventPhase.toLowerCase(Locale.ROOT);
        String safeObservability = observability == null ? "mixed" : observability.name().toLowerCase(Locale.ROOT);
        return safeEventKey + "|" + safePhase + "|" + safeObservability;
    }

    /**
     * Pairs the chosen pack, possibly null, with a label saying how it was chosen; a null or blank
     * label becomes "unknown".
     */
    record ResponsePackResolution(AlexResponsePack pack, String source) {
        ResponsePackResolution {
            source = source == null || source.isBlank() ? "unknown" : source;
        }
    }
}
