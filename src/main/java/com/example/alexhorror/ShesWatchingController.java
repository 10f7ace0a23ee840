/*
 * Runs a server-side bedtime scene: an AlexEntity is placed where sleepers near a bed can see it,
 * removed from every other client by packets, and kept staring at a sleeping viewer. forceTrigger,
 * called directly or by tickDebugArmedTriggers once an armed player sleeps, validates the sleeper,
 * picks a spot via findWindowSpawn or findBedBasedSpawn, adds the entity and records a SceneState.
 * onServerTick then pins the entity or walks it toward the bed centre, and every 20 ticks adds
 * late sleepers and resends hide packets. Scenes enter ACTIVE_SCENES and PLAYER_TO_SCENE together
 * in forceTrigger and leave both through clearScene.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ShesWatchingController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShesWatchingController.class);
    /**
     * Blocks added on every side of the one-block bed box in collectSleepingViewers, giving a
     * 65-block cube around the bed.
     */
    private static final int VIEWER_RADIUS = 32;
    private static final int FRONT_SCAN_MAX = 96;
    /**
     * Ticks a non-frozen scene holds the entity at its spawn before walking; at the 20 ticks per
     * second used by armDebugSleepTrigger this is 3 seconds.
     */
    private static final int STARE_TICKS = 60;
    /**
     * Blocks moved per tick while walking. With STEP_SOUND_DISTANCE 0.85 the counter falls by
     * 0.035 each tick and reaches zero on the 25th tick, so a step sound plays about every 25
     * ticks.
     */
    private static final double WALK_SPEED_PER_TICK = 0.035d;
    private static final double STEP_SOUND_DISTANCE = 0.85d;
    /**
     * Ticks between visibility refresh passes in onServerTick, compared against
     * SceneState.lastVisibilityRefreshTick.
     */
    private static final int VISIBILITY_REFRESH_TICKS = 20;
    /**
     * Tuning for findGuaranteedInViewSpawn: samples run 2 to 8 blocks along the look in 1-block
     * steps, at 0 or ±0.28 blocks sideways, aiming 1.55 blocks above the ground spot; a candidate
     * needs a look dot of at least 0.55 (about 57 degrees off-axis) and must lie within 0.35
     * blocks of the look line.
     */
    private static final double GUARANTEED_SPAWN_MIN_DIST = 2.0d;
    private static final double GUARANTEED_SPAWN_MAX_DIST = 8.0d;
    private static final double GUARANTEED_SPAWN_STEP = 1.0d;
    private static final double GUARANTEED_FOV_DOT = 0.55d;
    private static final double GUARANTEED_MAX_SIDE_OFFSET = 0.35d;
    private static final double GUARANTEED_SLIGHT_SIDE_OFFSET = 0.28d;
    private static final double GUARANTEED_VISUAL_TARGET_HEIGHT = 1.55d;
    /**
     * Offsets applied to the eye position by getSleepViewOrigin: 0.35 blocks along the look and
     * 0.08 up.
     */
    private static final double VIEW_ORIGIN_FORWARD_NUDGE = 0.35d;
    private static final double VIEW_ORIGIN_UP_NUDGE = 0.08d;
    /**
     * Tuning for findDirectFrontViewSpawn: 2 to 6 blocks in 0.5-block steps (9 samples), with a
     * look dot of at least 0.72, about 44 degrees off-axis.
     */
    private static final double DIRECT_FRONT_MIN_DIST = 2.0d;
    private static final double DIRECT_FRONT_MAX_DIST = 6.0d;
    private static final double DIRECT_FRONT_STEP = 0.5d;
    private static final double DIRECT_FRONT_FOV_DOT = 0.72d;
    /**
     * Allowed and default wait lengths, in seconds, for armDebugSleepTrigger; values outside
     * 10..600 are rejected rather than clamped.
     */
    private static final int DEBUG_MIN_WAIT_SECONDS = 10;
    private static final int DEBUG_MAX_WAIT_SECONDS = 600;
    private static final int DEBUG_DEFAULT_WAIT_SECONDS = 180;
    /**
     * findWindowSpawn scans 1..35 blocks toward the bed foot and, per column, from one block below
     * to three above the bed Y.
     */
    private static final int WINDOW_SCAN_MAX_DIST = 35;
    private static final int WINDOW_VERTICAL_SCAN_UP = 3;
    private static final int WINDOW_VERTICAL_SCAN_DOWN = 1;

    /**
     * Live scenes keyed by the anchor player's UUID, so there is at most one scene per anchor.
     */
    private static final Map<UUID, SceneState> ACTIVE_SCENES = new HashMap<>();
    /**
     * Maps every player in a scene's viewerIds, anchor included, to that scene's anchor UUID;
     * forceTrigger treats any mapped player as already active, and onPlayerLogout uses it to find
     * the scene.
     */
    private static final Map<UUID, UUID> PLAYER_TO_SCENE = new HashMap<>();
    /**
     * Armed debug waits keyed by player UUID; arming again replaces the previous entry.
     */
    private static final Map<UUID, DebugWaitState> DEBUG_WAITING = new HashMap<>();

    private ShesWatchingController() {
    }

    /**
     * Reports whether a scene could start right now without creating anything: server level,
     * player state, sleeping, not already in a scene, a loaded bed position, a reachable spawn
     * spot and at least one sleeping viewer. It makes its own 70% window roll, so a true result
     * does not fix which spot a later forceTrigger picks; diagnostics and choice are passed as
     * null, so nothing is recorded.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return false;
        }
        if (!player.m_5803_()) {
            return false;
        }
        if (PLAYER_TO_SCENE.containsKey(player.m_20148_())) {
            return false;
        }
        // The bed position must be known and loaded before facing or spawn searches read blocks
        // around it.
        BlockPos bedPos = getSleepingBedPos(player);
        if (bedPos == null || !level.m_46749_(bedPos)) {
            return false;
        }
        Direction bedFacing = getBedFacing(level, bedPos, player);
        Direction footDir = bedFacing.m_122424_();
        Vec3 windowCandidate = findWindowSpawn(level, bedPos, footDir, player, null, null);
        // A window spot is taken only when one is found and a roll below 0.7 succeeds; otherwise
        // the bed-based search runs, so a failed roll still has a fallback.
        boolean useWindow = windowCandidate != null && level.f_46441_.m_188500_() < 0.7d;
        Vec3 spawnPos = useWindow
                ? windowCandidate
                : findBedBasedSpawn(level, bedPos, bedFacing, null, null);
        if (spawnPos == null) {
            return false;
        }
        // Viewers are sleeping players in the same dimension within VIEWER_RADIUS of the bed; this
        // check runs last, after the spawn search.
        List<ServerPlayer> viewers = collectSleepingViewers(level, bedPos);
        return !viewers.isEmpty();
    }

    /**
     * Starts a scene for a sleeping player and returns a result whose reason string names the
     * first failed step, logging each failure. On success the entity is in the level, hidden from
     * non-viewers, and the scene is registered in both maps.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_5803_()) {
            LOGGER.info("[ShesWatching] forceTrigger blocked: player={} reason=NOT_SLEEPING", player.m_7755_().getString());
            return ControllerResult.failure("NOT_SLEEPING");
        }
        if (PLAYER_TO_SCENE.containsKey(player.m_20148_())) {
            LOGGER.info("[ShesWatching] forceTrigger blocked: player={} reason=ALREADY_ACTIVE", player.m_7755_().getString());
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        BlockPos bedPos = getSleepingBedPos(player);
        if (bedPos == null || !level.m_46749_(bedPos)) {
            LOGGER.info("[ShesWatching] forceTrigger blocked: player={} reason=NO_BED_POS bedPos={} loaded={}",
                    player.m_7755_().getString(), bedPos, bedPos != null && level.m_46749_(bedPos));
            return ControllerResult.failure("NO_BED_POS");
        }
        List<ServerPlayer> viewers = collectSleepingViewers(level, bedPos);
        if (viewers.isEmpty()) {
            LOGGER.info("[ShesWatching] forceTrigger blocked: player={} reason=NO_SLEEPING_VIEWERS bedPos={} radius={}",
                    player.m_7755_().getString(), bedPos, VIEWER_RADIUS);
            return ControllerResult.failure("NO_SLEEPING_VIEWERS");
        }
        // Facing comes from the bed block's facing property, or from the player when the block is
        // not a bed; the foot direction is its opposite and is where window and bed-based spots
        // are sought.
        Direction facing = resolvePrimaryFacing(level, bedPos, player);
        SpawnDiagnostics diagnostics = new SpawnDiagnostics();
        SpawnChoice choice = new SpawnChoice();
        Direction footDir = facing.m_122424_();
        // When a window is found it is used 70% of the time; otherwise a bed-based spot is chosen
        Vec3 windowCandidate = findWindowSpawn(level, bedPos, footDir, player, diagnostics, choice);
        boolean windowAvailable = windowCandidate != null;
        boolean useWindow = windowAvailable && level.f_46441_.m_188500_() < 0.7d;
        Vec3 spawnPos = useWindow ? windowCandidate : null;
        boolean isWindowSpawn = useWindow;
        // findWindowSpawn fills choice even when the roll rejects its spot; findBedBasedSpawn then
        // overwrites those fields whenever it succeeds, and a scene is only created when it did,
        // so choice describes the spot actually used.
        if (spawnPos == null) {
            spawnPos = findBedBasedSpawn(level, bedPos, facing, diagnostics, choice);
        }
        // Callers receive NO_VISIBLE_SPAWN while the log says NO_BED_SPAWN; the logged counters
        // add up findGroundedSpawn attempts from both the window and bed-based searches.
        if (spawnPos == null) {
            LOGGER.info("[ShesWatching] forceTrigger blocked: player={} reason=NO_BED_SPAWN bedPos={} bedFacing={} footDir={} groundedChecks={} invalidHeadroom={} unloadedGroundChecks={}",
                    player.m_7755_().getString(), bedPos, facing, footDir,
                    diagnostics.groundedChecks, diagnostics.invalidHeadroomCount, diagnostics.unloadedGroundChecks);
            return ControllerResult.failure("NO_VISIBLE_SPAWN");
        }

        LOGGER.info("[ShesWatching] forceTrigger pre-spawn: player={} bedPos={} bedFacing={} footDir={} viewers={} spawn=({}, {}, {}) selectedFacing={} visualScore={} windowSpawn={}",
                player.m_7755_().getString(), bedPos, facing, footDir, viewers.size(),
                String.format("%.2f", spawnPos.f_82479_), String.format("%.2f", spawnPos.f_82480_), String.format("%.2f", spawnPos.f_82481_),
                choice.selectedFacing,
                String.format("%.2f", choice.visualScore),
                isWindowSpawn);

        // The entity exists but is not yet in the level; all setup below happens before it is
        // added, and every failure up to the add leaves both scene maps untouched.
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            LOGGER.info("[ShesWatching] forceTrigger blocked: player={} reason=CREATE_FAILED", player.m_7755_().getString());
            return ControllerResult.failure("CREATE_FAILED");
        }
        alex.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.m_20242_(false);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        // The gaze target and a yaw toward the anchor's eyes are set before the add, so the entity
        // already faces the sleeper when it enters the level; onServerTick re-aims it afterwards.
        alex.setForcedGazeTarget(player);
        faceEntityAt(alex, player.m_146892_());
        // If the level refuses the entity, no scene is recorded.
        if (!level.m_7967_(alex)) {
            LOGGER.info("[ShesWatching] forceTrigger blocked: player={} reason=ADD_ENTITY_FAILED", player.m_7755_().getString());
            return ControllerResult.failure("ADD_ENTITY_FAILED");
        }

        // viewerIds is a HashSet, so adding the anchor after the collected viewers never
        // duplicates it; onServerTick later mutates this same set when late sleepers join.
        Set<UUID> viewerIds = new HashSet<>();
        for (ServerPlayer sp : viewers) {
            viewerIds.add(sp.m_20148_());
        }
        viewerIds.add(player.m_20148_());

        // targetPos is the bed block centre, the point a non-frozen entity walks to; startTick
        // also seeds lastVisibilityRefreshTick, so the first refresh pass comes 20 ticks after the
        // start.
        SceneState scene = new SceneState(
                player.m_20148_(),
                level.m_46472_(),
                bedPos.m_7949_(),
                facing,
                alex.m_20148_(),
                viewerIds,
                spawnPos,
                Vec3.m_82539_(bedPos),
                level.m_46467_(),
                choice.farEdgeSpawn
        );
        // Both maps are written together here; clearScene is the matching removal, and the
        // PLAYER_TO_SCENE entry for each viewer blocks a second trigger for any of them.
        ACTIVE_SCENES.put(scene.anchorPlayerId, scene);
        for (UUID viewerId : viewerIds) {
            PLAYER_TO_SCENE.put(viewerId, scene.anchorPlayerId);
        }
        // Sends a remove-entity packet to each player in the level outside viewerIds; onServerTick
        // repeats this every refresh, so players who arrive in the level later are handled on the
        // next pass.
        hideFromNonViewers(level, scene.viewerIds, alex.m_19879_());

        LOGGER.info("[ShesWatching] scene started: anchor={} alexId={} viewers={} dim={} bedPos={} spawn=({}, {}, {}) target=({}, {}, {})",
                player.m_7755_().getString(), alex.m_20148_(), scene.viewerIds.size(), level.m_46472_().m_135782_(), bedPos,
                String.format("%.2f", scene.spawnPos.f_82479_), String.format("%.2f", scene.spawnPos.f_82480_), String.format("%.2f", scene.spawnPos.f_82481_),
                String.format("%.2f", scene.targetPos.f_82479_), String.format("%.2f", scene.targetPos.f_82480_), String.format("%.2f", scene.targetPos.f_82481_));
        return ControllerResult.success();
    }

    /**
     * Arms a one-shot trigger: the entry stores an expiry tick, and tickDebugArmedTriggers calls
     * forceTrigger on the first tick the player sleeps before it expires. A null player,
     * non-server level, bad player state and a wait outside 10..600 seconds are rejected with
     * distinct reasons.
     */
    public static ControllerResult armDebugSleepTrigger(ServerPlayer player, int waitSeconds) {
        if (player == null) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }
        if (waitSeconds < DEBUG_MIN_WAIT_SECONDS || waitSeconds > DEBUG_MAX_WAIT_SECONDS) {
            return ControllerResult.failure("INVALID_WAIT_SECONDS");
        }

        // Game ticks are counted at 20 per second: the 180-second default at game time 1000 gives
        // expireTick 1000 + 3600 = 4600.
        long expireTick = level.m_46467_() + (long) waitSeconds * 20L;
        // put replaces any earlier wait for the same player, so re-arming restarts the countdown
        // and updates the recorded dimension.
        DEBUG_WAITING.put(player.m_20148_(), new DebugWaitState(player.m_20148_(), level.m_46472_(), expireTick));
        return ControllerResult.success();
    }

    public static ControllerResult armDebugSleepTriggerDefault(ServerPlayer player) {
        return armDebugSleepTrigger(player, DEBUG_DEFAULT_WAIT_SECONDS);
    }

    /**
     * Runs on the END phase of each server tick: armed debug waits first, then every active scene
     * is checked for teardown, held or moved, re-aimed, and periodically re-synced for visibility.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        // Debug waits run before the scene loop because forceTrigger inserts into ACTIVE_SCENES;
        // doing that inside the iteration below would modify the map under its iterator.
        tickDebugArmedTriggers(server);

        if (ACTIVE_SCENES.isEmpty()) {
            return;
        }

        // While this loop runs, scenes leave ACTIVE_SCENES only through iterator.remove inside
        // clearScene; removing from the map directly here would break the iteration.
        Iterator<Map.Entry<UUID, SceneState>> iterator = ACTIVE_SCENES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, SceneState> entry = iterator.next();
            SceneState scene = entry.getValue();
            // Teardown checks run in order: missing level, missing or non-Alex entity, then an
            // anchor that is gone or fails the state and sleeping checks. Each clears the scene
            // and skips the rest of this tick's work for it.
            ServerLevel level = server.m_129880_(scene.dimension);
            if (level == null) {
                LOGGER.info("[ShesWatching] scene clear reason=LEVEL_MISSING anchor={} dim={}",
                        scene.anchorPlayerId, scene.dimension.m_135782_());
                clearScene(server, scene, iterator);
                continue;
            }
            Entity entity = level.m_8791_(scene.alexEntityId);
            if (!(entity instanceof AlexEntity alex)) {
                LOGGER.info("[ShesWatching] scene clear reason=ENTITY_MISSING anchor={} alexId={} dim={}",
                        scene.anchorPlayerId, scene.alexEntityId, scene.dimension.m_135782_());
                clearScene(server, scene, iterator);
                continue;
            }

            ServerPlayer anchor = server.m_6846_().m_11259_(scene.anchorPlayerId);
            if (anchor == null || !anchor.m_6084_() || !anchor.m_5803_()) {
                LOGGER.info("[ShesWatching] scene clear reason=ANCHOR_LEFT_BED anchor={} dim={}",
                        scene.anchorPlayerId, scene.dimension.m_135782_());
                clearScene(server, scene, iterator);
                continue;
            }

            List<ServerPlayer> activeViewers = resolveActiveSleepingViewers(server, scene.viewerIds, scene.dimension);
            // The entity looks at the first still-sleeping viewer in the scene's dimension,
            // falling back to the anchor; viewerIds is a HashSet, so which viewer comes first
            // follows hash order, not join order.
            ServerPlayer gazeTarget = activeViewers.isEmpty() ? anchor : activeViewers.get(0);

            // Age is measured on this level's game time from the tick the scene started.
            long age = level.m_46467_() - scene.startTick;
            // Frozen scenes rewrite the spawn position every tick, so any displacement is undone
            // on the next tick.
            if (scene.farEdgeSpawn) {
                // Frozen spawns (window, bedside, far edge): she stays in place and stares
                alex.m_6034_(scene.spawnPos.f_82479_, scene.spawnPos.f_82480_, scene.spawnPos.f_82481_);
                faceEntityAt(alex, gazeTarget.m_146892_());
            } else if (age < STARE_TICKS) {
                alex.m_6034_(scene.spawnPos.f_82479_, scene.spawnPos.f_82480_, scene.spawnPos.f_82481_);
                faceEntityAt(alex, gazeTarget.m_146892_());
            } else {
                // Walking sets the position directly along the straight 3D line to the bed centre,
                // with no pathfinding or collision check, and stops within 0.15 blocks. Example:
                // from 4 blocks away each tick moves min(0.035, dist) = 0.035, so arrival takes
                // about (4 - 0.15) / 0.035 ≈ 110 ticks.
                Vec3 current = alex.m_20182_();
                Vec3 toTarget = scene.targetPos.m_82546_(current);
                double dist = toTarget.m_82553_();
                if (dist > 0.15d) {
                    Vec3 dir = toTarget.m_82541_();
                    double step = Math.min(WALK_SPEED_PER_TICK, dist);
                    Vec3 next = current.m_82549_(dir.m_82490_(step));
                    alex.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                    // Only actual movement drains the step counter; when it reaches zero one sound
                    // plays and the counter resets to 0.85 rather than carrying the overshoot.
                    scene.distanceUntilStepSound -= step;
                    if (scene.distanceUntilStepSound <= 0.0d) {
                        playStepSound(level, alex);
                        scene.distanceUntilStepSound = STEP_SOUND_DISTANCE;
                    }
                }
                faceEntityAt(alex, gazeTarget.m_146892_());
            }

            // Refresh pass every 20 ticks: sleepers newly inside the radius join the scene and are
            // sent the entity, awake viewers other than the anchor get a remove packet, and
            // everyone outside viewerIds is hidden again.
            if (level.m_46467_() - scene.lastVisibilityRefreshTick >= VISIBILITY_REFRESH_TICKS) {
                List<ServerPlayer> nearbySleeping = collectSleepingViewers(level, scene.bedPos);
                for (ServerPlayer nearby : nearbySleeping) {
                    if (scene.viewerIds.contains(nearby.m_20148_())) {
                        continue;
                    }
                    // Late viewers go into both the scene set and PLAYER_TO_SCENE so logout and
                    // the already-active check cover them, then receive an explicit spawn packet
                    // because, as non-viewers, they were sent remove packets before.
                    scene.viewerIds.add(nearby.m_20148_());
                    PLAYER_TO_SCENE.put(nearby.m_20148_(), scene.anchorPlayerId);
                    sendEntityToPlayer(nearby, alex);
                    LOGGER.info("[ShesWatching] late viewer added and synced: player={} anchor={}",
                            nearby.m_7755_().getString(), scene.anchorPlayerId);
                }

                // Awake viewers stay in viewerIds, so hideFromNonViewers skips them; this loop
                // hides the entity from them separately. The anchor is skipped here.
                ClientboundRemoveEntitiesPacket hidePacket = new ClientboundRemoveEntitiesPacket(alex.m_19879_());
                for (UUID viewerId : scene.viewerIds) {
                    ServerPlayer viewer = server.m_6846_().m_11259_(viewerId);
                    if (viewer == null) {
                        continue;
                    }
                    if (viewer.m_5803_() || viewer.m_20148_().equals(scene.anchorPlayerId)) {
                        continue;
                    }
                    viewer.f_8906_.m_9829_(hidePacket);
                }
                // Players not in viewerIds, including any who entered the level since the last
                // pass, get the remove packet again.
                hideFromNonViewers(level, scene.viewerIds, alex.m_19879_());
                // The next pass comes VISIBILITY_REFRESH_TICKS after this one.
                scene.lastVisibilityRefreshTick = level.m_46467_();
            }
        }
    }

    /**
     * When a player leaves, their debug wait is dropped and, if they belong to a scene, the whole
     * scene is cleared, not just their membership. A mapping that points at a scene no longer in
     * ACTIVE_SCENES is removed on its own.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DEBUG_WAITING.remove(player.m_20148_());
        UUID sceneId = PLAYER_TO_SCENE.get(player.m_20148_());
        if (sceneId == null) {
            return;
        }
        SceneState scene = ACTIVE_SCENES.get(sceneId);
        if (scene == null) {
            PLAYER_TO_SCENE.remove(player.m_20148_());
            return;
        }
        if (scene.viewerIds.contains(player.m_20148_()) || scene.anchorPlayerId.equals(player.m_20148_())) {
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }
            ACTIVE_SCENES.remove(scene.anchorPlayerId);
            clearScene(server, scene, null);
        }
    }

    /**
     * Ends a scene: drops it from ACTIVE_SCENES, unmaps every viewer, and removes the entity if
     * its level still exists. Pass the iterator when called while iterating ACTIVE_SCENES so
     * removal goes through it; pass null otherwise. If the level is gone the entity is not
     * touched, but the maps are already cleared.
     */
    private static void clearScene(MinecraftServer server, SceneState scene, @Nullable Iterator<Map.Entry<UUID, SceneState>> iterator) {
        if (iterator != null) {
            iterator.remove();
        } else {
            ACTIVE_SCENES.remove(scene.anchorPlayerId);
        }
        for (UUID viewerId : scene.viewerIds) {
            PLAYER_TO_SCENE.remove(viewerId);
        }
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null) {
            return;
        }
        Entity entity = level.m_8791_(scene.alexEntityId);
        if (entity != null) {
            entity.m_146870_();
        }
        LOGGER.info("[ShesWatching] scene cleared: anchor={} dim={} bedPos={} alexId={}",
                scene.anchorPlayerId, scene.dimension.m_135782_(), scene.bedPos, scene.alexEntityId);
    }

    /**
     * Sends the entity to one client outside normal tracking: a spawn packet, then its synched
     * data values that differ from defaults, skipped when there are none.
     */
    private static void sendEntityToPlayer(ServerPlayer player, AlexEntity alex) {
        player.f_8906_.m_9829_(new ClientboundAddEntityPacket(alex));
        List<SynchedEntityData.DataValue<?>> nonDefault = alex.m_20088_().m_252804_();
        if (nonDefault != null && !nonDefault.isEmpty()) {
            player.f_8906_.m_9829_(new ClientboundSetEntityDataPacket(alex.m_19879_(), nonDefault));
        }
    }

    /**
     * Sends a remove-entities packet for the entity's network id to every player currently in the
     * level whose UUID is not in viewers; the server-side entity is unaffected.
     */
    private static void hideFromNonViewers(ServerLevel level, Set<UUID> viewers, int entityId) {
        ClientboundRemoveEntitiesPacket packet = new ClientboundRemoveEntitiesPacket(entityId);
        for (ServerPlayer player : level.m_6907_()) {
            if (viewers.contains(player.m_20148_())) {
                continue;
            }
            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Each armed wait is dropped when its player is gone or fails the state check, has changed
     * dimension, or has passed expireTick; otherwise it waits until the player sleeps, then fires
     * forceTrigger once and is removed whether that succeeds or fails.
     */
    private static void tickDebugArmedTriggers(MinecraftServer server) {
        if (DEBUG_WAITING.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, DebugWaitState>> iterator = DEBUG_WAITING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, DebugWaitState> entry = iterator.next();
            DebugWaitState state = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(state.playerId);
            if (player == null || !player.m_6084_() || player.m_5833_()) {
                LOGGER.info("[ShesWatching] debug wait removed: player={} reason=OFFLINE_OR_INVALID", state.playerId);
                iterator.remove();
                continue;
            }
            // Dimension is checked before expiry, so a player who changed dimension after expiry
            // gets the dimension message, not the expiry one.
            if (!player.m_9236_().m_46472_().equals(state.dimension)) {
                iterator.remove();
                player.m_213846_(Component.m_237113_("[She's Watching] Debug wait cancelled: changed dimension."));
                LOGGER.info("[ShesWatching] debug wait cancelled: player={} reason=DIMENSION_CHANGED from={} to={}",
                        player.m_7755_().getString(), state.dimension.m_135782_(), player.m_9236_().m_46472_().m_135782_());
                continue;
            }
            long now = player.m_9236_().m_46467_();
            // Strict comparison: the trigger can still fire on the expireTick itself.
            if (now > state.expireTick) {
                iterator.remove();
                player.m_213846_(Component.m_237113_("[She's Watching] Debug wait expired before sleeping."));
                LOGGER.info("[ShesWatching] debug wait expired: player={} atTick={} expireTick={}",
                        player.m_7755_().getString(), now, state.expireTick);
                continue;
            }

            if (!player.m_5803_()) {
                continue;
            }

            // forceTrigger only touches the scene maps, so this iterator stays valid across the
            // call; the entry is removed whatever the result, so a failed trigger needs re-arming.
            ControllerResult result = forceTrigger(player);
            iterator.remove();
            if (result.success) {
                player.m_213846_(Component.m_237113_("[She's Watching] Debug trigger fired on sleep."));
                LOGGER.info("[ShesWatching] debug wait fired successfully: player={}", player.m_7755_().getString());
            } else {
                player.m_213846_(Component.m_237113_("[She's Watching] Debug trigger failed: " + result.reason));
                LOGGER.info("[ShesWatching] debug wait fired but failed: player={} reason={}", player.m_7755_().getString(), result.reason);
            }
        }
    }

    /**
     * Plays a footstep from the sound type of the block under the entity's block position, at
     * volume 0.65 and pitch randomised between 0.9 and 1.1; nothing plays when that block is not
     * loaded.
     */
    private static void playStepSound(ServerLevel level, AlexEntity alex) {
        BlockPos below = alex.m_20183_().m_7495_();
        if (!level.m_46749_(below)) {
            return;
        }
        BlockState state = level.m_8055_(below);
        SoundType soundType = state.getSoundType(level, below, alex);
        level.m_6263_(null, alex.m_20185_(), alex.m_20186_(), alex.m_20189_(), soundType.m_56776_(), SoundSource.HOSTILE, 0.65f,
                0.9f + (level.f_46441_.m_188501_() * 0.2f));
    }

    /**
     * Turns the entity horizontally toward a point measured from its own eye position, writing the
     * same yaw to three rotation fields; the angle is converted from radians to degrees, and only
     * the X and Z parts of the offset are used.
     */
    private static void faceEntityAt(AlexEntity alex, Vec3 target) {
        Vec3 toTarget = target.m_82546_(alex.m_146892_());
        float yaw = (float) (Mth.m_14136_(-toTarget.f_82479_, toTarget.f_82481_) * (180.0f / Math.PI));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
    }

    /**
     * Returns sleeping players in the same dimension inside the bed block box inflated by 32 in
     * every direction; the anchor qualifies like anyone else.
     */
    private static List<ServerPlayer> collectSleepingViewers(ServerLevel level, BlockPos bedPos) {
        AABB box = new AABB(bedPos).m_82400_(VIEWER_RADIUS);
        return level.m_6443_(ServerPlayer.class, box,
                viewer -> !viewer.m_5833_()
                        && viewer.m_6084_()
                        && viewer.m_5803_()
                        && viewer.m_9236_().m_46472_().equals(level.m_46472_()));
    }

    /**
     * Resolves stored viewer UUIDs to online players that are still in the scene's dimension,
     * sleeping and pass the state check; the list keeps the set's iteration order.
     */
    private static List<ServerPlayer> resolveActiveSleepingViewers(MinecraftServer server, Set<UUID> viewerIds,
                                                                   ResourceKey<Level> dimension) {
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID viewerId : viewerIds) {
            ServerPlayer player = server.m_6846_().m_11259_(viewerId);
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || !player.m_9236_().m_46472_().equals(dimension)
                    || !player.m_5803_()) {
                continue;
            }
            result.add(player);
        }
        return result;
    }

    /**
     * An empty Optional becomes null so callers can test with a single null check.
     */
    @Nullable
    private static BlockPos getSleepingBedPos(ServerPlayer player) {
        Optional<BlockPos> sleepingPos = player.m_21257_();
        return sleepingPos.orElse(null);
    }

    /**
     * Uses the bed block's facing property when the block at bedPos is a bed that has it; any
     * other block falls back to a direction taken from the player.
     */
    private static Direction getBedFacing(ServerLevel level, BlockPos bedPos, ServerPlayer fallbackPlayer) {
        BlockState state = level.m_8055_(bedPos);
        if (state.m_60734_() instanceof BedBlock && state.m_61138_(BedBlock.f_54117_)) {
            return state.m_61143_(BedBlock.f_54117_);
        }
        return fallbackPlayer.m_6350_();
    }

    /**
     * Delegates to getBedFacing with the player as fallback.
     */
    private static Direction resolvePrimaryFacing(ServerLevel level, BlockPos bedPos, ServerPlayer player) {
        return getBedFacing(level, bedPos, player);
    }

    /**
     * Flattens the look vector to the horizontal plane and normalises it; when it is almost
     * vertical (squared length below 1e-4) the unit vector of a direction from the player is used
     * instead. Example: look (0, -1, 0) has horizontal length 0, so the fallback applies.
     */
    private static Vec3 getHorizontalLook(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0d, look.f_82481_);
        if (horizontal.m_82556_() < 1.0e-4d) {
            Direction fallback = player.m_6350_();
            return new Vec3(fallback.m_122429_(), 0.0d, fallback.m_122431_()).m_82541_();
        }
        return horizontal.m_82541_();
    }

    /**
     * Eye position pushed 0.35 blocks along the look and 0.08 up, a ray origin for the searches
     * that take a viewOrigin.
     */
    private static Vec3 getSleepViewOrigin(ServerPlayer player, Vec3 look) {
        Vec3 eye = player.m_146892_();
        return eye.m_82549_(look.m_82490_(VIEW_ORIGIN_FORWARD_NUDGE)).m_82520_(0.0d, VIEW_ORIGIN_UP_NUDGE, 0.0d);
    }

    /**
     * Point 2.4 blocks along the look from the view origin, with Y replaced by the bed's block Y;
     * no ground or visibility check is made.
     */
    private static Vec3 buildEmergencyCameraSpawn(BlockPos bedPos, Vec3 look, Vec3 viewOrigin) {
        Vec3 sample = viewOrigin.m_82549_(look.m_82490_(2.4d));
        return new Vec3(sample.f_82479_, bedPos.m_123342_(), sample.f_82481_);
    }

    /**
     * Tries distances 2, 3, ... 8 along the look and, at each, the centre line then ±0.28 to the
     * side, returning the first grounded spot that is inside the 0.55 dot cone, within 0.35 blocks
     * of the look line horizontally, and has a clear visual ray to 1.55 above it. At most 21
     * samples are tried; rejections are tallied in diagnostics.
     */
    @Nullable
    private static Vec3 findGuaranteedInViewSpawn(ServerLevel level, ServerPlayer player, BlockPos bedPos, Vec3 look, Vec3 viewOrigin,
                                                  @Nullable SpawnDiagnostics diagnostics, @Nullable SpawnChoice outChoice) {
        Vec3 eye = viewOrigin;
        // Horizontal perpendicular of the look: (x, z) becomes (-z, x), e.g. look (0, 0, 1) gives
        // (-1, 0, 0). A near-zero vector falls back to +X.
        Vec3 right = new Vec3(-look.f_82481_, 0.0d, look.f_82479_);
        double rightLenSqr = right.m_82556_();
        if (rightLenSqr > 1.0e-6d) {
            right = right.m_82490_(1.0d / Math.sqrt(rightLenSqr));
        } else {
            right = new Vec3(1.0d, 0.0d, 0.0d);
        }

        double[] sideOffsets = new double[]{0.0d, GUARANTEED_SLIGHT_SIDE_OFFSET, -GUARANTEED_SLIGHT_SIDE_OFFSET};
        for (double dist = GUARANTEED_SPAWN_MIN_DIST; dist <= GUARANTEED_SPAWN_MAX_DIST; dist += GUARANTEED_SPAWN_STEP) {
            for (double sideOffset : sideOffsets) {
                if (diagnostics != null) {
                    diagnostics.guaranteedRaySamples++;
                }
                Vec3 sample = eye.m_82549_(look.m_82490_(dist)).m_82549_(right.m_82490_(sideOffset));
                // Samples are snapped to a block column at the bed's Y, so findGroundedSpawn
                // searches up to 8 blocks above and below bed level rather than around eye height.
                BlockPos around = BlockPos.m_274561_(sample.f_82479_, bedPos.m_123342_(), sample.f_82481_);
                Vec3 candidate = findGroundedSpawn(level, around, bedPos.m_123342_(), diagnostics);
                if (candidate == null) {
                    continue;
                }
                if (diagnostics != null) {
                    diagnostics.guaranteedCandidates++;
                }

                Vec3 visualTarget = candidate.m_82520_(0.0d, GUARANTEED_VISUAL_TARGET_HEIGHT, 0.0d);
                Vec3 toCandidate = visualTarget.m_82546_(eye);
                if (toCandidate.m_82556_() < 1.0e-4d) {
                    continue;
                }
                // Candidates are re-checked because grounding moves the point to a block centre,
                // which can drift out of the cone or sideways from the sampled ray.
                double dot = look.m_82526_(toCandidate.m_82541_());
                if (dot < GUARANTEED_FOV_DOT) {
                    if (diagnostics != null) {
                        diagnostics.guaranteedRejectedFov++;
                    }
                    continue;
                }

                // Side offset is the horizontal distance from the look line: drop Y, remove the
                // component along the look, take the length. Example: look (0, 0, 1) and offset
                // (0.3, 0, 4) give forward 4 and side 0.3, which passes the 0.35 limit.
                Vec3 horizontalToCandidate = new Vec3(toCandidate.f_82479_, 0.0d, toCandidate.f_82481_);
                double forwardDist = horizontalToCandidate.m_82526_(look);
                Vec3 projectedForward = look.m_82490_(forwardDist);
                double computedSideOffset = horizontalToCandidate.m_82546_(projectedForward).m_82553_();
                if (computedSideOffset > GUARANTEED_MAX_SIDE_OFFSET) {
                    if (diagnostics != null) {
                        diagnostics.guaranteedRejectedFov++;
                    }
                    continue;
                }

                if (!hasVisualSight(level, eye, visualTarget)) {
                    if (diagnostics != null) {
                        diagnostics.guaranteedRejectedLos++;
                    }
                    continue;
                }
                if (outChoice != null) {
                    outChoice.selectedFacing = Direction.m_122366_(look.f_82479_, 0.0d, look.f_82481_);
                    // Scores on this path start at 2000, above the 1500 base of
                    // findDirectFrontViewSpawn and the 1000 sight bonus of findBestVisibleSpawn,
                    // so a logged score shows which search produced it.
                    outChoice.visualScore = 2000.0d + dist + Math.abs(sideOffset);
                    outChoice.guaranteedPathUsed = true;
                }

                LOGGER.info("[ShesWatching] guaranteed spawn selected: player={} dist={} sideOffset={} spawn=({}, {}, {})",
                        player.m_7755_().getString(),
                        String.format("%.2f", dist),
                        String.format("%.2f", sideOffset),
                        String.format("%.2f", candidate.f_82479_), String.format("%.2f", candidate.f_82480_), String.format("%.2f", candidate.f_82481_));
                return candidate;
            }
        }
        return null;
    }

    /** Returns true if the block id path contains "glass". */
    private static boolean isGlassBlock(BlockState state) {
        // Any block whose registry path contains the substring matches, panes and coloured
        // variants as well as plain glass; blocks without a registry key never match.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null) return false;
        return id.m_135815_().contains("glass");
    }

    /**
     * Scans up to {@link #WINDOW_SCAN_MAX_DIST} blocks along footDir (with small lateral
     * offsets) for a glass block, and returns a grounded spot just beyond it that the
     * player can see.
     */
    @Nullable
    private static Vec3 findWindowSpawn(ServerLevel level, BlockPos bedPos, Direction footDir, ServerPlayer player,
                                        @Nullable SpawnDiagnostics diagnostics, @Nullable SpawnChoice outChoice) {
        // Columns are tried nearest first: the outer loop by distance toward the foot, the inner
        // by lateral offset 0, +1, -1, +2, -2 along lateralDir, so the first visible window wins.
        Direction lateralDir = footDir.m_122427_();
        int[] lateralOffsets = {0, 1, -1, 2, -2};

        for (int dist = 1; dist <= WINDOW_SCAN_MAX_DIST; dist++) {
            for (int lateral : lateralOffsets) {
                BlockPos column = bedPos.m_5484_(footDir, dist).m_5484_(lateralDir, lateral);

                BlockPos glassPos = null;
                // Each column is scanned from one block below bed Y to three above; the lowest
                // loaded glass block found is used.
                for (int dy = -WINDOW_VERTICAL_SCAN_DOWN; dy <= WINDOW_VERTICAL_SCAN_UP; dy++) {
                    BlockPos check = column.m_7918_(0, dy, 0);
                    if (level.m_46749_(check) && isGlassBlock(level.m_8055_(check))) {
                        glassPos = check;
                        break;
                    }
                }
                if (glassPos == null) continue;

                // Alex stands one block outside the glass
                BlockPos exteriorColumn = bedPos.m_5484_(footDir, dist + 1).m_5484_(lateralDir, lateral);
                Vec3 candidate = findGroundedSpawn(level, exteriorColumn, glassPos.m_123342_(), diagnostics);
                if (candidate == null) {
                    // If no spot is found near the glass height, a second search starts one block
                    // lower.
                    candidate = findGroundedSpawn(level, exteriorColumn, glassPos.m_123342_() - 1, diagnostics);
                }
                if (candidate == null) continue;

                // Player must actually see Alex through the glass
                Vec3 playerEye = player.m_146892_();
                // The ray runs from the player's actual eye to 1.6 blocks above the candidate, not
                // from the nudged view origin; it tests visual shapes, so whether glass lets it
                // through depends on that block's visual shape.
                Vec3 alexHead = candidate.m_82520_(0.0d, 1.6d, 0.0d);
                if (!hasVisualSight(level, playerEye, alexHead)) continue;

                if (outChoice != null) {
                    outChoice.selectedFacing = footDir;
                    outChoice.visualScore = dist + Math.abs(lateral);
                    outChoice.guaranteedPathUsed = true;
                    // Window spawns mark the scene frozen; visualScore is dist + |lateral| of the
                    // glass column, e.g. 4 + 1 = 5.
                    outChoice.farEdgeSpawn = true;
                }
                LOGGER.info("[ShesWatching] window spawn selected: footDir={} dist={} lateral={} glassPos={} exteriorGround=({}, {}, {})",
                        footDir, dist, lateral, glassPos,
                        String.format("%.2f", candidate.f_82479_), String.format("%.2f", candidate.f_82480_), String.format("%.2f", candidate.f_82481_));
                return candidate;
            }
        }

        LOGGER.info("[ShesWatching] window scan: no window found in {} blocks footDir={}", WINDOW_SCAN_MAX_DIST, footDir);
        return null;
    }

    /** Returns true if the column at pos (checked at bedY..bedY+1) holds a bed or another player. */
    private static boolean isSideObstructed(ServerLevel level, BlockPos pos, int bedY) {
        // Checks the column at bed level and one above for any bed block, loaded positions only,
        // then looks for players around it. The player box is the block inflated by 0.6
        // horizontally and 1.0 vertically, spanning 2.2 by 3 by 2.2 blocks.
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos check = new BlockPos(pos.m_123341_(), bedY + dy, pos.m_123343_());
            if (level.m_46749_(check)) {
                BlockState state = level.m_8055_(check);
                if (state.m_60734_() instanceof BedBlock) {
                    return true; // adjacent bed piece in this column
                }
            }
        }
        // Heuristic: another player standing here blocks the side
        net.minecraft.world.phys.AABB checkBox = new net.minecraft.world.phys.AABB(pos).m_82377_(0.6, 1.0, 0.6);
        List<ServerPlayer> nearby = level.m_6443_(ServerPlayer.class, checkBox,
                p -> p.m_6084_() && !p.m_5833_());
        return !nearby.isEmpty();
    }

    /**
     * Picks one spawn tier at random, then tries a few distances along the foot direction:
     *
     * <ol>
     *   <li><b>BEDSIDE</b> (15%) - 1.4-1.9 blocks to one side of the bed, 0.8-1.5 blocks out.</li>
     *   <li><b>CENTER</b> (20%) - on the bed's centre line, 5-7 blocks out.</li>
     *   <li><b>OFFSET</b> (35%) - 1.2-2.5 blocks off the centre line, 5-7 blocks out.</li>
     *   <li><b>FAR_EDGE</b> (30%) - 2.5-4 blocks off the centre line, 2.5-3.5 blocks out.</li>
     * </ol>
     *
     * @param bedFacing  the bed's BedBlock.FACING value
     */
    @Nullable
    private static Vec3 findBedBasedSpawn(ServerLevel level, BlockPos bedPos, Direction bedFacing,
                                          @Nullable SpawnDiagnostics diagnostics, @Nullable SpawnChoice outChoice) {
        // Distances are measured from the bed block centre along the foot direction, the opposite
        // of the bed's facing.
        Direction footDir = bedFacing.m_122424_();
        Vec3 footDirVec = new Vec3(footDir.m_122429_(), 0.0d, footDir.m_122431_()).m_82541_();
        // Lateral unit vector (perpendicular to footDir, right-hand side)
        Vec3 rightVec = new Vec3(-footDirVec.f_82481_, 0.0d, footDirVec.f_82479_);

        /*
         * Spawn tier selection:
         *   BEDSIDE  15% - beside the bed, close
         *   CENTER   20% - on the centre line
         *   OFFSET   35% - slight lateral offset, moderate distance
         *   FAR_EDGE 30% - far lateral offset, shorter distance
         */
        double roll = level.f_46441_.m_188500_();
        boolean looming;
        boolean farEdge;
        double side;
        // Thresholds are cumulative on one roll: below 0.15 BEDSIDE, below 0.35 CENTER, below 0.70
        // OFFSET, else FAR_EDGE. Example: roll 0.5 selects OFFSET.
        if (roll < 0.15) {
            // BEDSIDE - 1.4-1.9 blocks to a random side; flip if blocked
            double magnitude = 1.4d + level.f_46441_.m_188500_() * 0.5d;
            double chosenSide = level.f_46441_.m_188499_() ? magnitude : -magnitude;
            // BEDSIDE probes columns level with the bed centre, with no forward offset, on the
            // chosen side and then the opposite one.
            BlockPos chosenColumn = BlockPos.m_274561_(
                    Vec3.m_82539_(bedPos).m_82549_(rightVec.m_82490_(chosenSide)).f_82479_,
                    bedPos.m_123342_(),
                    Vec3.m_82539_(bedPos).m_82549_(rightVec.m_82490_(chosenSide)).f_82481_
            );
            // Also compute the opposite side as fallback
            BlockPos oppositeColumn = BlockPos.m_274561_(
                    Vec3.m_82539_(bedPos).m_82549_(rightVec.m_82490_(-chosenSide)).f_82479_,
                    bedPos.m_123342_(),
                    Vec3.m_82539_(bedPos).m_82549_(rightVec.m_82490_(-chosenSide)).f_82481_
            );
            if (!isSideObstructed(level, chosenColumn, bedPos.m_123342_())) {
                side = chosenSide;
            } else if (!isSideObstructed(level, oppositeColumn, bedPos.m_123342_())) {
                side = -chosenSide;
                LOGGER.info("[ShesWatching] BEDSIDE: chosen side blocked, flipped to opposite side");
            } else {
                // When both sides are blocked, side becomes 0 but looming stays true, so the
                // bedside distances and frozen flag still apply and the log tier reads BEDSIDE.
                side = 0.0d;
                LOGGER.info("[ShesWatching] BEDSIDE: both sides blocked, falling back to CENTER");
            }
            looming = true;
            farEdge = false;
        } else if (roll < 0.35) {
            // CENTER - on the centre line
            side       = 0.0d;
            looming    = false;
            farEdge    = false;
        } else if (roll < 0.70) {
            // OFFSET - 1.2-2.5 blocks laterally, ~5 blocks front; flip if the chosen column is blocked
            double magnitude = 1.2d + level.f_46441_.m_188500_() * 1.3d;
            double chosenSide = level.f_46441_.m_188499_() ? magnitude : -magnitude;
            BlockPos chosenColumn = BlockPos.m_274561_(
                    Vec3.m_82539_(bedPos).m_82549_(footDirVec.m_82490_(5.0d)).m_82549_(rightVec.m_82490_(chosenSide)).f_82479_,
                    bedPos.m_123342_(),
                    Vec3.m_82539_(bedPos).m_82549_(footDirVec.m_82490_(5.0d)).m_82549_(rightVec.m_82490_(chosenSide)).f_82481_
            );
            // OFFSET and FAR_EDGE probe the chosen side at a fixed 5 or 3 blocks forward and flip
            // to the other side without testing it.
            side = isSideObstructed(level, chosenColumn, bedPos.m_123342_()) ? -chosenSide : chosenSide;
            looming    = false;
            farEdge    = false;
        } else {
            // FAR_EDGE - 2.5-4 blocks laterally, shorter run-up; flip if blocked
            double magnitude = 2.5d + level.f_46441_.m_188500_() * 1.5d;
            double chosenSide = level.f_46441_.m_188499_() ? magnitude : -magnitude;
            BlockPos chosenColumn = BlockPos.m_274561_(
                    Vec3.m_82539_(bedPos).m_82549_(footDirVec.m_82490_(3.0d)).m_82549_(rightVec.m_82490_(chosenSide)).f_82479_,
                    bedPos.m_123342_(),
                    Vec3.m_82539_(bedPos).m_82549_(footDirVec.m_82490_(3.0d)).m_82549_(rightVec.m_82490_(chosenSide)).f_82481_
            );
            side = isSideObstructed(level, chosenColumn, bedPos.m_123342_()) ? -chosenSide : chosenSide;
            looming    = false;
            farEdge    = true;
        }

        // Pick distances appropriate for the tier.
        double[] distances;
        // Each tier tries its distances in order and keeps the first grounded result. Example: a
        // BEDSIDE base of 1.0 tries 1.0, 1.5, 2.0; a CENTER or OFFSET base of 6.0 tries 6.0, 6.5,
        // 5.5, 7.0.
        if (looming) {
            double base = 0.8d + level.f_46441_.m_188500_() * 0.7d; // 0.8-1.5 blocks front
            distances = new double[]{ base, base + 0.5d, base + 1.0d };
        } else if (farEdge) {
            // FAR_EDGE base lies in 2.5 to 3.5 blocks, so with its extra steps the search can
            // reach 4.5.
            double base = 2.5d + level.f_46441_.m_188500_() * 1.0d;
            distances = new double[]{ base, base + 0.5d, base + 1.0d };
        } else {
            double base = 5.0d + level.f_46441_.m_188500_() * 2.0d; // 5-7 blocks front
            distances = new double[]{ base, base + 0.5d, base - 0.5d, base + 1.0d };
        }

        Vec3 bedCenter = Vec3.m_82539_(bedPos);
        // No line-of-sight test is made here; the only requirement is a grounded spot near the
        // sampled column at bed Y.
        for (double dist : distances) {
            Vec3 sample = bedCenter
                    .m_82549_(footDirVec.m_82490_(dist))
                    .m_82549_(rightVec.m_82490_(side));
            BlockPos around = BlockPos.m_274561_(sample.f_82479_, bedPos.m_123342_(), sample.f_82481_);

            Vec3 candidate = findGroundedSpawn(level, around, bedPos.m_123342_(), diagnostics);
            if (candidate == null) continue;

            String tier = looming ? "BEDSIDE" : farEdge ? "FAR_EDGE" : side == 0.0d ? "CENTER" : "OFFSET";
            // visualScore is dist + |side|, e.g. 6.0 + 1.5 = 7.5 for an OFFSET spot.
            if (outChoice != null) {
                outChoice.selectedFacing = footDir;
                outChoice.visualScore = dist + Math.abs(side);
                outChoice.guaranteedPathUsed = true; // reuse flag: no line-of-sight constraint
                outChoice.farEdgeSpawn = looming || farEdge; // bedside and far-edge spawns stay frozen
            }
            LOGGER.info("[ShesWatching] bed-based spawn selected: tier={} bedFacing={} footDir={} dist={} side={} spawn=({}, {}, {})",
                    tier, bedFacing, footDir,
                    String.format("%.2f", dist), String.format("%.2f", side),
                    String.format("%.2f", candidate.f_82479_),
                    String.format("%.2f", candidate.f_82480_),
                    String.format("%.2f", candidate.f_82481_));
            return candidate;
        }
        return null;
    }

    /**
     * Steps 2 to 6 blocks along the look from the view origin in 0.5-block steps, grounds each
     * sample at bed level, and returns the first whose point 1 block above the ground spot is
     * inside the 0.72 dot cone and visible from the origin. It has no side offsets or
     * side-distance limit and tallies no rejections.
     */
    @Nullable
    private static Vec3 findDirectFrontViewSpawn(ServerLevel level, BlockPos bedPos, Vec3 look, Vec3 viewOrigin,
                                                 @Nullable SpawnDiagnostics diagnostics, @Nullable SpawnChoice outChoice) {
        for (double dist = DIRECT_FRONT_MIN_DIST; dist <= DIRECT_FRONT_MAX_DIST; dist += DIRECT_FRONT_STEP) {
            Vec3 sample = viewOrigin.m_82549_(look.m_82490_(dist));
            BlockPos around = BlockPos.m_274561_(sample.f_82479_, bedPos.m_123342_(), sample.f_82481_);
            Vec3 candidate = findGroundedSpawn(level, around, bedPos.m_123342_(), diagnostics);
            if (candidate == null) {
                continue;
            }

            Vec3 center = candidate.m_82520_(0.0d, 1.0d, 0.0d);
            Vec3 toCandidate = center.m_82546_(viewOrigin);
            if (toCandidate.m_82556_() < 1.0e-4d) {
                continue;
            }
            double dot = look.m_82526_(toCandidate.m_82541_());
            if (dot < DIRECT_FRONT_FOV_DOT) {
                continue;
            }
            if (!hasVisualSight(level, viewOrigin, center)) {
                continue;
            }
            if (outChoice != null) {
                outChoice.selectedFacing = Direction.m_122366_(look.f_82479_, 0.0d, look.f_82481_);
                outChoice.visualScore = 1500.0d + dist;
                outChoice.guaranteedPathUsed = false;
            }
            return candidate;
        }
        return null;
    }

    /**
     * Scores the front wall spawn for the primary facing: line-of-sight adds a large bonus,
     * distance from the bed adds the rest.
     */
    @Nullable
    private static Vec3 findBestVisibleSpawn(ServerLevel level, BlockPos bedPos, Direction primaryFacing, Vec3 viewOrigin,
                                             @Nullable SpawnDiagnostics diagnostics, @Nullable SpawnChoice outChoice) {
        Vec3 eye = viewOrigin;
        Vec3 bestPos = null;
        Direction bestFacing = primaryFacing;
        double bestScore = Double.NEGATIVE_INFINITY;

        Vec3 candidatePos = findFrontWallSpawn(level, bedPos, primaryFacing, diagnostics);
        if (candidatePos != null) {
            // Score is 1000 with a clear ray plus distance from the bed centre, e.g. a visible
            // spot 7.5 blocks away scores 1007.5; the ray aims at the spot itself, not at head
            // height. With no candidate the result is null and visualScore is set to negative
            // infinity.
            double distanceScore = candidatePos.m_82554_(Vec3.m_82539_(bedPos));
            double visibilityScore = hasVisualSight(level, eye, candidatePos) ? 1000.0d : 0.0d;
            double score = visibilityScore + distanceScore;
            bestScore = score;
            bestPos = candidatePos;
            bestFacing = primaryFacing;
        }

        if (outChoice != null) {
            outChoice.selectedFacing = bestFacing;
            outChoice.visualScore = bestScore;
        }
        return bestPos;
    }

    /**
     * Casts a ray between the two points against block visual shapes, ignoring fluids and with no
     * entity context; true only when nothing is hit.
     */
    private static boolean hasVisualSight(ServerLevel level, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                null
        ));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Overload that records no diagnostics.
     */
    @Nullable
    private static Vec3 findFrontWallSpawn(ServerLevel level, BlockPos bedPos, Direction facing) {
        return findFrontWallSpawn(level, bedPos, facing, null);
    }

    /**
     * Probes straight out from the bed up to 96 blocks, stopping at the first unloaded block. At
     * each column isBarrierColumn flags it tries to ground a spot one block beyond, then one block
     * before; if both fail it keeps scanning. Without a hit it grounds at max(2, last loaded
     * distance): unloaded at 10 gives 9, unloaded at 1 gives 2.
     */
    @Nullable
    private static Vec3 findFrontWallSpawn(ServerLevel level, BlockPos bedPos, Direction facing, @Nullable SpawnDiagnostics diagnostics) {
        int lastLoaded = 1;
        for (int d = 1; d <= FRONT_SCAN_MAX; d++) {
            BlockPos probe = bedPos.m_5484_(facing, d);
            if (!level.m_46749_(probe)) {
                if (diagnostics != null && diagnostics.unloadedBreakDistance < 0) {
                    diagnostics.unloadedBreakDistance = d;
                }
                break;
            }
            lastLoaded = d;
            if (diagnostics != null) {
                diagnostics.loadedProbes++;
            }
            if (isBarrierColumn(level, probe, bedPos.m_123342_())) {
                if (diagnostics != null) {
                    diagnostics.barrierHits++;
                    diagnostics.lastBarrierPos = probe.m_7949_();
                }
                // Try the far side of the barrier first, then the near side.
                Vec3 outside = findGroundedSpawn(level, probe.m_121945_(facing), bedPos.m_123342_(), diagnostics);
                if (outside != null) {
                    return outside;
                }
                Vec3 inside = findGroundedSpawn(level, probe.m_121945_(facing.m_122424_()), bedPos.m_123342_(), diagnostics);
                if (inside != null) {
                    return inside;
                }
            }
        }

        BlockPos fallback = bedPos.m_5484_(facing, Math.max(2, lastLoaded));
        if (diagnostics != null) {
            diagnostics.fallbackTried = true;
            diagnostics.fallbackAttemptPos = fallback.m_7949_();
        }
        return findGroundedSpawn(level, fallback, bedPos.m_123342_(), diagnostics);
    }

    /**
     * True as soon as a loaded block from bed Y to two above passes none of the three skip tests
     * on its state and collision shape; unloaded blocks are ignored, so a fully unloaded column is
     * not a barrier.
     */
    private static boolean isBarrierColumn(ServerLevel level, BlockPos pos, int bedY) {
        for (int y = bedY; y <= bedY + 2; y++) {
            BlockPos check = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (!level.m_46749_(check)) {
                continue;
            }
            BlockState state = level.m_8055_(check);
            if (state.m_60795_() || state.m_247087_() || state.m_60812_(level, check).m_83281_()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** Overload without diagnostics. */
    @Nullable
    private static Vec3 findGroundedSpawn(ServerLevel level, BlockPos around, int yHint) {
        return findGroundedSpawn(level, around, yHint, null);
    }

    /**
     * Searches one column for a standable spot, trying feet heights yHint, +1, -1, ... out to ±8
     * (17 heights), and returns the centre of the first feet block that is loaded with its
     * neighbours above and below, passes SpawnValidation headroom, and has a solid floor with
     * clear feet and head. Returns null when every height fails.
     */
    @Nullable
    private static Vec3 findGroundedSpawn(ServerLevel level, BlockPos around, int yHint, @Nullable SpawnDiagnostics diagnostics) {
        // Near heights come first, so when several levels are standable the one closest to the
        // hint wins.
        int[] yOrder = buildYOffsetOrder(8);
        for (int dy : yOrder) {
            BlockPos feet = new BlockPos(around.m_123341_(), yHint + dy, around.m_123343_());
            if (diagnostics != null) {
                diagnostics.groundedChecks++;
            }
            if (!level.m_46749_(feet) || !level.m_46749_(feet.m_7494_()) || !level.m_46749_(feet.m_7495_())) {
                if (diagnostics != null) {
                    diagnostics.unloadedGroundChecks++;
                }
                continue;
            }
            // Reject spots without enough headroom.
            if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, feet)) {
                if (diagnostics != null) {
                    diagnostics.invalidHeadroomCount++;
                }
                continue;
            }
            // Structural column check (solid floor + clear body).
            if (isValidSpawnColumn(level, feet)) {
                return Vec3.m_82539_(feet);
            }
            if (diagnostics != null) {
                diagnostics.invalidCollisionCount++;
            }
        }
        return null;
    }

    /**
     * Compares collision shapes: the block below the feet must have a non-empty one, and the feet
     * and head blocks must have empty ones.
     */
    private static boolean isValidSpawnColumn(ServerLevel level, BlockPos feet) {
        BlockPos floor = feet.m_7495_();
        BlockPos head = feet.m_7494_();
        VoxelShape floorShape = level.m_8055_(floor).m_60812_(level, floor);
        if (floorShape.m_83281_()) {
            return false;
        }
        VoxelShape feetShape = level.m_8055_(feet).m_60812_(level, feet);
        if (!feetShape.m_83281_()) {
            return false;
        }
        VoxelShape headShape = level.m_8055_(head).m_60812_(level, head);
        if (!headShape.m_83281_()) {
            return false;
        }
        return true;
    }

    /**
     * Builds 0, 1, -1, 2, -2, ..., maxAbs, -maxAbs; for maxAbs 8 that is 17 entries, and maxAbs 0
     * gives just {0}.
     */
    private static int[] buildYOffsetOrder(int maxAbs) {
        int size = maxAbs * 2 + 1;
        int[] order = new int[size];
        int idx = 0;
        order[idx++] = 0;
        for (int i = 1; i <= maxAbs; i++) {
            order[idx++] = i;
            order[idx++] = -i;
        }
        return order;
    }

    /**
     * Per-scene state shared by forceTrigger, onServerTick, onPlayerLogout and clearScene.
     * Everything is fixed at creation except viewerIds, which grows as late sleepers join, and the
     * two tick-updated fields.
     */
    private static class SceneState {
        final UUID anchorPlayerId;
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        final BlockPos bedPos;
        final Direction bedFacing;
        final UUID alexEntityId;
        /**
         * Mutable set owned by the scene; onServerTick adds to it and to PLAYER_TO_SCENE together,
         * and clearScene unmaps every entry.
         */
        final Set<UUID> viewerIds;
        final Vec3 spawnPos;
        final Vec3 targetPos;
        final long startTick;
        final boolean farEdgeSpawn; // true = window, bedside or far-edge spawn; Alex stays frozen and stares
        /**
         * Game time of the last visibility pass, starting at startTick.
         */
        long lastVisibilityRefreshTick;
        /**
         * Blocks still to walk before the next footstep sound; reset to 0.85 after each sound.
         */
        double distanceUntilStepSound = STEP_SOUND_DISTANCE;

        SceneState(UUID anchorPlayerId, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                   BlockPos bedPos, Direction bedFacing, UUID alexEntityId, Set<UUID> viewerIds, Vec3 spawnPos, Vec3 targetPos, long startTick, boolean farEdgeSpawn) {
            this.anchorPlayerId = anchorPlayerId;
            this.dimension = dimension;
            this.bedPos = bedPos;
            this.bedFacing = bedFacing;
            this.alexEntityId = alexEntityId;
            this.viewerIds = viewerIds;
            this.spawnPos = spawnPos;
            this.targetPos = targetPos;
            this.startTick = startTick;
            this.farEdgeSpawn = farEdgeSpawn;
            this.lastVisibilityRefreshTick = startTick;
        }
    }

    /**
     * An armed debug trigger: whose it is, the dimension it was armed in (leaving it cancels the
     * wait) and the game tick after which it expires.
     */
    private static class DebugWaitState {
        final UUID playerId;
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        final long expireTick;

        DebugWaitState(UUID playerId, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, long expireTick) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.expireTick = expireTick;
        }
    }

    /**
     * Counters filled by the spawn searches when given a non-null instance; forceTrigger logs only
     * the grounding and headroom counts, while the barrier, fallback and guaranteed fields are
     * written by the other searches.
     */
    private static class SpawnDiagnostics {
        int loadedProbes;
        int barrierHits;
        int groundedChecks;
        int unloadedGroundChecks;
        int invalidHeadroomCount;
        int invalidCollisionCount;
        int guaranteedRaySamples;
        int guaranteedCandidates;
        int guaranteedRejectedLos;
        int guaranteedRejectedFov;
        /**
         * -1 means no unloaded block stopped the front-wall scan; otherwise it holds the first
         * distance found unloaded.
         */
        int unloadedBreakDistance = -1;
        boolean fallbackTried;
        @Nullable
        BlockPos lastBarrierPos;
        @Nullable
        BlockPos fallbackAttemptPos;
    }

    /**
     * Output of a spawn search; fields keep NORTH and negative infinity until a search writes
     * them, and farEdgeSpawn becomes the scene's frozen flag.
     */
    private static class SpawnChoice {
        Direction selectedFacing = Direction.NORTH;
        double visualScore = Double.NEGATIVE_INFINITY;
        boolean guaranteedPathUsed;
        boolean farEdgeSpawn;
    }
}
