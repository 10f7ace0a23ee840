/*
 * Stages a scripted scare: an Alex entity and a frozen A Happy from the anomaly_rephased mod are
 * spawned ahead of a qualifying player, then moved each server tick through waiting, warning and
 * released stages. evaluateStart checks the preconditions and finds a staging spot, and start
 * spawns both entities and records a Scene in the shared ACTIVE map, keyed by the triggering
 * player's UUID. onServerTick walks ACTIVE and calls tickScene, whose false result ends a scene
 * and drops its entry. The anomaly phase is read by reflection, by class name, from the other
 * mod's saved variables.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the Alex warning scene before Anomaly Rephased's A Happy runs loose.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnomalyRunWarningController {
    private static final String ANOMALY_MODID = "anomaly_rephased";
    private static final ResourceLocation A_HAPPY_ID =
            new ResourceLocation(ANOMALY_MODID, "a_happy");
    private static final ResourceLocation A_HAPPY_RELEASE_SOUND_ID =
            new ResourceLocation(ANOMALY_MODID, "a_jumpscare2");
    private static final String TAG_SCENE_ALEX = "alexhorror_anomaly_run_warning_alex";
    private static final String TAG_SCENE_HAPPY = "alexhorror_anomaly_run_warning_happy";
    /**
     * Written into the A Happy's persistent data: false when it spawns and true once releaseHappy
     * lets it go.
     */
    private static final String TAG_HAPPY_RELEASED = "hasDropped";

    /**
     * Staging distance in blocks; findStagingSpot tries 23 first and counts down to 18, so the
     * farthest usable spot wins.
     */
    private static final int MIN_STAGE_DISTANCE = 18;
    private static final int MAX_STAGE_DISTANCE = 23;
    private static final double CLOSE_TRIGGER_DISTANCE = 10.0;
    /**
     * At 20 ticks per second these are 60, 300, 140 and 500 ticks. Each one is compared with
     * Scene.ticks, which restarts at 0 whenever the stage changes.
     */
    private static final int WARNING_RELEASE_DELAY_TICKS = 3 * 20;
    private static final int DISTANT_RELEASE_DELAY_TICKS = 15 * 20;
    private static final int ALEX_LINGER_AFTER_RELEASE_TICKS = 7 * 20;
    private static final int MAX_WAITING_TICKS = 25 * 20;
    /**
     * The phase value read by readAnomalyPhase must be at least this, unless the debug trigger
     * skips the check.
     */
    private static final int ANOMALY_REQUIRED_PHASE = 4;
    /**
     * Half-width of the box searched for any entity tagged TAG_SCENE_HAPPY; a hit blocks a new
     * scene.
     */
    private static final double ACTIVE_SCENE_RADIUS = 80.0;
    private static final float ALEX_RUN_WARNING_VOLUME = 2.5F;
    private static final float ANOMALY_RELEASE_SOUND_VOLUME = 1.35F;

    /**
     * Holds at most one scene per triggering player. start adds entries, the tick iterator removes
     * finished ones, and stopAll clears the map.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private AnomalyRunWarningController() {
    }

    /**
     * Runs every start check, including the phase requirement and the staging-spot search, but
     * spawns nothing.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return evaluateStart(player, false).success();
    }

    /**
     * Honours the phase requirement; forceTriggerDebug differs only in skipping it and marking the
     * scene as debug.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        StartCheck check = evaluateStart(player, false);
        if (!check.success()) {
            return ControllerResult.failure(check.reason());
        }
        return start(player, check.spot(), false);
    }

    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        StartCheck check = evaluateStart(player, true);
        if (!check.success()) {
            return ControllerResult.failure(check.reason());
        }
        return start(player, check.spot(), true);
    }

    /**
     * Gives one "target=… phase=… ticks=… alex=… happy=…" segment per scene, joined by "; ".
     */
    public static String debugStatus() {
        if (ACTIVE.isEmpty()) {
            return "No active Anomaly Run Warning scenes.";
        }
        StringBuilder builder = new StringBuilder();
        ACTIVE.forEach((id, scene) -> {
            if (!builder.isEmpty()) {
                builder.append("; ");
            }
            builder.append("target=").append(id)
                    .append(" phase=").append(scene.phase)
                    .append(" ticks=").append(scene.ticks)
                    .append(" alex=").append(scene.alexId)
                    .append(" happy=").append(scene.happyId);
        });
        return builder.toString();
    }

    /**
     * Removes Alex and the A Happy of every scene, even a released one, then clears the map after
     * the loop instead of removing entries while iterating. With no scenes it reports
     * NO_ACTIVE_SCENE.
     */
    public static ControllerResult stopAll(MinecraftServer server) {
        if (server == null) {
            return ControllerResult.failure("NO_SERVER");
        }
        int stopped = 0;
        for (Scene scene : ACTIVE.values()) {
            cleanupScene(server, scene, true);
            stopped++;
        }
        ACTIVE.clear();
        return stopped > 0
                ? ControllerResult.success()
                : ControllerResult.failure("NO_ACTIVE_SCENE");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only on END advances each scene once per server tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            // Null when the triggering player is offline; tickScene can then still use another
            // nearby player.
            ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
            // A false result means the scene is finished, so it is removed through the iterator to
            // keep the loop valid.
            if (!tickScene(server, target, scene)) {
                iterator.remove();
            }
        }
    }

    /**
     * Looks up the A Happy type in the entity registry by id, creates both entities, poses them,
     * and only then adds them to the level and registers the Scene. A failure before that returns
     * without spawning anything.
     */
    private static ControllerResult start(ServerPlayer player, BlockPos spot, boolean debug) {
        ServerLevel level = player.m_284548_();
        Optional<EntityType<?>> happyType = BuiltInRegistries.f_256780_.m_6612_(A_HAPPY_ID);
        if (happyType.isEmpty()) {
            return ControllerResult.failure("A_HAPPY_TYPE_MISSING");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("ALEX_CREATE_FAILED");
        }

        Entity happy = happyType.get().m_20615_(level);
        if (happy == null) {
            return ControllerResult.failure("A_HAPPY_CREATE_FAILED");
        }

        Vec3 alexPos = Vec3.m_82539_(spot);
        // The A Happy goes on a block next to Alex, in one of two directions derived from the
        // player's facing, picked by a random boolean.
        Vec3 happyPos = Vec3.m_82539_(spot.m_121945_(player.m_217043_().m_188499_()
                ? player.m_6350_().m_122427_()
                : player.m_6350_().m_122428_()));
        // If that block has no floor or headroom, it is placed 0.9 along x from Alex instead,
        // without checking that position.
        if (!canStandHere(level, BlockPos.m_274446_(happyPos))) {
            happyPos = alexPos.m_82520_(0.9, 0.0, 0.0);
        }

        alex.m_7678_(alexPos.f_82479_, alexPos.f_82480_, alexPos.f_82481_, 0.0F, 0.0F);
        alex.setForcedGazeTarget(player);
        alex.getPersistentData().m_128379_(TAG_SCENE_ALEX, true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);

        happy.m_7678_(happyPos.f_82479_, happyPos.f_82480_, happyPos.f_82481_, 0.0F, 0.0F);
        happy.getPersistentData().m_128379_(TAG_SCENE_HAPPY, true);
        happy.getPersistentData().m_128379_(TAG_HAPPY_RELEASED, false);
        // These are the same three calls freezeHappy repeats every tick, so the mob is held still
        // from the moment it spawns.
        if (happy instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }

        level.m_7967_(alex);
        level.m_7967_(happy);
        // The spawn sound plays halfway between the two new entities.
        AnomalySceneSoundHelper.playCorruptedSpawn(level, alex.m_20182_().m_165921_(happy.m_20182_(), 0.5));

        // Positions are taken after spawning. happyStart becomes the anchor that freezeHappy pins
        // the A Happy to and the centre of every later distance check.
        Scene scene = new Scene(level.m_46472_(), alex.m_20148_(), happy.m_20148_(), alex.m_20182_(), happy.m_20182_(), debug);
        // put would replace an existing scene for this player, but evaluateStart rejects that case
        // first.
        ACTIVE.put(player.m_20148_(), scene);

        AlexHorrorMod.LOGGER.info(
                "[AnomalyRunWarning] started player={} debug={} alex={} happy={} spot={} phase={}",
                player.m_6302_(),
                debug,
                alex.m_20148_(),
                happy.m_20148_(),
                spot,
                readAnomalyPhase(level)
        );
        return ControllerResult.success();
    }

    /**
     * Returns true to keep the scene and false once it has ended. Any cleanup it needs has already
     * been done by the time it returns false.
     */
    private static boolean tickScene(MinecraftServer server, @Nullable ServerPlayer target, Scene scene) {
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null) {
            return false;
        }
        Entity alexEntity = level.m_8791_(scene.alexId);
        Entity happy = level.m_8791_(scene.happyId);
        // If Alex is gone, the A Happy is removed too, but only before release; a released one is
        // left to roam.
        if (!(alexEntity instanceof AlexEntity alex) || !alex.m_6084_()) {
            cleanupScene(server, scene, scene.phase != Phase.RELEASED);
            return false;
        }
        // If the A Happy is gone, only Alex is removed.
        if (happy == null || !happy.m_6084_()) {
            alex.m_146870_();
            return false;
        }

        // ticks counts from the start of the current stage. For example, a warning played at tick
        // 40 resets it, and the release follows 60 ticks later.
        scene.ticks++;
        // The focus is the nearest eligible player within a 100-block box of the A Happy. Failing
        // that it is the triggering player at any distance, and if neither qualifies the scene is
        // torn down.
        ServerPlayer focus = closestEligiblePlayer(level, scene.happyStart, 100.0);
        if (focus == null) {
            focus = target;
        }
        if (!isEligiblePlayer(focus)) {
            cleanupScene(server, scene, scene.phase != Phase.RELEASED);
            return false;
        }

        keepAlexWatching(alex, focus);
        // The A Happy stays pinned and facing the focus until it is released.
        if (scene.phase != Phase.RELEASED) {
            freezeHappy(happy, scene.happyStart, focus);
        }

        if (scene.phase == Phase.WAITING) {
            // A player within the 10-block box triggers the warning sound and an observation
            // record. The method then returns, so release can only follow after the warning delay.
            if (closestEligiblePlayer(level, scene.happyStart, CLOSE_TRIGGER_DISTANCE) != null) {
                level.m_5594_(null, alex.m_20183_(), ModSounds.ALEX_TELLS_YOU_RUN.get(), SoundSource.HOSTILE, ALEX_RUN_WARNING_VOLUME, 1.0F);
                AlexEventObservationService.recordIntegrationMixed(
                        focus,
                        "integration:anomaly_rephased:run_warning",
                        "alex_warning_heard",
                        "Player heard Alex warn them to run from the staged Anomaly.",
                        Set.of("run", "warning", "anomaly", "alex", "heard", "saw"),
                        System.currentTimeMillis());
                scene.phase = Phase.WARNING;
                scene.ticks = 0;
                AlexHorrorMod.LOGGER.info("[AnomalyRunWarning] warning_played alex={} happy={}", scene.alexId, scene.happyId);
                return true;
            }
            // If nobody comes close within 300 ticks, the A Happy is released at the focus anyway.
            if (scene.ticks >= DISTANT_RELEASE_DELAY_TICKS) {
                releaseHappy(level, happy, focus, "DISTANT_HOLD");
                scene.phase = Phase.RELEASED;
                scene.ticks = 0;
                return true;
            }
            if (scene.ticks >= MAX_WAITING_TICKS) {
                cleanupScene(server, scene, true);
                return false;
            }
            return true;
        }

        if (scene.phase == Phase.WARNING) {
            if (scene.ticks >= WARNING_RELEASE_DELAY_TICKS) {
                // The chase target is the nearest eligible player within 50 blocks at release
                // time, falling back to the focus.
                ServerPlayer releaseTarget = closestEligiblePlayer(level, scene.happyStart, 50.0);
                if (releaseTarget == null) {
                    releaseTarget = focus;
                }
                releaseHappy(level, happy, releaseTarget, "WARNING_COMPLETE");
                scene.phase = Phase.RELEASED;
                scene.ticks = 0;
            }
            return true;
        }

        // Only RELEASED reaches this point. Alex lingers 140 ticks and is then removed, while the
        // A Happy is left in the world and the scene ends.
        if (scene.ticks >= ALEX_LINGER_AFTER_RELEASE_TICKS) {
            alex.clearForcedGazeTarget();
            alex.m_146870_();
            AlexHorrorMod.LOGGER.info("[AnomalyRunWarning] alex_removed_after_linger happy={}", scene.happyId);
            return false;
        }
        return true;
    }

    /**
     * Sets the released flag and plays the release sound. For a Mob it undoes the freeze and, if
     * the target is eligible, makes it target and path toward that player at speed 1.0. It then
     * logs and records an observation for the target.
     */
    private static void releaseHappy(ServerLevel level, Entity happy, ServerPlayer target, String reason) {
        happy.getPersistentData().m_128379_(TAG_HAPPY_RELEASED, true);
        playHappyReleaseSound(level, happy);
        if (happy instanceof Mob mob) {
            mob.m_21557_(false);
            if (isEligiblePlayer(target)) {
                mob.m_6710_(target);
                mob.m_21573_().m_5624_(target, 1.0);
            }
        }
        AlexHorrorMod.LOGGER.info(
                "[AnomalyRunWarning] happy_released reason={} happy={} target={}",
                reason,
                happy.m_20148_(),
                target != null ? target.m_6302_() : "natural"
        );
        AlexEventObservationService.recordIntegrationMixed(
                target,
                "integration:anomaly_rephased:run_warning",
                "anomaly_released",
                "Alex released the staged Anomaly near this player.",
                Set.of("run", "released", "anomaly", "alex", "saw"),
                System.currentTimeMillis());
    }

    /**
     * If the sound id is not registered, a warning is logged instead of a sound playing.
     */
    private static void playHappyReleaseSound(ServerLevel level, Entity happy) {
        BuiltInRegistries.f_256894_.m_6612_(A_HAPPY_RELEASE_SOUND_ID).ifPresentOrElse(sound ->
                        level.m_5594_(null, happy.m_20183_(), sound, SoundSource.HOSTILE, ANOMALY_RELEASE_SOUND_VOLUME, 1.0F),
                () -> AlexHorrorMod.LOGGER.warn("[AnomalyRunWarning] release_sound_missing id={}", A_HAPPY_RELEASE_SOUND_ID)
        );
    }

    /**
     * Called every tick, so Alex keeps facing the current focus, stops any path, and has zero
     * velocity.
     */
    private static void keepAlexWatching(AlexEntity alex, ServerPlayer focus) {
        alex.setForcedGazeTarget(focus);
        alex.m_21573_().m_26573_();
        alex.m_20256_(Vec3.f_82478_);
    }

    /**
     * Called every tick before release. It teleports the A Happy back to its start, zeroes its
     * motion, points it at the focus's eye position, and clears any Mob target or path.
     */
    private static void freezeHappy(Entity happy, Vec3 start, ServerPlayer focus) {
        happy.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        happy.m_20256_(Vec3.f_82478_);
        happy.m_7618_(EntityAnchorArgument.Anchor.EYES, focus.m_146892_());
        if (happy instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * If the scene's dimension is not loaded, nothing is removed. The A Happy is discarded only
     * when removeHappy is true.
     */
    private static void cleanupScene(MinecraftServer server, Scene scene, boolean removeHappy) {
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null) {
            return;
        }
        Entity alex = level.m_8791_(scene.alexId);
        if (alex instanceof AlexEntity alexEntity) {
            alexEntity.clearForcedGazeTarget();
            alexEntity.m_146870_();
        } else if (alex != null) {
            alex.m_146870_();
        }
        if (removeHappy) {
            Entity happy = level.m_8791_(scene.happyId);
            if (happy != null) {
                happy.m_146870_();
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure's reason is returned. For example, phase 3
     * without bypass gives "ANOMALY_PHASE_TOO_LOW_3". Bypass skips only the phase test; the
     * staging spot is still required.
     */
    private static StartCheck evaluateStart(ServerPlayer player, boolean bypassPhase) {
        if (!isEligiblePlayer(player)) {
            return StartCheck.failure("INVALID_PLAYER");
        }
        if (!ModList.get().isLoaded(ANOMALY_MODID)) {
            return StartCheck.failure("ANOMALY_MOD_NOT_LOADED");
        }
        if (BuiltInRegistries.f_256780_.m_6612_(A_HAPPY_ID).isEmpty()) {
            return StartCheck.failure("A_HAPPY_TYPE_MISSING");
        }
        // Blocks a second scene for the same player, or any scene-tagged A Happy within 80 blocks,
        // including a released one whose scene entry has ended.
        if (ACTIVE.containsKey(player.m_20148_()) || hasActiveSceneNearby(player.m_284548_(), player.m_20182_())) {
            return StartCheck.failure("ACTIVE_SCENE");
        }
        Integer phase = readAnomalyPhase(player.m_284548_());
        if (!bypassPhase && (phase == null || phase < ANOMALY_REQUIRED_PHASE)) {
            return StartCheck.failure(phase == null ? "ANOMALY_PHASE_UNKNOWN" : "ANOMALY_PHASE_TOO_LOW_" + phase);
        }
        // Matches any living AlexEntity within a 48-block box, whether or not this class spawned
        // it.
        if (hasSceneAlexNearby(player.m_284548_(), player.m_20182_())) {
            return StartCheck.failure("ALEX_ALREADY_VISIBLE");
        }

        BlockPos spot = findStagingSpot(player);
        return spot == null ? StartCheck.failure("NO_VALID_STAGING_SPOT") : StartCheck.success(spot);
    }

    /**
     * The player must be non-null, pass three entity state checks, and be in the dimension
     * Level.f_46428_.
     */
    private static boolean isEligiblePlayer(@Nullable ServerPlayer player) {
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_()
                && player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    @Nullable
    private static BlockPos findStagingSpot(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // The horizontal look vector is nearly zero when looking straight up or down, so the
        // yaw-based direction is used instead.
        if (forward.m_82556_() < 0.01) {
            forward = Vec3.m_82498_(0.0F, player.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        }
        forward = forward.m_82541_();
        // side is forward rotated a quarter turn in the horizontal plane and is used for the
        // lateral offsets.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        // The first pass covers 6 distances by 5 offsets, 30 candidates, and each must also pass
        // the visibility check against a probe.
        for (int distance = MAX_STAGE_DISTANCE; distance >= MIN_STAGE_DISTANCE; distance--) {
            for (int lateral = 0; lateral <= 4; lateral++) {
                // lateral 0 to 4 maps to offsets 0, -1, 2, -3 and 4 blocks, alternating sides and
                // widening.
                int signedLateral = lateral == 0 ? 0 : (lateral % 2 == 0 ? lateral : -lateral);
                Vec3 candidate = player.m_20182_()
                        .m_82549_(forward.m_82490_(distance))
                        .m_82549_(side.m_82490_(signedLateral));
                BlockPos base = BlockPos.m_274446_(candidate);
                BlockPos spot = findStandableNear(level, base);
                if (spot != null && player.m_142582_(new PositionProbe(level, spot))) {
                    return spot;
                }
            }
        }

        // The second pass tries straight ahead only and skips the visibility check, so a spot
        // behind cover can still be chosen.
        for (int distance = MAX_STAGE_DISTANCE; distance >= MIN_STAGE_DISTANCE; distance--) {
            Vec3 candidate = player.m_20182_().m_82549_(forward.m_82490_(distance));
            BlockPos spot = findStandableNear(level, BlockPos.m_274446_(candidate));
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    /**
     * Scans 7 heights from 2 above the origin down to 4 below, returning the highest standable
     * one.
     */
    @Nullable
    private static BlockPos findStandableNear(ServerLevel level, BlockPos origin) {
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos pos = origin.m_7918_(0, dy, 0);
            if (canStandHere(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Returns false if m_46749_ rejects the position. The block below must pass three checks (not
     * empty, not replaceable, non-empty collision shape), and the spot and the block above must
     * each be empty or replaceable, giving two blocks of headroom.
     */
    private static boolean canStandHere(Level level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }
        BlockState below = level.m_8055_(pos.m_7495_());
        boolean hasFloor = !below.m_60795_()
                && !below.m_247087_()
                && !below.m_60812_(level, pos.m_7495_()).m_83281_();
        return hasFloor && (level.m_46859_(pos) || level.m_8055_(pos).m_247087_())
                && (level.m_46859_(pos.m_7494_()) || level.m_8055_(pos.m_7494_()).m_247087_());
    }

    private static boolean hasActiveSceneNearby(ServerLevel level, Vec3 pos) {
        return !level.m_6249_((Entity) null, new AABB(pos, pos).m_82400_(ACTIVE_SCENE_RADIUS),
                entity -> entity.getPersistentData().m_128471_(TAG_SCENE_HAPPY)).isEmpty();
    }

    private static boolean hasSceneAlexNearby(ServerLevel level, Vec3 pos) {
        return !level.m_6443_(AlexEntity.class, new AABB(pos, pos).m_82400_(48.0),
                alex -> alex.m_6084_() && !alex.m_213877_()).isEmpty();
    }

    /**
     * The search box is a cube, so corners reach farther than radius. With radius 10, a player
     * offset (9, 9, 9) is about 15.6 blocks away yet still counts. Ties are broken by squared
     * distance to pos.
     */
    @Nullable
    private static ServerPlayer closestEligiblePlayer(ServerLevel level, Vec3 pos, double radius) {
        return level.m_6443_(ServerPlayer.class, new AABB(pos, pos).m_82400_(radius),
                        AnomalyRunWarningController::isEligiblePlayer)
                .stream()
                .min(Comparator.comparingDouble(player -> player.m_20238_(pos)))
                .orElse(null);
    }

    /**
     * Any failure, including the class being absent, is logged and returns null, which
     * evaluateStart reports as ANOMALY_PHASE_UNKNOWN. A numeric value is floored, so 4.7 becomes
     * 4.
     */
    @Nullable
    private static Integer readAnomalyPhase(LevelAccessor level) {
        try {
            Class<?> mapVariablesClass = Class.forName(
                    "net.mcreator.anomalyrephased.network.AnomalyRephasedModVariables$MapVariables");
            Method get = mapVariablesClass.getMethod("get", LevelAccessor.class);
            Object mapVariables = get.invoke(null, level);
            Field phase = mapVariablesClass.getField("Phase");
            Object value = phase.get(mapVariables);
            if (!(value instanceof Number number)) {
                return null;
            }
            return (int) Math.floor(number.doubleValue());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            AlexHorrorMod.LOGGER.warn("[AnomalyRunWarning] phase_read_failed", ex);
            return null;
        }
    }

    /**
     * A scene only moves forward: WAITING to WARNING to RELEASED, or WAITING straight to RELEASED.
     */
    private enum Phase {
        WAITING,
        WARNING,
        RELEASED
    }

    private static final class Scene {
        final ResourceKey<Level> dimension;
        final UUID alexId;
        final UUID happyId;
        final Vec3 alexStart;
        final Vec3 happyStart;
        final boolean debug;
        /**
         * Changed only by tickScene.
         */
        Phase phase = Phase.WAITING;
        int ticks = 0;

        Scene(ResourceKey<Level> dimension, UUID alexId, UUID happyId, Vec3 alexStart, Vec3 happyStart, boolean debug) {
            this.dimension = dimension;
            this.alexId = alexId;
            this.happyId = happyId;
            this.alexStart = alexStart;
            this.happyStart = happyStart;
            this.debug = debug;
        }
    }

    /**
     * spot is non-null exactly when success is true; reason is empty on success.
     */
    private record StartCheck(boolean success, String reason, @Nullable BlockPos spot) {
        static StartCheck success(BlockPos spot) {
            return new StartCheck(true, "", spot);
        }

        static StartCheck failure(String reason) {
            return new StartCheck(false, reason, null);
        }
    }

    // Throwaway entity placed above a candidate spot, used only as a line-of-sight target.
    private static final class PositionProbe extends Entity {
        PositionProbe(EntityType<?> type, Level level) {
            super(type, level);
        }

        /**
         * Sets the probe centred on the block and one block above its base, as the point the sight
         * line aims at.
         */
        PositionProbe(Level level, BlockPos pos) {
            this(EntityType.f_147036_, level);
            m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5);
        }

        /**
         * The probe is never added to a level here, so it registers and saves no data.
         */
        @Override
        protected void m_8097_() {
        }

        @Override
        protected void m_7378_(CompoundTag compoundTag) {
        }

        @Override
        protected void m_7380_(CompoundTag compoundTag) {
        }
    }
}
