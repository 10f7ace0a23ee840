/*
 * Stages a single encounter in which a copy of an absent player appears near a group of witnesses,
 * follows them, answers their chat and voice, and then flees or vanishes. A server tick handler
 * records which players stand close together. While a scene is active, the same handler drives
 * reply timing and the timed phase change. tickEntity steers the spawned entity on each of its own
 * ticks through following, reply body language, escape mining, flight and defence. Candidates come
 * from stored player data and must be absent from the group, have enough chat and voice samples,
 * and have been near a witness recently. All state is static, with at most one Scene held in
 * activeScene; only start creates it and only cleanup clears it.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.entity.WhiteEyesOverlayMode;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.MoonEyesFlickerPacket;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.SignController;
import com.example.alexhorror.sign.TheOneWhoStayedLlmBridge;
import com.example.alexhorror.voice.TheOneWhoStayedLiveTranscriptionService;
import com.example.alexhorror.voice.VoiceClipStore;
import com.example.alexhorror.voice.VoicePlaybackService;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Registered on the Forge event bus, so onServerTick and onPlayerChat receive events; every other
 * entry point is called directly by other classes. The class only holds static members behind a
 * private constructor. The reply generator's callback is routed back through server.execute before
 * it touches the scene.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheOneWhoStayedController {
    /**
     * Boolean marker written into each spawned entity's persistent data in createMimicEntity; it
     * is public, so it can be read outside this class.
     */
    public static final String ENTITY_TAG = "alexhorror_the_one_who_stayed";
    /**
     * Key under which each created entity gets a fresh random UUID in its persistent data, so two
     * entities built for the same copied player still carry different values.
     */
    private static final String SCENE_TAG = "alexhorror_tows_scene";

    /**
     * Chat messages plus context-eligible voice transcripts that a candidate needs outside debug.
     * Example: 9 chat lines plus 6 transcripts gives 15, which just passes; 14 fails with
     * thin_data.
     */
    private static final int MIN_COMMUNICATION_SAMPLES = 15;
    /**
     * Appears only as the denominator in Candidate.debugSummary; no gate compares against it.
     */
    private static final int PREFERRED_COMMUNICATION_SAMPLES = 20;
    /**
     * An approved clip count at or above this sets voicePlaybackEnabled for the scene, which lets
     * tryVoiceOnlyReply answer with a stored clip instead of text.
     */
    private static final int VOICE_PLAYBACK_CLIP_THRESHOLD = 10;
    /**
     * Half-width of the box that witnessGroup searches, and the distance at which a returning
     * copied player counts as back with the group in isNearWitnessGroup.
     */
    private static final double WITNESS_RADIUS = 32.0;
    private static final double ADDRESS_RADIUS = 6.0;
    /**
     * An online copied player within this distance of any witness in the same dimension is not
     * absent, so cannot be chosen as the copy.
     */
    private static final double COPY_ABSENT_DISTANCE = 96.0;
    /**
     * Once the nearest witness is farther than this, shouldExpireOrFlee reports true and the copy
     * starts to flee.
     */
    private static final double FAR_EXPIRY_DISTANCE = 160.0;
    /**
     * Thirty minutes in wall-clock milliseconds. Proximity samples older than this are pruned by
     * updateSocialProximity and ignored by mostRecentProximityToWitness.
     */
    private static final long RECENT_GROUP_MS = 30L * 60L * 1000L;
    /**
     * Game-tick durations at 20 ticks per second. NORMAL lasts 4800 to 9600 ticks (4 to 8
     * minutes), a scene is forced to flee after 19200 ticks, and 9600 ticks without interaction
     * end it once it is older than 4800 ticks.
     */
    private static final long NORMAL_MIN_TICKS = 20L * 60L * 4L;
    private static final long NORMAL_MAX_TICKS = 20L * 60L * 8L;
    private static final long MAX_SCENE_TICKS = 20L * 60L * 16L;
    private static final long UNINTERESTED_TICKS = 20L * 60L * 8L;
    /**
     * Sixty ticks pass between the vanish effects and the fake leave message that comes with
     * cleanup; the same value sets the length of the flicker packet.
     */
    private static final int RETURN_VANISH_TICKS = 3 * 20;
    /**
     * Bounds for the wait before a chat prompt may be answered: 30 and 90 ticks. Voice prompts use
     * their own, tighter bounds inside promptDelayTicks.
     */
    private static final int PROMPT_REACTION_MIN_TICKS = 1 * 20 + 10;
    private static final int PROMPT_REACTION_MAX_TICKS = 4 * 20 + 10;
    /**
     * Clamp for the simulated typing time of a chat reply, counted from the moment the reply was
     * generated.
     */
    private static final int TEXT_TYPING_MIN_TICKS = 24;
    private static final int TEXT_TYPING_MAX_TICKS = 120;
    /**
     * Clamp for the cooldown after a delivered reply, computed by replyDelayTicks from the reply's
     * length.
     */
    private static final int NEXT_REPLY_MIN_COOLDOWN_TICKS = 28;
    private static final int NEXT_REPLY_MAX_COOLDOWN_TICKS = 130;
    /**
     * For these ticks after a player hit, tickEntity only stands and watches, so the push from
     * applyHitKnockback is not overwritten by following.
     */
    private static final long HIT_KNOCKBACK_LOCK_TICKS = 10L;
    /**
     * Queue cap. A further request gets in only by replacing a queued request of strictly lower
     * priority.
     */
    private static final int MAX_REPLY_QUEUE = 5;
    /**
     * A voice transcript whose speech ended more than 4 s before it is submitted is rejected as
     * stale.
     */
    private static final long LIVE_VOICE_STALE_MS = 4000L;
    /**
     * Follow thresholds used by followWitness. Beyond 4.5 blocks the copy runs if the focus runs,
     * beyond 7 it walks, and at 16 or more it catches up.
     */
    private static final double FOLLOW_RUN_DISTANCE = 4.5;
    private static final double FOLLOW_WALK_DISTANCE = 7.0;
    private static final double FOLLOW_CATCH_UP_DISTANCE = 16.0;
    /**
     * A hit that leaves the copy at or below this health switches the scene to DEFENSIVE.
     */
    private static final float BREAK_HEALTH = 6.0F;
    /**
     * Escape mining tuning: 35 ticks without movement before mining starts, a hard cap of 1500
     * ticks per attempt, a 40-tick wait before another attempt, and a 60-tick stand-still before
     * the first block of a dig-out.
     */
    private static final int ESCAPE_STUCK_TICKS = 35;
    private static final int ESCAPE_MAX_TICKS = 20 * 75;
    private static final int ESCAPE_RECHECK_COOLDOWN_TICKS = 40;
    private static final int ESCAPE_DIG_OUT_INITIAL_PAUSE_TICKS = 60;
    /**
     * Mining feedback cadence: a hit sound every 4 mining ticks and an arm swing every 6.
     */
    private static final int MINING_HIT_SOUND_INTERVAL = 4;
    private static final int MINING_SWING_INTERVAL = 6;
    /**
     * An identical gate result for the same player is logged at most once per 600 ticks.
     */
    private static final long NATURAL_GATE_LOG_INTERVAL_TICKS = 600L;
    /**
     * Prefix shared by the verbose diagnostic log lines, so they can be filtered as a group.
     */
    private static final String TEMP_DIAG = "[TEMP-TOWS-DIAG]";

    /**
     * Shared source for every randomised delay, spawn angle, flee offset and hop in this class.
     */
    private static final Random RANDOM = new Random();
    /**
     * Latest wall-clock time at which each unordered pair of players was seen within 32 blocks,
     * filled by updateSocialProximity and read when scoring candidates.
     */
    private static final Map<PairKey, Long> RECENT_PROXIMITY_MS = new HashMap<>();
    /**
     * Every proximity sighting in time order. It is used only to expire RECENT_PROXIMITY_MS
     * entries after 30 minutes.
     */
    private static final Queue<SocialSample> RECENT_LEAVES = new ArrayDeque<>();
    /**
     * Copied players whose scene ended with complete=true. scoreCandidate skips them outside
     * debug; nothing in this class removes entries.
     */
    private static final Set<UUID> SESSION_COMPLETED_COPIES = new HashSet<>();

    /**
     * The one running scene, or null. start and buildCandidate both refuse to begin while it is
     * set.
     */
    private static Scene activeScene;
    /**
     * Game tick of the last proximity sample, so that sampling runs once every 40 ticks.
     */
    private static long lastSocialSampleTick;
    /**
     * Throttle state for logNaturalGate: the tick of the last line written and its
     * target:success:reason signature.
     */
    private static long lastNaturalGateLogTick;
    private static String lastNaturalGateLogSignature = "";

    private TheOneWhoStayedController() {}

    /**
     * Natural trigger check. It builds a candidate without debug, so the key, sample and
     * recent-proximity gates all apply, then logs the outcome through the throttled gate log. It
     * only reports and never starts a scene.
     */
    public static boolean canTrigger(ServerPlayer target) {
        CandidateResult result = buildCandidate(target, null, false);
        logNaturalGate(target, result);
        return result.success();
    }

    /**
     * Starts a scene with the top-ranked candidate under the same non-debug gates as canTrigger,
     * logging the reason when no candidate qualifies.
     */
    public static ControllerResult forceTrigger(ServerPlayer target) {
        CandidateResult result = buildCandidate(target, null, false);
        if (!result.success()) {
            logForceFailure(target, null, result.reason());
            return ControllerResult.failure(result.reason());
        }
        return start(target, result.candidate(), result.witnesses(), false);
    }

    /**
     * Forces a specific player as the copy. Passing debug=true to buildCandidate skips the key
     * check, the sample minimum, the recent-proximity need and the completed-copies set. The
     * player must still be absent from the group and not a witness. A null copied player falls
     * back to the one-argument form.
     */
    public static ControllerResult forceTrigger(ServerPlayer target, ServerPlayer copiedPlayer) {
        if (copiedPlayer == null) {
            return forceTrigger(target);
        }
        CandidateResult result = buildCandidate(target, copiedPlayer.m_20148_(), true);
        if (!result.success()) {
            logForceFailure(target, copiedPlayer, result.reason());
            return ControllerResult.failure(result.reason());
        }
        return start(target, result.candidate(), result.witnesses(), true);
    }

    /**
     * Starts a scene in which the target is copied as themselves, bypassing buildCandidate: no
     * absence, sample, proximity or key checks, and the target is the only witness. debugSelfCopy
     * later turns off the returned-player vanish, the online contradiction and the exclusion of
     * the copied player as a speaker.
     */
    public static ControllerResult forceSelfTest(ServerPlayer target) {
        if (target == null || target.m_20194_() == null) {
            return ControllerResult.failure("INVALID_TARGET");
        }
        // Checked here because buildCandidate, which normally guards this, is not called on this
        // path.
        if (activeScene != null) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        if (!isDimensionAllowed(target.m_284548_())) {
            return ControllerResult.failure("DIMENSION_BLOCKED");
        }
        PlayerDataStorage.PlayerData data = PlayerDataStorage.PlayerData.fromPlayerSnapshot(target);
        int chat = PlayerMemoryStore.getUsableMessageCount(target.m_20194_(), target.m_20148_());
        int voiceText = VoiceTranscriptMemoryStore.getContextEligibleTranscriptCount(target.m_20194_(), target.m_20148_());
        int clips = VoiceClipStore.getApprovedClipCount(target.m_20148_());
        // Marked as online because the target is connected. start therefore sends no fake join
        // line, and deliverReply whispers instead of posting publicly.
        Candidate candidate = new Candidate(data, chat + voiceText, clips, System.currentTimeMillis(), true);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] selftest requested player={} samples={} clips={}",
                target.m_6302_(), candidate.communicationSamples(), candidate.approvedClipCount());
        return start(target, candidate, List.of(target), true, true);
    }

    /**
     * One-line summary of the active scene for debug output. ageTicks is clamped at 0 so a game
     * time read before startedTick shows 0 rather than a negative age.
     */
    public static String status(MinecraftServer server) {
        if (activeScene == null) {
            return "inactive";
        }
        long now = gameTime(server);
        return "active copied=" + activeScene.copiedName
                + " target=" + activeScene.targetId
                + " witnesses=" + activeScene.witnessIds.size()
                + " selfTest=" + activeScene.debugSelfCopy
                + " phase=" + activeScene.phase
                + " pressure=" + activeScene.pressure
                + " ageTicks=" + Math.max(0L, now - activeScene.startedTick)
                + " queuedReplies=" + activeScene.replies.size()
                + " voiceEnabled=" + activeScene.voicePlaybackEnabled
                + " liveVoiceAccepted=" + activeScene.liveVoiceAccepted
                + " liveVoiceRejected=" + activeScene.liveVoiceRejected
                + " liveVoiceDropped=" + activeScene.liveVoiceDropped
                + " lastLiveVoice=" + activeScene.lastLiveVoiceDecision
                + " liveTranscriber=" + TheOneWhoStayedLiveTranscriptionService.getStatusLine();
    }

    /**
     * Lists every stored player outside the witness group with either their debug summary or the
     * first gate they fail. scoreCandidate runs with debug=false, so the listing shows natural
     * eligibility rather than forced eligibility.
     */
    public static String candidates(ServerPlayer target) {
        if (target == null) {
            return "no target";
        }
        MinecraftServer server = target.m_20194_();
        if (server == null) {
            return "no server";
        }
        List<ServerPlayer> witnesses = witnessGroup(target);
        PlayerDataStorage storage = PlayerDataStorage.get(server.m_129783_());
        return storage.getAllPlayers().stream()
                .filter(data -> witnesses.stream().noneMatch(p -> p.m_20148_().equals(data.uuid)))
                .map(data -> {
                    Candidate c = scoreCandidate(target, witnesses, data, false);
                    return data.name + ": " + (c != null ? c.debugSummary() : failureReasonForCandidate(target, witnesses, data));
                })
                .collect(Collectors.joining(" | "));
    }

    /**
     * Reports the counts behind eligibility. Example: chat=12 and voiceText=5 give samples=17, so
     * communicationEligible=true; approvedClips=9 gives voicePlaybackEligible=false, because the
     * threshold is 10.
     */
    public static String dataStatus(MinecraftServer server, UUID playerId, String fallbackName) {
        if (server == null || playerId == null) {
            return "invalid player";
        }
        int chat = PlayerMemoryStore.getUsableMessageCount(server, playerId);
        int voiceText = VoiceTranscriptMemoryStore.getContextEligibleTranscriptCount(server, playerId);
        int approvedClips = VoiceClipStore.getApprovedClipCount(playerId);
        return (fallbackName == null ? playerId.toString() : fallbackName)
                + " samples=" + (chat + voiceText)
                + " chat=" + chat
                + " voiceText=" + voiceText
                + " approvedClips=" + approvedClips
                + " communicationEligible=" + ((chat + voiceText) >= MIN_COMMUNICATION_SAMPLES)
                + " voicePlaybackEligible=" + (approvedClips >= VOICE_PLAYBACK_CLIP_THRESHOLD);
    }

    /**
     * Generates one reply for the copied player without any scene, using pressure 0 and
     * wrong=false for the fallback and the literal memory string debug preview. join blocks the
     * calling thread until the future completes.
     */
    public static String previewReply(ServerPlayer keyOwner, ServerPlayer copiedPlayer, String message) {
        if (keyOwner == null || copiedPlayer == null) {
            return "invalid players";
        }
        PlayerDataStorage.PlayerData data = PlayerDataStorage.PlayerData.fromPlayerSnapshot(copiedPlayer);
        String fallback = deterministicReply(data.name, message, 0, false);
        String style = styleSamples(keyOwner.m_20194_(), data.uuid);
        String voice = voiceSamples(data.uuid);
        CompletableFuture<String> future = TheOneWhoStayedLlmBridge.generateReply(keyOwner, data.name, keyOwner.m_6302_(), message, style, voice, "debug preview", false, fallback);
        return future.join();
    }

    /**
     * Ends the scene with complete=false, so the copied player is not added to the completed set
     * and stays eligible later.
     */
    public static ControllerResult stopActive(String reason) {
        if (activeScene == null) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }
        cleanup(activeScene, reason, false);
        return ControllerResult.success();
    }

    /**
     * Starts the vanish sequence at once; the fake leave message and cleanup follow
     * RETURN_VANISH_TICKS later from tickScene.
     */
    public static ControllerResult testVanish() {
        if (activeScene == null) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }
        beginVanish(activeScene, "debug");
        return ControllerResult.success();
    }

    public static ControllerResult testWhiteEyes(ServerPlayer target) {
        return testWhiteEyes(target, WhiteEyesOverlayMode.AUTO);
    }

    /**
     * When no scene is active, a self-test scene is started first. If a normal scene is already
     * running, the eyes are revealed on that scene's entity instead. Movement is halted so the
     * overlay can be inspected.
     */
    public static ControllerResult testWhiteEyes(ServerPlayer target, WhiteEyesOverlayMode mode) {
        if (activeScene == null) {
            ControllerResult result = forceSelfTest(target);
            if (!result.success) {
                return result;
            }
        }
        FakePlayerEntity entity = sceneEntity(activeScene);
        if (entity == null) {
            return ControllerResult.failure("NO_ACTIVE_ENTITY");
        }
        entity.setWhiteEyesRevealed(true);
        entity.setWhiteEyesOverlayMode(mode);
        stopControlledMovement(entity);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] white eyes test copied={} mode={} entityId={} entityUuid={} pos={}",
                activeScene.copiedName, entity.whiteEyesOverlayMode(), entity.m_19879_(), entity.m_20148_(), posString(entity.m_20183_()));
        return ControllerResult.success();
    }

    /**
     * Sends a debug line through the same path as a final live transcript. The speech end is set
     * to now, so the stale check always passes.
     */
    public static String simulateLiveVoiceTranscript(ServerPlayer speaker, String text) {
        return submitLiveVoiceTranscript(speaker, text, true, System.currentTimeMillis(), "debug_voice");
    }

    /**
     * Entry point for the live transcription service. The speaker id is resolved to an online
     * player, which may be null; submitLiveVoiceTranscript then records that as a rejection. Each
     * result is logged twice, once with the speech age for diagnostics.
     */
    public static void onLiveVoiceTranscript(UUID speakerId, String text, boolean finalTranscript, long speechEndedAtMs, String source) {
        if (speakerId == null || text == null || text.isBlank()) {
            return;
        }
        Scene scene = activeScene;
        if (scene == null) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoice] live transcript ignored reason=no_active_scene speaker={} source={} text='{}'",
                    speakerId, source, shortText(text));
            return;
        }
        ServerPlayer speaker = onlinePlayer(scene.server, speakerId);
        String result = submitLiveVoiceTranscript(speaker, text, finalTranscript, speechEndedAtMs, source);
        AlexHorrorMod.LOGGER.info("{} voice controller received speaker={} result={} final={} source={} speechAgeMs={} text='{}'",
                TEMP_DIAG, speakerId, result, finalTranscript, source, Math.max(0L, System.currentTimeMillis() - speechEndedAtMs), shortText(text));
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoice] live transcript result={} speaker={} final={} source={} text='{}'",
                result, speakerId, finalTranscript, source, shortText(text));
    }

    /**
     * Decides whether a speaker's audio should be captured at all, before any text exists, and
     * returns a reason string rather than a boolean. Its bounds are looser than
     * evaluateAddressIntent: within 9 blocks, and either within 4.5 or looking with a gaze dot of
     * 0.70 or more. Example: a speaker 8 blocks away with gaze 0.75 is captured here, but any
     * transcript from there is later rejected as not near, because that check stops at 7.
     */
    public static String liveVoiceCaptureGate(UUID speakerId) {
        if (activeScene == null) {
            return "rejected_no_active_scene";
        }
        if (speakerId == null) {
            return "rejected_no_speaker";
        }
        Scene scene = activeScene;
        // The real copied player is never captured, except in a self test where the target is also
        // the copy.
        if (speakerId.equals(scene.copiedId) && !scene.debugSelfCopy) {
            return "rejected_copied_player";
        }
        ServerPlayer speaker = onlinePlayer(scene.server, speakerId);
        if (speaker == null) {
            return "rejected_speaker_offline";
        }
        if (!speaker.m_6084_() || speaker.m_5833_()) {
            return "rejected_invalid_speaker";
        }
        FakePlayerEntity entity = sceneEntity(scene);
        if (entity == null) {
            return "rejected_entity_missing";
        }
        if (!speaker.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_())) {
            return "rejected_wrong_dimension";
        }
        double distance = speaker.m_20270_(entity);
        if (distance > 9.0) {
            return "rejected_not_near distance=" + String.format(Locale.ROOT, "%.2f", distance);
        }
        double gaze = gazeDot(speaker, entity);
        if (distance <= 4.5 || gaze >= 0.70) {
            long nowMs = System.currentTimeMillis();
            // Logging is throttled to one line per second per scene; the accepted and rejected
            // branches share the same timestamp.
            if (nowMs - scene.lastTempVoiceGateLogMs >= 1_000L) {
                scene.lastTempVoiceGateLogMs = nowMs;
                AlexHorrorMod.LOGGER.info("{} voice gate accepted speaker={} copied={} distance={} gaze={} phase={} replyBody={} queued={}",
                        TEMP_DIAG, speaker.m_6302_(), scene.copiedName,
                        String.format(Locale.ROOT, "%.2f", distance),
                        String.format(Locale.ROOT, "%.2f", gaze),
                        scene.phase,
                        scene.replyBodyMode,
                        scene.replies.size());
            }
            return "accepted_live_capture distance=" + String.format(Locale.ROOT, "%.2f", distance)
                    + " gaze=" + String.format(Locale.ROOT, "%.2f", gaze);
        }
        long nowMs = System.currentTimeMillis();
        if (nowMs - scene.lastTempVoiceGateLogMs >= 1_000L) {
            scene.lastTempVoiceGateLogMs = nowMs;
            AlexHorrorMod.LOGGER.info("{} voice gate rejected speaker={} copied={} distance={} gaze={} phase={} reason=not_addressing",
                    TEMP_DIAG, speaker.m_6302_(), scene.copiedName,
                    String.format(Locale.ROOT, "%.2f", distance),
                    String.format(Locale.ROOT, "%.2f", gaze),
                    scene.phase);
        }
        return "rejected_not_addressing distance=" + String.format(Locale.ROOT, "%.2f", distance)
                + " gaze=" + String.format(Locale.ROOT, "%.2f", gaze);
    }

    /**
     * Per-tick steering of the copy. It ignores calls without a scene or for any entity other than
     * the scene's current one. Checks run in priority order: vanishing holds still, a knockback
     * lock stands and watches, and escape mining, flight and defence each take the tick for
     * themselves. Only a NORMAL or WRONG scene reaches the presence checks, expiry, the escape
     * check, reply body language and following.
     */
    public static void tickEntity(FakePlayerEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_ || activeScene == null) {
            return;
        }
        if (activeScene.entityId != entity.m_19879_()) {
            return;
        }
        long now = entity.m_9236_().m_46467_();
        if (activeScene.phase == Phase.VANISHING) {
            entity.m_21573_().m_26573_();
            stopControlledMovement(entity);
            finishVanishIfReady(activeScene, now);
            return;
        }
        // Unlike stopControlledMovement, this branch leaves the entity's motion untouched, so the
        // push set by applyHitKnockback plays out during the lock.
        if (now < activeScene.knockbackUntilTick) {
            entity.m_21573_().m_26573_();
            entity.m_6858_(false);
            ServerPlayer focus = nearestWitness(entity, activeScene);
            if (focus != null) {
                lookNaturally(entity, focus);
            }
            return;
        }
        if (activeScene.phase == Phase.ESCAPING) {
            tickEscapeMining(entity, activeScene);
            return;
        }
        if (activeScene.phase == Phase.FLEEING) {
            tickFlee(entity, activeScene);
            return;
        }
        if (activeScene.phase == Phase.DEFENSIVE) {
            tickDefensive(entity, activeScene);
            return;
        }

        // The real copied player coming back near the group ends the scene at once. Logging in
        // somewhere else only escalates the scene.
        ServerPlayer copiedOnline = onlinePlayer(entity.m_20194_(), activeScene.copiedId);
        boolean copiedNearWitnessGroup = copiedOnline != null && isNearWitnessGroup(copiedOnline, activeScene);
        if (!activeScene.debugSelfCopy && copiedOnline != null && copiedNearWitnessGroup) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] copied player returned copied={} wasOnline={} nearWitnessGroup={}",
                    activeScene.copiedName, activeScene.copiedWasOnline, copiedNearWitnessGroup);
            beginVanish(activeScene, "copied_returned");
            return;
        }
        // Fires only on an offline-to-online change, because copiedWasOnline is refreshed right
        // after, so a player who stays online triggers this once.
        if (!activeScene.debugSelfCopy && copiedOnline != null && !activeScene.copiedWasOnline) {
            beginOnlineContradiction(activeScene, entity, "copied_logged_in_far");
        }
        activeScene.copiedWasOnline = copiedOnline != null;

        if (shouldExpireOrFlee(entity, activeScene, now)) {
            beginFlee(activeScene, entity);
            return;
        }

        ServerPlayer focus = nearestWitness(entity, activeScene);
        if (focus == null) {
            // All witnesses left this dimension: try to reappear next to them instead of fleeing.
            ServerPlayer crossDimensionWitness = firstRestageWitness(activeScene);
            if (crossDimensionWitness != null && restageNear(activeScene, crossDimensionWitness)) {
                return;
            }
            beginFlee(activeScene, entity);
            return;
        }
        // Escape mining comes before reply body language and following: when it starts or is
        // pausing, the rest of the tick is skipped.
        if (maybeBeginEscapeMining(entity, activeScene, focus, now, false)) {
            return;
        }
        if (applyReplyBodyLanguage(entity, activeScene, focus, now)) {
            return;
        }
        followWitness(entity, activeScene, focus);
        lookNaturally(entity, focus);
    }

    /**
     * Raises pressure by 3 for a hit of 3 or more and by 2 otherwise, and counts the hit as
     * interaction. For a player attacker it also records them as the defensive target and starts a
     * 10-tick knockback lock. It returns true whenever the entity belongs to the scene.
     */
    public static boolean onEntityHurt(FakePlayerEntity entity, DamageSource source, float amount) {
        if (entity == null || entity.m_9236_().f_46443_ || activeScene == null || activeScene.entityId != entity.m_19879_()) {
            return false;
        }
        activeScene.pressure += amount >= 3.0F ? 3 : 2;
        activeScene.lastInteractionTick = entity.m_9236_().m_46467_();
        if (source.m_7639_() instanceof ServerPlayer attacker) {
            activeScene.hostileTargetId = attacker.m_20148_();
            activeScene.knockbackUntilTick = entity.m_9236_().m_46467_() + HIT_KNOCKBACK_LOCK_TICKS;
            applyHitKnockback(entity, attacker, amount);
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] hurt copied={} attacker={} amount={} health={} pressure={} phase={}",
                    activeScene.copiedName, attacker.m_6302_(), amount, entity.m_21223_(), activeScene.pressure, activeScene.phase);
        } else {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] hurt copied={} source={} amount={} health={} pressure={} phase={}",
                    activeScene.copiedName, source.m_19385_(), amount, entity.m_21223_(), activeScene.pressure, activeScene.phase);
        }
        // Dropping to BREAK_HEALTH switches to DEFENSIVE once. A mining attempt in progress is
        // first finished as a failure, so the tool is swapped back and the crack overlay cleared
        // before the phase is overwritten. The forced-wrong reply is queued for a player attacker;
        // with any other source the player is null and queueReply refuses it.
        if (entity.m_21223_() <= BREAK_HEALTH && activeScene.phase != Phase.DEFENSIVE && activeScene.phase != Phase.VANISHING) {
            if (activeScene.phase == Phase.ESCAPING) {
                finishEscapeMining(entity, activeScene, false, "defensive");
            }
            activeScene.phase = Phase.DEFENSIVE;
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] defensive copied={} health={} breakHealth={} hostileTarget={}",
                    activeScene.copiedName, entity.m_21223_(), BREAK_HEALTH, activeScene.hostileTargetId);
            queueReply(activeScene, source.m_7639_() instanceof ServerPlayer p ? p : null, "why did you do that?", true);
        }
        return true;
    }

    /**
     * Death of the scene's entity starts the vanish sequence rather than ending the scene
     * directly. tickScene finishes it after RETURN_VANISH_TICKS, because its vanishing branch
     * returns before the missing-entity check.
     */
    public static boolean onEntityDeath(FakePlayerEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_ || activeScene == null || activeScene.entityId != entity.m_19879_()) {
            return false;
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] death copied={} entityId={} phase={}",
                activeScene.copiedName, entity.m_19879_(), activeScene.phase);
        beginVanish(activeScene, "killed");
        return true;
    }

    /**
     * Pushes the copy sideways away from the attacker. When the two stand on the same spot, it
     * uses the reverse of the attacker's look direction, then a fixed axis. The new motion keeps
     * 35% of the current horizontal motion, adds the unit direction times 0.42 for hits of 3 or
     * more or 0.32 otherwise, and has at least 0.3 upward. Example: a still copy hit for 4 from
     * the -x side gets (0.42, 0.3, 0).
     */
    private static void applyHitKnockback(FakePlayerEntity entity, ServerPlayer attacker, float amount) {
        Vec3 away = entity.m_20182_().m_82546_(attacker.m_20182_());
        Vec3 horizontal = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        if (horizontal.m_82556_() < 0.0001) {
            Vec3 look = attacker.m_20154_();
            horizontal = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        }
        if (horizontal.m_82556_() < 0.0001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.m_82541_();

        double strength = amount >= 3.0F ? 0.42 : 0.32;
        Vec3 current = entity.m_20184_();
        entity.m_21573_().m_26573_();
        entity.m_6858_(false);
        entity.m_20334_(
                current.f_82479_ * 0.35 + horizontal.f_82479_ * strength,
                Math.max(current.f_82480_, 0.3),
                current.f_82481_ * 0.35 + horizontal.f_82481_ * strength);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] hit knockback copied={} attacker={} strength={} lockTicks={}",
                activeScene == null ? "unknown" : activeScene.copiedName,
                attacker.m_6302_(),
                String.format(Locale.ROOT, "%.2f", strength),
                HIT_KNOCKBACK_LOCK_TICKS);
    }

    /**
     * Feeds an approved transcript in as a final transcript stamped now, so it passes the stale
     * check. An offline speaker is ignored here rather than counted as rejected.
     */
    public static void onApprovedVoiceTranscript(UUID speakerId, String text) {
        if (speakerId == null || text == null || activeScene == null) {
            return;
        }
        ServerPlayer speaker = onlinePlayer(activeScene.server, speakerId);
        if (speaker == null) {
            return;
        }
        submitLiveVoiceTranscript(speaker, text, true, System.currentTimeMillis(), "approved_transcript");
    }

    /**
     * Runs once per server tick, in the END phase. It samples proximity every 40 game ticks
     * whether or not a scene is active, because candidate selection reads that history, and then
     * advances the active scene.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = gameTime(server);
        if (now - lastSocialSampleTick >= 40L) {
            lastSocialSampleTick = now;
            updateSocialProximity(server);
        }
        if (activeScene != null) {
            tickScene(server, activeScene);
        }
    }

    /**
     * Chat from the real copied player is never answered outside a self test; when that player is
     * away from the witness group, it escalates the scene as an online contradiction. Other chat
     * is answered only when evaluateAddressIntent accepts it, and the address score becomes the
     * queue priority.
     */
    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        if (activeScene == null) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        String message = event.getRawText();
        if (player == null || message == null || message.isBlank()) {
            return;
        }
        if (player.m_20148_().equals(activeScene.copiedId) && !activeScene.debugSelfCopy) {
            FakePlayerEntity entity = sceneEntity(activeScene);
            if (entity != null && !isNearWitnessGroup(player, activeScene)) {
                beginOnlineContradiction(activeScene, entity, "copied_real_chat");
            }
            return;
        }
        LiveVoiceDecision decision = evaluateAddressIntent(player, message, activeScene, true);
        if (!decision.accepted()) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] chat addressed player={} copied={} text='{}'",
                player.m_6302_(), activeScene.copiedName, shortText(message));
        queueReply(activeScene, player, message, false, "chat", decision.score());
    }

    private static ControllerResult start(ServerPlayer target, Candidate candidate, List<ServerPlayer> witnesses, boolean debug) {
        return start(target, candidate, witnesses, debug, false);
    }

    /**
     * The spawn is found and the entity is created and added to the level before the Scene is
     * built, so a failure at any of those steps returns with activeScene still null.
     */
    private static ControllerResult start(ServerPlayer target, Candidate candidate, List<ServerPlayer> witnesses, boolean debug, boolean debugSelfCopy) {
        if (activeScene != null) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] start failed reason=ALREADY_ACTIVE existingCopied={} target={}",
                    activeScene.copiedName, targetName(target));
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        if (target == null || candidate == null || witnesses == null || witnesses.isEmpty()) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] start failed reason=INVALID_INPUT target={} candidateNull={} witnessCount={}",
                    targetName(target), candidate == null, witnesses == null ? -1 : witnesses.size());
            return ControllerResult.failure("INVALID_INPUT");
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] start requested target={} copied={} copiedOnline={} debug={} witnesses={} samples={} clips={} dimension={}",
                target.m_6302_(), candidate.data().name, candidate.copiedOnline(), debug,
                witnessNames(witnesses), candidate.communicationSamples(), candidate.approvedClipCount(), target.m_9236_().m_46472_().m_135782_());

        BlockPos spawn = debugSelfCopy ? findSelfTestSpawn(target) : findHiddenSpawn(target.m_284548_(), witnesses);
        if (spawn == null) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] start failed reason=NO_HIDDEN_SPAWN target={} copied={} witnesses={} center={}",
                    target.m_6302_(), candidate.data().name, witnessNames(witnesses), groupCenter(witnesses));
            return ControllerResult.failure("NO_HIDDEN_SPAWN");
        }
        FakePlayerEntity entity = createMimicEntity(target.m_284548_(), candidate.data(), witnesses, spawn);
        if (entity == null) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] start failed reason=ENTITY_CREATE_FAILED target={} copied={} spawn={}",
                    target.m_6302_(), candidate.data().name, posString(spawn));
            return ControllerResult.failure("ENTITY_CREATE_FAILED");
        }
        if (!target.m_284548_().m_7967_(entity)) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] start failed reason=ENTITY_ADD_FAILED target={} copied={} spawn={} dimension={}",
                    target.m_6302_(), candidate.data().name, posString(spawn), target.m_9236_().m_46472_().m_135782_());
            return ControllerResult.failure("ENTITY_ADD_FAILED");
        }

        activeScene = new Scene(target.m_20194_(), target.m_20148_(), candidate.data(), candidate.data().uuid, candidate.data().name,
                witnesses.stream().map(Entity::m_20148_).collect(Collectors.toCollection(HashSet::new)),
                entity.m_19879_(), entity.m_20148_(), gameTime(target.m_20194_()), candidate.approvedClipCount() >= VOICE_PLAYBACK_CLIP_THRESHOLD,
                candidate.copiedOnline(), debugSelfCopy);
        activeScene.lastInteractionTick = activeScene.startedTick;
        // nextInt(4801) yields 0 to 4800, so NORMAL ends 4800 to 9600 ticks after the start.
        activeScene.normalEndsTick = activeScene.startedTick + NORMAL_MIN_TICKS + RANDOM.nextInt((int) (NORMAL_MAX_TICKS - NORMAL_MIN_TICKS + 1));
        // Only an offline copied player gets a fake join line, and a self test never does.
        if (!candidate.copiedOnline() && !debugSelfCopy) {
            sendFakeJoinMessage(activeScene);
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] started target={} copied={} entityId={} entityUuid={} spawn={} witnesses={} debug={} selfTest={} samples={} clips={} voicePlayback={} normalEndsInTicks={}",
                target.m_6302_(), candidate.data().name, entity.m_19879_(), entity.m_20148_(), posString(spawn),
                witnessNames(witnesses), debug, debugSelfCopy, candidate.communicationSamples(), candidate.approvedClipCount(),
                activeScene.voicePlaybackEnabled,
                activeScene.normalEndsTick - activeScene.startedTick);
        return ControllerResult.success();
    }

    /**
     * Server-tick half of the scene. Replies advance first, even while vanishing; then the vanish
     * finish is checked, the timed NORMAL-to-WRONG change applied, and the scene torn down when
     * its entity can no longer be found.
     */
    private static void tickScene(MinecraftServer server, Scene scene) {
        processReplies(server, scene);
        if (scene.phase == Phase.VANISHING) {
            finishVanishIfReady(scene, gameTime(server));
            return;
        }

        long now = gameTime(server);
        // Only NORMAL advances on this timer; the other phases have their own exits.
        if (now >= scene.normalEndsTick && scene.phase == Phase.NORMAL) {
            scene.phase = Phase.WRONG;
            scene.pressure++;
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] phase changed copied={} phase=WRONG ageTicks={} pressure={}",
                    scene.copiedName, now - scene.startedTick, scene.pressure);
        }

        ServerLevel level = sceneLevel(server, scene);
        // sceneEntity falls back to searching every level by UUID, so this fires only when the
        // entity cannot be found in any level.
        if (level == null || sceneEntity(scene) == null) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] entity missing copied={} entityId={} entityUuid={} sceneLevel={} activePhase={}",
                    scene.copiedName, scene.entityId, scene.entityUuid, level == null ? "null" : level.m_46472_().m_135782_(), scene.phase);
            cleanup(scene, "entity_missing", false);
        }
    }

    /**
     * Two-stage pipeline that handles one reply at a time. A waiting generated reply is delivered
     * once the latest of three ticks has passed: the prompt's earliest reply tick, the cooldown
     * from the previous reply, and the generation tick plus typing delay. Otherwise, with nothing
     * in flight, the highest-priority request is taken, checked for a voice-only answer and sent
     * to the generator. Example: queued at 1000 with a 35-tick prompt delay, generated at 1020
     * with 40 ticks of typing, cooldown until 1050: delivered at 1060.
     */
    private static void processReplies(MinecraftServer server, Scene scene) {
        long now = gameTime(server);
        if (scene.pendingReply != null) {
            long typingReadyTick = scene.pendingReply.generatedTick() + scene.pendingReply.typingDelayTicks();
            long readyTick = Math.max(Math.max(scene.pendingReply.request().earliestReplyTick(), scene.nextReplyTick), typingReadyTick);
            if (now < readyTick) {
                return;
            }
            deliverPendingReply(server, scene, scene.pendingReply);
            scene.pendingReply = null;
            return;
        }

        // replyInFlight blocks new requests until the callback below has stored pendingReply, so
        // generation and delivery never overlap.
        if (scene.replyInFlight || scene.replies.isEmpty()) {
            return;
        }

        ReplyRequest request = scene.replies.poll();
        if (request == null) {
            return;
        }
        ServerPlayer addressed = onlinePlayer(server, request.playerId());
        // ADDRESS_RADIUS + 2 allows 8 blocks between addressee and copy at answer time. A dropped
        // request is discarded, not put back in the queue.
        if (addressed == null || !isNearEntity(addressed, scene, ADDRESS_RADIUS + 2.0)) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply dropped copied={} playerId={} reason={} queuedRemaining={} prompt='{}'",
                    scene.copiedName, request.playerId(), addressed == null ? "addressed_offline" : "addressed_not_near_entity",
                    scene.replies.size(), shortText(request.message()));
            return;
        }
        if (tryVoiceOnlyReply(server, scene, addressed, request)) {
            return;
        }
        long llmStartMs = System.currentTimeMillis();

        scene.replyInFlight = true;
        // TEXT mode makes tickEntity hold the copy in the pose captured here until the reply is
        // delivered or dropped.
        scene.replyBodyMode = ReplyBodyMode.TEXT;
        scene.replyBodyTargetId = request.playerId();
        scene.replyBodyStartedTick = now;
        captureReplyFreeze(scene);
        scene.lastInteractionTick = now;
        // A forced-wrong request, any phase other than NORMAL, or pressure of 5 or more switches
        // both the fallback line and the generator request to the wrong tone.
        boolean wrong = request.forcedWrong() || scene.phase != Phase.NORMAL || scene.pressure >= 5;
        String fallback = deterministicReply(scene.copiedName, request.message(), scene.pressure, wrong);
        String style = styleSamples(server, scene.copiedId);
        String voice = voiceSamples(scene.copiedId);
        String memory = recentConversationMemory(scene);
        // The target's key is preferred for generation; when the target is offline, the addressed
        // player is used as key owner instead.
        ServerPlayer keyOwner = onlinePlayer(server, scene.targetId);
        if (keyOwner == null) {
            keyOwner = addressed;
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply start copied={} addressed={} keyOwner={} wrong={} pressure={} queuedRemaining={} dueInTicks={} styleChars={} voiceChars={} memoryChars={} prompt='{}'",
                scene.copiedName, addressed.m_6302_(), keyOwner.m_6302_(), wrong, scene.pressure, scene.replies.size(),
                Math.max(0L, request.earliestReplyTick() - now), style.length(), voice.length(), memory.length(), shortText(request.message()));
        AlexHorrorMod.LOGGER.info("{} reply llm start copied={} addressed={} source={} queueWaitTicks={} queueWaitMs={} speechToLlmMs={} queuedRemaining={} prompt='{}'",
                TEMP_DIAG, scene.copiedName, addressed.m_6302_(), request.source(),
                Math.max(0L, now - request.queuedTick()),
                Math.max(0L, llmStartMs - request.queuedAtMs()),
                request.speechEndedAtMs() > 0L ? Math.max(0L, llmStartMs - request.speechEndedAtMs()) : -1L,
                scene.replies.size(), shortText(request.message()));

        // The future may complete on another thread, so its result is handed to server.execute
        // before it touches any scene state.
        TheOneWhoStayedLlmBridge.generateReply(keyOwner, scene.copiedName, addressed.m_6302_(), request.message(), style, voice, memory, wrong, fallback)
                .thenAccept(reply -> server.execute(() -> {
                    // The scene may have ended while the reply was being generated.
                    if (activeScene != scene) {
                        return;
                    }
                    long llmDoneMs = System.currentTimeMillis();
                    scene.replyInFlight = false;
                    // A null or blank reply falls back to the deterministic line. usedFallback is
                    // then found by string equality, so a generated reply identical to the
                    // fallback also counts as fallback.
                    String finalReply = reply == null || reply.isBlank() ? fallback : reply.trim();
                    int typingDelayTicks = textTypingDelayTicks(finalReply, request.source());
                    int replyWords = wordCount(finalReply);
                    int replyChars = finalReply.length();
                    AlexHorrorMod.LOGGER.info("{} reply llm done copied={} addressed={} source={} llmMs={} speechToGeneratedMs={} fallback={} replyWords={} replyChars={} typingDelayTicks={} reply='{}'",
                            TEMP_DIAG, scene.copiedName, addressed.m_6302_(), request.source(),
                            Math.max(0L, llmDoneMs - llmStartMs),
                            request.speechEndedAtMs() > 0L ? Math.max(0L, llmDoneMs - request.speechEndedAtMs()) : -1L,
                            finalReply.equals(fallback), replyWords, replyChars, typingDelayTicks, shortText(finalReply));
                    if (finalReply.equals(fallback)) {
                        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply fallback copied={} addressed={} typingDelayTicks={} fallback='{}'",
                                scene.copiedName, addressed.m_6302_(), typingDelayTicks, shortText(fallback));
                    } else {
                        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply generated copied={} addressed={} earliestInTicks={} typingDelayTicks={} reply='{}'",
                                scene.copiedName, addressed.m_6302_(), Math.max(0L, request.earliestReplyTick() - gameTime(server)),
                                typingDelayTicks, shortText(finalReply));
                    }
                    scene.pendingReply = new PendingReply(request, finalReply, finalReply.equals(fallback), gameTime(server), typingDelayTicks);
                }));
    }

    /**
     * Delivers a generated reply if the addressed player is still online within 8 blocks;
     * otherwise drops it and waits 20 ticks before the next reply. On delivery the line joins the
     * conversation memory, capped at 10 entries by dropping the oldest, and the cooldown grows
     * with the reply's length through replyDelayTicks.
     */
    private static void deliverPendingReply(MinecraftServer server, Scene scene, PendingReply pending) {
        ServerPlayer addressed = onlinePlayer(server, pending.request().playerId());
        if (addressed == null || !isNearEntity(addressed, scene, ADDRESS_RADIUS + 2.0)) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply dropped copied={} playerId={} reason={} queuedRemaining={} prompt='{}'",
                    scene.copiedName, pending.request().playerId(), addressed == null ? "addressed_offline" : "addressed_not_near_entity",
                    scene.replies.size(), shortText(pending.request().message()));
            scene.nextReplyTick = gameTime(server) + 20L;
            // clearReplyBody resets only when the body target still matches this request's player,
            // so body language set for a different addressee is kept.
            clearReplyBody(scene, pending.request().playerId());
            return;
        }

        deliverReply(scene, addressed, pending.reply());
        scene.recentConversation.add(scene.copiedName + ": " + pending.reply());
        while (scene.recentConversation.size() > 10) {
            scene.recentConversation.remove(0);
        }
        int nextReplyDelayTicks = replyDelayTicks(pending.reply());
        scene.nextReplyTick = gameTime(server) + nextReplyDelayTicks;
        clearReplyBody(scene, pending.request().playerId());
        long deliveredMs = System.currentTimeMillis();
        AlexHorrorMod.LOGGER.info("{} reply delivered latency copied={} addressed={} source={} totalMs={} generatedToDeliveredTicks={} typingDelayTicks={} fallback={}",
                TEMP_DIAG, scene.copiedName, addressed.m_6302_(), pending.request().source(),
                Math.max(0L, deliveredMs - pending.request().queuedAtMs()),
                Math.max(0L, gameTime(server) - pending.generatedTick()),
                pending.typingDelayTicks(), pending.usedFallback());
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply delivered copied={} addressed={} fallback={} typingDelayTicks={} nextReplyInTicks={} reply='{}'",
                scene.copiedName, addressed.m_6302_(), pending.usedFallback(), pending.typingDelayTicks(), nextReplyDelayTicks, shortText(pending.reply()));
    }

    private static void deliverReply(Scene scene, ServerPlayer addressed, String reply) {
        // A copied player who is actually online can only whisper, since a public line would show two of them.
        if (onlinePlayer(scene.server, scene.copiedId) != null) {
            addressed.m_213846_(Component.m_237113_(scene.copiedName + " whispers to you: " + reply).m_130940_(ChatFormatting.GRAY));
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayedTell] {} -> {}: {}", scene.copiedName, addressed.m_6302_(), reply);
            return;
        }
        // Otherwise the line is sent through the player list to everyone in the plain <name>
        // message format, which matches how player chat looks.
        Component line = Component.m_237113_("<" + scene.copiedName + "> " + reply);
        scene.server.m_6846_().m_240416_(line, false);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayedChat] <{}> {}", scene.copiedName, reply);
    }

    /**
     * Answers a short prompt with a stored clip of the copied player instead of text, when the
     * scene has enough clips. It needs the addressed player within 10 blocks, a relevant clip and
     * a successful playback; any miss falls through to a generated text reply. Both the cooldown
     * and the voice body language last the clip length in ticks plus 12, and at least 20. Example:
     * a 1.5 s clip gives 30 + 12 = 42 ticks.
     */
    private static boolean tryVoiceOnlyReply(MinecraftServer server, Scene scene, ServerPlayer addressed, ReplyRequest request) {
        if (!scene.voicePlaybackEnabled || !isVoiceOnlyPrompt(request.message())) {
            return false;
        }
        if (!isNearEntity(addressed, scene, 10.0)) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] voice-only skipped copied={} addressed={} reason=not_local prompt='{}'",
                    scene.copiedName, addressed.m_6302_(), shortText(request.message()));
            return false;
        }
        VoiceClipStore.VoiceClip clip = VoiceClipStore.pickRelevantApprovedClip(scene.copiedId, request.message());
        if (clip == null) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] voice-only skipped copied={} addressed={} reason=no_strong_clip prompt='{}'",
                    scene.copiedName, addressed.m_6302_(), shortText(request.message()));
            return false;
        }
        ControllerResult result = VoicePlaybackService.playClipNearPlayer(addressed, clip);
        if (!result.success) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] voice-only failed copied={} addressed={} reason={} clip={} prompt='{}'",
                    scene.copiedName, addressed.m_6302_(), result.reason, clip.clipId(), shortText(request.message()));
            return false;
        }
        long durationTicks = Math.max(20L, Math.round(clip.durationSeconds() * 20.0) + 12L);
        scene.nextReplyTick = gameTime(server) + durationTicks;
        scene.lastInteractionTick = gameTime(server);
        scene.replyBodyMode = ReplyBodyMode.VOICE;
        scene.replyBodyTargetId = addressed.m_20148_();
        scene.replyBodyStartedTick = gameTime(server);
        scene.replyBodyUntilTick = gameTime(server) + durationTicks;
        // Conversation memory records a placeholder rather than the clip's words, and is trimmed
        // to 10 lines like every other entry.
        scene.recentConversation.add(scene.copiedName + ": [voice clip]");
        while (scene.recentConversation.size() > 10) {
            scene.recentConversation.remove(0);
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] voice-only delivered copied={} addressed={} clip={} durationSeconds={} nextReplyInTicks={} prompt='{}'",
                scene.copiedName, addressed.m_6302_(), clip.clipId(), String.format(Locale.ROOT, "%.2f", clip.durationSeconds()), durationTicks, shortText(request.message()));
        return true;
    }

    /**
     * Only short prompts qualify: more than 8 words or 56 characters never do. Any listed greeting
     * or command word qualifies, while a question word qualifies only in 4 words or fewer.
     * Example: 'hey come here' passes on hey, 'what was that' passes with 3 words, and 'why did
     * you leave us there' fails with 6.
     */
    private static boolean isVoiceOnlyPrompt(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return false;
        }
        String lower = prompt.toLowerCase(Locale.ROOT).trim();
        int words = lower.split("\\s+").length;
        if (words > 8 || lower.length() > 56) {
            return false;
        }
        if (lower.matches(".*\\b(hi|hey|hello|yo|sup|ok|okay|yes|yeah|yep|sure|nah|no|wait|stop|come|follow)\\b.*")) {
            return true;
        }
        return lower.matches(".*\\b(what|huh|why|where)\\b.*") && words <= 4;
    }

    /**
     * Shared gate for the natural and forced triggers. It fails fast on an invalid target, an
     * active scene, a disallowed dimension, a missing key outside debug and an empty witness
     * group. It then scores every stored player who is not a witness, restricted to one id when a
     * copy is forced.
     */
    private static CandidateResult buildCandidate(ServerPlayer target, @Nullable UUID forcedCopiedId, boolean debug) {
        if (target == null || target.m_20194_() == null) {
            return CandidateResult.fail("INVALID_TARGET");
        }
        if (activeScene != null) {
            return CandidateResult.fail("ALREADY_ACTIVE");
        }
        if (!isDimensionAllowed(target.m_284548_())) {
            return CandidateResult.fail("DIMENSION_BLOCKED");
        }
        if (!SignController.hasLlmApiKeyConfigured(target) && !debug) {
            return CandidateResult.fail("GROQ_KEY_MISSING");
        }
        List<ServerPlayer> witnesses = witnessGroup(target);
        if (witnesses.isEmpty()) {
            return CandidateResult.fail("NO_WITNESS_GROUP");
        }
        PlayerDataStorage storage = PlayerDataStorage.get(target.m_20194_().m_129783_());
        List<Candidate> candidates = new ArrayList<>();
        for (PlayerDataStorage.PlayerData data : storage.getAllPlayers()) {
            if (forcedCopiedId != null && !forcedCopiedId.equals(data.uuid)) {
                continue;
            }
            if (witnesses.stream().anyMatch(p -> p.m_20148_().equals(data.uuid))) {
                continue;
            }
            Candidate candidate = scoreCandidate(target, witnesses, data, debug);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) {
            if (debug || forcedCopiedId != null) {
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] candidate scan failed target={} forcedCopied={} debug={} witnesses={} rejected={}",
                        target.m_6302_(), forcedCopiedId, debug, witnessNames(witnesses), candidateRejectionSummary(target, witnesses, forcedCopiedId));
            }
            return CandidateResult.fail(forcedCopiedId != null ? "COPIED_PLAYER_NOT_ELIGIBLE" : "NO_ELIGIBLE_CANDIDATE");
        }
        // Prefer whoever most recently left the group, then the richest chat and voice data.
        candidates.sort(Comparator
                .comparingLong((Candidate c) -> c.recentLeaveMs() > 0L ? c.recentLeaveMs() : 0L).reversed()
                .thenComparing(Comparator.comparingInt(Candidate::communicationSamples).reversed())
                .thenComparing(Comparator.comparingInt(Candidate::approvedClipCount).reversed()));
        // Example of the ranking: a candidate seen with the group 2 minutes ago beats one seen 10
        // minutes ago even with fewer samples; equal times fall back to samples, then to clips.
        Candidate chosen = candidates.get(0);
        if (debug || forcedCopiedId != null) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] candidate selected target={} copied={} forcedCopied={} debug={} witnesses={} samples={} clips={} recentLeaveMs={} online={} candidateCount={}",
                    target.m_6302_(), chosen.data().name, forcedCopiedId, debug, witnessNames(witnesses),
                    chosen.communicationSamples(), chosen.approvedClipCount(), chosen.recentLeaveMs(), chosen.copiedOnline(), candidates.size());
        }
        return CandidateResult.ok(chosen, witnesses);
    }

    /**
     * Returns null at the first failed gate: the player is still near the group, was already
     * copied to completion, has fewer than 15 samples, or was not near any witness in the last 30
     * minutes. debug lifts only the last three gates. copiedOnline is recorded for start's fake
     * join decision.
     */
    @Nullable
    private static Candidate scoreCandidate(ServerPlayer target, List<ServerPlayer> witnesses, PlayerDataStorage.PlayerData data, boolean debug) {
        MinecraftServer server = target.m_20194_();
        if (server == null) {
            return null;
        }
        if (!isAbsentFromGroup(server, witnesses, data.uuid)) {
            return null;
        }
        if (SESSION_COMPLETED_COPIES.contains(data.uuid) && !debug) {
            return null;
        }
        int chat = PlayerMemoryStore.getUsableMessageCount(server, data.uuid);
        int voiceText = VoiceTranscriptMemoryStore.getContextEligibleTranscriptCount(server, data.uuid);
        int approvedClips = VoiceClipStore.getApprovedClipCount(data.uuid);
        int communication = chat + voiceText;
        if (communication < MIN_COMMUNICATION_SAMPLES && !debug) {
            return null;
        }
        long recentLeave = mostRecentProximityToWitness(witnesses, data.uuid);
        // mostRecentProximityToWitness returns -1 when no sighting is fresh, so a debug candidate
        // may carry -1; the ranking treats any value of 0 or less as 0.
        if (recentLeave <= 0L && !debug) {
            return null;
        }
        return new Candidate(data, communication, approvedClips, recentLeave, onlinePlayer(server, data.uuid) != null);
    }

    /**
     * Explains a rejection for debug output by re-running the non-debug gates in order and naming
     * the first that fails; eligible_unknown means none of these gates failed.
     */
    private static String failureReasonForCandidate(ServerPlayer target, List<ServerPlayer> witnesses, PlayerDataStorage.PlayerData data) {
        MinecraftServer server = target.m_20194_();
        if (server == null) {
            return "no_server";
        }
        if (witnesses.stream().anyMatch(p -> p.m_20148_().equals(data.uuid))) {
            return "in_witness_group";
        }
        if (!isAbsentFromGroup(server, witnesses, data.uuid)) {
            return "not_absent";
        }
        int samples = PlayerMemoryStore.getUsableMessageCount(server, data.uuid)
                + VoiceTranscriptMemoryStore.getContextEligibleTranscriptCount(server, data.uuid);
        if (samples < MIN_COMMUNICATION_SAMPLES) {
            return "thin_data=" + samples + "/" + MIN_COMMUNICATION_SAMPLES;
        }
        long recentLeave = mostRecentProximityToWitness(witnesses, data.uuid);
        if (recentLeave <= 0L) {
            return "not_recently_with_group";
        }
        return "eligible_unknown";
    }

    /**
     * Throttled gate log for canTrigger. A line is written when the target, success flag or reason
     * changes, or once 600 ticks have passed since the last line. A blocked result recomputes the
     * witness group so that each stored player's rejection can be listed.
     */
    private static void logNaturalGate(ServerPlayer target, CandidateResult result) {
        if (target == null || target.m_20194_() == null || result == null) {
            return;
        }
        long now = gameTime(target.m_20194_());
        String signature = target.m_20148_() + ":" + result.success() + ":" + result.reason();
        if (signature.equals(lastNaturalGateLogSignature) && now - lastNaturalGateLogTick < NATURAL_GATE_LOG_INTERVAL_TICKS) {
            return;
        }
        lastNaturalGateLogTick = now;
        lastNaturalGateLogSignature = signature;
        if (result.success()) {
            Candidate candidate = result.candidate();
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayedGate] eligible target={} copied={} witnesses={} samples={} clips={} recentLeaveMs={} copiedOnline={}",
                    target.m_6302_(),
                    candidate == null ? "unknown" : candidate.data().name,
                    witnessNames(result.witnesses()),
                    candidate == null ? -1 : candidate.communicationSamples(),
                    candidate == null ? -1 : candidate.approvedClipCount(),
                    candidate == null ? -1L : candidate.recentLeaveMs(),
                    candidate != null && candidate.copiedOnline());
            return;
        }
        List<ServerPlayer> witnesses = target.m_20194_() == null ? List.of() : witnessGroup(target);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayedGate] blocked target={} reason={} playerCount={} dimension={} witnesses={} rejected={}",
                target.m_6302_(),
                result.reason(),
                target.m_20194_().m_7416_(),
                target.m_9236_().m_46472_().m_135782_(),
                witnessNames(witnesses),
                witnesses.isEmpty() ? "no_witness_group" : candidateRejectionSummary(target, witnesses, null));
    }

    private static void logForceFailure(@Nullable ServerPlayer target, @Nullable ServerPlayer copiedPlayer, String reason) {
        AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] force failed target={} copied={} reason={}",
                targetName(target), targetName(copiedPlayer), reason);
    }

    /**
     * Details at most 8 players but counts every one inspected. Example: inspected=20 with 8
     * entries means 12 players were counted but not described.
     */
    private static String candidateRejectionSummary(ServerPlayer target, List<ServerPlayer> witnesses, @Nullable UUID forcedCopiedId) {
        if (target == null || target.m_20194_() == null) {
            return "invalid_target";
        }
        PlayerDataStorage storage = PlayerDataStorage.get(target.m_20194_().m_129783_());
        List<String> entries = new ArrayList<>();
        int inspected = 0;
        for (PlayerDataStorage.PlayerData data : storage.getAllPlayers()) {
            if (forcedCopiedId != null && !forcedCopiedId.equals(data.uuid)) {
                continue;
            }
            inspected++;
            if (entries.size() >= 8) {
                continue;
            }
            int chat = PlayerMemoryStore.getUsableMessageCount(target.m_20194_(), data.uuid);
            int voiceText = VoiceTranscriptMemoryStore.getContextEligibleTranscriptCount(target.m_20194_(), data.uuid);
            int clips = VoiceClipStore.getApprovedClipCount(data.uuid);
            String reason = failureReasonForCandidate(target, witnesses, data);
            entries.add(data.name + "[" + reason + ",chat=" + chat + ",voiceText=" + voiceText + ",clips=" + clips + "]");
        }
        return "inspected=" + inspected + " " + (entries.isEmpty() ? "none" : String.join("; ", entries));
    }

    /**
     * Common path for live, approved and simulated transcripts. Staleness is checked before the
     * speaker, so even a known speaker is rejected when the speech ended over 4 s ago. With a
     * scene active, every outcome raises exactly one of the accepted, rejected or dropped counters
     * and sets lastLiveVoiceDecision for status.
     */
    private static String submitLiveVoiceTranscript(@Nullable ServerPlayer speaker, String text, boolean finalTranscript, long speechEndedAtMs, String source) {
        if (activeScene == null) {
            return "rejected_no_active_scene";
        }
        Scene scene = activeScene;
        long ageMs = Math.max(0L, System.currentTimeMillis() - speechEndedAtMs);
        if (ageMs > LIVE_VOICE_STALE_MS) {
            scene.liveVoiceRejected++;
            scene.lastLiveVoiceDecision = "rejected_stale ageMs=" + ageMs + " source=" + source;
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoice] rejected reason=rejected_stale copied={} speaker={} ageMs={} source={} text='{}'",
                    scene.copiedName, targetName(speaker), ageMs, source, shortText(text));
            return "rejected_stale";
        }
        if (speaker == null) {
            scene.liveVoiceRejected++;
            scene.lastLiveVoiceDecision = "rejected_speaker_missing source=" + source;
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoice] rejected reason=rejected_speaker_missing copied={} source={} text='{}'",
                    scene.copiedName, source, shortText(text));
            return "rejected_speaker_missing";
        }
        LiveVoiceDecision decision = evaluateAddressIntent(speaker, text, scene, finalTranscript);
        if (!decision.accepted()) {
            scene.liveVoiceRejected++;
            scene.lastLiveVoiceDecision = decision.reason() + " speaker=" + speaker.m_6302_() + " score=" + decision.score();
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoice] rejected reason={} copied={} speaker={} score={} final={} source={} text='{}'",
                    decision.reason(), scene.copiedName, speaker.m_6302_(), decision.score(), finalTranscript, source, shortText(text));
            return decision.reason();
        }
        // The inputs were already checked above, so queueReply can only refuse here when the queue
        // is full and nothing of lower priority can be dropped.
        boolean queued = queueReply(scene, speaker, text, false, source, decision.score(), speechEndedAtMs);
        if (queued) {
            scene.liveVoiceAccepted++;
            scene.lastLiveVoiceDecision = decision.reason() + " speaker=" + speaker.m_6302_() + " score=" + decision.score();
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoice] accepted reason={} copied={} speaker={} score={} final={} source={} text='{}'",
                    decision.reason(), scene.copiedName, speaker.m_6302_(), decision.score(), finalTranscript, source, shortText(text));
            return decision.reason();
        }
        scene.liveVoiceDropped++;
        scene.lastLiveVoiceDecision = "dropped_queue_full speaker=" + speaker.m_6302_() + " score=" + decision.score();
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoice] dropped reason=dropped_queue_full copied={} speaker={} score={} source={} text='{}'",
                scene.copiedName, speaker.m_6302_(), decision.score(), source, shortText(text));
        return "dropped_queue_full";
    }

    /**
     * Controller-made replies take their priority from the addressee's address score, scored as a
     * final line; without a server player the priority is 0.
     */
    private static boolean queueReply(Scene scene, @Nullable Player player, String message, boolean forcedWrong) {
        int priority = player instanceof ServerPlayer serverPlayer
                ? evaluateAddressIntent(serverPlayer, message, scene, true).score()
                : 0;
        return queueReply(scene, player, message, forcedWrong, "controller", priority);
    }

    private static boolean queueReply(Scene scene, @Nullable Player player, String message, boolean forcedWrong, String source, int priority) {
        // A speech end of 0 marks a request that did not come from voice; latency logs print -1
        // for it.
        return queueReply(scene, player, message, forcedWrong, source, priority, 0L);
    }

    /**
     * Validates the input, makes room, then records the prompt. Pressure and conversation memory
     * change only once the request is sure to fit. The earliest reply tick adds promptDelayTicks
     * to the current tick, so chat prompts wait 30 to 90 ticks and voice prompts 8 to 36.
     */
    private static boolean queueReply(Scene scene, @Nullable Player player, String message, boolean forcedWrong, String source, int priority, long speechEndedAtMs) {
        if (scene == null || player == null || message == null || message.isBlank()) {
            if (scene != null) {
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply not queued copied={} reason=invalid_input player={} messageBlank={}",
                        scene.copiedName, playerName(player), message == null || message.isBlank());
            }
            return false;
        }
        if (scene.replies.size() >= MAX_REPLY_QUEUE) {
            if (!dropLowerPriorityReply(scene, priority)) {
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply not queued copied={} reason=queue_full player={} queued={} prompt='{}'",
                        scene.copiedName, playerName(player), scene.replies.size(), shortText(message));
                return false;
            }
        }
        scene.pressure += pressureFrom(message);
        scene.recentConversation.add(player.m_6302_() + ": " + message.trim());
        while (scene.recentConversation.size() > 10) {
            scene.recentConversation.remove(0);
        }
        String trimmed = message.trim();
        long now = gameTime(scene.server);
        long queuedAtMs = System.currentTimeMillis();
        long earliestReplyTick = now + promptDelayTicks(trimmed, source);
        addReplyByPriority(scene, new ReplyRequest(player.m_20148_(), trimmed, forcedWrong, now, queuedAtMs, speechEndedAtMs, earliestReplyTick, priority, source));
        AlexHorrorMod.LOGGER.info("{} reply queued copied={} player={} source={} priority={} queued={} promptDelayTicks={} speechAgeMs={} replyBody={} inFlight={} prompt='{}'",
                TEMP_DIAG, scene.copiedName, player.m_6302_(), source, priority, scene.replies.size(),
                earliestReplyTick - now,
                speechEndedAtMs > 0L ? Math.max(0L, queuedAtMs - speechEndedAtMs) : -1L,
                scene.replyBodyMode, scene.replyInFlight, shortText(message));
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply queued copied={} player={} forcedWrong={} source={} priority={} pressure={} queued={} dueInTicks={} prompt='{}'",
                scene.copiedName, player.m_6302_(), forcedWrong, source, priority, scene.pressure, scene.replies.size(), earliestReplyTick - now, shortText(message));
        return true;
    }

    /**
     * Finds the lowest priority, breaking ties by the oldest queued tick, and removes it only if
     * the incoming priority is strictly higher. Example: with queued priorities 40, 55, 55, 70 and
     * 90, an incoming 40 drops nothing and is refused, while an incoming 60 removes the 40.
     */
    private static boolean dropLowerPriorityReply(Scene scene, int incomingPriority) {
        ReplyRequest lowest = null;
        for (ReplyRequest request : scene.replies) {
            if (lowest == null || request.priority() < lowest.priority()
                    || (request.priority() == lowest.priority() && request.queuedTick() < lowest.queuedTick())) {
                lowest = request;
            }
        }
        if (lowest != null && incomingPriority > lowest.priority()) {
            scene.replies.remove(lowest);
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply dropped copied={} reason=lower_priority_replaced droppedPriority={} incomingPriority={} prompt='{}'",
                    scene.copiedName, lowest.priority(), incomingPriority, shortText(lowest.message()));
            return true;
        }
        return false;
    }

    /**
     * Keeps the deque sorted by priority descending, then by queued tick ascending, by rebuilding
     * it on each insert. List.sort is stable, so a new request goes behind older ones with the
     * same priority and tick. poll therefore always takes the highest priority next.
     */
    private static void addReplyByPriority(Scene scene, ReplyRequest request) {
        if (scene.replies.isEmpty()) {
            scene.replies.add(request);
            return;
        }
        List<ReplyRequest> ordered = new ArrayList<>(scene.replies);
        ordered.add(request);
        ordered.sort((a, b) -> {
            if (a.priority() != b.priority()) {
                return Integer.compare(b.priority(), a.priority());
            }
            return Long.compare(a.queuedTick(), b.queuedTick());
        });
        scene.replies.clear();
        scene.replies.addAll(ordered);
    }

    /**
     * Adds 2 for any accusation word, 2 for any absence word and 1 for either of two name words,
     * all matched as substrings, so one message adds at most 5. Example: 'are you real? where did
     * you go' adds 4.
     */
    private static int pressureFrom(String raw) {
        String text = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        int pressure = 0;
        if (text.contains("real") || text.contains("actually you") || text.contains("fake")) {
            pressure += 2;
        }
        if (text.contains("where") || text.contains("left") || text.contains("offline") || text.contains("logged")) {
            pressure += 2;
        }
        if (text.contains("alex") || text.contains("herobree")) {
            pressure++;
        }
        return pressure;
    }

    private static boolean isAddressingScene(ServerPlayer player, String message, Scene scene) {
        return evaluateAddressIntent(player, message, scene, true).accepted();
    }

    /**
     * Scores whether a line is meant for the copy. Hard rejections: no context, blank text, a
     * speaker failing the state check, the real copied player, a missing entity, another
     * dimension, or more than 7 blocks away. Distance adds 35 up to 3 blocks, 24 up to 6, else 8;
     * a gaze dot of 0.92, 0.82 or 0.70 adds 35, 24 or 12. The copied name adds 35, a
     * direct-address word 26, a greeting 12 and a final transcript 8, while a lone filler word
     * subtracts 10.
     */
    private static LiveVoiceDecision evaluateAddressIntent(@Nullable ServerPlayer player, String message, @Nullable Scene scene, boolean finalTranscript) {
        if (player == null || scene == null) {
            return LiveVoiceDecision.reject("rejected_invalid_context", 0);
        }
        if (message == null || message.isBlank()) {
            return LiveVoiceDecision.reject("rejected_blank", 0);
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return LiveVoiceDecision.reject("rejected_invalid_speaker", 0);
        }
        if (player.m_20148_().equals(scene.copiedId) && !scene.debugSelfCopy) {
            return LiveVoiceDecision.reject("rejected_copied_player", 0);
        }
        FakePlayerEntity entity = sceneEntity(scene);
        if (entity == null) {
            return LiveVoiceDecision.reject("rejected_entity_missing", 0);
        }
        if (!player.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_())) {
            return LiveVoiceDecision.reject("rejected_wrong_dimension", 0);
        }
        double distance = player.m_20270_(entity);
        if (distance > 7.0) {
            return LiveVoiceDecision.reject("rejected_not_near", 0);
        }
        String lower = message.toLowerCase(Locale.ROOT).trim();
        boolean name = lower.contains(scene.copiedName.toLowerCase(Locale.ROOT));
        boolean direct = hasDirectAddressWord(lower);
        boolean greeting = lower.matches(".*\\b(hi|hey|hello|yo|sup)\\b.*");
        // Matches only when the whole line is a single filler word with optional trailing
        // punctuation, such as 'huh?'.
        boolean vague = lower.matches("\\s*(what|huh|hm|hmm|bro|wait)\\s*[?.!]*\\s*");
        double gaze = gazeDot(player, entity);
        int score = 0;
        if (distance <= 3.0) {
            score += 35;
        } else if (distance <= 6.0) {
            score += 24;
        } else {
            score += 8;
        }
        if (gaze >= 0.92) {
            score += 35;
        } else if (gaze >= 0.82) {
            score += 24;
        } else if (gaze >= 0.70) {
            score += 12;
        }
        if (name) {
            score += 35;
        }
        if (direct) {
            score += 26;
        }
        if (greeting) {
            score += 12;
        }
        if (finalTranscript) {
            score += 8;
        }
        if (vague) {
            score -= 10;
        }
        // The acceptance rules are tried in order and the first match names the reason; the score
        // alone accepts at 72. Example: 5 blocks away, gaze 0.5, final 'you there?' scores 24 + 26
        // + 8 = 58, which meets the direct rule. Example: 2.5 blocks away, gaze 0.95, final 'hey'
        // scores 90 and passes the greeting rule.
        if (name && distance <= 6.0) {
            return LiveVoiceDecision.accept("accepted_name", score);
        }
        if (direct && distance <= 6.0 && (gaze >= 0.70 || score >= 58)) {
            return LiveVoiceDecision.accept("accepted_direct_gaze", score);
        }
        if (greeting && distance <= 4.5 && gaze >= 0.82) {
            return LiveVoiceDecision.accept("accepted_greeting_gaze", score);
        }
        if (vague && distance <= 3.0 && gaze >= 0.92) {
            return LiveVoiceDecision.accept("accepted_vague_close_gaze", score);
        }
        if (score >= 72) {
            return LiveVoiceDecision.accept("accepted_intent_score", score);
        }
        return LiveVoiceDecision.reject("rejected_no_address_intent", score);
    }

    /**
     * Whole-word match on second-person and command words, on text that is already lower-cased.
     * Example: 'where u at' matches on where and u, while 'yourself' does not, because the word
     * boundary needs the listed word to end there.
     */
    static boolean hasDirectAddressWord(String lower) {
        if (lower == null) {
            return false;
        }
        return lower.matches(".*\\b(you|u|your|ur|yours|where|why|come|follow|stop|look|talk|speak|whisper|private)\\b.*");
    }

    /** Dot product of the player's look vector and the direction to the entity's middle; 1.0 means looking straight at it. */
    private static double gazeDot(ServerPlayer player, FakePlayerEntity entity) {
        Vec3 toEntity = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0).m_82546_(player.m_146892_());
        // A player whose eyes sit at the entity's midpoint has no direction to measure, so this
        // counts as looking straight at it.
        if (toEntity.m_82556_() <= 0.000001) {
            return 1.0;
        }
        return player.m_20154_().m_82541_().m_82526_(toEntity.m_82541_());
    }

    /**
     * True once the scene passes 19200 ticks, after 9600 idle ticks once it is older than 4800, or
     * when the nearest same-dimension witness is over 160 blocks away. With no witness in this
     * dimension it returns false while any witness stands in an allowed dimension, leaving the
     * restage to tickEntity.
     */
    private static boolean shouldExpireOrFlee(FakePlayerEntity entity, Scene scene, long now) {
        if (now - scene.startedTick > MAX_SCENE_TICKS) {
            return true;
        }
        if (now - scene.lastInteractionTick > UNINTERESTED_TICKS && now - scene.startedTick > NORMAL_MIN_TICKS) {
            return true;
        }
        ServerPlayer focus = nearestWitness(entity, scene);
        if (focus == null && firstRestageWitness(scene) != null) {
            return false;
        }
        return focus == null || focus.m_20270_(entity) > FAR_EXPIRY_DISTANCE;
    }

    /**
     * Idempotent: a scene that is already fleeing or vanishing is left alone. Pathing starts at
     * once when a flee target is found; tickFlee keeps retrying while the target is null.
     */
    private static void beginFlee(Scene scene, FakePlayerEntity entity) {
        if (scene.phase == Phase.FLEEING || scene.phase == Phase.VANISHING) {
            return;
        }
        scene.phase = Phase.FLEEING;
        scene.fleeTarget = findFleeTarget(entity);
        scene.lastInteractionTick = entity.m_9236_().m_46467_();
        entity.m_6858_(true);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] flee started copied={} entityPos={} fleeTarget={} witnesses={} pressure={}",
                scene.copiedName, posString(entity.m_20183_()), posString(scene.fleeTarget), witnessNames(witnesses(scene)), scene.pressure);
        if (scene.fleeTarget != null) {
            entity.m_21573_().m_26519_(scene.fleeTarget.m_123341_() + 0.5, scene.fleeTarget.m_123342_(), scene.fleeTarget.m_123343_() + 0.5, 1.25);
        }
    }

    /**
     * Called when the real copied player shows up away from the group. It forces pressure to at
     * least 6, which also pushes fallback replies into the wrong tone, and queues the 'dont look
     * at tab' line at priority 90, once per scene.
     */
    private static void beginOnlineContradiction(Scene scene, FakePlayerEntity entity, String reason) {
        if (scene.phase == Phase.NORMAL) {
            scene.phase = Phase.WRONG;
        }
        scene.pressure = Math.max(scene.pressure, 6);
        if (!scene.onlineContradictionAnnounced) {
            scene.onlineContradictionAnnounced = true;
            ServerPlayer anchor = nearestWitness(entity, scene);
            if (anchor != null) {
                queueReply(scene, anchor, "dont look at tab", true, reason, 90);
            }
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] online contradiction copied={} reason={} phase={} pressure={} announced={}",
                scene.copiedName, reason, scene.phase, scene.pressure, scene.onlineContradictionAnnounced);
    }

    /**
     * Each flee tick may hand over to escape mining, retargets when the target is missing or
     * navigation reports done, and ends the scene as complete once the nearest witness is gone,
     * more than 80 blocks away or without line of sight.
     */
    private static void tickFlee(FakePlayerEntity entity, Scene scene) {
        long now = entity.m_9236_().m_46467_();
        ServerPlayer nearest = nearestWitness(entity, scene);
        if (maybeBeginEscapeMining(entity, scene, nearest, now, true)) {
            return;
        }
        if (scene.fleeTarget == null || entity.m_21573_().m_26571_()) {
            scene.fleeTarget = findFleeTarget(entity);
            // A found target is always logged, while repeated failures are logged only every 40
            // ticks.
            if (scene.fleeTarget != null || now - scene.lastFleeRetargetLogTick >= 40L) {
                scene.lastFleeRetargetLogTick = now;
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] flee retarget copied={} entityPos={} fleeTarget={}",
                        scene.copiedName, posString(entity.m_20183_()), posString(scene.fleeTarget));
            }
            if (scene.fleeTarget != null) {
                entity.m_21573_().m_26519_(scene.fleeTarget.m_123341_() + 0.5, scene.fleeTarget.m_123342_(), scene.fleeTarget.m_123343_() + 0.5, 1.25);
            }
        }
        // The flight ends once nobody can see the copy any more.
        if (nearest == null || nearest.m_20270_(entity) > 80.0 || !nearest.m_142582_(entity)) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] flee complete copied={} reason={} nearest={} distance={}",
                    scene.copiedName,
                    nearest == null ? "no_nearest_witness" : !nearest.m_142582_(entity) ? "line_of_sight_broken" : "distance",
                    targetName(nearest),
                    nearest == null ? -1.0 : nearest.m_20270_(entity));
            cleanup(scene, "fled", true);
            return;
        }
        lookNaturally(entity, nearest);
    }

    /**
     * Decides each tick whether the copy mines its way out. Nothing happens during the cooldown or
     * while an attempt is running. It returns true when it takes the tick: on starting a dig-out
     * pause, while paused, or when mining begins. Triggers are the dig-out rule in shouldDigOut,
     * being boxed in with no free standing space beside it, and 35 ticks without movement while
     * movement is blocked.
     */
    private static boolean maybeBeginEscapeMining(
            FakePlayerEntity entity,
            Scene scene,
            @Nullable ServerPlayer focus,
            long now,
            boolean fleeing
    ) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (now < scene.escapeCooldownUntilTick) {
            return false;
        }
        // escapeStartedTick is nonzero only while an attempt runs; finishEscapeMining and
        // clearEscapeMiningOverlay set it back to 0.
        if (scene.escapeStartedTick > 0L) {
            return false;
        }

        EscapePlan plan = findEscapePlan(level, entity, scene, focus, fleeing);
        // boxedIn needs a mining plan, so a copy enclosed only by blocks it may not mine never
        // counts as boxed in.
        boolean boxedIn = plan != null && !hasAdjacentStandingSpace(level, entity.m_20183_());
        // Blocked means a horizontal collision or, during flight, a missing flee target or
        // finished navigation.
        boolean movementBlocked = entity.f_19862_
                || fleeing && (scene.fleeTarget == null || entity.m_21573_().m_26571_());
        boolean digOutComplete = scene.escapeDigOutActive && isDigOutComplete(level, entity, focus);

        // A finished dig-out resets the stuck state and ends this tick's check without mining.
        if (digOutComplete) {
            scene.escapeDigOutActive = false;
            scene.escapeDigOutPauseUntilTick = 0L;
            scene.escapeStuckTicks = 0;
            scene.lastEscapeCheckPos = entity.m_20182_();
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] escape dig-out complete copied={} pos={} focus={} distance={}",
                    scene.copiedName, posString(entity.m_20183_()), targetName(focus), focus == null ? -1.0 : entity.m_20270_(focus));
            return false;
        }

        if (now - scene.lastTempEscapeLogTick >= 40L) {
            scene.lastTempEscapeLogTick = now;
            AlexHorrorMod.LOGGER.info("{} escape gate copied={} phase={} fleeing={} pos={} focus={} planBlock={} planStep={} boxedIn={} movementBlocked={} digOutActive={} belowFocus={} pauseLeft={} horizontalCollision={} navDone={} fleeTarget={} stuckTicks={} cooldownLeft={} adjacentOpen={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    scene.phase,
                    fleeing,
                    posString(entity.m_20183_()),
                    targetName(focus),
                    plan == null ? "null" : posString(plan.blockToMine()),
                    plan == null ? "null" : posString(plan.stepTarget()),
                    boxedIn,
                    movementBlocked,
                    scene.escapeDigOutActive,
                    isBelowFocus(entity, focus),
                    Math.max(0L, scene.escapeDigOutPauseUntilTick - now),
                    entity.f_19862_,
                    entity.m_21573_().m_26571_(),
                    posString(scene.fleeTarget),
                    scene.escapeStuckTicks,
                    Math.max(0L, scene.escapeCooldownUntilTick - now),
                    hasAdjacentStandingSpace(level, entity.m_20183_()));
        }

        if (plan != null && shouldDigOut(level, entity, scene, focus, boxedIn, movementBlocked, fleeing)) {
            // Stand still for a moment before the first block, then keep mining until dug out.
            if (!scene.escapeDigOutActive) {
                scene.escapeDigOutActive = true;
                scene.escapeDigOutPauseUntilTick = now + ESCAPE_DIG_OUT_INITIAL_PAUSE_TICKS;
                scene.escapeStuckTicks = ESCAPE_STUCK_TICKS;
                stopControlledMovement(entity);
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] escape dig-out pause started copied={} pos={} focus={} pauseTicks={} block={} stepTarget={}",
                        scene.copiedName,
                        posString(entity.m_20183_()),
                        targetName(focus),
                        ESCAPE_DIG_OUT_INITIAL_PAUSE_TICKS,
                        posString(plan.blockToMine()),
                        posString(plan.stepTarget()));
                return true;
            }

            if (scene.escapeDigOutPauseUntilTick > now) {
                stopControlledMovement(entity);
                if (now - scene.lastTempEscapeWaitLogTick >= 20L) {
                    scene.lastTempEscapeWaitLogTick = now;
                    AlexHorrorMod.LOGGER.info("{} escape dig-out paused copied={} pos={} focus={} pauseLeft={} block={} stepTarget={}",
                            TEMP_DIAG,
                            scene.copiedName,
                            posString(entity.m_20183_()),
                            targetName(focus),
                            scene.escapeDigOutPauseUntilTick - now,
                            posString(plan.blockToMine()),
                            posString(plan.stepTarget()));
                }
                return true;
            }

            // The pause is over, so mining begins. If the start fails, escapeDigOutActive stays
            // set, so the next tick tries again without another pause.
            scene.escapeDigOutPauseUntilTick = 0L;
            scene.escapeStuckTicks = ESCAPE_STUCK_TICKS;
            return beginEscapeMining(level, entity, scene, plan, now, fleeing ? Phase.FLEEING : scene.phase);
        }

        // Free to move and not boxed in, so stuck tracking restarts from the current position.
        if (!boxedIn && !movementBlocked) {
            scene.escapeStuckTicks = 0;
            scene.lastEscapeCheckPos = entity.m_20182_();
            return false;
        }

        if (boxedIn && plan != null) {
            scene.escapeStuckTicks = ESCAPE_STUCK_TICKS;
            return beginEscapeMining(level, entity, scene, plan, now, fleeing ? Phase.FLEEING : scene.phase);
        }

        // Moving more than 0.05 blocks (a squared distance of 0.0025) since the last check resets
        // the counter; otherwise it grows by one per tick until it reaches 35.
        Vec3 current = entity.m_20182_();
        if (scene.lastEscapeCheckPos == null || current.m_82557_(scene.lastEscapeCheckPos) > 0.0025) {
            scene.lastEscapeCheckPos = current;
            scene.escapeStuckTicks = boxedIn ? Math.max(scene.escapeStuckTicks, ESCAPE_STUCK_TICKS) : 0;
        } else {
            scene.escapeStuckTicks++;
        }

        if (scene.escapeStuckTicks >= ESCAPE_STUCK_TICKS && plan != null) {
            return beginEscapeMining(level, entity, scene, plan, now, fleeing ? Phase.FLEEING : scene.phase);
        }
        if (now - scene.lastTempEscapeWaitLogTick >= 40L) {
            scene.lastTempEscapeWaitLogTick = now;
            AlexHorrorMod.LOGGER.info("{} escape waiting copied={} reason={} stuckTicks={} required={} planPresent={} movedSqr={} pos={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    plan == null ? "no_plan" : "not_stuck_long_enough",
                    scene.escapeStuckTicks,
                    ESCAPE_STUCK_TICKS,
                    plan != null,
                    scene.lastEscapeCheckPos == null ? -1.0 : entity.m_20182_().m_82557_(scene.lastEscapeCheckPos),
                    posString(entity.m_20183_()));
        }
        return false;
    }

    /**
     * An active dig-out continues until isDigOutComplete. Otherwise one starts when boxed in or
     * blocked, or, outside flight, when the focus stands at least 2 blocks higher.
     */
    private static boolean shouldDigOut(
            ServerLevel level,
            FakePlayerEntity entity,
            Scene scene,
            @Nullable ServerPlayer focus,
            boolean boxedIn,
            boolean movementBlocked,
            boolean fleeing
    ) {
        if (scene.escapeDigOutActive) {
            return !isDigOutComplete(level, entity, focus);
        }
        if (boxedIn || movementBlocked) {
            return true;
        }
        return !fleeing && isBelowFocus(entity, focus);
    }

    /**
     * Compares block heights only. Example: the copy at y 60 and the focus at y 62 gives true; at
     * y 61 it gives false.
     */
    private static boolean isBelowFocus(FakePlayerEntity entity, @Nullable ServerPlayer focus) {
        return focus != null
                && focus.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_())
                && focus.m_20183_().m_123342_() - entity.m_20183_().m_123342_() >= 2;
    }

    /**
     * With a focus in the same dimension, the dig-out is done when the copy is at most 1 block
     * below it and has a free standing space beside it. Without one, the copy's block must also
     * pass the level check m_45527_.
     */
    private static boolean isDigOutComplete(ServerLevel level, FakePlayerEntity entity, @Nullable ServerPlayer focus) {
        if (focus == null || !focus.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_())) {
            return hasAdjacentStandingSpace(level, entity.m_20183_()) && level.m_45527_(entity.m_20183_());
        }
        return focus.m_20183_().m_123342_() - entity.m_20183_().m_123342_() <= 1
                && hasAdjacentStandingSpace(level, entity.m_20183_());
    }

    /**
     * Starts one attempt after a Forge fake player confirms the block may be interacted with. The
     * scene stores the phase to return to, copies of the current main hand and the chosen tool,
     * and a 40-tick cooldown, and raises pressure to at least 2. The tool goes into the copy's
     * main hand and its motion is zeroed.
     */
    private static boolean beginEscapeMining(
            ServerLevel level,
            FakePlayerEntity entity,
            Scene scene,
            EscapePlan plan,
            long now,
            Phase returnPhase
    ) {
        BlockState state = level.m_8055_(plan.blockToMine);
        ItemStack miningTool = chooseEscapeMiningTool(entity, state);
        FakePlayer miner = getMiningLogicPlayer(level, entity, miningTool);
        if (miner == null) {
            AlexHorrorMod.LOGGER.info("{} escape begin refused copied={} reason=no_mining_logic_player block={} stepTarget={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    posString(plan.blockToMine()),
                    posString(plan.stepTarget()));
            return false;
        }
        if (!level.m_7966_(miner, plan.blockToMine)) {
            AlexHorrorMod.LOGGER.info("{} escape begin refused copied={} reason=may_interact_false block={} stepTarget={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    posString(plan.blockToMine()),
                    posString(plan.stepTarget()));
            return false;
        }

        scene.phase = Phase.ESCAPING;
        // A return phase of ESCAPING is mapped to WRONG, so finishing an attempt always lands in a
        // phase with its own handling.
        scene.escapeReturnPhase = returnPhase == Phase.ESCAPING ? Phase.WRONG : returnPhase;
        scene.escapeStartedTick = now;
        scene.escapeTargetBlock = plan.blockToMine;
        scene.escapeStepTarget = plan.stepTarget;
        scene.escapeProgress = 0.0F;
        scene.escapeTicks = 0;
        scene.escapeCrackStage = -1;
        scene.escapeHitSoundTicks = 0;
        // Copies are stored so that the original main-hand item can be restored later by
        // finishEscapeMining or clearEscapeMiningOverlay.
        scene.escapePreviousMainHand = entity.m_21205_().m_41777_();
        scene.escapeMiningTool = miningTool.m_41777_();
        // Counted from the start of the attempt; a successful finish later resets it to the
        // finishing tick.
        scene.escapeCooldownUntilTick = now + ESCAPE_RECHECK_COOLDOWN_TICKS;
        scene.pressure = Math.max(scene.pressure, 2);

        entity.m_8061_(EquipmentSlot.MAINHAND, miningTool.m_41777_());
        entity.m_6858_(false);
        entity.m_21573_().m_26573_();
        entity.m_20256_(Vec3.f_82478_);

        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] escape mining started copied={} block={} stepTarget={} returnPhase={} pressure={} tool={} state={}",
                scene.copiedName,
                posString(plan.blockToMine()),
                posString(plan.stepTarget()),
                scene.escapeReturnPhase,
                scene.pressure,
                miningTool.m_41619_() ? "empty_hand" : miningTool.m_41720_(),
                state);
        return true;
    }

    /**
     * Per-tick mining. After 1500 ticks the attempt ends and flight starts; lost permission ends
     * it as a failure; a target that no longer qualifies, such as one that has already been
     * broken, ends it as a success. Otherwise progress adds the block's per-tick destroy delta for
     * the fake player, and at 1.0 the fake player breaks the block.
     */
    private static void tickEscapeMining(FakePlayerEntity entity, Scene scene) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || scene.escapeTargetBlock == null) {
            finishEscapeMining(entity, scene, false, "missing_target");
            return;
        }
        long now = level.m_46467_();
        if (now - scene.escapeStartedTick > ESCAPE_MAX_TICKS) {
            AlexHorrorMod.LOGGER.info("{} escape timeout copied={} block={} ticks={} max={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    posString(scene.escapeTargetBlock),
                    now - scene.escapeStartedTick,
                    ESCAPE_MAX_TICKS);
            finishEscapeMining(entity, scene, false, "timeout");
            beginFlee(scene, entity);
            return;
        }

        FakePlayer miner = getMiningLogicPlayer(level, entity, scene.escapeMiningTool);
        if (miner == null || !level.m_7966_(miner, scene.escapeTargetBlock)) {
            AlexHorrorMod.LOGGER.info("{} escape tick refused copied={} reason={} block={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    miner == null ? "no_miner" : "may_interact_false",
                    posString(scene.escapeTargetBlock));
            finishEscapeMining(entity, scene, false, "no_permission");
            return;
        }

        BlockState state = level.m_8055_(scene.escapeTargetBlock);
        if (!isEscapeMiningBlock(level, scene.escapeTargetBlock, state)) {
            AlexHorrorMod.LOGGER.info("{} escape target invalid copied={} block={} state={} destroySpeed={} hasBlockEntity={} fluid={} path={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    posString(scene.escapeTargetBlock),
                    state,
                    state.m_60800_(level, scene.escapeTargetBlock),
                    state.m_155947_(),
                    !state.m_60819_().m_76178_(),
                    BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_());
            // Counted as success, so the copy still walks into the step target when that space is
            // safe.
            finishEscapeMining(entity, scene, true, "already_clear");
            return;
        }

        entity.m_21573_().m_26573_();
        entity.m_6858_(false);
        entity.m_20256_(Vec3.f_82478_);
        lookAtBlock(entity, scene.escapeTargetBlock);
        scene.escapeTicks++;
        scene.escapeProgress += state.m_60625_(miner, level, scene.escapeTargetBlock);
        if (scene.escapeTicks == 1 || scene.escapeTicks % 20 == 0) {
            AlexHorrorMod.LOGGER.info("{} escape mining progress copied={} block={} ticks={} progress={} destroyDelta={} crackStage={} tool={} state={}",
                    TEMP_DIAG,
                    scene.copiedName,
                    posString(scene.escapeTargetBlock),
                    scene.escapeTicks,
                    String.format(Locale.ROOT, "%.3f", scene.escapeProgress),
                    String.format(Locale.ROOT, "%.4f", state.m_60625_(miner, level, scene.escapeTargetBlock)),
                    scene.escapeCrackStage,
                    scene.escapeMiningTool.m_41619_() ? "empty_hand" : scene.escapeMiningTool.m_41720_(),
                    state);
        }

        // The crack stage is progress times ten, clamped to 0..9, and is sent only when it
        // changes. Example: progress 0.47 gives stage 4.
        int crackStage = Mth.m_14045_((int) (scene.escapeProgress * 10.0F), 0, 9);
        if (crackStage != scene.escapeCrackStage) {
            level.m_6801_(entity.m_19879_(), scene.escapeTargetBlock, crackStage);
            scene.escapeCrackStage = crackStage;
        }
        // escapeTicks was just incremented, so swings land on mining ticks 1, 7, 13 and so on.
        if ((scene.escapeTicks - 1) % MINING_SWING_INTERVAL == 0) {
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        // The post-increment plays the hit sound on the first mining tick and every fourth after,
        // with volume and pitch scaled down from the block's sound type values.
        if ((scene.escapeHitSoundTicks++ % MINING_HIT_SOUND_INTERVAL) == 0) {
            SoundType sound = state.getSoundType(level, scene.escapeTargetBlock, miner);
            level.m_5594_(null, scene.escapeTargetBlock, sound.m_56778_(), SoundSource.BLOCKS,
                    (sound.m_56773_() + 1.0F) / 8.0F, sound.m_56774_() * 0.5F);
        }

        if (scene.escapeProgress < 1.0F) {
            return;
        }
        BlockPos brokenPos = scene.escapeTargetBlock;
        SoundType breakSound = state.getSoundType(level, brokenPos, miner);
        boolean destroyed = miner.f_8941_.m_9280_(brokenPos);
        // The crack overlay is cleared whether or not the break succeeded.
        level.m_6801_(entity.m_19879_(), brokenPos, -1);
        if (!destroyed) {
            finishEscapeMining(entity, scene, false, "destroy_failed");
            return;
        }
        level.m_5594_(null, brokenPos, breakSound.m_56775_(), SoundSource.BLOCKS,
                breakSound.m_56773_(), breakSound.m_56774_());
        level.m_5898_(null, 2001, brokenPos, Block.m_49956_(state));
        finishEscapeMining(entity, scene, true, "block_broken");
    }

    /**
     * Ends a mining attempt and restores state: clears the crack overlay, returns the saved
     * main-hand item, resets every mining field and goes back to the saved phase, or WRONG when
     * none was saved. A failure also cancels the dig-out. A success sets the cooldown to now and
     * walks the copy into the step target when it is still a safe standing space.
     */
    private static void finishEscapeMining(FakePlayerEntity entity, Scene scene, boolean success, String reason) {
        if (scene.escapeTargetBlock != null && entity.m_9236_() instanceof ServerLevel level) {
            level.m_6801_(entity.m_19879_(), scene.escapeTargetBlock, -1);
        }
        entity.m_8061_(EquipmentSlot.MAINHAND, scene.escapePreviousMainHand.m_41777_());
        BlockPos stepTarget = scene.escapeStepTarget;
        scene.escapeTargetBlock = null;
        scene.escapeStepTarget = null;
        scene.escapeProgress = 0.0F;
        scene.escapeTicks = 0;
        scene.escapeCrackStage = -1;
        scene.escapeHitSoundTicks = 0;
        scene.escapeMiningTool = ItemStack.f_41583_;
        scene.escapePreviousMainHand = ItemStack.f_41583_;
        scene.escapeStuckTicks = 0;
        scene.lastEscapeCheckPos = entity.m_20182_();
        Phase returnPhase = scene.escapeReturnPhase == null ? Phase.WRONG : scene.escapeReturnPhase;
        scene.escapeStartedTick = 0L;
        scene.escapeReturnPhase = null;
        if (!success) {
            scene.escapeDigOutActive = false;
            scene.escapeDigOutPauseUntilTick = 0L;
        }
        // Setting the cooldown to the current tick allows a new attempt on the next tick, so a
        // dig-out can break several blocks in a row.
        if (success && entity.m_9236_() instanceof ServerLevel finishedLevel) {
            scene.escapeCooldownUntilTick = finishedLevel.m_46467_();
        }
        if (success && stepTarget != null
                && entity.m_9236_() instanceof ServerLevel stepLevel
                && isSafeStandingSpace(stepLevel, stepTarget)) {
            entity.m_21573_().m_26519_(
                    stepTarget.m_123341_() + 0.5,
                    stepTarget.m_123342_(),
                    stepTarget.m_123343_() + 0.5,
                    0.95);
        }
        scene.phase = returnPhase;
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] escape mining finished copied={} success={} reason={} returnPhase={} stepTarget={}",
                scene.copiedName, success, reason, scene.phase, posString(stepTarget));
    }

    /**
     * Teardown variant used before an entity is removed. It clears the overlay, restores the main
     * hand and cancels the dig-out, but leaves the phase, stuck counter and cooldown untouched.
     */
    private static void clearEscapeMiningOverlay(FakePlayerEntity entity, Scene scene) {
        if (scene.escapeTargetBlock != null && entity.m_9236_() instanceof ServerLevel level) {
            level.m_6801_(entity.m_19879_(), scene.escapeTargetBlock, -1);
        }
        entity.m_8061_(EquipmentSlot.MAINHAND, scene.escapePreviousMainHand.m_41777_());
        scene.escapeTargetBlock = null;
        scene.escapeStepTarget = null;
        scene.escapeStartedTick = 0L;
        scene.escapeProgress = 0.0F;
        scene.escapeCrackStage = -1;
        scene.escapeMiningTool = ItemStack.f_41583_;
        scene.escapePreviousMainHand = ItemStack.f_41583_;
        scene.escapeDigOutActive = false;
        scene.escapeDigOutPauseUntilTick = 0L;
    }

    /**
     * Chases the recorded attacker, or the nearest witness if none was recorded, at speed 1.15. It
     * strikes within 2.2 blocks at most once per 20 counts of the entity's f_19797_. If the target
     * cannot be found online, the copy flees.
     */
    private static void tickDefensive(FakePlayerEntity entity, Scene scene) {
        ServerPlayer target = scene.hostileTargetId == null ? nearestWitness(entity, scene) : onlinePlayer(entity.m_20194_(), scene.hostileTargetId);
        if (target == null) {
            beginFlee(scene, entity);
            return;
        }
        entity.m_21573_().m_5624_(target, 1.15);
        lookNaturally(entity, target);
        if (entity.m_20270_(target) <= 2.2 && entity.f_19797_ - scene.lastAttackTick >= 20) {
            entity.m_6674_(InteractionHand.MAIN_HAND);
            entity.m_7327_(target);
            scene.lastAttackTick = entity.f_19797_;
        }
    }

    /**
     * Tries the preferred direction first and then three further directions derived from it; for
     * each it tries a level step, then a one-block climb. The first plan found wins, and null
     * means no neighbour offers one.
     */
    @Nullable
    private static EscapePlan findEscapePlan(ServerLevel level, FakePlayerEntity entity, Scene scene, @Nullable ServerPlayer focus, boolean fleeing) {
        BlockPos origin = entity.m_20183_();
        Direction preferred = escapeDirection(entity, scene, focus, fleeing);
        Direction[] directions = new Direction[] {
                preferred,
                preferred.m_122427_(),
                preferred.m_122428_(),
                preferred.m_122424_()
        };
        for (Direction direction : directions) {
            BlockPos feet = origin.m_121945_(direction);
            EscapePlan plan = escapePlanForStep(level, feet);
            if (plan != null) {
                return plan;
            }
            plan = escapePlanForClimb(level, origin, feet.m_7494_());
            if (plan != null) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Plans a level move into feet. A space that is already safe needs no mining. If the feet
     * block is passable, the head block above it must be minable; otherwise the feet block itself
     * is mined when minable. Both cases need ground under feet, and feet is where the copy steps
     * afterwards.
     */
    @Nullable
    private static EscapePlan escapePlanForStep(ServerLevel level, BlockPos feet) {
        if (isSafeStandingSpace(level, feet)) {
            return null;
        }
        BlockState feetState = level.m_8055_(feet);
        if (isPassableBlock(level, feet, feetState)) {
            BlockPos head = feet.m_7494_();
            BlockState headState = level.m_8055_(head);
            if (isEscapeMiningBlock(level, head, headState) && canStandOn(level, feet.m_7495_())) {
                return new EscapePlan(head, feet);
            }
            return null;
        }
        if (isEscapeMiningBlock(level, feet, feetState) && canStandOn(level, feet.m_7495_())) {
            return new EscapePlan(feet, feet);
        }
        return null;
    }

    /**
     * Plans a one-block climb onto stepTarget, the space above the neighbouring feet position. It
     * needs ground under the copy and under stepTarget. A solid stepTarget is mined when minable;
     * an open one needs its head block mined.
     */
    @Nullable
    private static EscapePlan escapePlanForClimb(ServerLevel level, BlockPos origin, BlockPos stepTarget) {
        if (!canStandOn(level, origin.m_7495_())) {
            return null;
        }
        if (!canStandOn(level, stepTarget.m_7495_())) {
            return null;
        }
        BlockState stepState = level.m_8055_(stepTarget);
        if (!isPassableBlock(level, stepTarget, stepState)) {
            if (isEscapeMiningBlock(level, stepTarget, stepState)) {
                return new EscapePlan(stepTarget, stepTarget);
            }
            return null;
        }
        BlockPos head = stepTarget.m_7494_();
        BlockState headState = level.m_8055_(head);
        if (isEscapeMiningBlock(level, head, headState)) {
            return new EscapePlan(head, stepTarget);
        }
        return null;
    }

    /**
     * Fleeing digs away from the summed offsets to all witnesses, otherwise toward the focus. A
     * near-zero vector falls back to the copy's own facing; any other is flattened and turned into
     * a direction.
     */
    private static Direction escapeDirection(FakePlayerEntity entity, Scene scene, @Nullable ServerPlayer focus, boolean fleeing) {
        Vec3 direction = Vec3.f_82478_;
        if (fleeing) {
            for (ServerPlayer witness : witnesses(scene)) {
                direction = direction.m_82549_(entity.m_20182_().m_82546_(witness.m_20182_()));
            }
        } else if (focus != null) {
            direction = focus.m_20182_().m_82546_(entity.m_20182_());
        }
        if (direction.m_82556_() < 0.01) {
            return Direction.m_122364_(entity.m_146908_());
        }
        return Direction.m_122366_(direction.f_82479_, 0.0, direction.f_82481_);
    }

    /**
     * True when any of the four horizontal neighbours is a safe standing space.
     */
    private static boolean hasAdjacentStandingSpace(ServerLevel level, BlockPos origin) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (isSafeStandingSpace(level, origin.m_121945_(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The feet and head blocks must be passable and the block below must be ground. All three
     * positions must pass the level's m_46749_ check first.
     */
    private static boolean isSafeStandingSpace(ServerLevel level, BlockPos feet) {
        if (!level.m_46749_(feet) || !level.m_46749_(feet.m_7494_()) || !level.m_46749_(feet.m_7495_())) {
            return false;
        }
        return isPassableBlock(level, feet, level.m_8055_(feet))
                && isPassableBlock(level, feet.m_7494_(), level.m_8055_(feet.m_7494_()))
                && canStandOn(level, feet.m_7495_());
    }

    /**
     * Any fluid blocks passage; otherwise the block passes when any one of the three state checks
     * accepts it.
     */
    private static boolean isPassableBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_60819_().m_76178_()) {
            return false;
        }
        return state.m_60795_() || state.m_247087_()
                || state.m_60812_(level, pos).m_83281_();
    }

    /**
     * A block counts as ground only when it holds no fluid and fails all three checks that
     * isPassableBlock accepts on.
     */
    private static boolean canStandOn(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_247087_() || !state.m_60819_().m_76178_()) {
            return false;
        }
        return !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Only ordinary blocks qualify: none with fluid or a block entity (checked on the state and in
     * the level), no destroy speed below 0 or above 6, three named blocks and three block tags
     * excluded, and no registry path containing ore, chest, barrel or shulker. Example: a block
     * with destroy speed 50 is refused.
     */
    private static boolean isEscapeMiningBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_() || level.m_7702_(pos) != null) {
            return false;
        }
        if (state.m_60800_(level, pos) < 0.0F || state.m_60800_(level, pos) > 6.0F) {
            return false;
        }
        if (state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(Blocks.f_50080_)
                || state.m_60713_(Blocks.f_50723_)) {
            return false;
        }
        if (state.m_204336_(BlockTags.f_13038_)
                || state.m_204336_(BlockTags.f_13103_)
                || state.m_204336_(BlockTags.f_13036_)) {
            return false;
        }
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return !path.contains("ore")
                && !path.contains("chest")
                && !path.contains("barrel")
                && !path.contains("shulker");
    }

    /**
     * Only blocks in one tag get a tool at all. The main hand is used if it suits the block, then
     * the off hand, else an empty hand; a held item is returned as a copy.
     */
    private static ItemStack chooseEscapeMiningTool(FakePlayerEntity entity, BlockState state) {
        if (!state.m_204336_(BlockTags.f_144282_)) {
            return ItemStack.f_41583_;
        }
        ItemStack mainHand = entity.m_21205_();
        if (!mainHand.m_41619_() && mainHand.m_41735_(state)) {
            return mainHand.m_41777_();
        }
        ItemStack offHand = entity.m_21206_();
        if (!offHand.m_41619_() && offHand.m_41735_(state)) {
            return offHand.m_41777_();
        }
        return ItemStack.f_41583_;
    }

    /** A Forge fake player standing in for the mimic so that block breaking goes through the normal game rules. */
    @Nullable
    private static FakePlayer getMiningLogicPlayer(ServerLevel level, FakePlayerEntity entity, ItemStack miningTool) {
        GameProfile profile = entity.getPlayerProfile();
        if (profile == null) {
            return null;
        }
        // The fake player is placed at the copy's coordinates and angles and given a copy of the
        // tool on each call, so its checks match where the copy stands and what it holds.
        FakePlayer miner = FakePlayerFactory.get(level, profile);
        miner.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
        miner.m_5616_(entity.m_6080_());
        miner.m_150110_().f_35937_ = false;
        miner.m_150110_().f_35938_ = true;
        miner.m_21008_(InteractionHand.MAIN_HAND, miningTool.m_41777_());
        return miner;
    }

    /**
     * Turns the head toward the block centre and snaps body yaw to the same angle, computed as
     * atan2 of the offset minus 90 degrees. Example: a block due +z gives atan2(1, 0) = 90
     * degrees, so yaw 0.
     */
    private static void lookAtBlock(FakePlayerEntity entity, BlockPos pos) {
        Vec3 target = Vec3.m_82512_(pos);
        entity.m_21563_().m_24950_(target.f_82479_, target.f_82480_, target.f_82481_, 10.0F, 8.0F);
        Vec3 delta = target.m_82546_(entity.m_20182_());
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0);
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.f_20883_ = yaw;
    }

    /**
     * Starts the exit exactly once: freezes the copy, reveals the eyes, plays the glitch sound and
     * sends each online witness a flicker packet lasting RETURN_VANISH_TICKS. The leave message is
     * only scheduled here; finishVanishIfReady sends it.
     */
    private static void beginVanish(Scene scene, String reason) {
        if (scene.phase == Phase.VANISHING) {
            return;
        }
        scene.phase = Phase.VANISHING;
        scene.vanishMessageTick = gameTime(scene.server) + RETURN_VANISH_TICKS;
        FakePlayerEntity entity = sceneEntity(scene);
        if (entity != null) {
            stopControlledMovement(entity);
            entity.setWhiteEyesRevealed(true);
            entity.m_9236_().m_5594_(null, entity.m_20183_(), ModSounds.GLITCH_EFFECT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] vanish effects copied={} reason={} entityPos={} witnesses={} leaveMessageInTicks={}",
                    scene.copiedName, reason, posString(entity.m_20183_()), witnessNames(witnesses(scene)), RETURN_VANISH_TICKS);
            for (ServerPlayer witness : witnesses(scene)) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> witness), new MoonEyesFlickerPacket(RETURN_VANISH_TICKS));
            }
        } else {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] vanish missing entity copied={} reason={} entityId={} entityUuid={}",
                    scene.copiedName, reason, scene.entityId, scene.entityUuid);
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] vanish copied={} reason={}", scene.copiedName, reason);
    }

    /**
     * Reachable from both tickEntity and tickScene in the same tick; vanishLeaveSent makes the
     * leave line and cleanup happen once. It ends with complete=true, so the copied player is left
     * out of later natural scenes.
     */
    private static boolean finishVanishIfReady(Scene scene, long now) {
        if (scene == null || scene.phase != Phase.VANISHING || scene.vanishLeaveSent || now < scene.vanishMessageTick) {
            return false;
        }
        scene.vanishLeaveSent = true;
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] vanish complete copied={} now={} messageTick={}",
                scene.copiedName, now, scene.vanishMessageTick);
        sendFakeLeaveMessage(scene);
        cleanup(scene, "vanished", true);
        return true;
    }

    /**
     * Removes the entity if it can still be found, closes live transcription sessions, optionally
     * marks the copy as completed, and clears activeScene only while it still points at this
     * scene. A reply callback still in flight then sees activeScene changed and discards its
     * result.
     */
    private static void cleanup(Scene scene, String reason, boolean complete) {
        FakePlayerEntity entity = sceneEntity(scene);
        if (entity != null) {
            clearEscapeMiningOverlay(entity, scene);
            entity.m_146870_();
        }
        TheOneWhoStayedLiveTranscriptionService.closeSceneSessions(reason);
        if (complete) {
            SESSION_COMPLETED_COPIES.add(scene.copiedId);
        }
        if (activeScene == scene) {
            activeScene = null;
        }
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] cleanup copied={} reason={} complete={}",
                scene.copiedName, reason, complete);
    }

    /**
     * Uses the game's translated left-the-game line in yellow with the copied name.
     */
    private static void sendFakeLeaveMessage(Scene scene) {
        Component message = Component.m_237110_("multiplayer.player.left", Component.m_237113_(scene.copiedName))
                .m_130940_(ChatFormatting.YELLOW);
        scene.server.m_6846_().m_240416_(message, false);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayedLeave] {} left the server", scene.copiedName);
    }

    /**
     * Uses the game's translated joined-the-game line in yellow with the copied name.
     */
    private static void sendFakeJoinMessage(Scene scene) {
        Component message = Component.m_237110_("multiplayer.player.joined", Component.m_237113_(scene.copiedName))
                .m_130940_(ChatFormatting.YELLOW);
        scene.server.m_6846_().m_240416_(message, false);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayedJoin] {} joined the game", scene.copiedName);
    }

    /** Records which players were recently close together, so a player who left a group can later be copied. */
    private static void updateSocialProximity(MinecraftServer server) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        long nowMs = System.currentTimeMillis();
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer a = players.get(i);
            for (int j = i + 1; j < players.size(); j++) {
                ServerPlayer b = players.get(j);
                if (!a.m_9236_().m_46472_().equals(b.m_9236_().m_46472_())) {
                    continue;
                }
                // Squared distance: 32 blocks becomes 1024. Each pair is visited once with i < j,
                // and PairKey sorts the two ids.
                if (a.m_20280_(b) <= 32.0 * 32.0) {
                    RECENT_PROXIMITY_MS.put(new PairKey(a.m_20148_(), b.m_20148_()), nowMs);
                    RECENT_LEAVES.add(new SocialSample(a.m_20148_(), b.m_20148_(), nowMs));
                }
            }
        }
        // Expiry walks the queue from the oldest sample. A map entry is removed only when its
        // stored time equals the expired sample's, so a pair seen again later keeps its newer
        // time. Example: a pair seen at T and again at T plus 2 seconds keeps the later entry when
        // the sample at T expires.
        while (!RECENT_LEAVES.isEmpty() && nowMs - RECENT_LEAVES.peek().timeMs() > RECENT_GROUP_MS) {
            SocialSample old = RECENT_LEAVES.remove();
            PairKey key = new PairKey(old.a(), old.b());
            Long current = RECENT_PROXIMITY_MS.get(key);
            if (current != null && current.equals(old.timeMs())) {
                RECENT_PROXIMITY_MS.remove(key);
            }
        }
    }

    /**
     * Newest wall-clock time the copied player was near any witness within the last 30 minutes, or
     * -1 when there is none.
     */
    private static long mostRecentProximityToWitness(List<ServerPlayer> witnesses, UUID copiedId) {
        long nowMs = System.currentTimeMillis();
        long best = -1L;
        for (ServerPlayer witness : witnesses) {
            Long at = RECENT_PROXIMITY_MS.get(new PairKey(witness.m_20148_(), copiedId));
            if (at == null || nowMs - at > RECENT_GROUP_MS) {
                continue;
            }
            best = Math.max(best, at);
        }
        return best;
    }

    /**
     * Offline or failing the state check counts as absent. Otherwise the copied player must be
     * more than 96 blocks from every witness in the same dimension.
     */
    private static boolean isAbsentFromGroup(MinecraftServer server, List<ServerPlayer> witnesses, UUID copiedId) {
        ServerPlayer copied = onlinePlayer(server, copiedId);
        if (copied == null || !copied.m_6084_()) {
            return true;
        }
        for (ServerPlayer witness : witnesses) {
            if (!witness.m_9236_().m_46472_().equals(copied.m_9236_().m_46472_())) {
                continue;
            }
            if (witness.m_20270_(copied) <= COPY_ABSENT_DISTANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Players inside a box reaching 32 blocks from the target's block, filtered by state checks
     * and by dimension. The box is a cube, so a player near a corner can be farther than 32 blocks
     * away.
     */
    private static List<ServerPlayer> witnessGroup(ServerPlayer target) {
        AABB box = new AABB(target.m_20183_()).m_82400_(WITNESS_RADIUS);
        return target.m_284548_().m_6443_(ServerPlayer.class, box, p -> p != null
                && p.m_6084_()
                && !p.m_5833_()
                && p.m_9236_().m_46472_().equals(target.m_9236_().m_46472_()));
    }

    /**
     * Picks random points 8 to 18 blocks from the witnesses' average position, at the first
     * witness's height, and searches for ground near each. A point must be standable and unseen by
     * every witness. Up to 80 attempts are made, and the rejection counts are logged either way.
     */
    @Nullable
    private static BlockPos findHiddenSpawn(ServerLevel level, List<ServerPlayer> witnesses) {
        ServerPlayer anchor = witnesses.get(0);
        Vec3 center = witnesses.stream()
                .map(Entity::m_20182_)
                .reduce(Vec3.f_82478_, Vec3::m_82549_)
                .m_82490_(1.0 / Math.max(1, witnesses.size()));
        int noGround = 0;
        int notStandable = 0;
        int visible = 0;
        for (int attempt = 0; attempt < 80; attempt++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double dist = 8.0 + RANDOM.nextDouble() * 10.0;
            BlockPos rough = BlockPos.m_274561_(center.f_82479_ + Math.cos(angle) * dist, anchor.m_20186_(), center.f_82481_ + Math.sin(angle) * dist);
            BlockPos ground = SpawnValidation.findGroundLevel(level, rough, 8, 5, SpawnValidation.FloorRule.SOLID_NOT_LEAVES);
            if (ground == null) {
                noGround++;
                continue;
            }
            if (!SpawnValidation.isStandableSpawnPos(level, ground)) {
                notStandable++;
                continue;
            }
            if (witnesses.stream().anyMatch(w -> canSeeBlock(w, ground))) {
                visible++;
                continue;
            }
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] hidden spawn selected dimension={} center={} spawn={} attempts={} rejects=noGround:{},notStandable:{},visible:{} witnesses={}",
                    level.m_46472_().m_135782_(), vecString(center), posString(ground), attempt + 1,
                    noGround, notStandable, visible, witnessNames(witnesses));
            return ground;
        }
        AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] hidden spawn failed dimension={} center={} attempts=80 rejects=noGround:{},notStandable:{},visible:{} witnesses={}",
                level.m_46472_().m_135782_(), vecString(center), noGround, notStandable, visible, witnessNames(witnesses));
        return null;
    }

    /**
     * Places the self-test copy in front of the target by trying 3, 4.5, 6 and then 2 blocks along
     * the flat look direction, using yaw when looking straight up or down. It falls back to two
     * blocks in the facing direction, and returns null if that is not standable either.
     */
    @Nullable
    private static BlockPos findSelfTestSpawn(ServerPlayer target) {
        Vec3 look = target.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (horizontal.m_82556_() < 0.01) {
            horizontal = Vec3.m_82498_(0.0F, target.m_146908_());
        }
        horizontal = horizontal.m_82541_();
        ServerLevel level = target.m_284548_();
        for (double distance : new double[] { 3.0, 4.5, 6.0, 2.0 }) {
            BlockPos raw = BlockPos.m_274446_(target.m_20182_().m_82549_(horizontal.m_82490_(distance)));
            BlockPos ground = SpawnValidation.findGroundLevel(level, raw, 4, 4, SpawnValidation.FloorRule.SOLID_NOT_LEAVES);
            if (ground != null && SpawnValidation.isStandableSpawnPos(level, ground)) {
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] selftest spawn selected player={} spawn={} distance={}",
                        target.m_6302_(), posString(ground), String.format(Locale.ROOT, "%.1f", distance));
                return ground;
            }
        }
        BlockPos fallback = target.m_20183_().m_5484_(target.m_6350_(), 2);
        if (SpawnValidation.isStandableSpawnPos(level, fallback)) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] selftest spawn fallback player={} spawn={}",
                    target.m_6302_(), posString(fallback));
            return fallback;
        }
        AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] selftest spawn failed player={} pos={} dimension={}",
                target.m_6302_(), posString(target.m_20183_()), level.m_46472_().m_135782_());
        return null;
    }

    /**
     * Builds the entity but does not add it to the level. It sets both persistent tags, applies
     * the copied name, id and skin, faces it like the first witness, copies equipment from the
     * online player or the stored data, and clears drop chances.
     */
    @Nullable
    private static FakePlayerEntity createMimicEntity(ServerLevel level, PlayerDataStorage.PlayerData copiedData, List<ServerPlayer> witnesses, BlockPos spawn) {
        FakePlayerEntity entity = ModEntities.FAKE_PLAYER.get().m_20615_(level);
        if (entity == null) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] create entity failed copied={} reason=registry_create_null dimension={} spawn={}",
                    copiedData.name, level.m_46472_().m_135782_(), posString(spawn));
            return null;
        }
        entity.getPersistentData().m_128379_(ENTITY_TAG, true);
        entity.getPersistentData().m_128362_(SCENE_TAG, UUID.randomUUID());
        entity.setPlayerData(copiedData.name, copiedData.uuid, copiedData.isSlim, copiedData.skinTextureValue, copiedData.skinTextureSignature);
        float yaw = witnesses.isEmpty() ? 0.0F : witnesses.get(0).m_146908_();
        entity.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, yaw, 0.0F);
        entity.m_21153_(entity.m_21233_());
        MimicEquipment.applyFromBestSource(entity, onlinePlayer(level.m_7654_(), copiedData.uuid), copiedData, false);
        zeroDropChances(entity);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] mimic entity prepared copied={} uuid={} skinSlim={} hasSkinValue={} equipment={} spawn={} yaw={}",
                copiedData.name, copiedData.uuid, copiedData.isSlim, copiedData.skinTextureValue != null && !copiedData.skinTextureValue.isBlank(),
                equipmentSummary(entity), posString(spawn), yaw);
        return entity;
    }

    /**
     * First online witness standing in an allowed dimension, in the iteration order of the witness
     * id set.
     */
    @Nullable
    private static ServerPlayer firstRestageWitness(Scene scene) {
        for (ServerPlayer witness : witnesses(scene)) {
            if (isDimensionAllowed(witness.m_284548_())) {
                return witness;
            }
        }
        return null;
    }

    /**
     * Moves the scene to the anchor's dimension by removing the old entity and spawning a new one
     * at a hidden spot near the witnesses there. The scene's entity id and UUID are repointed and
     * lastInteractionTick refreshed, so the idle timer restarts.
     */
    private static boolean restageNear(Scene scene, ServerPlayer anchor) {
        List<ServerPlayer> sameDimensionWitnesses = witnesses(scene).stream()
                .filter(p -> p.m_9236_().m_46472_().equals(anchor.m_9236_().m_46472_()))
                .toList();
        if (sameDimensionWitnesses.isEmpty()) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] restage skipped copied={} reason=no_same_dimension_witness anchor={}",
                    scene.copiedName, targetName(anchor));
            return false;
        }
        BlockPos spawn = findHiddenSpawn(anchor.m_284548_(), sameDimensionWitnesses);
        if (spawn == null) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] restage failed copied={} reason=no_hidden_spawn anchor={} dimension={} witnesses={}",
                    scene.copiedName, targetName(anchor), anchor.m_9236_().m_46472_().m_135782_(), witnessNames(sameDimensionWitnesses));
            return false;
        }
        FakePlayerEntity old = sceneEntity(scene);
        if (old != null) {
            clearEscapeMiningOverlay(old, scene);
            old.m_146870_();
        }
        FakePlayerEntity next = createMimicEntity(anchor.m_284548_(), scene.copiedData, sameDimensionWitnesses, spawn);
        if (next == null || !anchor.m_284548_().m_7967_(next)) {
            AlexHorrorMod.LOGGER.warn("[TheOneWhoStayed] restage failed copied={} reason=entity_create_or_add_failed anchor={} spawn={} dimension={}",
                    scene.copiedName, targetName(anchor), posString(spawn), anchor.m_9236_().m_46472_().m_135782_());
            return false;
        }
        scene.entityId = next.m_19879_();
        scene.entityUuid = next.m_20148_();
        scene.lastInteractionTick = gameTime(scene.server);
        AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] restaged copied={} entityId={} entityUuid={} spawn={} dimension={} witnesses={}",
                scene.copiedName, next.m_19879_(), next.m_20148_(), posString(spawn), anchor.m_9236_().m_46472_().m_135782_(), witnessNames(sameDimensionWitnesses));
        return true;
    }

    /**
     * Casts a ray from the eyes to a point 0.9 above the block centre, ignoring fluids. The block
     * counts as visible on a clean miss or when the hit lies within 1 block of that point (squared
     * distance below 1).
     */
    private static boolean canSeeBlock(ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.m_146892_();
        Vec3 target = Vec3.m_82512_(pos).m_82520_(0.0, 0.9, 0.0);
        HitResult result = player.m_9236_().m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return result.m_6662_() == HitResult.Type.MISS || result.m_82450_().m_82557_(target) < 1.0;
    }

    /**
     * Points away from the summed witness offsets, or in a random direction when they cancel, and
     * tries 20 spots 24 to 52 blocks out with up to 8 blocks of sideways scatter. The first
     * standable ground wins. It reads activeScene directly rather than taking a scene.
     */
    @Nullable
    private static BlockPos findFleeTarget(FakePlayerEntity entity) {
        Vec3 away = Vec3.f_82478_;
        for (ServerPlayer witness : witnesses(activeScene)) {
            away = away.m_82549_(entity.m_20182_().m_82546_(witness.m_20182_()));
        }
        if (away.m_82556_() < 0.01) {
            away = new Vec3(RANDOM.nextDouble() - 0.5, 0.0, RANDOM.nextDouble() - 0.5);
        }
        away = away.m_82541_();
        for (int i = 0; i < 20; i++) {
            double side = (RANDOM.nextDouble() - 0.5) * 16.0;
            Vec3 right = new Vec3(-away.f_82481_, 0.0, away.f_82479_);
            Vec3 raw = entity.m_20182_().m_82549_(away.m_82490_(24.0 + RANDOM.nextDouble() * 28.0)).m_82549_(right.m_82490_(side));
            BlockPos ground = SpawnValidation.findGroundLevel((ServerLevel) entity.m_9236_(), BlockPos.m_274446_(raw), 10, 6, SpawnValidation.FloorRule.SOLID_NOT_LEAVES);
            if (ground != null && SpawnValidation.isStandableSpawnPos((ServerLevel) entity.m_9236_(), ground)) {
                return ground;
            }
        }
        return null;
    }

    /**
     * True when the copied player shares a dimension with any online witness and is within 32
     * blocks of them.
     */
    private static boolean isNearWitnessGroup(ServerPlayer copied, Scene scene) {
        for (ServerPlayer witness : witnesses(scene)) {
            if (copied.m_9236_().m_46472_().equals(witness.m_9236_().m_46472_()) && copied.m_20270_(witness) <= WITNESS_RADIUS) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNearEntity(ServerPlayer player, Scene scene, double radius) {
        FakePlayerEntity entity = sceneEntity(scene);
        return entity != null && player.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_()) && player.m_20270_(entity) <= radius;
    }

    /**
     * Resolves ids to online players on each call. Offline witnesses are skipped, but they stay in
     * witnessIds and count again when they return.
     */
    private static List<ServerPlayer> witnesses(Scene scene) {
        if (scene == null || scene.server == null) {
            return List.of();
        }
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : scene.witnessIds) {
            ServerPlayer player = onlinePlayer(scene.server, id);
            if (player != null) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * Compares squared distances and ignores witnesses in other dimensions; null when none share
     * the copy's dimension.
     */
    @Nullable
    private static ServerPlayer nearestWitness(FakePlayerEntity entity, Scene scene) {
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer witness : witnesses(scene)) {
            if (!witness.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_())) {
                continue;
            }
            double dist = witness.m_20280_(entity);
            if (dist < bestDist) {
                bestDist = dist;
                best = witness;
            }
        }
        return best;
    }

    /**
     * Chooses a mode from distance and whether the focus is running (the first flag, or horizontal
     * speed of 0.17 per tick or more), then paths to a point projected ahead of the focus.
     * Example: a sprinting focus 10 blocks away gives RUN at speed 1.32; a walking focus 5 blocks
     * away gives IDLE, and the copy stands still.
     */
    private static void followWitness(FakePlayerEntity entity, Scene scene, ServerPlayer focus) {
        double distance = entity.m_20270_(focus);
        Vec3 movement = focus.m_20184_();
        double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        boolean focusRunning = focus.m_20142_() || horizontalSpeed >= 0.17;
        FollowMode mode;
        double stopDistance;
        double navSpeed;
        if (distance >= FOLLOW_CATCH_UP_DISTANCE) {
            mode = FollowMode.CATCH_UP;
            stopDistance = 4.8;
            navSpeed = 1.46;
        } else if (focusRunning && distance >= FOLLOW_RUN_DISTANCE) {
            mode = FollowMode.RUN;
            stopDistance = 4.6;
            navSpeed = 1.32;
        } else if (distance > FOLLOW_WALK_DISTANCE) {
            mode = FollowMode.WALK;
            stopDistance = 6.5;
            navSpeed = 1.02;
        } else {
            mode = FollowMode.IDLE;
            stopDistance = 8.0;
            navSpeed = 0.0;
        }

        if (distance <= stopDistance || mode == FollowMode.IDLE) {
            entity.m_21573_().m_26573_();
            stopControlledMovement(entity);
            entity.m_6858_(false);
        } else {
            entity.m_6858_(mode == FollowMode.RUN || mode == FollowMode.CATCH_UP);
            Vec3 target = projectedFollowTarget(focus, movement, mode, distance);
            entity.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, navSpeed);
            maybeFollowJump(entity, focus, focusRunning, distance, mode);
        }

        // The mode is logged only when it changes.
        if (scene.lastFollowMode != mode) {
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] follow mode copied={} mode={} focus={} distance={} focusRunning={} navSpeed={} focusSpeed={}",
                    scene.copiedName, mode, focus.m_6302_(), String.format(Locale.ROOT, "%.2f", distance),
                    focusRunning, String.format(Locale.ROOT, "%.2f", navSpeed), String.format(Locale.ROOT, "%.3f", horizontalSpeed));
            scene.lastFollowMode = mode;
        }
    }

    /**
     * Overrides following while a reply is produced. VOICE ends when its time runs out, TEXT ends
     * once nothing is generating or pending, and both end if the addressee leaves or changes
     * dimension. TEXT holds the captured pose; VOICE walks toward an addressee beyond 7 blocks and
     * looks at them as if speaking. Returns true when it has handled the tick.
     */
    private static boolean applyReplyBodyLanguage(FakePlayerEntity entity, Scene scene, ServerPlayer fallbackFocus, long now) {
        if (scene.replyBodyMode == ReplyBodyMode.NONE || scene.replyBodyTargetId == null) {
            return false;
        }
        if (scene.replyBodyMode == ReplyBodyMode.VOICE && now > scene.replyBodyUntilTick) {
            clearReplyBody(scene, scene.replyBodyTargetId);
            return false;
        }
        if (scene.replyBodyMode == ReplyBodyMode.TEXT && !scene.replyInFlight && scene.pendingReply == null) {
            clearReplyBody(scene, scene.replyBodyTargetId);
            return false;
        }

        ServerPlayer target = onlinePlayer(scene.server, scene.replyBodyTargetId);
        if (target == null || !target.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_())) {
            clearReplyBody(scene, scene.replyBodyTargetId);
            return false;
        }
        double distance = entity.m_20270_(target);
        // Used only in the throttled log line below.
        boolean groupMoving = isPlayerMoving(target) || isPlayerMoving(fallbackFocus);
        if (scene.replyBodyMode == ReplyBodyMode.TEXT) {
            // Hold the pose while "typing" a chat reply.
            stopControlledMovement(entity);
            if (now - scene.lastTempTypingLockLogTick >= 20L) {
                scene.lastTempTypingLockLogTick = now;
                Vec3 movement = entity.m_20184_();
                AlexHorrorMod.LOGGER.info("{} typing lock copied={} target={} distance={} inFlight={} pending={} bodyYaw={} headYaw={} xRot={} motion={} onGround={}",
                        TEMP_DIAG,
                        scene.copiedName,
                        target.m_6302_(),
                        String.format(Locale.ROOT, "%.2f", distance),
                        scene.replyInFlight,
                        scene.pendingReply != null,
                        String.format(Locale.ROOT, "%.2f", entity.f_20883_),
                        String.format(Locale.ROOT, "%.2f", entity.m_6080_()),
                        String.format(Locale.ROOT, "%.2f", entity.m_146909_()),
                        vecString(movement),
                        entity.m_20096_());
            }
            freezeReplyPose(entity, scene);
        } else {
            if (distance > FOLLOW_WALK_DISTANCE) {
                entity.m_21573_().m_5624_(target, 0.95);
            } else {
                entity.m_21573_().m_26573_();
                stopControlledMovement(entity);
            }
            lookSpeaking(entity, target, now);
        }
        if (now - scene.lastReplyBodyLogTick >= 40L) {
            scene.lastReplyBodyLogTick = now;
            AlexHorrorMod.LOGGER.info("[TheOneWhoStayed] reply body copied={} mode={} target={} distance={} moving={}",
                    scene.copiedName, scene.replyBodyMode, target.m_6302_(), String.format(Locale.ROOT, "%.2f", distance), groupMoving);
        }
        return true;
    }

    /**
     * Resets only when no target is stored or the stored target matches the expected one, so a
     * late clear for one player cannot cancel body language aimed at another.
     */
    private static void clearReplyBody(Scene scene, UUID expectedTargetId) {
        if (scene.replyBodyTargetId != null && !scene.replyBodyTargetId.equals(expectedTargetId)) {
            return;
        }
        scene.replyBodyMode = ReplyBodyMode.NONE;
        scene.replyBodyTargetId = null;
        scene.replyBodyStartedTick = 0L;
        scene.replyBodyUntilTick = 0L;
        scene.replyFreezeCaptured = false;
    }

    /**
     * Snapshot of the four angles taken when generation starts; freezeReplyPose takes its own
     * snapshot when this found no entity.
     */
    private static void captureReplyFreeze(Scene scene) {
        FakePlayerEntity entity = sceneEntity(scene);
        if (entity == null) {
            return;
        }
        scene.replyFreezeYRot = entity.m_146908_();
        scene.replyFreezeHeadYaw = entity.m_6080_();
        scene.replyFreezeBodyYaw = entity.f_20883_;
        scene.replyFreezeXRot = entity.m_146909_();
        scene.replyFreezeCaptured = true;
    }

    /**
     * Reapplies the snapshot on every tick, so look control cannot turn the copy while it is
     * typing.
     */
    private static void freezeReplyPose(FakePlayerEntity entity, Scene scene) {
        if (!scene.replyFreezeCaptured) {
            scene.replyFreezeYRot = entity.m_146908_();
            scene.replyFreezeHeadYaw = entity.m_6080_();
            scene.replyFreezeBodyYaw = entity.f_20883_;
            scene.replyFreezeXRot = entity.m_146909_();
            scene.replyFreezeCaptured = true;
        }
        entity.m_146922_(scene.replyFreezeYRot);
        entity.m_5616_(scene.replyFreezeHeadYaw);
        entity.f_20883_ = scene.replyFreezeBodyYaw;
        entity.m_146926_(scene.replyFreezeXRot);
    }

    /**
     * Moving means the first flag is set or horizontal speed is at least 0.08 per tick, a squared
     * value of 0.0064.
     */
    private static boolean isPlayerMoving(@Nullable ServerPlayer player) {
        if (player == null) {
            return false;
        }
        Vec3 movement = player.m_20184_();
        return player.m_20142_() || movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_ >= 0.0064;
    }

    /**
     * Zeroes horizontal motion and keeps vertical motion only while off the ground, so a falling
     * copy keeps falling.
     */
    private static void stopControlledMovement(FakePlayerEntity entity) {
        entity.m_21573_().m_26573_();
        entity.m_6858_(false);
        Vec3 movement = entity.m_20184_();
        entity.m_20334_(0.0, entity.m_20096_() ? 0.0 : movement.f_82480_, 0.0);
    }

    private static void lookTyping(FakePlayerEntity entity, ServerPlayer target, long now) {
        long phase = (now / 18L) % 4L;
        if (phase == 0L) {
            if (activeScene != null && now - activeScene.lastTempTypingLookLogTick >= 20L) {
                activeScene.lastTempTypingLookLogTick = now;
                AlexHorrorMod.LOGGER.info("{} typing look copied={} mode=lookSpeaking_branch target={} phase={} headYawBefore={} bodyYawBefore={}",
                        TEMP_DIAG,
                        activeScene.copiedName,
                        target.m_6302_(),
                        phase,
                        String.format(Locale.ROOT, "%.2f", entity.m_6080_()),
                        String.format(Locale.ROOT, "%.2f", entity.f_20883_));
            }
            lookSpeaking(entity, target, now);
            return;
        }
        Vec3 toTarget = target.m_20182_().m_82546_(entity.m_20182_());
        Vec3 flat = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_);
        if (flat.m_82556_() < 0.0001) {
            flat = entity.m_20154_();
        }
        flat = new Vec3(flat.f_82479_, 0.0, flat.f_82481_).m_82541_();
        double sway = Math.sin(entity.f_19797_ * 0.09) * 0.12;
        Vec3 side = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_).m_82490_(sway);
        Vec3 point = entity.m_20182_()
                .m_82549_(flat.m_82490_(1.4))
                .m_82549_(side)
                .m_82520_(0.0, 0.65 + Math.sin(entity.f_19797_ * 0.07) * 0.04, 0.0);
        if (activeScene != null && now - activeScene.lastTempTypingLookLogTick >= 20L) {
            activeScene.lastTempTypingLookLogTick = now;
            AlexHorrorMod.LOGGER.info("{} typing look copied={} mode=sway_target target={} phase={} point={} headYawBefore={} bodyYawBefore={}",
                    TEMP_DIAG,
                    activeScene.copiedName,
                    target.m_6302_(),
                    phase,
                    vecString(point),
                    String.format(Locale.ROOT, "%.2f", entity.m_6080_()),
                    String.format(Locale.ROOT, "%.2f", entity.f_20883_));
        }
        entity.m_21563_().m_24950_(point.f_82479_, point.f_82480_, point.f_82481_, 5.0F, 4.0F);
    }

    /**
     * Looks at the target's eyes with a drift of up to 0.05 sideways and 0.025 vertically that
     * changes slowly with time.
     */
    private static void lookSpeaking(FakePlayerEntity entity, ServerPlayer target, long now) {
        Vec3 eyes = target.m_146892_().m_82520_(
                Math.sin((entity.f_19797_ + now) * 0.035) * 0.05,
                Math.sin(entity.f_19797_ * 0.041) * 0.025,
                Math.cos((entity.f_19797_ + now) * 0.033) * 0.05);
        entity.m_21563_().m_24950_(eyes.f_82479_, eyes.f_82480_, eyes.f_82481_, 7.0F, 6.0F);
    }

    /** Aims slightly ahead of a moving player so the copy keeps pace instead of trailing behind. */
    private static Vec3 projectedFollowTarget(ServerPlayer focus, Vec3 movement, FollowMode mode, double distance) {
        Vec3 target = focus.m_20182_();
        if (mode == FollowMode.IDLE) {
            return target;
        }
        Vec3 horizontal = new Vec3(movement.f_82479_, 0.0, movement.f_82481_);
        double speed = horizontal.m_82553_();
        // Below 0.04 per tick the focus counts as standing, and the copy aims at the focus itself.
        if (speed <= 0.04) {
            return target;
        }
        // Example: CATCH_UP at 20 blocks leads by min(4, 1.8 + 1.8) = 3.6 blocks; RUN at 10 blocks
        // leads by 1.2 + 0.8 = 2.0.
        double lead = switch (mode) {
            case CATCH_UP -> Math.min(4.0, 1.8 + distance * 0.09);
            case RUN -> Math.min(3.0, 1.2 + distance * 0.08);
            case WALK -> 0.9;
            case IDLE -> 0.0;
        };
        return target.m_82549_(horizontal.m_82541_().m_82490_(lead));
    }

    /**
     * Jumps only from the ground: on a horizontal collision, when the focus is rising faster than
     * 0.08 within 8 blocks, at a 1-in-12 chance per tick when running beside a running focus, or
     * at 1 in 8 when catching up from 10 blocks or more.
     */
    private static void maybeFollowJump(FakePlayerEntity entity, ServerPlayer focus, boolean focusRunning, double distance, FollowMode mode) {
        if (!entity.m_20096_()) {
            return;
        }
        boolean focusJumping = !focus.m_20096_() && focus.m_20184_().f_82480_ > 0.08 && distance <= FOLLOW_CATCH_UP_DISTANCE * 0.5;
        boolean catchUpHop = (mode == FollowMode.RUN || mode == FollowMode.CATCH_UP) && focusRunning && RANDOM.nextInt(12) == 0;
        boolean longDistanceHop = mode == FollowMode.CATCH_UP && distance >= 10.0 && RANDOM.nextInt(8) == 0;
        if (entity.f_19862_ || focusJumping || catchUpHop || longDistanceHop) {
            entity.m_21569_().m_24901_();
        }
    }

    /**
     * Looks at the target's eyes with a slow wander of up to 0.08 sideways and 0.035 vertically,
     * driven by the copy's f_19797_ count.
     */
    private static void lookNaturally(FakePlayerEntity entity, LivingEntity target) {
        if (target == null) {
            return;
        }
        double t = entity.f_19797_;
        Vec3 eyes = target.m_146892_().m_82520_(
                Math.sin(t * 0.071) * 0.08,
                Math.sin(t * 0.047) * 0.035,
                Math.cos(t * 0.063) * 0.08);
        entity.m_21563_().m_24950_(eyes.f_82479_, eyes.f_82480_, eyes.f_82481_, 8.0F, 6.0F);
    }

    /**
     * Fallback line used when generation yields nothing. In the wrong tone (wrong set, or pressure
     * 6 or more), absence words get 'i was still here', accusations 'why are you asking me that',
     * and anything else 'you already said that'. Otherwise a greeting gets 'hey', a why-plus-talk
     * line 'i am', a where question 'near you', and the rest 'yeah'. Example: 'where did you go'
     * at pressure 2 gives 'near you'.
     */
    private static String deterministicReply(String copiedName, String prompt, int pressure, boolean wrong) {
        String lower = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        if (wrong || pressure >= 6) {
            if (lower.contains("where") || lower.contains("left")) {
                return "i was still here";
            }
            if (lower.contains("real") || lower.contains("fake")) {
                return "why are you asking me that";
            }
            return "you already said that";
        }
        if (lower.matches(".*\\b(hi|hey|hello|yo|sup)\\b.*")) {
            return "hey";
        }
        if (lower.contains("why") && lower.contains("talk")) {
            return "i am";
        }
        if (lower.contains("where")) {
            return "near you";
        }
        return "yeah";
    }

    /**
     * Cooldown after a delivered reply: 18 + 5 per word + 1 per 14 characters + 0 to 12 of jitter,
     * clamped to 28..130. Example: 'i was still here', with 4 words and 16 characters, gives 39 to
     * 51 ticks.
     */
    static int replyDelayTicks(String reply) {
        int words = reply == null || reply.isBlank() ? 1 : reply.trim().split("\\s+").length;
        int chars = reply == null ? 0 : reply.trim().length();
        int jitter = RANDOM.nextInt(13);
        return Math.max(NEXT_REPLY_MIN_COOLDOWN_TICKS, Math.min(NEXT_REPLY_MAX_COOLDOWN_TICKS, 18 + words * 5 + chars / 14 + jitter));
    }

    static int promptDelayTicks(String prompt) {
        return promptDelayTicks(prompt, "chat");
    }

    /**
     * Wait before a prompt may be answered. Voice sources: 8 + 2 per word + 1 per 20 characters +
     * 0..5, clamped to 8..36. Chat: 24 + 5 per word + 1 per 9 characters + 0..15, clamped to
     * 30..90. Example: chat 'hey' gives 29 to 44, then raised to at least 30.
     */
    static int promptDelayTicks(String prompt, String source) {
        if (prompt == null || prompt.isBlank()) {
            return PROMPT_REACTION_MIN_TICKS;
        }
        int words = wordCount(prompt);
        int chars = prompt.trim().length();
        if (isVoiceReplySource(source)) {
            int jitter = RANDOM.nextInt(6);
            return Math.max(8, Math.min(36, 8 + words * 2 + chars / 20 + jitter));
        }
        int jitter = RANDOM.nextInt(16);
        return Math.max(PROMPT_REACTION_MIN_TICKS, Math.min(PROMPT_REACTION_MAX_TICKS, 24 + words * 5 + chars / 9 + jitter));
    }

    static int textTypingDelayTicks(String reply) {
        return textTypingDelayTicks(reply, "chat");
    }

    /**
     * Simulated typing time after generation. Voice: 16 + 3 per word + 1 per 24 characters + 0..7,
     * clamped to 18..90. Chat: 24 + 4 per word + 1 per 20 characters + 0..9, clamped to 24..120.
     * Example: chat 'yeah' gives 28 to 37 ticks.
     */
    static int textTypingDelayTicks(String reply, String source) {
        if (reply == null || reply.isBlank()) {
            return TEXT_TYPING_MIN_TICKS;
        }
        int words = wordCount(reply);
        int chars = reply.trim().length();
        if (isVoiceReplySource(source)) {
            int jitter = RANDOM.nextInt(8);
            return Math.max(18, Math.min(90, 16 + words * 3 + chars / 24 + jitter));
        }
        int jitter = RANDOM.nextInt(10);
        return Math.max(TEXT_TYPING_MIN_TICKS, Math.min(TEXT_TYPING_MAX_TICKS, TEXT_TYPING_MIN_TICKS + words * 4 + chars / 20 + jitter));
    }

    /**
     * Counts whitespace-separated words, giving 0 for null or blank text.
     */
    private static int wordCount(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return text.trim().split("\\s+").length;
    }

    /**
     * Any source containing 'voice' gets the faster voice timings. Example: debug_voice matches,
     * while approved_transcript does not and uses the chat timings.
     */
    private static boolean isVoiceReplySource(String source) {
        return source != null && source.toLowerCase(Locale.ROOT).contains("voice");
    }

    /**
     * Last 8 of the up to 10 stored lines, joined with ' | ', or 'none' when empty.
     */
    private static String recentConversationMemory(Scene scene) {
        if (scene == null || scene.recentConversation.isEmpty()) {
            return "none";
        }
        int start = Math.max(0, scene.recentConversation.size() - 8);
        return String.join(" | ", scene.recentConversation.subList(start, scene.recentConversation.size()));
    }

    /**
     * Up to 12 recent chat messages and 8 transcripts, minus those that are not copyable, keeping
     * the last 18 joined with ' | '. Chat is listed first, so trimming drops chat entries before
     * any transcript.
     */
    private static String styleSamples(MinecraftServer server, UUID copiedId) {
        List<String> chat = PlayerMemoryStore.getRecentMessages(server, copiedId, 12);
        List<String> voice = VoiceTranscriptMemoryStore.getRecentContextEligibleTranscripts(server, copiedId, 8);
        List<String> all = new ArrayList<>(chat);
        all.addAll(voice);
        all.removeIf(sample -> !isCopyableStyleSample(sample));
        if (all.isEmpty()) {
            return "none";
        }
        int start = Math.max(0, all.size() - 18);
        return String.join(" | ", all.subList(start, all.size()));
    }

    /** Filters out commands and debug output so the copy does not imitate them. */
    static boolean isCopyableStyleSample(String sample) {
        if (sample == null) {
            return false;
        }
        String text = sample.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (text.isBlank()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        // A leading slash or exclamation mark rejects the line. The checks after it reject any
        // line containing diagnostic phrases, including misspelled variants.
        if (lower.startsWith("/") || lower.startsWith("!")) {
            return false;
        }
        return !lower.contains("eligible candidate")
                && !lower.contains("eligable candidate")
                && !lower.contains("no eligible")
                && !lower.contains("no eligable")
                && !lower.contains("communicationeligible")
                && !lower.contains("voiceplaybackeligible")
                && !lower.contains("voicetext=")
                && !lower.contains("clips=")
                && !lower.contains("copied=")
                && !lower.contains("queued=")
                && !lower.contains("prompt='")
                && !lower.contains("theonewhostayed")
                && !lower.contains("the one who stayed")
                && !lower.contains("alexhorror")
                && !lower.contains("debug preview");
    }

    /**
     * Up to 10 approved transcript snippets joined with ' | ', or 'none' when there are none.
     */
    private static String voiceSamples(UUID copiedId) {
        List<VoiceClipStore.VoiceTranscriptSnippet> snippets = VoiceClipStore.getApprovedTranscriptSnippets(copiedId, 10);
        if (snippets.isEmpty()) {
            return "none";
        }
        return snippets.stream()
                .map(VoiceClipStore.VoiceTranscriptSnippet::text)
                .collect(Collectors.joining(" | "));
    }

    /**
     * Rejects one fixed level key and allows only two others, so any other level, including ones
     * added by other mods, is blocked.
     */
    private static boolean isDimensionAllowed(ServerLevel level) {
        if (level == null) {
            return false;
        }
        if (level.m_46472_().equals(Level.f_46430_)) {
            return false;
        }
        return level.m_46472_().equals(Level.f_46428_) || level.m_46472_().equals(Level.f_46429_);
    }

    private static void zeroDropChances(FakePlayerEntity entity) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            entity.m_21409_(slot, 0.0F);
        }
    }

    /**
     * The fast path looks up the numeric id in the scene level and confirms the UUID, so another
     * entity holding that id is not mistaken for the copy. Failing that, every level is searched
     * by UUID, which also finds the copy after it changes dimension.
     */
    @Nullable
    private static FakePlayerEntity sceneEntity(Scene scene) {
        ServerLevel level = sceneLevel(scene.server, scene);
        if (level == null) {
            return null;
        }
        if (level.m_6815_(scene.entityId) instanceof FakePlayerEntity entity && entity.m_20148_().equals(scene.entityUuid)) {
            return entity;
        }
        for (ServerLevel serverLevel : scene.server.m_129785_()) {
            if (serverLevel.m_8791_(scene.entityUuid) instanceof FakePlayerEntity levelEntity) {
                return levelEntity;
            }
        }
        return null;
    }

    /**
     * The target's current level, or a fixed server level when the target is offline; gameTime
     * reads that same fixed level.
     */
    @Nullable
    private static ServerLevel sceneLevel(MinecraftServer server, Scene scene) {
        ServerPlayer target = onlinePlayer(server, scene.targetId);
        return target != null ? target.m_284548_() : server.m_129783_();
    }

    @Nullable
    private static ServerPlayer onlinePlayer(MinecraftServer server, UUID id) {
        return server == null || id == null ? null : server.m_6846_().m_11259_(id);
    }

    /**
     * Game time of one fixed server level, used as the scene clock; 0 when there is no server.
     */
    private static long gameTime(MinecraftServer server) {
        return server == null ? 0L : server.m_129783_().m_46467_();
    }

    private static String targetName(@Nullable ServerPlayer player) {
        return player == null ? "null" : player.m_6302_();
    }

    private static String playerName(@Nullable Player player) {
        return player == null ? "null" : player.m_6302_();
    }

    private static String witnessNames(List<ServerPlayer> witnesses) {
        if (witnesses == null || witnesses.isEmpty()) {
            return "[]";
        }
        return witnesses.stream()
                .map(p -> p.m_6302_() + "@" + posString(p.m_20183_()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static String groupCenter(List<ServerPlayer> witnesses) {
        if (witnesses == null || witnesses.isEmpty()) {
            return "null";
        }
        Vec3 center = witnesses.stream()
                .map(Entity::m_20182_)
                .reduce(Vec3.f_82478_, Vec3::m_82549_)
                .m_82490_(1.0 / witnesses.size());
        return vecString(center);
    }

    private static String posString(@Nullable BlockPos pos) {
        return pos == null ? "null" : pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private static String vecString(Vec3 vec) {
        if (vec == null) {
            return "null";
        }
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /**
     * Collapses line breaks and runs of whitespace, then cuts to 96 characters plus '...' for log
     * lines.
     */
    private static String shortText(String text) {
        if (text == null) {
            return "null";
        }
        String cleaned = text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        return cleaned.length() <= 96 ? cleaned : cleaned.substring(0, 96) + "...";
    }

    private static String equipmentSummary(FakePlayerEntity entity) {
        if (entity == null) {
            return "null";
        }
        List<String> parts = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            String item = entity.m_6844_(slot).m_41619_() ? "empty" : entity.m_6844_(slot).m_41786_().getString();
            parts.add(slot.m_20751_() + "=" + item);
        }
        return String.join(",", parts);
    }

    /**
     * NORMAL and WRONG are the talking phases handled by the general path in tickEntity. ESCAPING,
     * FLEEING and DEFENSIVE each take the whole tick. No transition leads out of VANISHING, which
     * ends in cleanup.
     */
    private enum Phase {
        NORMAL,
        WRONG,
        ESCAPING,
        FLEEING,
        DEFENSIVE,
        VANISHING
    }

    /**
     * The last mode is kept in the scene only so that mode changes can be logged.
     */
    private enum FollowMode {
        IDLE,
        WALK,
        RUN,
        CATCH_UP
    }

    /**
     * TEXT freezes the pose while a chat reply is generated and typed; VOICE faces the addressee
     * for the length of the clip.
     */
    private enum ReplyBodyMode {
        NONE,
        TEXT,
        VOICE
    }

    /**
     * Mutable state of the single active scene. The final fields fix who is copied and who
     * witnesses; the entity id and UUID change on restage; the remaining fields track phase,
     * replies, body language and escape mining.
     */
    private static final class Scene {
        final MinecraftServer server;
        final UUID targetId;
        final PlayerDataStorage.PlayerData copiedData;
        final UUID copiedId;
        final String copiedName;
        /**
         * Fixed at start, so players who arrive later never become witnesses.
         */
        final Set<UUID> witnessIds;
        int entityId;
        UUID entityUuid;
        final long startedTick;
        final boolean voicePlaybackEnabled;
        final boolean debugSelfCopy;
        /**
         * Online state seen on the previous tick, used to detect a login.
         */
        boolean copiedWasOnline;
        /**
         * Kept sorted by addReplyByPriority and never longer than MAX_REPLY_QUEUE.
         */
        final ArrayDeque<ReplyRequest> replies = new ArrayDeque<>();
        /**
         * Both sides of the conversation, capped at 10 lines by dropping the oldest.
         */
        final List<String> recentConversation = new ArrayList<>();
        Phase phase = Phase.NORMAL;
        /**
         * Only ever raised in this class, by hits, prompt words, mining and contradictions. At 5
         * or more, replies are generated in the wrong tone, and at 6 or more the fallback wording
         * changes as well.
         */
        int pressure;
        long lastInteractionTick;
        long normalEndsTick;
        /**
         * Cooldown tick, set after each delivered, dropped or voice reply.
         */
        long nextReplyTick;
        boolean replyInFlight;
        PendingReply pendingReply;
        long vanishMessageTick;
        boolean vanishLeaveSent;
        UUID hostileTargetId;
        /**
         * Compared with the entity's f_19797_ count, not with game time.
         */
        int lastAttackTick;
        BlockPos fleeTarget;
        long lastFleeRetargetLogTick;
        FollowMode lastFollowMode = FollowMode.IDLE;
        long liveVoiceAccepted;
        long liveVoiceRejected;
        long liveVoiceDropped;
        String lastLiveVoiceDecision = "none";
        boolean onlineContradictionAnnounced;
        ReplyBodyMode replyBodyMode = ReplyBodyMode.NONE;
        UUID replyBodyTargetId;
        long replyBodyStartedTick;
        long replyBodyUntilTick;
        boolean replyFreezeCaptured;
        float replyFreezeYRot;
        float replyFreezeHeadYaw;
        float replyFreezeBodyYaw;
        float replyFreezeXRot;
        long lastReplyBodyLogTick;
        long knockbackUntilTick;
        int escapeStuckTicks;
        Vec3 lastEscapeCheckPos;
        long escapeCooldownUntilTick;
        long escapeStartedTick;
        Phase escapeReturnPhase;
        boolean escapeDigOutActive;
        long escapeDigOutPauseUntilTick;
        BlockPos escapeTargetBlock;
        BlockPos escapeStepTarget;
        float escapeProgress;
        int escapeTicks;
        /**
         * -1 means no crack overlay has been sent for the current target yet.
         */
        int escapeCrackStage = -1;
        int escapeHitSoundTicks;
        /**
         * Empty outside an attempt; both teardown methods restore it to the main hand and then
         * reset it.
         */
        ItemStack escapePreviousMainHand = ItemStack.f_41583_;
        ItemStack escapeMiningTool = ItemStack.f_41583_;
        long lastTempEscapeLogTick;
        long lastTempEscapeWaitLogTick;
        long lastTempTypingLockLogTick;
        long lastTempTypingLookLogTick;
        long lastTempVoiceGateLogMs;

        Scene(MinecraftServer server, UUID targetId, PlayerDataStorage.PlayerData copiedData, UUID copiedId, String copiedName,
              Set<UUID> witnessIds, int entityId, UUID entityUuid, long startedTick, boolean voicePlaybackEnabled,
              boolean copiedWasOnline, boolean debugSelfCopy) {
            this.server = server;
            this.targetId = targetId;
            this.copiedData = copiedData;
            this.copiedId = copiedId;
            this.copiedName = copiedName;
            this.witnessIds = witnessIds;
            this.entityId = entityId;
            this.entityUuid = entityUuid;
            this.startedTick = startedTick;
            this.voicePlaybackEnabled = voicePlaybackEnabled;
            this.copiedWasOnline = copiedWasOnline;
            this.debugSelfCopy = debugSelfCopy;
        }
    }

    /**
     * recentLeaveMs is the wall-clock time of the latest proximity to a witness, or -1 when debug
     * let a candidate through without one.
     */
    private record Candidate(PlayerDataStorage.PlayerData data, int communicationSamples, int approvedClipCount,
                              long recentLeaveMs, boolean copiedOnline) {
        String debugSummary() {
            return "eligible samples=" + communicationSamples + "/" + PREFERRED_COMMUNICATION_SAMPLES
                    + " clips=" + approvedClipCount + "/" + VOICE_PLAYBACK_CLIP_THRESHOLD
                    + " recentLeave=" + recentLeaveMs
                    + " online=" + copiedOnline;
        }
    }

    /**
     * A failure carries an empty witness list and a reason code; a success carries an empty
     * reason.
     */
    private record CandidateResult(boolean success, @Nullable Candidate candidate, List<ServerPlayer> witnesses, String reason) {
        static CandidateResult ok(Candidate candidate, List<ServerPlayer> witnesses) {
            return new CandidateResult(true, candidate, witnesses, "");
        }

        static CandidateResult fail(String reason) {
            return new CandidateResult(false, null, List.of(), reason);
        }
    }

    /**
     * queuedTick orders requests of equal priority, earliestReplyTick is the soonest delivery, and
     * speechEndedAtMs is 0 for requests that did not come from voice.
     */
    private record ReplyRequest(UUID playerId, String message, boolean forcedWrong, long queuedTick, long queuedAtMs,
                                 long speechEndedAtMs, long earliestReplyTick, int priority, String source) {
    }

    /**
     * Generated text waiting out typing and cooldown; generatedTick plus typingDelayTicks is one
     * of the three bounds that processReplies waits for.
     */
    private record PendingReply(ReplyRequest request, String reply, boolean usedFallback, long generatedTick, int typingDelayTicks) {
    }

    /**
     * The reason strings double as the values returned to callers and shown by status.
     */
    private record LiveVoiceDecision(boolean accepted, String reason, int score) {
        static LiveVoiceDecision accept(String reason, int score) {
            return new LiveVoiceDecision(true, reason, score);
        }

        static LiveVoiceDecision reject(String reason, int score) {
            return new LiveVoiceDecision(false, reason, score);
        }
    }

    /**
     * One sighting in RECENT_LEAVES; the ids are kept as given, and PairKey normalises their order
     * on lookup.
     */
    private record SocialSample(UUID a, UUID b, long timeMs) {
    }

    /**
     * blockToMine is either the step target itself or the block above it.
     */
    private record EscapePlan(BlockPos blockToMine, BlockPos stepTarget) {
    }

    /** Unordered pair of players; the two ids are sorted so (a, b) and (b, a) are the same key. */
    private record PairKey(UUID a, UUID b) {
        PairKey {
            if (a != null && b != null && a.compareTo(b) > 0) {
                UUID oldA = a;
                a = b;
                b = oldA;
            }
        }
    }
}
