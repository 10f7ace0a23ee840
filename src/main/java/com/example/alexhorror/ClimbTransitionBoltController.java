/*
 * Watches each server player's vertical movement on ladders, scaffolding and other climbable
 * blocks. Once a climb is confirmed, it searches above or below for a standable spot a few blocks
 * past the lip, where the climb column ends, and places an AlexEntity there out of sight. When the
 * player reaches the lip and looks toward it, the entity is removed and AlexBoltController's bolt
 * is fired at that spot. Each player tick goes either to tickTracker, which builds up a
 * TrackerState and may pre-spawn the entity and record an ActiveScene, or to tickActiveScene,
 * which gates the reveal on ray visibility, distance to the lip and facing. Three static maps
 * keyed by player UUID hold the shared state: climb progress, the single active scene, and the
 * tick before which no new attempt may start. Most paths that end a scene also set a cooldown of
 * 400, 1200 or 9000 ticks.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClimbTransitionBoltController {
    private static final String LOG_PREFIX = "[ClimbBolt]";
    private static final boolean CLIMB_LOGGING_ENABLED = false;
    private static final boolean TEMP_TRACE_LOGGING = true;
    private static final boolean TEMP_TRACE_INNER_EVAL = true;

    /**
     * A climb is confirmed after 4 counted ticks moving in one direction. A tick counts as moving
     * only when the per-tick change in Y exceeds 0.045 blocks either way. More than 8 consecutive
     * ticks that fail a gate reset the session.
     */
    private static final int CLIMB_CONFIRM_TICKS = 4;
    private static final int CLIMB_LOST_GRACE_TICKS = 8;
    private static final double VERTICAL_MOVE_THRESHOLD = 0.045;

    /**
     * Landing scans run at most once every 6 ticks. They test lip heights from 3 to 12 blocks past
     * the climb anchor, or from 3 to 28 blocks for scaffolding.
     */
    private static final int SCAN_INTERVAL_TICKS = 6;
    private static final int SCAN_MIN_STEPS = 3;
    private static final int SCAN_MAX_STEPS = 12;
    private static final int SCAFFOLD_SCAN_MAX_STEPS = 28;

    /**
     * Spawn spots are aimed 5 blocks past the lip along the exit direction; 4 and 6 blocks are
     * tried as well. After snapping to a standable block, a spot must still lie at least 4 blocks
     * deep and no more than 1.5 blocks to the side of that line.
     */
    private static final double DEPTH_PREFERRED = 5.0;
    private static final double DEPTH_MIN = 4.0;
    private static final double MAX_LATERAL_OFFSET = 1.5;

    /**
     * The reveal needs this many consecutive ticks with at least one clear ray to the spawn, or
     * only 1 tick when on a ladder and still climbing. The player must also be within 2.75 blocks
     * horizontally and 1.75 blocks vertically of the lip centre.
     */
    private static final int REVEAL_CLEAR_TICKS_REQUIRED = 2;
    private static final int LADDER_CLIMBING_REVEAL_CLEAR_TICKS_REQUIRED = 1;
    private static final double REVEAL_LIP_HORIZONTAL_DISTANCE = 2.75;
    private static final double REVEAL_LIP_VERTICAL_DISTANCE = 1.75;
    /**
     * The pre-spawn window is wider than the reveal window. It allows 3.75 blocks horizontally,
     * with the lip up to 12 blocks ahead in the climb direction and up to 1.75 blocks behind it.
     */
    private static final double PRESPAWN_LIP_HORIZONTAL_DISTANCE = 3.75;
    private static final double PRESPAWN_VERTICAL_AHEAD_MAX = 12.0;
    private static final double PRESPAWN_VERTICAL_BACKTRACK_ALLOWANCE = 1.75;
    /**
     * Kept squared so that distance checks against the squared distance need no square root: 32 *
     * 32 = 1024.
     */
    private static final double MULTIPLAYER_OBSERVER_RADIUS = 32.0;
    private static final double MULTIPLAYER_OBSERVER_RADIUS_SQ =
            MULTIPLAYER_OBSERVER_RADIUS * MULTIPLAYER_OBSERVER_RADIUS;
    /**
     * Dot values throughout are cosines of the horizontal angle between the look direction and the
     * direction to a point. An observer counts as looking when the spawn is within about 66
     * degrees of their facing.
     */
    private static final double MULTIPLAYER_OBSERVER_DIRECT_LOOK_DOT = 0.40;
    /**
     * The scene is cancelled once the wrong-facing counter exceeds 70, that is, on the 71st
     * consecutive qualifying tick.
     */
    private static final int WRONG_FACING_CANCEL_TICKS = 70;

    /**
     * A waiting scene lives at most 320 ticks after its spawn tick. A successful bolt blocks new
     * attempts for 9000 ticks, cancels for 1200 ticks, and failed spawns or bolts for 400 ticks.
     */
    private static final int WAIT_TIMEOUT_TICKS = 320;
    private static final int HARD_COOLDOWN_TICKS = 9000;
    private static final int CANCEL_BACKOFF_TICKS = 1200;
    private static final int FAILED_SCAN_BACKOFF_TICKS = 400;

    /**
     * Reveal gates need 0.58 (about 54.5 degrees) for ladders and scaffolding and 0.65 (about 49.5
     * degrees) otherwise. The pre-spawn gates are far looser, so a waiting entity can be placed
     * while the player faces well away from the lip. A dot below 0 means facing more than 90
     * degrees away.
     */
    private static final double SCAFFOLD_LOOK_DOT = 0.58;
    private static final double OTHER_LOOK_DOT = 0.65;
    private static final double PRESPAWN_LADDER_MIN_LOOK_DOT = 0.10;
    private static final double PRESPAWN_SCAFFOLD_MIN_LOOK_DOT = 0.12;
    private static final double PRESPAWN_OTHER_MIN_LOOK_DOT = 0.25;
    private static final double WRONG_FACING_HARD_AWAY_DOT = 0.0;

    /**
     * Plain HashMaps with no locking. They are reached from the event handlers and the public
     * debug methods, so every caller must run on the server thread.
     */
    private static final Map<UUID, TrackerState> TRACKERS = new HashMap<>();
    /**
     * At most one scene per player. While an entry exists, onPlayerTick skips tickTracker for that
     * player entirely.
     */
    private static final Map<UUID, ActiveScene> ACTIVE_SCENES = new HashMap<>();
    /**
     * Game tick before which tickTracker will not scan. A missing entry reads as 0, which means no
     * cooldown.
     */
    private static final Map<UUID, Long> NEXT_ALLOWED_TICK = new HashMap<>();

    private ClimbTransitionBoltController() {
    }

    private static void logInfo(String message, Object... args) {
        if (!CLIMB_LOGGING_ENABLED) {
            return;
        }
    }

    private static void trace(ServerPlayer player, String phase, String fmt, Object... args) {
        if (!TEMP_TRACE_LOGGING) {
            return;
        }
    }

    private static void traceInner(ServerPlayer player, String phase, String fmt, Object... args) {
        if (!TEMP_TRACE_INNER_EVAL) {
            return;
        }
        trace(player, phase, fmt, args);
    }

    /**
     * Uses Locale.ROOT so the three components always print with a dot decimal separator and three
     * places.
     */
    private static String fVec(Vec3 v) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /**
     * Sets forceArmed, which bypasses the one-attempt-per-climb gate, and clears any cooldown by
     * moving the next allowed tick to now. forceArmed stays set through scans that find no
     * candidate. It is cleared only when a pre-spawn succeeds or fails or a direct bolt succeeds.
     */
    public static ControllerResult armDebug(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        TrackerState state = TRACKERS.computeIfAbsent(player.m_20148_(), id -> new TrackerState());
        state.forceArmed = true;
        NEXT_ALLOWED_TICK.put(player.m_20148_(), level.m_46467_());
        logInfo("{} armed debug for player={}", LOG_PREFIX, player.m_36316_().getName());
        return ControllerResult.success();
    }

    public static ControllerResult cancelActive(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        // clearScene also discards the waiting entity. The cancel cooldown is applied only when a
        // scene was actually removed.
        boolean cleared = clearScene(player, "manual_cancel", true);
        if (!cleared) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }
        setBackoff(player, level.m_46467_(), CANCEL_BACKOFF_TICKS);
        return ControllerResult.success();
    }

    public static String debugStatus(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return "status=invalid";
        }
        UUID id = player.m_20148_();
        TrackerState state = TRACKERS.get(id);
        ActiveScene scene = ACTIVE_SCENES.get(id);
        long now = level.m_46467_();
        // A missing entry counts as tick 0, so the reported cooldown clamps to 0 rather than going
        // negative.
        long nextAllowed = NEXT_ALLOWED_TICK.getOrDefault(id, 0L);
        long cooldown = Math.max(0L, nextAllowed - now);

        StringBuilder sb = new StringBuilder();
        sb.append("active=").append(scene != null);
        sb.append(",forceArmed=").append(state != null && state.forceArmed);
        sb.append(",attemptedThisClimb=").append(state != null && state.attemptedThisClimb);
        sb.append(",dir=").append(state == null ? VerticalDirection.NONE : state.direction);
        sb.append(",climbTicks=").append(state == null ? 0 : state.climbTicks);
        sb.append(",cooldownTicks=").append(cooldown);
        if (scene != null) {
            sb.append(",sceneDepth=").append(String.format("%.2f", scene.depth));
            sb.append(",sceneLateral=").append(String.format("%.2f", scene.lateralOffset));
            sb.append(",visibleTicks=").append(scene.visibleTicks);
            sb.append(",wrongFacingTicks=").append(scene.wrongFacingTicks);
        }
        return sb.toString();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase, after the player's movement for the tick is applied. The
        // flag check and the instanceof test below keep it to server-side players.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        trace(player, "tick", "y=%.3f onClimbable=%s delta=%s activeScene=%s",
                player.m_20186_(), player.m_6147_(), fVec(player.m_20184_()), ACTIVE_SCENES.containsKey(player.m_20148_()));
        // Players failing the alive/spectator/creative checks lose their scene entity and tracker
        // progress. Their cooldown entry is kept.
        if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
            trace(player, "tick", "player invalid state alive=%s spectator=%s creative=%s",
                    player.m_6084_(), player.m_5833_(), player.m_7500_());
            clearScene(player, "player_invalid", true);
            TRACKERS.remove(player.m_20148_());
            return;
        }

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Scene and tracker are exclusive per tick. While a scene runs, TrackerState, including
        // lastY, is not updated.
        if (ACTIVE_SCENES.containsKey(player.m_20148_())) {
            trace(player, "tick", "routing=active_scene now=%d", now);
            tickActiveScene(player, now);
            return;
        }

        trace(player, "tick", "routing=tracker now=%d", now);
        tickTracker(player, now);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        clearScene(player, "logout", true);
        TRACKERS.remove(player.m_20148_());
        NEXT_ALLOWED_TICK.remove(player.m_20148_());
    }

    /**
     * Applies a fixed chain of gates and returns at the first one that fails: cooldown, climb
     * context, vertical movement, 4-tick confirmation, one attempt per climb, scan interval,
     * candidate found, pre-spawn lip window, pre-spawn look, hidden spawn, no nearby observer.
     * Only then does it create the waiting entity.
     */
    private static void tickTracker(ServerPlayer player, long now) {
        UUID playerId = player.m_20148_();
        TrackerState state = TRACKERS.computeIfAbsent(playerId, id -> new TrackerState());
        // Runs before the cooldown gate, so lastY and the climb direction stay current even while
        // attempts are blocked.
        updateVerticalState(player, state);
        trace(player, "tracker",
                "dir=%s dy=%.4f movedVertical=%s climbTicks=%d lostTicks=%d attempted=%s forceArmed=%s nextScanTick=%d",
                state.direction, state.lastDy, state.movedVerticallyThisTick, state.climbTicks, state.lostTicks,
                state.attemptedThisClimb, state.forceArmed, state.nextScanTick);

        if (now < NEXT_ALLOWED_TICK.getOrDefault(playerId, 0L)) {
            trace(player, "tracker_skip", "cooldown now=%d nextAllowed=%d", now, NEXT_ALLOWED_TICK.getOrDefault(playerId, 0L));
            return;
        }

        // The three skip branches share one lostTicks counter, so misses of different kinds add
        // up. The 9th consecutive miss resets the session.
        ClimbContext climbContext = resolveClimbContext(player);
        if (climbContext == null) {
            state.lostTicks++;
            trace(player, "tracker_skip", "no_climb_context lostTicks=%d", state.lostTicks);
            if (state.lostTicks > CLIMB_LOST_GRACE_TICKS) {
                trace(player, "tracker", "reset reason=no_climb_context lostTicks=%d", state.lostTicks);
                resetClimbSession(state);
            }
            return;
        }
        trace(player, "tracker", "climbContext kind=%s pos=%s ladderFacing=%s", climbContext.kind, climbContext.climbPos, climbContext.ladderFacing);

        if (!state.movedVerticallyThisTick) {
            state.lostTicks++;
            trace(player, "tracker_skip", "not_moving_vertical lostTicks=%d", state.lostTicks);
            if (state.lostTicks > CLIMB_LOST_GRACE_TICKS) {
                trace(player, "tracker", "reset reason=not_moving_vertical lostTicks=%d", state.lostTicks);
                resetClimbSession(state);
            }
            return;
        }

        if (state.direction == VerticalDirection.NONE) {
            state.lostTicks++;
            trace(player, "tracker_skip", "direction_none lostTicks=%d", state.lostTicks);
            if (state.lostTicks > CLIMB_LOST_GRACE_TICKS) {
                trace(player, "tracker", "reset reason=direction_none lostTicks=%d", state.lostTicks);
                resetClimbSession(state);
            }
            return;
        }

        // lostTicks clears only on a fully counted climbing tick. climbTicks counts ticks in the
        // current direction, so with CLIMB_CONFIRM_TICKS = 4 the first three return here and the
        // fourth goes on.
        state.lostTicks = 0;
        state.climbTicks++;
        trace(player, "tracker", "climb_progress direction=%s climbTicks=%d", state.direction, state.climbTicks);
        if (state.climbTicks < CLIMB_CONFIRM_TICKS) {
            trace(player, "tracker_skip", "confirm_wait climbTicks=%d needed=%d", state.climbTicks, CLIMB_CONFIRM_TICKS);
            return;
        }
        // attemptedThisClimb is cleared by a change of direction in updateVerticalState or by
        // resetClimbSession. Reversing direction therefore allows a new attempt.
        if (!state.forceArmed && state.attemptedThisClimb) {
            trace(player, "tracker_skip", "already_attempted_this_climb");
            return;
        }
        if (now < state.nextScanTick) {
            trace(player, "tracker_skip", "scan_interval_wait now=%d nextScanTick=%d", now, state.nextScanTick);
            return;
        }
        // The next scan slot is reserved before scanning, so a scan that finds nothing still waits
        // 6 ticks. For example, now = 100 gives nextScanTick = 106.
        state.nextScanTick = now + SCAN_INTERVAL_TICKS;
        trace(player, "tracker", "scan_begin now=%d nextScanTick=%d", now, state.nextScanTick);

        LandingCandidate candidate = scanForLanding(player, climbContext, state.direction);
        if (candidate == null) {
            trace(player, "scan", "no_candidate kind=%s dir=%s", climbContext.kind, state.direction);
            if (state.forceArmed) {
                logInfo("{} debug armed but no landing candidate for {}", LOG_PREFIX, player.m_36316_().getName());
            }
            return;
        }
        trace(player, "scan", "best_candidate kind=%s lip=%s spawn=%s depth=%.2f lateral=%.2f score=%.2f exitDir=%s",
                candidate.kind, candidate.lipPos, candidate.spawnFeetPos, candidate.depth, candidate.lateralOffset, candidate.score, fVec(candidate.exitDir));
        double preSpawnVerticalDelta = player.m_20186_() - candidate.lipCenter.f_82480_;
        // The scan may pick a lip up to 12 or 28 blocks away. The entity is only placed once the
        // player is within this window of that lip.
        if (!isWithinPreSpawnLipWindow(player, candidate.lipCenter, state.direction)) {
            trace(player, "tracker_skip",
                    "prespawn_lip_window_failed dir=%s playerY=%.3f lipY=%.3f dy=%.3f horizLimit=%.2f aheadMax=%.2f backtrack=%.2f",
                    state.direction, player.m_20186_(), candidate.lipCenter.f_82480_, preSpawnVerticalDelta,
                    PRESPAWN_LIP_HORIZONTAL_DISTANCE, PRESPAWN_VERTICAL_AHEAD_MAX, PRESPAWN_VERTICAL_BACKTRACK_ALLOWANCE);
            return;
        }
        double preSpawnDot = getFacingDotToPoint(player, candidate.lipCenter);
        double preSpawnMinDot = getPreSpawnLookThreshold(candidate.kind);
        if (preSpawnDot < preSpawnMinDot) {
            trace(player, "tracker_skip", "prespawn_look_gate dot=%.3f min=%.3f", preSpawnDot, preSpawnMinDot);
            return;
        }
        trace(player, "tracker", "prespawn_look_gate_pass dot=%.3f", preSpawnDot);
        // When any of the three rays to the spawn is clear, no waiting entity is placed. The code
        // instead tries to bolt immediately if the player is already at the lip and looking. On
        // success it mirrors a scene success: the attempt is marked, the player is disarmed, and
        // the 9000-tick cooldown is set.
        if (!isFullyHiddenFromPlayer(player.m_284548_(), player, candidate.spawnFeetPos)) {
            logInfo("{} landing rejected visible player={} depth={} lateral={} lip={} spawn={}",
                    LOG_PREFIX, player.m_36316_().getName(), String.format("%.2f", candidate.depth),
                    String.format("%.2f", candidate.lateralOffset), candidate.lipPos, candidate.spawnFeetPos);
            trace(player, "tracker_skip", "visibility_gate_failed spawn=%s", candidate.spawnFeetPos);
            if (tryImmediateBoltFallback(player, candidate, now)) {
                trace(player, "tracker", "direct_bolt_success mark_attempted_this_climb");
                state.attemptedThisClimb = true;
                state.forceArmed = false;
                NEXT_ALLOWED_TICK.put(player.m_20148_(), now + HARD_COOLDOWN_TICKS);
            }
            return;
        }
        trace(player, "tracker", "visibility_gate_pass spawn=%s", candidate.spawnFeetPos);
        // Scene placement is skipped when another nearby player is facing the spawn with a clear
        // ray. No cooldown is set, so the next scan slot tries again.
        if (isDirectlySeenByNearbyOtherPlayers(player.m_284548_(), player, candidate.spawnFeetPos)) {
            trace(player, "tracker_skip", "multiplayer_observer_los_blocked spawn=%s radius=%.1f",
                    candidate.spawnFeetPos, MULTIPLAYER_OBSERVER_RADIUS);
            return;
        }

        // On failure the 400-tick backoff applies and the player is disarmed. attemptedThisClimb
        // is left false, so the same climb can retry after the backoff.
        ControllerResult spawnResult = preSpawnWaitingAlex(player, candidate, now);
        if (!spawnResult.success) {
            logInfo("{} pre-spawn failed for {} reason={}", LOG_PREFIX, player.m_36316_().getName(), spawnResult.reason);
            trace(player, "tracker_skip", "prespawn_failed reason=%s", spawnResult.reason);
            setBackoff(player, now, FAILED_SCAN_BACKOFF_TICKS);
            state.forceArmed = false;
            return;
        }

        // From the next tick, the new ACTIVE_SCENES entry routes this player to tickActiveScene.
        trace(player, "tracker", "prespawn_success mark_attempted_this_climb");
        state.attemptedThisClimb = true;
        state.forceArmed = false;
    }

    /**
     * Each tick, the scene ends on the first failing check: dimension change, missing entity,
     * timeout, or invalid spawn. It then updates the reveal counters and may cancel for wrong
     * facing. Finally it waits until reveal ticks, lip proximity and look direction all pass
     * before firing the bolt.
     */
    private static void tickActiveScene(ServerPlayer player, long now) {
        ActiveScene scene = ACTIVE_SCENES.get(player.m_20148_());
        if (scene == null) {
            trace(player, "active_scene", "missing_scene_entry");
            return;
        }
        trace(player, "active_scene", "kind=%s age=%d lip=%s spawn=%s visibleTicks=%d wrongFacingTicks=%d revealOpened=%s",
                scene.kind, now - scene.spawnTick, scene.lipPos, scene.spawnFeetPos, scene.visibleTicks, scene.wrongFacingTicks, scene.revealOpened);

        ServerLevel level = player.m_284548_();
        if (!scene.dimension.equals(level.m_46472_())) {
            trace(player, "active_scene_end", "dimension_changed sceneDim=%s playerDim=%s", scene.dimension, level.m_46472_());
            clearScene(player, "dimension_changed", true);
            setBackoff(player, now, CANCEL_BACKOFF_TICKS);
            return;
        }

        // The entity is looked up by UUID in the player's current level. If it is not there, the
        // scene is cleared without trying to discard it.
        Entity entity = level.m_8791_(scene.alexEntityId);
        if (!(entity instanceof AlexEntity alex)) {
            trace(player, "active_scene_end", "pre_spawn_missing id=%s", scene.alexEntityId);
            clearScene(player, "pre_spawn_missing", false);
            setBackoff(player, now, FAILED_SCAN_BACKOFF_TICKS);
            return;
        }

        // Age is measured from the tick the entity was placed. An entity placed at tick 1000 is
        // cancelled on tick 1321.
        if (now - scene.spawnTick > WAIT_TIMEOUT_TICKS) {
            trace(player, "active_scene_end", "timeout age=%d limit=%d", now - scene.spawnTick, WAIT_TIMEOUT_TICKS);
            logInfo("{} scene timeout player={} lip={} spawn={}",
                    LOG_PREFIX, player.m_36316_().getName(), scene.lipPos, scene.spawnFeetPos);
            clearScene(player, "timeout", true);
            setBackoff(player, now, CANCEL_BACKOFF_TICKS);
            return;
        }

        StringBuilder invalidReason = new StringBuilder();
        // Re-runs the same rules used to choose the spot, because blocks may change while the
        // scene waits. invalidReason receives only the first failing rule.
        if (!isSpawnStillValid(level, scene.spawnFeetPos, invalidReason)) {
            trace(player, "active_scene_end", "spawn_invalidated spawn=%s reason=%s", scene.spawnFeetPos, invalidReason.toString());
            clearScene(player, "spawn_invalidated", true);
            setBackoff(player, now, FAILED_SCAN_BACKOFF_TICKS);
            return;
        }

        // Re-aimed at the player's eye position and given zero motion every tick, so the entity
        // keeps facing the player while it waits.
        faceEntityAt(alex, player.m_146892_());
        alex.m_20256_(Vec3.f_82478_);

        // visibleTicks counts consecutive ticks with at least one clear ray and drops to 0 on any
        // fully blocked tick. revealOpened latches true the first time and never resets.
        int clearRays = countClearRays(level, player, scene.spawnFeetPos);
        boolean revealOpening = clearRays >= 1;
        if (revealOpening) {
            scene.visibleTicks++;
            scene.revealOpened = true;
        } else {
            scene.visibleTicks = 0;
        }

        boolean nearLip = isNearLip(player, scene.lipCenter);
        boolean looking = isPlayerLookingTowardLanding(player, scene);
        double facingDot = getFacingDotToPoint(player, scene.lipCenter);
        // Wrong-facing time only accrues after a reveal has opened, while the player is near the
        // lip, not looking and facing more than 90 degrees away. Any tick missing one of these
        // resets the count.
        if (scene.revealOpened && nearLip && !looking && facingDot < WRONG_FACING_HARD_AWAY_DOT) {
            scene.wrongFacingTicks++;
        } else {
            scene.wrongFacingTicks = 0;
        }
        trace(player, "active_scene_gate", "clearRays=%d revealOpening=%s visibleTicks=%d nearLip=%s looking=%s facingDot=%.3f onClimbable=%s wrongFacingTicks=%d",
                clearRays, revealOpening, scene.visibleTicks, nearLip, looking, facingDot, player.m_6147_(), scene.wrongFacingTicks);

        if (scene.wrongFacingTicks > WRONG_FACING_CANCEL_TICKS) {
            trace(player, "active_scene_end", "wrong_facing_cancel wrongFacingTicks=%d limit=%d", scene.wrongFacingTicks, WRONG_FACING_CANCEL_TICKS);
            logInfo("{} canceled wrong-facing player={} lip={} spawn={}",
                    LOG_PREFIX, player.m_36316_().getName(), scene.lipPos, scene.spawnFeetPos);
            clearScene(player, "wrong_facing", true);
            setBackoff(player, now, CANCEL_BACKOFF_TICKS);
            return;
        }

        // Uses the faster 1-tick reveal only for ladder scenes while the climbable check still
        // holds for the player.
        boolean ladderClimbingFastTrigger =
                scene.kind == ClimbKind.LADDER && player.m_6147_();
        int revealTicksRequired = ladderClimbingFastTrigger
                ? LADDER_CLIMBING_REVEAL_CLEAR_TICKS_REQUIRED
                : REVEAL_CLEAR_TICKS_REQUIRED;

        if (scene.visibleTicks < revealTicksRequired) {
            trace(player, "active_scene_wait", "reveal_ticks visible=%d required=%d ladderFast=%s",
                    scene.visibleTicks, revealTicksRequired, ladderClimbingFastTrigger);
            return;
        }
        if (!nearLip) {
            trace(player, "active_scene_wait", "not_near_lip horizLimit=%.2f vertLimit=%.2f",
                    REVEAL_LIP_HORIZONTAL_DISTANCE, REVEAL_LIP_VERTICAL_DISTANCE);
            return;
        }
        if (!looking) {
            trace(player, "active_scene_wait", "not_looking facingDot=%.3f", facingDot);
            return;
        }

        // The waiting entity is removed before the bolt call, so nothing remains to discard
        // whichever way the call goes. That is why both clearScene calls below pass false.
        alex.m_146870_();
        trace(player, "active_scene", "trigger_attempt spawn=%s", scene.spawnFeetPos);
        ControllerResult bolt = AlexBoltController.triggerBoltingAtPosition(player, scene.spawnFeetPos);
        if (!bolt.success) {
            trace(player, "active_scene_end", "bolt_failed reason=%s", bolt.reason);
            logInfo("{} bolt trigger failed player={} reason={} lip={} spawn={}",
                    LOG_PREFIX, player.m_36316_().getName(), bolt.reason, scene.lipPos, scene.spawnFeetPos);
            clearScene(player, "bolt_failed", false);
            setBackoff(player, now, FAILED_SCAN_BACKOFF_TICKS);
            return;
        }

        logInfo("{} bolt trigger success player={} kind={} depth={} lateral={} lip={} spawn={} ladderFastTrigger={}",
                LOG_PREFIX, player.m_36316_().getName(), scene.kind,
                String.format("%.2f", scene.depth), String.format("%.2f", scene.lateralOffset),
                scene.lipPos, scene.spawnFeetPos, ladderClimbingFastTrigger);
        trace(player, "active_scene_end", "bolt_success ladderFast=%s", ladderClimbingFastTrigger);
        // Besides the 9000-tick cooldown, the tracker is marked attempted. The same climb cannot
        // start another scene after the cooldown until its direction changes or the session
        // resets.
        clearScene(player, "triggered", false);
        NEXT_ALLOWED_TICK.put(player.m_20148_(), now + HARD_COOLDOWN_TICKS);
        TrackerState tracker = TRACKERS.get(player.m_20148_());
        if (tracker != null) {
            tracker.attemptedThisClimb = true;
        }
    }

    /**
     * Creates the entity, configures and aims it, then adds it to the level. A scene is recorded
     * only when the add succeeds. Both failure reasons return before ACTIVE_SCENES is touched.
     */
    private static ControllerResult preSpawnWaitingAlex(ServerPlayer player, LandingCandidate candidate, long now) {
        ServerLevel level = player.m_284548_();
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        // Placed at the centre of the spawn block in X and Z, with its feet at the block's Y.
        alex.m_6034_(candidate.spawnFeetPos.m_123341_() + 0.5, candidate.spawnFeetPos.m_123342_(), candidate.spawnFeetPos.m_123343_() + 0.5);
        alex.m_21557_(true);
        alex.m_20331_(true);
        alex.m_20242_(false);
        alex.m_20225_(true);
        alex.setForcedGazeTarget(player);
        // Sets the persistent "suppress_laugh" flag on the entity before it enters the level.
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        faceEntityAt(alex, player.m_146892_());

        if (!level.m_7967_(alex)) {
            return ControllerResult.failure("ADD_ENTITY_FAILED");
        }

        // The scene keeps the entity's UUID and the dimension key, not the entity itself. Each
        // tick it looks the entity up again, and clearScene can find it from the server even after
        // the player changes dimension.
        ActiveScene scene = new ActiveScene(
                alex.m_20148_(),
                level.m_46472_(),
                candidate.kind,
                candidate.lipPos,
                candidate.lipCenter,
                candidate.spawnFeetPos,
                candidate.exitDir,
                candidate.depth,
                candidate.lateralOffset,
                now
        );
        ACTIVE_SCENES.put(player.m_20148_(), scene);
        logInfo("{} pre-spawn success player={} kind={} depth={} lateral={} score={} lip={} spawn={} exitDir=({}, {}, {})",
                LOG_PREFIX, player.m_36316_().getName(), candidate.kind,
                String.format("%.2f", candidate.depth), String.format("%.2f", candidate.lateralOffset),
                String.format("%.2f", candidate.score), candidate.lipPos, candidate.spawnFeetPos,
                String.format("%.3f", candidate.exitDir.f_82479_), String.format("%.3f", candidate.exitDir.f_82480_), String.format("%.3f", candidate.exitDir.f_82481_));
        return ControllerResult.success();
    }

    /**
     * Walks lip heights away from the climb anchor in the climb direction. Each non-climbable lip
     * is tested against every exit direction, and the highest-scoring candidate overall is
     * returned, or null when none passes.
     */
    private static LandingCandidate scanForLanding(ServerPlayer player, ClimbContext context, VerticalDirection direction) {
        ServerLevel level = player.m_284548_();
        BlockPos anchor = context.climbPos;
        int scanMaxSteps = getScanMaxSteps(context.kind);
        List<Vec3> exitDirections = buildExitDirections(player, context);
        trace(player, "scan", "start kind=%s direction=%s anchor=%s exitDirs=%d stepMin=%d stepMax=%d",
                context.kind, direction, anchor, exitDirections.size(), SCAN_MIN_STEPS, scanMaxSteps);

        LandingCandidate best = null;
        for (int step = SCAN_MIN_STEPS; step <= scanMaxSteps; step++) {
            // For example, an anchor at y = 64 climbing UP tests lips at y = 67 through 76.
            // Climbing DOWN, it tests y = 61 down to 52.
            int y = direction == VerticalDirection.UP ? anchor.m_123342_() + step : anchor.m_123342_() - step;
            BlockPos lipPos = new BlockPos(anchor.m_123341_(), y, anchor.m_123343_());
            if (!SpawnValidation.isWithinWorldBounds(level, lipPos)) {
                traceInner(player, "scan_step", "step=%d lip=%s skip=out_of_bounds", step, lipPos);
                continue;
            }
            if (!level.m_46749_(lipPos)) {
                traceInner(player, "scan_step", "step=%d lip=%s skip=unloaded", step, lipPos);
                continue;
            }
            BlockState lipState = level.m_8055_(lipPos);
            // Lips still inside the climb column are skipped, so only heights where the climbable
            // blocks have ended are tried. A gap in the column can produce several candidate lips.
            if (isClimbableState(lipState)) {
                traceInner(player, "scan_step", "step=%d lip=%s skip=still_climbable block=%s", step, lipPos, lipState.m_60734_());
                continue;
            }

            Vec3 lipCenter = centerOf(lipPos);
            traceInner(player, "scan_step", "step=%d lip=%s evaluating exitDirs=%d", step, lipPos, exitDirections.size());
            for (Vec3 exitDir : exitDirections) {
                LandingCandidate candidate = evaluateLandingAtLip(player, level, context.kind, lipPos, lipCenter, exitDir);
                if (candidate == null) {
                    continue;
                }
                // Strict comparison keeps the first of equal scores, which is the nearer lip and
                // the earlier exit direction.
                if (best == null || candidate.score > best.score) {
                    trace(player, "scan", "best_update lip=%s spawn=%s depth=%.2f lateral=%.2f score=%.2f exitDir=%s",
                            candidate.lipPos, candidate.spawnFeetPos, candidate.depth, candidate.lateralOffset, candidate.score, fVec(candidate.exitDir));
                    best = candidate;
                }
            }
        }
        if (best == null) {
            trace(player, "scan", "end result=no_candidate");
        } else {
            trace(player, "scan", "end result=best lip=%s spawn=%s depth=%.2f lateral=%.2f score=%.2f",
                    best.lipPos, best.spawnFeetPos, best.depth, best.lateralOffset, best.score);
        }
        return best;
    }

    /**
     * Tries 3 depths by 5 lateral offsets, 15 targets, along one exit direction. Each target is
     * snapped to a standable block near the lip's height, its real depth and side offset are
     * re-measured, openness and corridor minimums are enforced, and the best score is kept.
     */
    private static LandingCandidate evaluateLandingAtLip(
            ServerPlayer player,
            ServerLevel level,
            ClimbKind kind,
            BlockPos lipPos,
            Vec3 lipCenter,
            Vec3 exitDir
    ) {
        // A horizontal unit vector perpendicular to exitDir, so the lateral targets shift sideways
        // across the exit line.
        Vec3 right = rightOf(exitDir);
        double[] depthTargets = new double[]{DEPTH_PREFERRED, DEPTH_MIN, 6.0};
        double[] lateralTargets = new double[]{0.0, 1.0, -1.0, 0.5, -0.5};

        LandingCandidate best = null;
        int checked = 0;
        int failNoFeet = 0;
        int failDepth = 0;
        int failLateral = 0;
        int failOpen = 0;
        int failCorridor = 0;
        int pass = 0;
        for (double targetDepth : depthTargets) {
            for (double lateral : lateralTargets) {
                checked++;
                Vec3 targetCenter = lipCenter.m_82549_(exitDir.m_82490_(targetDepth)).m_82549_(right.m_82490_(lateral));
                // The target block is taken at the lip's Y, not the target point's Y, so feet are
                // searched around the lip level.
                BlockPos targetBlock = BlockPos.m_274561_(targetCenter.f_82479_, lipPos.m_123342_(), targetCenter.f_82481_);
                BlockPos feet = findStandableFeetNear(level, targetBlock, lipPos.m_123342_());
                if (feet == null) {
                    failNoFeet++;
                    continue;
                }

                // Depth and lateral offset are recomputed from the snapped block's centre, since
                // snapping can move the spot up to one block in X and Z.
                Vec3 spawnCenter = centerOf(feet);
                Vec3 flatDelta = new Vec3(spawnCenter.f_82479_ - lipCenter.f_82479_, 0.0, spawnCenter.f_82481_ - lipCenter.f_82481_);
                double depth = flatDelta.m_82526_(exitDir);
                if (depth < DEPTH_MIN) {
                    failDepth++;
                    continue;
                }

                // The part of the flat offset left after removing its projection on exitDir. Its
                // length is the sideways distance from the exit line.
                Vec3 lateralVec = flatDelta.m_82546_(exitDir.m_82490_(depth));
                double lateralOffset = lateralVec.m_82553_();
                if (lateralOffset > MAX_LATERAL_OFFSET) {
                    failLateral++;
                    continue;
                }

                int openness = computeOpennessScore(level, feet);
                int corridor = computeCorridorScore(level, feet, exitDir);
                // Scaffolding allows a less open spot (6 instead of 8). OTHER climbs need at least
                // 2 clear corridor steps instead of 1.
                int minOpenness = kind == ClimbKind.SCAFFOLD ? 6 : 8;
                int minCorridor = kind == ClimbKind.OTHER ? 2 : 1;
                if (openness < minOpenness) {
                    failOpen++;
                    continue;
                }
                if (corridor < minCorridor) {
                    failCorridor++;
                    continue;
                }

                // The depth term peaks at depth 5. For example, depth 5, openness 18, corridor 5
                // and lateral 0 give 1.75 + 1.44 + 2.75 - 0 = 5.94. Depth 4 with lateral 1.0 and
                // the same openness and corridor gives 0.75 + 1.44 + 2.75 - 0.6 = 4.34.
                double depthScore = 1.75 - Math.abs(DEPTH_PREFERRED - depth);
                double score = depthScore + openness * 0.08 + corridor * 0.55 - lateralOffset * 0.60;
                pass++;

                LandingCandidate candidate = new LandingCandidate(kind, lipPos, lipCenter, feet, spawnCenter, exitDir, depth, lateralOffset, score);
                if (best == null || candidate.score > best.score) {
                    best = candidate;
                }
            }
        }
        traceInner(player, "evaluate_lip",
                "lip=%s kind=%s exitDir=%s checked=%d pass=%d failNoFeet=%d failDepth=%d failLateral=%d failOpen=%d failCorridor=%d best=%s",
                lipPos, kind, fVec(exitDir), checked, pass, failNoFeet, failDepth, failLateral, failOpen, failCorridor,
                best == null ? "none" : (best.spawnFeetPos + " score=" + String.format(Locale.ROOT, "%.2f", best.score)));
        return best;
    }

    /**
     * Searches a 3 by 3 column footprint around base, from 2 below to 2 above targetY, 45
     * positions in all. It returns the valid one closest to base, with vertical distance weighted
     * at half. For example, one block up scores 0.5 and one block sideways scores 1, so a vertical
     * shift wins. Returns null when none is valid.
     */
    private static BlockPos findStandableFeetNear(ServerLevel level, BlockPos base, int targetY) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos feet = new BlockPos(base.m_123341_() + dx, targetY + dy, base.m_123343_() + dz);
                    if (!isSpawnStillValid(level, feet)) {
                        continue;
                    }
                    double dist = Math.pow((feet.m_123341_() + 0.5) - (base.m_123341_() + 0.5), 2.0)
                            + Math.pow((feet.m_123343_() + 0.5) - (base.m_123343_() + 0.5), 2.0)
                            + Math.pow(feet.m_123342_() - targetY, 2.0) * 0.5;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = feet;
                    }
                }
            }
        }
        return best;
    }

    private static boolean isSpawnStillValid(ServerLevel level, BlockPos feet) {
        return isSpawnStillValid(level, feet, null);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, whose label goes into reasonOut
     * when one is given. The block below must be loaded before it is read.
     */
    private static boolean isSpawnStillValid(ServerLevel level, BlockPos feet, StringBuilder reasonOut) {
        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, feet)) {
            return invalid(reasonOut, "headroom");
        }
        if (!level.m_46749_(feet.m_7495_())) {
            return invalid(reasonOut, "below_unloaded");
        }
        if (!AlexBoltController.isValidSpawnSpaceForRightBehindYou(level, feet.m_7495_())) {
            return invalid(reasonOut, "bolt_space_check");
        }

        BlockState below = level.m_8055_(feet.m_7495_());
        if (!below.m_60819_().m_76178_()) {
            return invalid(reasonOut, "below_fluid");
        }

        BlockState feetState = level.m_8055_(feet);
        BlockState headState = level.m_8055_(feet.m_7494_());
        if (!feetState.m_60819_().m_76178_() || !headState.m_60819_().m_76178_()) {
            return invalid(reasonOut, "feet_or_head_fluid");
        }
        // Rejects spots whose feet or floor block is itself climbable, so the entity never stands
        // inside or on the climb column.
        if (isClimbableState(feetState) || isClimbableState(below)) {
            return invalid(reasonOut, "climbable_overlap");
        }
        return true;
    }

    private static boolean invalid(StringBuilder reasonOut, String reason) {
        if (reasonOut != null) {
            reasonOut.append(reason);
        }
        return false;
    }

    /**
     * Scores the 3 by 3 columns centred on the feet, including the feet column itself. Each column
     * scores 2 when both feet and head level are passable, 1 when only one is, and 0 otherwise or
     * when unloaded. The maximum is 18.
     */
    private static int computeOpennessScore(ServerLevel level, BlockPos feet) {
        int score = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = feet.m_7918_(dx, 0, dz);
                BlockPos h = p.m_7494_();
                if (!level.m_46749_(p) || !level.m_46749_(h)) {
                    continue;
                }
                if (isPassable(level, p) && isPassable(level, h)) {
                    score += 2;
                } else if (isPassable(level, p) || isPassable(level, h)) {
                    score += 1;
                }
            }
        }
        return score;
    }

    /**
     * Steps from the spawn centre back toward the lip in five one-block steps at feet height. It
     * counts steps where both feet and head blocks are passable, up to 5. Unloaded steps count as
     * blocked.
     */
    private static int computeCorridorScore(ServerLevel level, BlockPos feet, Vec3 exitDir) {
        int clear = 0;
        Vec3 towardLip = exitDir.m_82490_(-1.0);
        Vec3 start = centerOf(feet);
        for (int step = 1; step <= 5; step++) {
            Vec3 point = start.m_82549_(towardLip.m_82490_(step));
            BlockPos p = BlockPos.m_274561_(point.f_82479_, feet.m_123342_(), point.f_82481_);
            BlockPos h = p.m_7494_();
            if (!level.m_46749_(p) || !level.m_46749_(h)) {
                continue;
            }
            if (isPassable(level, p) && isPassable(level, h)) {
                clear++;
            }
        }
        return clear;
    }

    /**
     * Any fluid makes a block impassable, before the two state checks are consulted.
     */
    private static boolean isPassable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60819_().m_76178_()) {
            return false;
        }
        return state.m_60795_() || state.m_247087_();
    }

    /**
     * Hidden means all three rays are blocked. One clear ray is enough to count as visible.
     */
    private static boolean isFullyHiddenFromPlayer(ServerLevel level, ServerPlayer player, BlockPos feetPos) {
        return countClearRays(level, player, feetPos) == 0;
    }

    /**
     * Casts from the player's eye position to three heights over the spawn block centre: 0.2, 1.0
     * and 1.6 above it, which is 0.7, 1.5 and 2.1 above the block's floor. Returns how many reach
     * their target, from 0 to 3.
     */
    private static int countClearRays(ServerLevel level, ServerPlayer player, BlockPos feetPos) {
        Vec3 from = player.m_146892_();
        Vec3 center = centerOf(feetPos);
        Vec3 feet = center.m_82520_(0.0, 0.2, 0.0);
        Vec3 torso = center.m_82520_(0.0, 1.0, 0.0);
        Vec3 eyes = center.m_82520_(0.0, 1.6, 0.0);

        int clear = 0;
        if (hasLineOfSight(level, from, feet, player)) {
            clear++;
        }
        if (hasLineOfSight(level, from, torso, player)) {
            clear++;
        }
        if (hasLineOfSight(level, from, eyes, player)) {
            clear++;
        }
        return clear;
    }

    /**
     * Rays stop only at block collision shapes, with fluids ignored. A ray that hits nothing
     * counts as clear.
     */
    private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to, ServerPlayer player) {
        ClipContext context = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        return level.m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean isPlayerLookingTowardLanding(ServerPlayer player, ActiveScene scene) {
        double dot = getFacingDotToPoint(player, scene.lipCenter);
        double threshold = getLookThreshold(scene.kind);
        return dot >= threshold;
    }

    /**
     * Returns true on the first other eligible player within 32 blocks of the target player
     * (measured to the player, not the spawn) who faces the spawn centre at dot 0.40 or more and
     * has at least one clear ray to it.
     */
    private static boolean isDirectlySeenByNearbyOtherPlayers(ServerLevel level, ServerPlayer targetPlayer, BlockPos spawnFeetPos) {
        Vec3 spawnCenter = centerOf(spawnFeetPos);
        for (ServerPlayer observer : level.m_6907_()) {
            if (observer == null || observer == targetPlayer || !observer.m_6084_()
                    || observer.m_5833_() || observer.m_7500_()) {
                continue;
            }
            if (observer.m_20280_(targetPlayer) > MULTIPLAYER_OBSERVER_RADIUS_SQ) {
                continue;
            }
            double lookDot = getFacingDotToPoint(observer, spawnCenter);
            if (lookDot < MULTIPLAYER_OBSERVER_DIRECT_LOOK_DOT) {
                continue;
            }
            int clearRays = countClearRays(level, observer, spawnFeetPos);
            if (clearRays >= 1) {
                trace(observer, "observer_gate", "observer_can_see_spawn target=%s dot=%.3f clearRays=%d",
                        targetPlayer.m_36316_().getName(), lookDot, clearRays);
                return true;
            }
        }
        return false;
    }

    private static double getPreSpawnLookThreshold(ClimbKind kind) {
        return switch (kind) {
            case LADDER -> PRESPAWN_LADDER_MIN_LOOK_DOT;
            case SCAFFOLD -> PRESPAWN_SCAFFOLD_MIN_LOOK_DOT;
            case OTHER -> PRESPAWN_OTHER_MIN_LOOK_DOT;
        };
    }

    private static int getScanMaxSteps(ClimbKind kind) {
        return kind == ClimbKind.SCAFFOLD ? SCAFFOLD_SCAN_MAX_STEPS : SCAN_MAX_STEPS;
    }

    private static double getLookThreshold(ClimbKind kind) {
        return switch (kind) {
            case LADDER, SCAFFOLD -> SCAFFOLD_LOOK_DOT;
            case OTHER -> OTHER_LOOK_DOT;
        };
    }

    private static boolean isWithinPreSpawnLipWindow(ServerPlayer player, Vec3 lipCenter) {
        return isWithinPreSpawnLipWindow(player, lipCenter, VerticalDirection.NONE);
    }

    /**
     * verticalDelta is player Y minus lip centre Y, and the lip centre sits 0.5 above the lip
     * block. For example, climbing UP from y = 60 toward a lip block at 67 gives delta -7.5, which
     * passes. A lip block at 72 gives -12.5, which fails. DOWN mirrors this range. NONE accepts 12
     * blocks either way.
     */
    private static boolean isWithinPreSpawnLipWindow(ServerPlayer player, Vec3 lipCenter, VerticalDirection direction) {
        Vec3 p = player.m_20182_();
        double dx = p.f_82479_ - lipCenter.f_82479_;
        double dz = p.f_82481_ - lipCenter.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > PRESPAWN_LIP_HORIZONTAL_DISTANCE) {
            return false;
        }
        double verticalDelta = player.m_20186_() - lipCenter.f_82480_;
        return switch (direction) {
            case DOWN -> verticalDelta >= -PRESPAWN_VERTICAL_BACKTRACK_ALLOWANCE
                    && verticalDelta <= PRESPAWN_VERTICAL_AHEAD_MAX;
            case UP -> verticalDelta <= PRESPAWN_VERTICAL_BACKTRACK_ALLOWANCE
                    && verticalDelta >= -PRESPAWN_VERTICAL_AHEAD_MAX;
            case NONE -> Math.abs(verticalDelta) <= PRESPAWN_VERTICAL_AHEAD_MAX;
        };
    }

    /**
     * Fires the bolt at once, with no waiting entity, only when the player is near the lip,
     * looking at least at the reveal threshold, and has a clear ray. A failed bolt sets the
     * 400-tick backoff. Returning false without that backoff lets later scan slots retry.
     */
    private static boolean tryImmediateBoltFallback(ServerPlayer player, LandingCandidate candidate, long now) {
        ServerLevel level = player.m_284548_();
        boolean nearLip = isNearLip(player, candidate.lipCenter);
        double facingDot = getFacingDotToPoint(player, candidate.lipCenter);
        double lookThreshold = getLookThreshold(candidate.kind);
        boolean looking = facingDot >= lookThreshold;
        int clearRays = countClearRays(level, player, candidate.spawnFeetPos);
        if (!nearLip || !looking || clearRays < 1) {
            trace(player, "tracker_skip",
                    "direct_bolt_fallback_not_ready nearLip=%s looking=%s facingDot=%.3f threshold=%.3f clearRays=%d",
                    nearLip, looking, facingDot, lookThreshold, clearRays);
            return false;
        }

        trace(player, "tracker", "direct_bolt_fallback_attempt spawn=%s", candidate.spawnFeetPos);
        ControllerResult bolt = AlexBoltController.triggerBoltingAtPosition(player, candidate.spawnFeetPos);
        if (!bolt.success) {
            trace(player, "tracker_skip", "direct_bolt_fallback_failed reason=%s", bolt.reason);
            setBackoff(player, now, FAILED_SCAN_BACKOFF_TICKS);
            return false;
        }

        logInfo("{} direct bolt success player={} kind={} depth={} lateral={} lip={} spawn={}",
                LOG_PREFIX, player.m_36316_().getName(), candidate.kind,
                String.format("%.2f", candidate.depth), String.format("%.2f", candidate.lateralOffset),
                candidate.lipPos, candidate.spawnFeetPos);
        trace(player, "tracker", "direct_bolt_fallback_success");
        return true;
    }

    /**
     * Compares only horizontal directions. If either is near zero, for example when the target is
     * directly above or below the eyes, it returns -1, which fails every look gate.
     */
    private static double getFacingDotToPoint(ServerPlayer player, Vec3 target) {
        Vec3 look = flatNormalize(player.m_20154_());
        Vec3 toTarget = flatNormalize(target.m_82546_(player.m_146892_()));
        if (look.m_82556_() < 1.0e-6 || toTarget.m_82556_() < 1.0e-6) {
            return -1.0;
        }
        return look.m_82526_(toTarget);
    }

    /**
     * Uses the player's feet position against the lip centre: up to 2.75 blocks horizontally and
     * 1.75 vertically either way.
     */
    private static boolean isNearLip(ServerPlayer player, Vec3 lipCenter) {
        Vec3 p = player.m_20182_();
        double dx = p.f_82479_ - lipCenter.f_82479_;
        double dz = p.f_82481_ - lipCenter.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > REVEAL_LIP_HORIZONTAL_DISTANCE) {
            return false;
        }
        double vertical = Math.abs(player.m_20186_() - lipCenter.f_82480_);
        return vertical <= REVEAL_LIP_VERTICAL_DISTANCE;
    }

    /**
     * Probes the player's block, then the one below, then the one above. The first climbable block
     * decides the kind, and ladders also record their facing when the state has that property. If
     * none is climbable but the player's climbable check still holds, it falls back to the
     * player's own block as OTHER.
     */
    private static ClimbContext resolveClimbContext(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos base = player.m_20183_();
        BlockPos[] probes = new BlockPos[]{base, base.m_7495_(), base.m_7494_()};
        for (BlockPos pos : probes) {
            if (!level.m_46749_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (!isClimbableState(state)) {
                continue;
            }
            if (state.m_60734_() instanceof LadderBlock) {
                Direction facing = state.m_61138_(LadderBlock.f_54337_)
                        ? state.m_61143_(LadderBlock.f_54337_)
                        : null;
                traceInner(player, "resolve_climb", "probe=%s kind=LADDER facing=%s block=%s", pos, facing, state.m_60734_());
                return new ClimbContext(pos.m_7949_(), ClimbKind.LADDER, facing);
            }
            if (state.m_60734_() instanceof ScaffoldingBlock) {
                traceInner(player, "resolve_climb", "probe=%s kind=SCAFFOLD block=%s", pos, state.m_60734_());
                return new ClimbContext(pos.m_7949_(), ClimbKind.SCAFFOLD, null);
            }
            traceInner(player, "resolve_climb", "probe=%s kind=OTHER block=%s", pos, state.m_60734_());
            return new ClimbContext(pos.m_7949_(), ClimbKind.OTHER, null);
        }
        if (player.m_6147_()) {
            traceInner(player, "resolve_climb", "fallback_onClimbable=true base=%s", base);
            return new ClimbContext(base.m_7949_(), ClimbKind.OTHER, null);
        }
        traceInner(player, "resolve_climb", "no_context base=%s onClimbable=%s", base, player.m_6147_());
        return null;
    }

    /**
     * A block counts as climbable if it is a ladder, scaffolding, or in the BlockTags.f_13082_
     * tag.
     */
    private static boolean isClimbableState(BlockState state) {
        return state.m_60734_() instanceof LadderBlock
                || state.m_60734_() instanceof ScaffoldingBlock
                || state.m_204336_(BlockTags.f_13082_);
    }

    /**
     * Builds up to three flat unit directions in order: current horizontal motion (when
     * noticeable), look direction, and its opposite. Near-duplicates are dropped. If all are zero,
     * for example when standing still and looking straight up, it falls back to +Z.
     */
    private static List<Vec3> buildExitDirections(ServerPlayer player, ClimbContext context) {
        List<Vec3> dirs = new ArrayList<>();
        Vec3 movement = flatNormalize(player.m_20184_());
        if (movement.m_82556_() > 0.001) {
            addDirection(dirs, movement);
        }
        Vec3 look = flatNormalize(player.m_20154_());
        addDirection(dirs, look);
        addDirection(dirs, look.m_82490_(-1.0));
        if (dirs.isEmpty()) {
            dirs.add(new Vec3(0.0, 0.0, 1.0));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dirs.size(); i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(fVec(dirs.get(i)));
        }
        trace(player, "scan_dirs", "kind=%s movement=%s look=%s dirs=%s",
                context.kind, fVec(movement), fVec(look), sb.toString());
        return dirs;
    }

    /**
     * Skips zero vectors and any direction within about 10 degrees (dot above 0.985) of one
     * already listed.
     */
    private static void addDirection(List<Vec3> dirs, Vec3 dir) {
        Vec3 flat = flatNormalize(dir);
        if (flat.m_82556_() < 1.0e-6) {
            return;
        }
        for (Vec3 existing : dirs) {
            if (existing.m_82526_(flat) > 0.985) {
                return;
            }
        }
        dirs.add(flat);
    }

    /**
     * The first call only records a baseline Y. After that, dy is this tick's Y minus last tick's.
     * direction changes only to UP or DOWN, never back to NONE. A change of direction resets
     * climbTicks and attemptedThisClimb.
     */
    private static void updateVerticalState(ServerPlayer player, TrackerState state) {
        double y = player.m_20186_();
        if (!state.hasLastY) {
            state.hasLastY = true;
            state.lastY = y;
            state.lastDy = 0.0;
            state.movedVerticallyThisTick = false;
            return;
        }

        double dy = y - state.lastY;
        state.lastY = y;
        state.lastDy = dy;
        state.movedVerticallyThisTick = false;

        VerticalDirection current = VerticalDirection.NONE;
        if (dy > VERTICAL_MOVE_THRESHOLD) {
            current = VerticalDirection.UP;
        } else if (dy < -VERTICAL_MOVE_THRESHOLD) {
            current = VerticalDirection.DOWN;
        }
        if (current == VerticalDirection.NONE) {
            return;
        }

        state.movedVerticallyThisTick = true;
        if (state.direction != current) {
            trace(player, "vertical", "direction_change old=%s new=%s dy=%.4f", state.direction, current, dy);
            state.direction = current;
            state.climbTicks = 0;
            state.attemptedThisClimb = false;
        }
    }

    /**
     * Leaves the Y baseline and forceArmed as they are, so movement tracking continues and a debug
     * arm survives the reset.
     */
    private static void resetClimbSession(TrackerState state) {
        state.climbTicks = 0;
        state.lostTicks = 0;
        state.direction = VerticalDirection.NONE;
        state.attemptedThisClimb = false;
        state.nextScanTick = 0L;
        state.movedVerticallyThisTick = false;
    }

    /**
     * Overwrites any existing cooldown, even a longer one, and always sets it at least 1 tick
     * ahead.
     */
    private static void setBackoff(ServerPlayer player, long now, int ticks) {
        NEXT_ALLOWED_TICK.put(player.m_20148_(), now + Math.max(1, ticks));
    }

    /**
     * Returns false when the player has no scene. When discardEntity is set, the entity is looked
     * up through the server in the scene's stored dimension, which may differ from the player's
     * current one.
     */
    private static boolean clearScene(ServerPlayer player, String reason, boolean discardEntity) {
        ActiveScene scene = ACTIVE_SCENES.remove(player.m_20148_());
        if (scene == null) {
            return false;
        }
        if (discardEntity) {
            ServerLevel sceneLevel = player.m_20194_() == null
                    ? null
                    : player.m_20194_().m_129880_(scene.dimension);
            if (sceneLevel != null) {
                Entity entity = sceneLevel.m_8791_(scene.alexEntityId);
                if (entity != null) {
                    entity.m_146870_();
                }
            }
        }
        logInfo("{} scene cleared player={} reason={} lip={} spawn={}",
                LOG_PREFIX, player.m_36316_().getName(), reason, scene.lipPos, scene.spawnFeetPos);
        return true;
    }

    /**
     * Computes yaw from the horizontal offset (negated X against Z) and pitch from the vertical
     * offset against horizontal distance, both converted to degrees. The same yaw is written to
     * all three rotation setters and fields so body and head agree.
     */
    private static void faceEntityAt(AlexEntity alex, Vec3 target) {
        Vec3 to = target.m_82546_(alex.m_146892_());
        double horiz = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        float yaw = (float) (Mth.m_14136_(-to.f_82479_, to.f_82481_) * (180.0 / Math.PI));
        float pitch = (float) (-(Mth.m_14136_(to.f_82480_, horiz) * (180.0 / Math.PI)));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
        alex.m_146926_(pitch);
    }

    private static Vec3 centerOf(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /**
     * Drops Y and normalises. A flat length below 0.001 (squared below 1e-6) returns the zero
     * vector, and callers test for that.
     */
    private static Vec3 flatNormalize(Vec3 vec) {
        Vec3 flat = new Vec3(vec.f_82479_, 0.0, vec.f_82481_);
        if (flat.m_82556_() < 1.0e-6) {
            return Vec3.f_82478_;
        }
        return flat.m_82541_();
    }

    /**
     * Rotates the flat forward vector a quarter turn about Y: (x, z) becomes (-z, x). For example,
     * forward (0, 0, 1) gives (-1, 0, 0). A zero forward falls back to +X.
     */
    private static Vec3 rightOf(Vec3 flatForward) {
        Vec3 f = flatNormalize(flatForward);
        if (f.m_82556_() < 1.0e-6) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return new Vec3(-f.f_82481_, 0.0, f.f_82479_).m_82541_();
    }

    private static Vec3 directionToFlatVector(Direction dir) {
        return flatNormalize(new Vec3(dir.m_122429_(), 0.0, dir.m_122431_()));
    }

    /**
     * NONE appears only before the first counted movement and after resetClimbSession.
     */
    private enum VerticalDirection {
        UP,
        DOWN,
        NONE
    }

    private enum ClimbKind {
        LADDER,
        SCAFFOLD,
        OTHER
    }

    /**
     * Where the climb was detected and which kind of climbable it is. Ladder facing is set only
     * for ladders that carry the facing property.
     */
    private static final class ClimbContext {
        private final BlockPos climbPos;
        private final ClimbKind kind;
        private final Direction ladderFacing;

        private ClimbContext(BlockPos climbPos, ClimbKind kind, Direction ladderFacing) {
            this.climbPos = climbPos;
            this.kind = kind;
            this.ladderFacing = ladderFacing;
        }
    }

    /**
     * Per-player climb progress, kept across ticks until resetClimbSession, an invalid player
     * state, or logout.
     */
    private static final class TrackerState {
        private boolean hasLastY = false;
        private double lastY = 0.0;
        private double lastDy = 0.0;
        private boolean movedVerticallyThisTick = false;
        private int climbTicks = 0;
        private int lostTicks = 0;
        private VerticalDirection direction = VerticalDirection.NONE;
        private boolean attemptedThisClimb = false;
        private boolean forceArmed = false;
        private long nextScanTick = 0L;
    }

    /**
     * One scored spawn spot for one lip and exit direction. It carries everything
     * preSpawnWaitingAlex needs to build an ActiveScene.
     */
    private static final class LandingCandidate {
        private final ClimbKind kind;
        private final BlockPos lipPos;
        private final Vec3 lipCenter;
        private final BlockPos spawnFeetPos;
        private final Vec3 spawnCenter;
        private final Vec3 exitDir;
        private final double depth;
        private final double lateralOffset;
        private final double score;

        private LandingCandidate(
                ClimbKind kind,
                BlockPos lipPos,
                Vec3 lipCenter,
                BlockPos spawnFeetPos,
                Vec3 spawnCenter,
                Vec3 exitDir,
                double depth,
                double lateralOffset,
                double score
        ) {
            this.kind = kind;
            this.lipPos = lipPos;
            this.lipCenter = lipCenter;
            this.spawnFeetPos = spawnFeetPos;
            this.spawnCenter = spawnCenter;
            this.exitDir = exitDir;
            this.depth = depth;
            this.lateralOffset = lateralOffset;
            this.score = score;
        }
    }

    /**
     * Fixed data copied from the chosen candidate plus the spawn tick, with three counters updated
     * each tick by tickActiveScene.
     */
    private static final class ActiveScene {
        private final UUID alexEntityId;
        private final ResourceKey<Level> dimension;
        private final ClimbKind kind;
        private final BlockPos lipPos;
        private final Vec3 lipCenter;
        private final BlockPos spawnFeetPos;
        private final Vec3 exitDir;
        private final double depth;
        private final double lateralOffset;
        private final long spawnTick;
        private int visibleTicks = 0;
        private int wrongFacingTicks = 0;
        private boolean revealOpened = false;

        private ActiveScene(
                UUID alexEntityId,
                ResourceKey<Level> dimension,
                ClimbKind kind,
                BlockPos lipPos,
                Vec3 lipCenter,
                BlockPos spawnFeetPos,
                Vec3 exitDir,
                double depth,
                double lateralOffset,
                long spawnTick
        ) {
            this.alexEntityId = alexEntityId;
            this.dimension = dimension;
            this.kind = kind;
            this.lipPos = lipPos;
            this.lipCenter = lipCenter;
            this.spawnFeetPos = spawnFeetPos;
            this.exitDir = exitDir;
            this.depth = depth;
            this.lateralOffset = lateralOffset;
            this.spawnTick = spawnTick;
        }
    }
}
