/*
 * Builds, tracks and later undoes a temporary scene: a one-block-wide staircase dug from near a
 * player's base down to just above the world floor, ending in a platform around an open shaft with
 * darkness entities held below the floor. canTrigger and the two forceTrigger variants run
 * evaluateStart, which checks the player, the other mod, world age, phase, cooldown, nearby scenes
 * and a base anchor. start then asks findBuildPlan for a BuildPlan, replays its block changes and
 * records a Scene in the per-world SavedData State. The server tick handler does work every 20
 * server ticks. It restores expired scenes from their block snapshots once no eligible player is
 * near, and otherwise drives each scene through warning, discovery, daily darkness loss, gaze
 * whispers and retreat sounds. State is fetched through getState and holds the scenes and
 * per-player cooldowns that every path shares.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the static onServerTick handler on the Forge event bus; the class keeps no instance
 * state, only the static tick counter and the saved State.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnomalyVoidStairwayController {
    /**
     * Key under which getState stores and loads the State saved data.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_anomaly_void_stairway";
    /**
     * Mod id that evaluateStart requires to be loaded before any scene can start.
     */
    private static final String ANOMALY_MODID = "anomaly_rephased";
    /**
     * Entity type looked up in the registry; evaluateStart fails with A_DARKNESS_TYPE_MISSING when
     * it is absent, and ensureDarkness spawns it.
     */
    private static final ResourceLocation A_DARKNESS_ID = new ResourceLocation("anomaly_rephased", "a_darkness");
    /**
     * Sound ids are resolved only when played, so a missing one just logs a warning instead of
     * failing the scene.
     */
    private static final ResourceLocation A_WARNING_SOUND_ID = new ResourceLocation("anomaly_rephased", "a_warning");
    private static final ResourceLocation A_CHASE_SOUND_ID = new ResourceLocation("anomaly_rephased", "a_chase");
    private static final ResourceLocation A_SCREAM_SOUND_ID = new ResourceLocation("anomaly_rephased", "a_scream");
    /**
     * Persistent-data markers written by configureDarknessEntity; sceneDarkness finds a scene's
     * entities by the flag plus the matching scene UUID, and the anchor index keeps each entity on
     * its own slot.
     */
    private static final String TAG_SCENE_DARKNESS = "alexhorror_void_stairway_darkness";
    private static final String TAG_SCENE_ID = "alexhorror_void_stairway_scene";
    private static final String TAG_DARKNESS_ANCHOR_INDEX = "alexhorror_void_stairway_anchor_index";
    /**
     * Passed reflectively to a setTexture(String) method when the darkness entity class has one.
     */
    private static final String VISIBLE_DARKNESS_TEXTURE = "anomaly_shadow";

    /**
     * All handler work runs once per this many server ticks, so every tick-based deadline below is
     * checked with up to 19 ticks of lateness.
     */
    private static final int TICK_INTERVAL = 20;
    /**
     * Measured in game ticks; with the 24,000-tick day used by currentDarknessCount, this is 14
     * days for an undiscovered scene.
     */
    private static final int PRE_DISCOVERY_EXPIRY_TICKS = 336_000;
    /**
     * Counted from discoveredTick: 168,000 / 24,000 = 7 days, the same day on which
     * currentDarknessCount reaches 0.
     */
    private static final int DISCOVERED_EXPIRY_TICKS = 168_000;
    /**
     * Cooldown per target player, set at start, on discovery and on restore; 336,000 ticks is 14
     * days.
     */
    private static final int LOCAL_COOLDOWN_TICKS = 336_000;
    /**
     * 72,000 ticks, i.e. 3 days of world time, required unless the debug path is used.
     */
    private static final int MIN_WORLD_AGE_TICKS = 72_000;
    private static final int REQUIRED_ANOMALY_PHASE = 1;
    /**
     * Plans whose snapshot map holds more distinct positions than this are rejected after being
     * fully built.
     */
    private static final int MAX_SNAPSHOT_BLOCKS = 8_192;
    /**
     * The bottom platform floor sits this far above the world's minimum build height.
     */
    private static final int BOTTOM_Y_OFFSET = 2;
    private static final int TUNNEL_AIR_HEIGHT = 3;
    private static final int BOTTOM_SCENE_AIR_HEIGHT = 2;
    /**
     * Platform offsets run from -4 to 5 on both axes around bottomCenter, giving a 10 by 10
     * square.
     */
    private static final int BOTTOM_PLATFORM_MIN_OFFSET = -4;
    private static final int BOTTOM_PLATFORM_MAX_OFFSET = 5;
    /**
     * The shaft spans offsets -1 to 2 on both axes, a 4 by 4 hole inside the platform.
     */
    private static final int VOID_OPENING_MIN_OFFSET = -1;
    private static final int VOID_OPENING_MAX_OFFSET = 2;
    private static final int HOME_SEARCH_RADIUS = 96;
    /**
     * Base detection needs MIN_BASE_SIGNALS matching blocks within this horizontal radius of a
     * candidate spot.
     */
    private static final int BASE_SIGNAL_RADIUS = 13;
    private static final int MIN_BASE_SIGNALS = 3;
    /**
     * Compared against squared distance, so the warning fires within 8 blocks of the entrance
     * centre.
     */
    private static final int ENTRANCE_SOUND_RADIUS = 8;
    private static final int BOTTOM_DISCOVERY_RADIUS = 8;
    private static final int ACTIVE_PLAYER_RADIUS = 96;
    private static final int DARKNESS_COUNT = 7;
    private static final int DARKNESS_WHISPER_COOLDOWN_TICKS = 160;
    /**
     * Dot-product threshold for looking at a darkness entity; 0.965 is a cone of about 15 degrees
     * around the view direction.
     */
    private static final double DARKNESS_GAZE_DOT = 0.965D;
    private static final double DARKNESS_GAZE_RANGE = 72.0D;
    /**
     * findExistingStairway scans this radius horizontally and from 10 below to 3 above each
     * centre.
     */
    private static final int EXISTING_STAIRWAY_SCAN_RADIUS = 18;
    private static final int EXISTING_STAIRWAY_MIN_STEPS = 4;
    private static final int EXISTING_STAIRWAY_MAX_STEPS = 40;
    /**
     * Largest square ring radius tried by findNearbyBuildPlan around each centre.
     */
    private static final int ROUTE_SCAN_RADIUS = 10;
    private static final int ROUTE_SCAN_VERTICAL = 4;

    /**
     * Counts END-phase server ticks and resets to 0 whenever the handler does work; it is static
     * and not saved.
     */
    private static int tickCounter;

    private AnomalyVoidStairwayController() {
    }

    /**
     * Runs the full non-debug start check, including the block scans for a base anchor, without
     * building anything.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return evaluateStart(player, false, false).success();
    }

    /**
     * Non-debug path: all checks apply, and the anchor found by evaluateStart is passed to start.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        StartCheck check = evaluateStart(player, false, false);
        if (!check.success()) {
            return ControllerResult.failure(check.reason());
        }
        return start(player, check.anchor(), false);
    }

    /**
     * Debug path: skips the phase, world-age and cooldown checks, and lets findBaseAnchor fall
     * back to the player's position, but still requires an eligible player, the loaded mod, the
     * registered entity type and no scene within 128 blocks.
     */
    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        StartCheck check = evaluateStart(player, true, true);
        if (!check.success()) {
            return ControllerResult.failure(check.reason());
        }
        return start(player, check.anchor(), true);
    }

    /**
     * Builds one summary per scene joined by "; ". The darkness figure is the count
     * currentDarknessCount wants now, not the number of live entities.
     */
    public static String debugStatus(MinecraftServer server) {
        if (server == null) {
            return "No server.";
        }
        ServerLevel level = server.m_129783_();
        State state = getState(level);
        if (state.scenes.isEmpty()) {
            return "No active Anomaly Void Stairway scenes.";
        }
        StringBuilder builder = new StringBuilder();
        for (Scene scene : state.scenes.values()) {
            // Puts a separator before every scene except the first.
            if (!builder.isEmpty()) {
                builder.append("; ");
            }
            builder.append("scene=")
                    .append(scene.sceneId)
                    .append(" target=")
                    .append(scene.targetId)
                    .append(" discovered=")
                    .append(scene.discoveredTick >= 0L)
                    .append(" darkness=")
                    .append(currentDarknessCount(level.m_46467_(), scene))
                    .append(" entrance=")
                    .append(formatPos(scene.entrance))
                    .append(" bottom=")
                    .append(formatPos(scene.bottomCenter));
        }
        return builder.toString();
    }

    /**
     * Restores every scene at once, unlike the tick path, which waits until no eligible player is
     * near. Each target player also gets a fresh cooldown.
     */
    public static ControllerResult stopAll(MinecraftServer server) {
        if (server == null) {
            return ControllerResult.failure("NO_SERVER");
        }
        ServerLevel level = server.m_129783_();
        State state = getState(level);
        if (state.scenes.isEmpty()) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }
        // Iterates a copy because restoreScene removes entries from state.scenes.
        for (Scene scene : new ArrayList<>(state.scenes.values())) {
            restoreScene(server, level, state, scene, "command", true);
        }
        state.m_77762_();
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the throttle advances once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        tickCounter++;
        if (tickCounter < TICK_INTERVAL) {
            return;
        }
        tickCounter = 0;

        ServerLevel level = server.m_129783_();
        State state = getState(level);
        if (state.scenes.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        boolean dirty = false;
        // A copy again, since restoring a scene removes it from the map during the loop.
        for (Scene scene : new ArrayList<>(state.scenes.values())) {
            // An undiscovered scene past its deadline is restored only when nobody eligible is
            // inside its bounds grown by 3. The continue means it is also no longer ticked while
            // it waits.
            if (scene.discoveredTick < 0L && now >= scene.preDiscoveryExpiresAtTick) {
                if (canRestoreNow(level, scene)) {
                    restoreScene(server, level, state, scene, "pre_discovery_expired", true);
                    dirty = true;
                }
                continue;
            }
            // Example: a scene discovered at tick 500,000 becomes eligible for restoration at
            // 668,000.
            if (scene.discoveredTick >= 0L && now >= scene.discoveredTick + DISCOVERED_EXPIRY_TICKS) {
                if (canRestoreNow(level, scene)) {
                    restoreScene(server, level, state, scene, "discovered_expired", true);
                    dirty = true;
                }
                continue;
            }
            // Only scenes that are not expired reach the per-scene logic; its dirty result decides
            // whether State is marked for saving.
            dirty |= tickScene(server, level, state, scene, now);
        }
        if (dirty) {
            state.m_77762_();
        }
    }

    /**
     * Advances one scene for one handler run and returns true when any saved scene field or
     * cooldown changed. Darkness upkeep needs a player within 96 blocks of the bottom. All other
     * reactions apply only to eligible players inside sceneBounds.
     */
    private static boolean tickScene(MinecraftServer server, ServerLevel level, State state, Scene scene, long now) {
        boolean dirty = false;
        // Darkness entities are adjusted only while someone is within range; otherwise they keep
        // whatever count and position they last had.
        List<ServerPlayer> nearby = nearbyPlayers(level, scene.bottomCenter, ACTIVE_PLAYER_RADIUS);
        if (!nearby.isEmpty()) {
            int desiredDarkness = currentDarknessCount(now, scene);
            ensureDarkness(level, scene, desiredDarkness);
        }
        for (ServerPlayer player : level.m_8795_(candidate -> isEligiblePlayer(candidate)
                && scene.sceneBounds.m_82390_(candidate.m_20182_()))) {
            // Plays once per scene, for the first eligible player within 8 blocks of the entrance.
            // The flag is set even when the sound id is missing, so a missing sound is never
            // retried.
            if (!scene.warningPlayed && player.m_20238_(Vec3.m_82512_(scene.entrance)) <= ENTRANCE_SOUND_RADIUS * ENTRANCE_SOUND_RADIUS) {
                playSound(level, scene.entrance.m_6625_(4), A_WARNING_SOUND_ID, 1.0F, 1.0F);
                scene.warningPlayed = true;
                dirty = true;
            }
            // Gaze is sampled once per handler run, so looking away and back within 20 ticks may
            // go unnoticed.
            handleDarknessGaze(level, scene, player, now);
            boolean atBottom = isAtBottom(player, scene);
            // Discovery needs the player both at the bottom and looking into the shaft. From this
            // point the darkness count starts dropping and the discovered-expiry clock runs.
            if (scene.discoveredTick < 0L && atBottom && isLookingIntoVoid(player, scene)) {
                scene.discoveredTick = now;
                scene.firstRetreatPlayed = false;
                scene.lastRetreatSoundDay = -1L;
                // The cooldown is stored under the scene's target, the player who triggered it,
                // whoever actually made the discovery.
                state.cooldowns.put(scene.targetId, now + LOCAL_COOLDOWN_TICKS);
                AlexHorrorMod.LOGGER.info(
                        "[AnomalyVoidStairway] discovered player={} scene={} bottom={}",
                        player.m_6302_(),
                        scene.sceneId,
                        formatPos(scene.bottomCenter)
                );
                dirty = true;
            }
            if (scene.discoveredTick >= 0L) {
                // A player is recorded on reaching the bottom. The retreat branch then fires only
                // once the player is more than 8 blocks above bottomCenter and was recorded,
                // because remove returns true only for a recorded id. Each descent therefore
                // yields at most one retreat reaction.
                if (atBottom) {
                    scene.playersAtBottom.add(player.m_20148_());
                } else if (player.m_20186_() > scene.bottomCenter.m_123342_() + 8 && scene.playersAtBottom.remove(player.m_20148_())) {
                    // Player climbed away from the bottom after having been there
                    long discoveredDay = Math.max(0L, (now - scene.discoveredTick) / 24_000L);
                    // The first retreat after discovery always plays the chase sound. Example:
                    // discovered at 100,000 and retreating at 150,000 gives discoveredDay 2,
                    // stored so that later sounds wait for day 3.
                    if (!scene.firstRetreatPlayed) {
                        playSoundForPlayer(player, A_CHASE_SOUND_ID, 1.35F, 1.0F);
                        scene.firstRetreatPlayed = true;
                        scene.lastRetreatSoundDay = discoveredDay;
                        dirty = true;
                    } else if (scene.lastRetreatSoundDay < discoveredDay && level.f_46441_.m_188501_() < 0.35F) {
                        playSoundForPlayer(
                                player,
                                level.f_46441_.m_188499_() ? A_CHASE_SOUND_ID : A_SCREAM_SOUND_ID,
                                0.95F,
                                0.96F + level.f_46441_.m_188501_() * 0.08F
                        );
                        scene.lastRetreatSoundDay = discoveredDay;
                        dirty = true;
                    }
                }
            }
        }
        return dirty;
    }

    /**
     * Whispers when a player starts looking at a darkness entity, at most once per 160 ticks per
     * player. Example: a whisper at 1,000, a look away, then a new look at 1,100 stays silent; a
     * new look at 1,200 whispers.
     */
    private static void handleDarknessGaze(ServerLevel level, Scene scene, ServerPlayer player, long now) {
        Entity lookedAt = lookedAtDarkness(level, scene, player);
        boolean wasLooking = scene.playersLookingAtDarkness.contains(player.m_20148_());
        if (lookedAt == null) {
            scene.playersLookingAtDarkness.remove(player.m_20148_());
            return;
        }
        Long lastWhisper = scene.lastDarknessWhisperTick.get(player.m_20148_());
        if (!wasLooking && (lastWhisper == null || now - lastWhisper >= DARKNESS_WHISPER_COOLDOWN_TICKS)) {
            playWhisperFromDarkness(level, lookedAt);
            scene.lastDarknessWhisperTick.put(player.m_20148_(), now);
        }
        // The player stays marked as looking until lookedAtDarkness returns null, so holding the
        // gaze never repeats the whisper.
        scene.playersLookingAtDarkness.add(player.m_20148_());
    }

    @Nullable
    private static Entity lookedAtDarkness(ServerLevel level, Scene scene, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Entity best = null;
        double bestDot = DARKNESS_GAZE_DOT;
        double maxDistanceSqr = DARKNESS_GAZE_RANGE * DARKNESS_GAZE_RANGE;
        for (Entity entity : sceneDarkness(level, scene)) {
            Vec3 target = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.75D, 0.0D);
            Vec3 toTarget = target.m_82546_(eye);
            double distanceSqr = toTarget.m_82556_();
            // Skips an entity at the eye point, where normalizing the zero vector would give no
            // direction, and any entity beyond range.
            if (distanceSqr < 1.0E-6D || distanceSqr > maxDistanceSqr) {
                continue;
            }
            double dot = look.m_82526_(toTarget.m_82541_());
            if (dot > bestDot) {
                bestDot = dot;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Applies a plan and records its Scene. Changes are replayed in plan order, so when a position
     * was set more than once the last state wins. The snapshots captured during planning are what
     * restoreScene later writes back.
     */
    private static ControllerResult start(ServerPlayer player, BlockPos anchor, boolean debug) {
        ServerLevel level = player.m_284548_();
        BuildPlan plan = findBuildPlan(level, player, anchor);
        if (plan == null) {
            return ControllerResult.failure("NO_SAFE_STAIRWAY_ROUTE");
        }

        for (BlockChange change : plan.changes) {
            // Clearable block entities are emptied before being replaced so their contents do not
            // drop into the world; the planning snapshot still holds that data for restoration.
            if (level.m_7702_(change.pos) instanceof Clearable clearable) {
                clearable.m_6211_();
            }
            // Flag 3 makes each change update neighbours and send it to clients.
            level.m_7731_(change.pos, change.newState, 3);
        }

        long now = level.m_46467_();
        Scene scene = new Scene(
                UUID.randomUUID(),
                player.m_20148_(),
                level.m_46472_(),
                anchor.m_7949_(),
                plan.entrance.m_7949_(),
                plan.bottomCenter.m_7949_(),
                plan.sceneBounds,
                now,
                now + PRE_DISCOVERY_EXPIRY_TICKS,
                plan.snapshots,
                plan.darknessAnchors
        );
        State state = getState(level);
        state.scenes.put(scene.sceneId, scene);
        // The target gets its 14-day cooldown as soon as the scene is built, on both the normal
        // and debug paths.
        state.cooldowns.put(player.m_20148_(), now + LOCAL_COOLDOWN_TICKS);
        state.m_77762_();
        AlexHorrorMod.LOGGER.info(
                "[AnomalyVoidStairway] started player={} debug={} scene={} anchor={} entrance={} bottom={} blocks={}",
                player.m_6302_(),
                debug,
                scene.sceneId,
                formatPos(anchor),
                formatPos(plan.entrance),
                formatPos(plan.bottomCenter),
                plan.snapshots.size()
        );
        return ControllerResult.success();
    }

    /**
     * Returns the first failing check as a reason code, ordering cheap checks before the block
     * scans in findBaseAnchor. debug skips the world-age and cooldown checks; bypassPhase
     * separately skips the phase check.
     */
    private static StartCheck evaluateStart(ServerPlayer player, boolean bypassPhase, boolean debug) {
        if (!isEligiblePlayer(player)) {
            return StartCheck.failure("INVALID_PLAYER");
        }
        if (!ModList.get().isLoaded(ANOMALY_MODID)) {
            return StartCheck.failure("ANOMALY_MOD_NOT_LOADED");
        }
        if (BuiltInRegistries.f_256780_.m_6612_(A_DARKNESS_ID).isEmpty()) {
            return StartCheck.failure("A_DARKNESS_TYPE_MISSING");
        }
        if (player.m_284548_().m_46467_() < MIN_WORLD_AGE_TICKS && !debug) {
            return StartCheck.failure("WORLD_TOO_YOUNG");
        }
        Integer phase = readAnomalyPhase(player.m_284548_());
        if (!bypassPhase && (phase == null || phase < REQUIRED_ANOMALY_PHASE)) {
            // The reason carries the phase read, e.g. phase 0 gives "ANOMALY_PHASE_TOO_LOW_0"; a
            // failed read gives ANOMALY_PHASE_UNKNOWN.
            return StartCheck.failure(phase == null ? "ANOMALY_PHASE_UNKNOWN" : "ANOMALY_PHASE_TOO_LOW_" + phase);
        }
        State state = getState(player.m_284548_());
        Long cooldownUntil = state.cooldowns.get(player.m_20148_());
        if (!debug && cooldownUntil != null && player.m_284548_().m_46467_() < cooldownUntil) {
            return StartCheck.failure("ON_COOLDOWN");
        }
        // Not skipped by debug: any scene whose anchor is within 128 blocks horizontally blocks a
        // new start.
        if (hasActiveSceneNear(state, player.m_20183_())) {
            return StartCheck.failure("ACTIVE_SCENE_NEARBY");
        }
        BlockPos anchor = findBaseAnchor(player, debug);
        if (anchor == null) {
            return StartCheck.failure("NO_CREDIBLE_BASE");
        }
        return StartCheck.success(anchor);
    }

    @Nullable
    private static BlockPos findBaseAnchor(ServerPlayer player, boolean debug) {
        ServerLevel level = player.m_284548_();
        if (debug && hasBaseSignals(level, player.m_20183_(), 6)) {
            return player.m_20183_().m_7949_();
        }
        // Prefer the closest known sleeping spot that looks like a lived-in base
        BlockPos nearestSleep = null;
        double best = Double.MAX_VALUE;
        for (PlayerDataStorage.PlayerData data : PlayerDataStorage.get(level).getAllPlayers()) {
            for (BlockPos sleep : data.sleepLocations) {
                if (!level.m_46749_(sleep)) {
                    continue;
                }
                // Sleep spots are compared by horizontal distance only, so height differences do
                // not affect the choice.
                double dist = horizontalDistanceSqr(player.m_20183_(), sleep);
                if (dist <= HOME_SEARCH_RADIUS * HOME_SEARCH_RADIUS
                        && hasBaseSignals(level, sleep, BASE_SIGNAL_RADIUS)
                        && dist < best) {
                    best = dist;
                    nearestSleep = sleep.m_7949_();
                }
            }
        }
        if (nearestSleep != null) {
            return nearestSleep;
        }
        if (hasBaseSignals(level, player.m_20183_(), BASE_SIGNAL_RADIUS)) {
            return player.m_20183_().m_7949_();
        }
        return debug ? player.m_20183_().m_7949_() : null;
    }

    /**
     * Counts signal blocks in a box from 6 below to 5 above the centre and radius blocks out
     * horizontally, stopping at the third. With radius 13 the box covers 27 by 12 by 27 = 8,748
     * positions; unloaded positions are skipped.
     */
    private static boolean hasBaseSignals(ServerLevel level, BlockPos center, int radius) {
        int signals = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -6, -radius),
                center.m_7918_(radius, 5, radius)
        )) {
            if (!level.m_46749_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            boolean signal = state.m_204336_(BlockTags.f_13038_)
                    || block == Blocks.f_50091_
                    || block instanceof AbstractFurnaceBlock
                    || block instanceof ChestBlock
                    || block instanceof BarrelBlock
                    || block instanceof DoorBlock;
            if (signal && ++signals >= MIN_BASE_SIGNALS) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static BuildPlan findBuildPlan(ServerLevel level, ServerPlayer player, BlockPos anchor) {
        StairwaySeed existing = findExistingStairway(level, player, anchor);
        if (existing != null) {
            BuildPlan plan = tryBuildPlan(level, existing);
            if (plan != null) {
                AlexHorrorMod.LOGGER.info(
                        "[AnomalyVoidStairway] extending_existing_stairway entrance={} direction={} steps={}",
                        formatPos(existing.entrance),
                        existing.direction,
                        existing.existingSteps
                );
                return plan;
            }
        }

        // The order of this list decides which direction is tried first; the first valid plan is
        // taken.
        List<Direction> directions = List.of(
                player.m_6350_(),
                player.m_6350_().m_122427_(),
                player.m_6350_().m_122428_(),
                player.m_6350_().m_122424_()
        );
        for (Direction direction : directions) {
            BuildPlan plan = tryBuildPlan(level, anchor, direction);
            if (plan != null) {
                return plan;
            }
        }
        return findNearbyBuildPlan(level, player, anchor);
    }

    @Nullable
    private static BuildPlan tryBuildPlan(ServerLevel level, BlockPos anchor, Direction direction) {
        int minY = level.m_141937_();
        int bottomY = minY + BOTTOM_Y_OFFSET;
        int startY = Math.min(anchor.m_123342_() - 1, level.m_151558_() - 8);
        if (startY - bottomY < 28) {
            return null;
        }

        BlockPos entrance = new BlockPos(
                anchor.m_123341_() + direction.m_122429_() * 4,
                startY,
                anchor.m_123343_() + direction.m_122431_() * 4
        );
        return tryBuildPlan(level, new StairwaySeed(entrance, direction, 0));
    }

    @Nullable
    private static BuildPlan tryBuildPlan(ServerLevel level, StairwaySeed seed) {
        Direction direction = seed.direction;
        int minY = level.m_141937_();
        int bottomY = minY + BOTTOM_Y_OFFSET;
        int startY = Math.min(seed.entrance.m_123342_(), level.m_151558_() - 8);
        if (startY - bottomY < 28) {
            return null;
        }

        BlockPos entrance = new BlockPos(seed.entrance.m_123341_(), startY, seed.entrance.m_123343_());
        int stairSteps = startY - bottomY;
        // The bottom platform centre lies 4 blocks beyond the last step at the same height,
        // leaving room for the platform's back half.
        BlockPos bottomCenter = entrance
                .m_5484_(direction, stairSteps + 4)
                .m_6625_(stairSteps);
        PlanBuilder builder = new PlanBuilder(level);

        for (int i = 0; i <= stairSteps; i++) {
            BlockPos floor = entrance.m_5484_(direction, i).m_6625_(i);
            // Existing stairway steps keep their floor, but their headroom is still cleared
            if ((i >= seed.existingSteps || !isExistingStairwayStep(level, floor))
                    && !builder.set(floor, tunnelFloorState(floor, bottomY))) {
                return null;
            }
            if (!clearTunnelSpace(builder, floor, direction)) {
                return null;
            }
        }

        if (!buildBottomScene(level, builder, bottomCenter, direction)) {
            return null;
        }
        // Checked only after the whole plan is built, so an oversized route has already loaded
        // every chunk it touches.
        if (builder.snapshots.size() > MAX_SNAPSHOT_BLOCKS) {
            AlexHorrorMod.LOGGER.info(
                    "[AnomalyVoidStairway] route_rejected_snapshot_limit entrance={} direction={} blocks={} limit={}",
                    formatPos(entrance),
                    direction,
                    builder.snapshots.size(),
                    MAX_SNAPSHOT_BLOCKS
            );
            return null;
        }

        // The bounds cover the entrance and bottom centre, grown by 8 horizontally, 2 downward and
        // 6 upward. They are used for player presence, darkness lookup and the restore guard.
        BlockPos min = minPos(entrance, bottomCenter).m_7918_(-8, -2, -8);
        BlockPos max = maxPos(entrance, bottomCenter).m_7918_(8, 6, 8);
        List<Vec3> anchors = darknessAnchors(level, bottomCenter);
        return new BuildPlan(
                entrance,
                bottomCenter,
                new AABB(min, max),
                builder.snapshotsInOrder,
                builder.changes,
                anchors
        );
    }

    @Nullable
    private static BuildPlan findNearbyBuildPlan(ServerLevel level, ServerPlayer player, BlockPos anchor) {
        List<Direction> directions = List.of(
                player.m_6350_(),
                player.m_6350_().m_122427_(),
                player.m_6350_().m_122428_(),
                player.m_6350_().m_122424_()
        );
        List<BlockPos> centers = List.of(player.m_20183_(), anchor);
        BuildPlan best = null;
        int bestScore = Integer.MIN_VALUE;
        for (BlockPos center : centers) {
            for (int dy = 4; dy >= -4; dy--) {
                int y = Math.min(center.m_123342_() + dy, level.m_151558_() - 8);
                if (y <= level.m_141937_() + 35) {
                    continue;
                }
                // Scan square rings of growing radius; the first ring with any valid plan wins
                for (int radius = 1; radius <= ROUTE_SCAN_RADIUS; radius++) {
                    for (int ox = -radius; ox <= radius; ox++) {
                        for (int oz = -radius; oz <= radius; oz++) {
                            if (Math.abs(ox) != radius && Math.abs(oz) != radius) {
                                continue;
                            }
                            BlockPos entrance = new BlockPos(center.m_123341_() + ox, y, center.m_123343_() + oz);
                            if (!level.m_46749_(entrance)) {
                                continue;
                            }
                            for (Direction direction : directions) {
                                BuildPlan plan = tryBuildPlan(level, new StairwaySeed(entrance, direction, 0));
                                if (plan == null) {
                                    continue;
                                }
                                // Within a ring, radius and dy are fixed, so only the capped
                                // squared distance to the player separates candidates, and equal
                                // scores keep the first plan found. Example: radius 2, dy -1 and
                                // distance 8 give -200 - 25 - 8 = -233.
                                int score = -radius * 100
                                        - Math.abs(dy) * 25
                                        - (int) Math.min(500.0D, horizontalDistanceSqr(entrance, player.m_20183_()));
                                if (score > bestScore) {
                                    bestScore = score;
                                    best = plan;
                                }
                            }
                        }
                    }
                    if (best != null) {
                        return best;
                    }
                }
            }
        }
        // Reached only when no ring at any height produced a plan, so the result here is null.
        return best;
    }

    @Nullable
    private static StairwaySeed findExistingStairway(ServerLevel level, ServerPlayer player, BlockPos anchor) {
        List<BlockPos> centers = List.of(player.m_20183_(), anchor);
        StairwaySeed best = null;
        int bestScore = Integer.MIN_VALUE;
        for (BlockPos center : centers) {
            BlockPos min = center.m_7918_(-EXISTING_STAIRWAY_SCAN_RADIUS, -10, -EXISTING_STAIRWAY_SCAN_RADIUS);
            BlockPos max = center.m_7918_(EXISTING_STAIRWAY_SCAN_RADIUS, 3, EXISTING_STAIRWAY_SCAN_RADIUS);
            for (BlockPos cursor : BlockPos.m_121940_(min, max)) {
                BlockPos candidate = cursor.m_7949_();
                if (!level.m_46749_(candidate)) {
                    continue;
                }
                for (Direction direction : List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)) {
                    int steps = measureExistingStairway(level, candidate, direction);
                    if (steps < EXISTING_STAIRWAY_MIN_STEPS) {
                        continue;
                    }
                    int distancePenalty = (int) Math.min(500.0D, horizontalDistanceSqr(candidate, player.m_20183_())
                            + horizontalDistanceSqr(candidate, anchor));
                    int score = steps * 1_000 - distancePenalty;
                    if (score > bestScore) {
                        bestScore = score;
                        // The seed's entrance is the top existing step; tryBuildPlan keeps its Y,
                        // unlike the anchor path, which starts one block lower.
                        best = new StairwaySeed(candidate, direction, steps);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Counts consecutive qualifying steps going one block along direction and one block down each
     * time, stopping at the first gap or after 40.
     */
    private static int measureExistingStairway(ServerLevel level, BlockPos entrance, Direction direction) {
        int steps = 0;
        for (int i = 0; i < EXISTING_STAIRWAY_MAX_STEPS; i++) {
            BlockPos floor = entrance.m_5484_(direction, i).m_6625_(i);
            if (!isExistingStairwayStep(level, floor)) {
                break;
            }
            steps++;
        }
        return steps;
    }

    /**
     * A step is a loaded position with a collidable block and two open positions above it, enough
     * for a player to stand.
     */
    private static boolean isExistingStairwayStep(ServerLevel level, BlockPos floor) {
        if (!level.m_46749_(floor)) {
            return false;
        }
        return isSolidWalkable(level, floor)
                && isOpenForPlayer(level, floor.m_7494_())
                && isOpenForPlayer(level, floor.m_6630_(2));
    }

    /**
     * Solid here means not air and having a non-empty collision shape.
     */
    private static boolean isSolidWalkable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Open means air or any block with an empty collision shape, so non-colliding blocks count as
     * passable.
     */
    private static boolean isOpenForPlayer(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Picks the floor block by height, testing the near-bottom band first. Example with bottomY
     * -62: Y -55 is within 10 of the bottom and gets Blocks.f_152550_; Y 20 gets Blocks.f_50069_;
     * Y 60 gets Blocks.f_50493_. Y 0 and below also uses Blocks.f_152550_.
     */
    private static BlockState tunnelFloorState(BlockPos floor, int bottomY) {
        if (floor.m_123342_() <= bottomY + 10) {
            return Blocks.f_152550_.m_49966_();
        }
        if (floor.m_123342_() >= 48) {
            return Blocks.f_50493_.m_49966_();
        }
        if (floor.m_123342_() <= 0) {
            return Blocks.f_152550_.m_49966_();
        }
        return Blocks.f_50069_.m_49966_();
    }

    /**
     * Lays out the 10 by 10 platform relative to the stair direction. The 16 positions of the 4 by
     * 4 opening are hollowed down to the minimum build height. The remaining 84 get a floor,
     * Blocks.f_50735_ on the 36-position outer ring and Blocks.f_152550_ inside, with 2 air blocks
     * above each.
     */
    private static boolean buildBottomScene(ServerLevel level, PlanBuilder builder, BlockPos bottomCenter, Direction direction) {
        int minY = level.m_141937_();
        Direction side = direction.m_122427_();
        for (int dx = BOTTOM_PLATFORM_MIN_OFFSET; dx <= BOTTOM_PLATFORM_MAX_OFFSET; dx++) {
            for (int dz = BOTTOM_PLATFORM_MIN_OFFSET; dz <= BOTTOM_PLATFORM_MAX_OFFSET; dz++) {
                BlockPos floor = bottomScenePos(bottomCenter, direction, side, dx, dz, 0);
                if (isVoidOpening(dx, dz)) {
                    // Hollow the column all the way down to the world floor
                    if (!clearVerticalRange(builder, floor, minY, bottomCenter.m_123342_() + BOTTOM_Y_OFFSET)) {
                        return false;
                    }
                    continue;
                }

                BlockState floorState = isBottomSceneBorder(dx, dz)
                        ? Blocks.f_50735_.m_49966_()
                        : Blocks.f_152550_.m_49966_();
                if (!builder.set(floor, floorState)) {
                    return false;
                }
                if (!clearAirColumn(builder, floor.m_7494_(), BOTTOM_SCENE_AIR_HEIGHT)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clears headroom above the step and the column one step ahead at floor height, the space a
     * player passes through when moving down to the next step.
     */
    private static boolean clearTunnelSpace(PlanBuilder builder, BlockPos floor, Direction direction) {
        if (!clearAirColumn(builder, floor.m_7494_(), TUNNEL_AIR_HEIGHT)) {
            return false;
        }
        return clearAirColumn(builder, floor.m_121945_(direction), TUNNEL_AIR_HEIGHT);
    }

    /**
     * Sets height consecutive positions upward from first to air; the first failed load aborts and
     * rejects the plan.
     */
    private static boolean clearAirColumn(PlanBuilder builder, BlockPos first, int height) {
        for (int i = 0; i < height; i++) {
            if (!builder.set(first.m_6630_(i), Blocks.f_50016_.m_49966_())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inclusive at both ends; an empty range counts as success without touching anything.
     */
    private static boolean clearVerticalRange(PlanBuilder builder, BlockPos columnBase, int minY, int maxY) {
        if (maxY < minY) {
            return true;
        }
        for (int y = minY; y <= maxY; y++) {
            if (!builder.set(new BlockPos(columnBase.m_123341_(), y, columnBase.m_123343_()), Blocks.f_50016_.m_49966_())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns platform offsets along the stair direction and its side axis into world X/Z, so the
     * same layout works in all four directions. Every caller passes a yOffset of 0.
     */
    private static BlockPos bottomScenePos(BlockPos origin, Direction forward, Direction side, int forwardOffset, int sideOffset, int yOffset) {
        return origin.m_7918_(
                forward.m_122429_() * forwardOffset + side.m_122429_() * sideOffset,
                yOffset,
                forward.m_122431_() * forwardOffset + side.m_122431_() * sideOffset
        );
    }

    /**
     * True for offsets -1 to 2 on both axes; the opening is one block off-centre toward the
     * positive offsets.
     */
    private static boolean isVoidOpening(int forwardOffset, int sideOffset) {
        return forwardOffset >= VOID_OPENING_MIN_OFFSET
                && forwardOffset <= VOID_OPENING_MAX_OFFSET
                && sideOffset >= VOID_OPENING_MIN_OFFSET
                && sideOffset <= VOID_OPENING_MAX_OFFSET;
    }

    /**
     * True on the outermost ring of the -4 to 5 platform.
     */
    private static boolean isBottomSceneBorder(int forwardOffset, int sideOffset) {
        return forwardOffset == BOTTOM_PLATFORM_MIN_OFFSET
                || forwardOffset == BOTTOM_PLATFORM_MAX_OFFSET
                || sideOffset == BOTTOM_PLATFORM_MIN_OFFSET
                || sideOffset == BOTTOM_PLATFORM_MAX_OFFSET;
    }

    // Positions below the world floor, inside the void opening
    private static List<Vec3> darknessAnchors(ServerLevel level, BlockPos bottomCenter) {
        // Seven fixed points within 1.25 blocks of the centre of the bottomCenter column and 0.95
        // to 2.10 blocks below the minimum build height. Their list order is the anchor index
        // stored on each spawned entity.
        int minY = level.m_141937_();
        double cx = bottomCenter.m_123341_() + 0.5D;
        double cz = bottomCenter.m_123343_() + 0.5D;
        return List.of(
                new Vec3(cx, minY - 1.55D, cz),
                new Vec3(cx + 1.25D, minY - 1.85D, cz + 0.25D),
                new Vec3(cx - 1.25D, minY - 1.75D, cz - 0.25D),
                new Vec3(cx + 0.35D, minY - 1.25D, cz + 1.25D),
                new Vec3(cx - 0.35D, minY - 1.65D, cz - 1.25D),
                new Vec3(cx + 1.05D, minY - 2.10D, cz - 1.05D),
                new Vec3(cx - 1.05D, minY - 0.95D, cz + 1.05D)
        );
    }

    /**
     * Makes the scene's entity set match desiredCount in three passes. First it sorts by UUID and
     * discards everything past desiredCount, so survivors are chosen in a stable order. Then it
     * spawns the missing ones, up to the anchor count. Last it snaps every entity back to its
     * anchor, stops its motion and faces it toward the closest eligible player. Running every
     * handler cycle keeps them pinned in place.
     */
    private static void ensureDarkness(ServerLevel level, Scene scene, int desiredCount) {
        List<Entity> existing = sceneDarkness(level, scene);
        existing.sort(Comparator.comparing(Entity::m_20148_));
        for (int i = desiredCount; i < existing.size(); i++) {
            existing.get(i).m_146870_();
        }
        // Zero or less means the removal pass was all that was needed.
        if (desiredCount <= 0) {
            return;
        }
        Optional<EntityType<?>> darknessType = BuiltInRegistries.f_256780_.m_6612_(A_DARKNESS_ID);
        if (darknessType.isEmpty()) {
            return;
        }
        existing = sceneDarkness(level, scene);
        // New entities take anchor slots by list position, so a slot already held by an older
        // entity can be reused.
        for (int i = existing.size(); i < desiredCount && i < scene.darknessAnchors.size(); i++) {
            Entity entity = darknessType.get().m_20615_(level);
            if (entity != null) {
                Vec3 anchor = scene.darknessAnchors.get(i);
                entity.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 0.0F, 0.0F);
                configureDarknessEntity(entity, scene, i);
                level.m_7967_(entity);
                entity.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            }
        }
        ServerPlayer focus = closestPlayer(level, scene.bottomCenter, ACTIVE_PLAYER_RADIUS);
        List<Entity> anchored = sceneDarkness(level, scene);
        anchored.sort(Comparator.comparing(Entity::m_20148_));
        for (int i = 0; i < anchored.size(); i++) {
            Entity entity = anchored.get(i);
            // Uses the stored anchor index when present; otherwise the position in the UUID-sorted
            // list.
            int index = entity.getPersistentData().m_128425_(TAG_DARKNESS_ANCHOR_INDEX, 3)
                    ? entity.getPersistentData().m_128451_(TAG_DARKNESS_ANCHOR_INDEX)
                    : i;
            // floorMod keeps any stored index in range even when negative; e.g. 9 with 7 anchors
            // maps to 2.
            index = Math.floorMod(index, scene.darknessAnchors.size());
            configureDarknessEntity(entity, scene, index);
            Vec3 anchor = scene.darknessAnchors.get(index);
            entity.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            entity.m_20256_(Vec3.f_82478_);
            if (focus != null) {
                entity.m_7618_(EntityAnchorArgument.Anchor.EYES, focus.m_146892_());
            }
            if (entity instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_6710_(null);
                mob.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Tags an entity as part of this scene and applies the reflective and Mob settings. It runs at
     * spawn and again on each upkeep pass, so the tags and flags are reasserted every time.
     */
    private static void configureDarknessEntity(Entity entity, Scene scene, int anchorIndex) {
        entity.m_20225_(true);
        entity.m_20331_(true);
        entity.getPersistentData().m_128379_(TAG_SCENE_DARKNESS, true);
        entity.getPersistentData().m_128362_(TAG_SCENE_ID, scene.sceneId);
        entity.getPersistentData().m_128405_(TAG_DARKNESS_ANCHOR_INDEX, anchorIndex);
        entity.getPersistentData().m_128379_("hallucination", false);
        setAnomalyTexture(entity, VISIBLE_DARKNESS_TEXTURE);
        setAnomalyDespawnCalled(entity, true);
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Calls a public setTexture(String) on the entity's runtime class when one exists; any
     * reflective or runtime failure is ignored so other entity classes still work.
     */
    private static void setAnomalyTexture(Entity entity, String texture) {
        try {
            Method method = entity.getClass().getMethod("setTexture", String.class);
            method.invoke(entity, texture);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Reads a public static DATA_DespawnCalled field and, when it holds an EntityDataAccessor,
     * writes value into the entity's synced data; any failure is ignored.
     */
    private static void setAnomalyDespawnCalled(Entity entity, boolean value) {
        try {
            Field field = entity.getClass().getField("DATA_DespawnCalled");
            Object accessor = field.get(null);
            if (accessor instanceof EntityDataAccessor<?>) {
                entity.m_20088_().m_135381_((EntityDataAccessor) accessor, value);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Finds entities tagged for this scene within sceneBounds grown by 24. Since the bounds'
     * minimum Y equals the build minimum, the 24-block margin reaches the anchors, which lie at
     * most 2.1 blocks below it.
     */
    private static List<Entity> sceneDarkness(ServerLevel level, Scene scene) {
        return level.m_6249_(null, scene.sceneBounds.m_82400_(24.0D), entity ->
                entity.getPersistentData().m_128471_(TAG_SCENE_DARKNESS)
                        && entity.getPersistentData().m_128403_(TAG_SCENE_ID)
                        && entity.getPersistentData().m_128342_(TAG_SCENE_ID).equals(scene.sceneId)
        );
    }

    // One darkness fades away per in-game day after discovery
    private static int currentDarknessCount(long now, Scene scene) {
        // Undiscovered scenes always want 7. Example: discovered at 100,000 and now 160,000 gives
        // 60,000 / 24,000 = 2 days and 5 entities; from day 7 on it stays 0.
        if (scene.discoveredTick < 0L) {
            return DARKNESS_COUNT;
        }
        long days = Math.max(0L, (now - scene.discoveredTick) / 24_000L);
        return Math.max(0, DARKNESS_COUNT - (int) days);
    }

    /**
     * Within 8 blocks of the bottomCenter block centre in 3D, and feet no more than 4 blocks above
     * bottomCenter.
     */
    private static boolean isAtBottom(ServerPlayer player, Scene scene) {
        return player.m_20238_(Vec3.m_82512_(scene.bottomCenter)) <= BOTTOM_DISCOVERY_RADIUS * BOTTOM_DISCOVERY_RADIUS
                && player.m_20186_() <= scene.bottomCenter.m_123342_() + 4;
    }

    /**
     * Aims at the centre of the bottomCenter column, 0.25 above the minimum build height, inside
     * the cleared shaft. A dot above 0.62 is a cone of roughly 52 degrees, and the sight check
     * uses a PositionProbe built for this call and never added to the level.
     */
    private static boolean isLookingIntoVoid(ServerPlayer player, Scene scene) {
        Vec3 target = new Vec3(scene.bottomCenter.m_123341_() + 0.5D, player.m_284548_().m_141937_() + 0.25D, scene.bottomCenter.m_123343_() + 0.5D);
        Vec3 toVoid = target.m_82546_(player.m_146892_());
        if (toVoid.m_82556_() < 1.0E-6D) {
            return false;
        }
        double dot = player.m_20154_().m_82541_().m_82526_(toVoid.m_82541_());
        return dot > 0.62D && player.m_142582_(new PositionProbe(player.m_9236_(), BlockPos.m_274446_(target)));
    }

    /**
     * True only when no eligible player is inside the scene bounds grown by 3, so blocks are never
     * put back around a player; ineligible players do not hold it back.
     */
    private static boolean canRestoreNow(ServerLevel level, Scene scene) {
        return level.m_8795_(player -> isEligiblePlayer(player)
                && scene.sceneBounds.m_82400_(3.0D).m_82390_(player.m_20182_())).isEmpty();
    }

    /**
     * Removes the scene's darkness entities, writes back every snapshot, drops the scene from
     * State and optionally renews the target's cooldown. Because PlanBuilder captures each
     * position only once, every position returns to its state from before the scene.
     */
    private static void restoreScene(MinecraftServer server, ServerLevel level, State state, Scene scene, String reason, boolean markCooldown) {
        for (Entity entity : sceneDarkness(level, scene)) {
            entity.m_146870_();
        }
        // Undo block changes in reverse order of capture
        List<BlockSnapshot> reversed = new ArrayList<>(scene.snapshots);
        for (int i = reversed.size() - 1; i >= 0; i--) {
            reversed.get(i).restore(level);
        }
        state.scenes.remove(scene.sceneId);
        if (markCooldown) {
            state.cooldowns.put(scene.targetId, level.m_46467_() + LOCAL_COOLDOWN_TICKS);
        }
        state.m_77762_();
        AlexHorrorMod.LOGGER.info(
                "[AnomalyVoidStairway] restored scene={} reason={} blocks={}",
                scene.sceneId,
                reason,
                scene.snapshots.size()
        );
    }

    /**
     * Requires a live player who passes the two mode checks and is in Level.f_46428_, the same
     * dimension key Scene.load assigns to every loaded scene.
     */
    private static boolean isEligiblePlayer(@Nullable ServerPlayer player) {
        return player != null
                && player.m_6084_()
                && !player.m_7500_()
                && !player.m_5833_()
                && player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    /**
     * Horizontal distance to each scene's anchor, not its entrance. Example: anchor at 0,0 and
     * position 100,80 gives 16,400, not below 16,384, so not near.
     */
    private static boolean hasActiveSceneNear(State state, BlockPos pos) {
        for (Scene scene : state.scenes.values()) {
            if (horizontalDistanceSqr(scene.anchor, pos) < 128 * 128) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the chunk containing pos, then confirms the position reports loaded. A runtime
     * failure is logged and treated as not loaded, which rejects the plan being built.
     */
    private static boolean ensureLoaded(ServerLevel level, BlockPos pos) {
        try {
            level.m_46865_(pos);
            return level.m_46749_(pos);
        } catch (RuntimeException ex) {
            AlexHorrorMod.LOGGER.warn("[AnomalyVoidStairway] chunk_load_failed pos={}", formatPos(pos), ex);
            return false;
        }
    }

    /**
     * Resolves the sound from the registry at play time and plays it at pos to nearby players
     * under the HOSTILE source. A missing id only logs and returns false.
     */
    private static boolean playSound(ServerLevel level, BlockPos pos, ResourceLocation soundId, float volume, float pitch) {
        Optional<SoundEvent> sound = BuiltInRegistries.f_256894_.m_6612_(soundId);
        if (sound.isEmpty()) {
            AlexHorrorMod.LOGGER.warn("[AnomalyVoidStairway] missing_sound id={}", soundId);
            return false;
        }
        level.m_5594_(null, pos, sound.get(), SoundSource.HOSTILE, volume, pitch);
        return true;
    }

    /**
     * Same lookup as playSound, but plays through the player's own m_6330_ call rather than at a
     * world position.
     */
    private static boolean playSoundForPlayer(ServerPlayer player, ResourceLocation soundId, float volume, float pitch) {
        Optional<SoundEvent> sound = BuiltInRegistries.f_256894_.m_6612_(soundId);
        if (sound.isEmpty()) {
            AlexHorrorMod.LOGGER.warn("[AnomalyVoidStairway] missing_sound id={}", soundId);
            return false;
        }
        player.m_6330_(sound.get(), SoundSource.HOSTILE, volume, pitch);
        return true;
    }

    /**
     * Plays the mod's whispering sound at the darkness entity's position; the pitch falls in 0.95
     * to 1.03.
     */
    private static void playWhisperFromDarkness(ServerLevel level, Entity darkness) {
        level.m_6263_(
                null,
                darkness.m_20185_(),
                darkness.m_20186_(),
                darkness.m_20189_(),
                ModSounds.ANOMALIES_WHISPERING.get(),
                SoundSource.HOSTILE,
                1.15F,
                0.95F + level.f_46441_.m_188501_() * 0.08F
        );
    }

    @Nullable
    private static ServerPlayer closestPlayer(ServerLevel level, BlockPos pos, double radius) {
        Vec3 center = Vec3.m_82512_(pos);
        return level.m_8795_(player -> isEligiblePlayer(player)
                        && player.m_20238_(center) <= radius * radius)
                .stream()
                .min(Comparator.comparingDouble(player -> player.m_20238_(center)))
                .orElse(null);
    }

    /**
     * Same filter as closestPlayer, returning every match in the level's order.
     */
    private static List<ServerPlayer> nearbyPlayers(ServerLevel level, BlockPos pos, double radius) {
        Vec3 center = Vec3.m_82512_(pos);
        return level.m_8795_(player -> isEligiblePlayer(player)
                && player.m_20238_(center) <= radius * radius);
    }

    // Reads the Anomaly mod's world phase reflectively so there is no hard dependency on it
    @Nullable
    private static Integer readAnomalyPhase(LevelAccessor level) {
        // A non-number value or any failure yields null, which evaluateStart reports as
        // ANOMALY_PHASE_UNKNOWN unless the phase is bypassed. Failures are logged on every call.
        try {
            Class<?> mapVariablesClass = Class.forName("net.mcreator.anomalyrephased.network.AnomalyRephasedModVariables$MapVariables");
            Method get = mapVariablesClass.getMethod("get", LevelAccessor.class);
            Object mapVariables = get.invoke(null, level);
            Field phase = mapVariablesClass.getField("Phase");
            Object value = phase.get(mapVariables);
            if (!(value instanceof Number number)) {
                return null;
            }
            // Floors before narrowing, e.g. 1.7 becomes 1 and -0.5 becomes -1.
            return (int) Math.floor(number.doubleValue());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            AlexHorrorMod.LOGGER.warn("[AnomalyVoidStairway] phase_read_failed", ex);
            return null;
        }
    }

    /**
     * Loads State from the level's data storage under SAVE_DATA_NAME, or creates an empty one, so
     * later calls share the same scenes and cooldowns.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    /**
     * Ignores Y and squares in long so large coordinate differences cannot overflow. Example:
     * offsets of 3 and 4 give 25.
     */
    private static double horizontalDistanceSqr(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_();
        long dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Per-axis minimum of two corners; used with maxPos to build the scene bounds.
     */
    private static BlockPos minPos(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
    }

    private static BlockPos maxPos(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    /**
     * Compact "x,y,z" text used in log lines and debugStatus.
     */
    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Collects a plan without writing to the world. It keeps the first snapshot of each position,
     * in capture order, plus every requested change. start writes the changes later; restoreScene
     * replays the snapshots.
     */
    private static final class PlanBuilder {
        final ServerLevel level;
        final Map<BlockPos, BlockSnapshot> snapshots = new HashMap<>();
        final List<BlockSnapshot> snapshotsInOrder = new ArrayList<>();
        final List<BlockChange> changes = new ArrayList<>();

        PlanBuilder(ServerLevel level) {
            this.level = level;
        }

        /**
         * Returns false when the position's chunk cannot be loaded. Duplicate changes for one
         * position are all kept, so replaying them in order leaves the last requested state.
         */
        boolean set(BlockPos pos, BlockState newState) {
            if (!ensureLoaded(level, pos)) {
                return false;
            }
            level.m_8055_(pos);
            // Only the first, original state of each position is kept for restoring
            if (!snapshots.containsKey(pos)) {
                BlockSnapshot snapshot = BlockSnapshot.capture(level, pos);
                this.snapshots.put(pos.m_7949_(), snapshot);
                this.snapshotsInOrder.add(snapshot);
            }
            changes.add(new BlockChange(pos.m_7949_(), newState));
            return true;
        }
    }

    /**
     * Snapshots are in capture order, changes in application order, and the darkness anchors are
     * indexed as ensureDarkness expects.
     */
    private static record BuildPlan(
            BlockPos entrance,
            BlockPos bottomCenter,
            AABB sceneBounds,
            List<BlockSnapshot> snapshots,
            List<BlockChange> changes,
            List<Vec3> darknessAnchors
    ) {
    }

    /**
     * entrance is the top floor of the stairway; existingSteps is how many leading steps keep
     * their floor, 0 to build every step.
     */
    private static record StairwaySeed(BlockPos entrance, Direction direction, int existingSteps) {
    }

    private static record BlockChange(BlockPos pos, BlockState newState) {
    }

    /**
     * Success carries the anchor and an empty reason; failure carries a reason code and a null
     * anchor.
     */
    private static record StartCheck(boolean success, String reason, @Nullable BlockPos anchor) {
        static StartCheck success(BlockPos anchor) {
            return new StartCheck(true, "", anchor);
        }

        static StartCheck failure(String reason) {
            return new StartCheck(false, reason, null);
        }
    }

    /**
     * Saved per-world data: scenes keyed by scene UUID, and cooldowns keyed by player UUID,
     * holding the game tick until which a new start is refused.
     */
    private static final class State extends SavedData {
        final Map<UUID, Scene> scenes = new HashMap<>();
        final Map<UUID, Long> cooldowns = new HashMap<>();

        /**
         * Writes the scenes and cooldowns as two lists of compound tags; load reads back the same
         * keys.
         */
        public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag sceneTags = new ListTag();
            for (Scene scene : scenes.values()) {
                sceneTags.add(scene.save());
            }
            tag.m_128365_("Scenes", sceneTags);

            ListTag cooldownTags = new ListTag();
            for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
                CompoundTag cooldown = new CompoundTag();
                cooldown.m_128362_("Player", entry.getKey());
                cooldown.m_128356_("Until", entry.getValue());
                cooldownTags.add(cooldown);
            }
            tag.m_128365_("Cooldowns", cooldownTags);
            return tag;
        }

        /**
         * Cooldown entries without a Player UUID are skipped; scenes with a repeated id keep the
         * last one read.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            ListTag sceneTags = tag.m_128437_("Scenes", 10);
            for (int i = 0; i < sceneTags.size(); i++) {
                Scene scene = Scene.load(sceneTags.m_128728_(i));
                state.scenes.put(scene.sceneId, scene);
            }
            ListTag cooldownTags = tag.m_128437_("Cooldowns", 10);
            for (int i = 0; i < cooldownTags.size(); i++) {
                CompoundTag cooldown = cooldownTags.m_128728_(i);
                if (cooldown.m_128403_("Player")) {
                    state.cooldowns.put(cooldown.m_128342_("Player"), cooldown.m_128454_("Until"));
                }
            }
            return state;
        }
    }

    /**
     * A scene's saved layout and progress plus three runtime-only collections. The sets and
     * whisper map are not saved, so after a reload bottom visits, gaze state and whisper cooldowns
     * start empty.
     */
    private static final class Scene {
        final UUID sceneId;
        final UUID targetId;
        final ResourceKey<Level> dimension;
        final BlockPos anchor;
        final BlockPos entrance;
        final BlockPos bottomCenter;
        final AABB sceneBounds;
        final long createdTick;
        final long preDiscoveryExpiresAtTick;
        final List<BlockSnapshot> snapshots;
        final List<Vec3> darknessAnchors;
        final Set<UUID> playersAtBottom = new HashSet<>();
        final Set<UUID> playersLookingAtDarkness = new HashSet<>();
        final Map<UUID, Long> lastDarknessWhisperTick = new HashMap<>();
        /**
         * -1 means undiscovered; every check treats any negative value that way.
         */
        long discoveredTick = -1L;
        boolean warningPlayed;
        boolean firstRetreatPlayed;
        /**
         * Day number, counted from discovery, of the last retreat sound; -1 before any.
         */
        long lastRetreatSoundDay = -1L;

        Scene(UUID sceneId, UUID targetId, ResourceKey<Level> dimension, BlockPos anchor, BlockPos entrance, BlockPos bottomCenter, AABB sceneBounds,
              long createdTick, long preDiscoveryExpiresAtTick, List<BlockSnapshot> snapshots, List<Vec3> darknessAnchors) {
            this.sceneId = sceneId;
            this.targetId = targetId;
            this.dimension = dimension;
            this.anchor = anchor;
            this.entrance = entrance;
            this.bottomCenter = bottomCenter;
            this.sceneBounds = sceneBounds;
            this.createdTick = createdTick;
            this.preDiscoveryExpiresAtTick = preDiscoveryExpiresAtTick;
            // The scene keeps its own lists instead of the plan's or loader's.
            this.snapshots = new ArrayList<>(snapshots);
            this.darknessAnchors = new ArrayList<>(darknessAnchors);
        }

        /**
         * Positions are packed into longs with m_121878_ and unpacked with BlockPos.m_122022_ in
         * load. The bounds are stored as six doubles. The dimension is not written.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("SceneId", sceneId);
            tag.m_128362_("TargetId", targetId);
            tag.m_128356_("Anchor", this.anchor.m_121878_());
            tag.m_128356_("Entrance", entrance.m_121878_());
            tag.m_128356_("BottomCenter", bottomCenter.m_121878_());
            tag.m_128356_("CreatedTick", createdTick);
            tag.m_128356_("PreDiscoveryExpiresAtTick", preDiscoveryExpiresAtTick);
            tag.m_128356_("DiscoveredTick", discoveredTick);
            tag.m_128379_("WarningPlayed", warningPlayed);
            tag.m_128379_("FirstRetreatPlayed", firstRetreatPlayed);
            tag.m_128356_("LastRetreatSoundDay", lastRetreatSoundDay);
            tag.m_128347_("MinX", sceneBounds.f_82288_);
            tag.m_128347_("MinY", sceneBounds.f_82289_);
            tag.m_128347_("MinZ", sceneBounds.f_82290_);
            tag.m_128347_("MaxX", sceneBounds.f_82291_);
            tag.m_128347_("MaxY", sceneBounds.f_82292_);
            tag.m_128347_("MaxZ", sceneBounds.f_82293_);

            ListTag snapshotTags = new ListTag();
            for (BlockSnapshot snapshot : snapshots) {
                snapshotTags.add(snapshot.save());
            }
            tag.m_128365_("Snapshots", snapshotTags);

            ListTag anchorTags = new ListTag();
            for (Vec3 anchor : darknessAnchors) {
                CompoundTag anchorTag = new CompoundTag();
                anchorTag.m_128347_("X", anchor.f_82479_);
                anchorTag.m_128347_("Y", anchor.f_82480_);
                anchorTag.m_128347_("Z", anchor.f_82481_);
                anchorTags.add(anchorTag);
            }
            tag.m_128365_("DarknessAnchors", anchorTags);
            return tag;
        }

        /**
         * Mirrors save; every loaded scene is assigned Level.f_46428_ as its dimension.
         */
        static Scene load(CompoundTag tag) {
            List<BlockSnapshot> snapshots = new ArrayList<>();
            ListTag snapshotTags = tag.m_128437_("Snapshots", 10);
            for (int i = 0; i < snapshotTags.size(); i++) {
                snapshots.add(BlockSnapshot.load(snapshotTags.m_128728_(i)));
            }
            List<Vec3> anchors = new ArrayList<>();
            ListTag anchorTags = tag.m_128437_("DarknessAnchors", 10);
            for (int i = 0; i < anchorTags.size(); i++) {
                CompoundTag anchor = anchorTags.m_128728_(i);
                anchors.add(new Vec3(anchor.m_128459_("X"), anchor.m_128459_("Y"), anchor.m_128459_("Z")));
            }
            Scene scene = new Scene(
                    tag.m_128342_("SceneId"),
                    tag.m_128342_("TargetId"),
                    Level.f_46428_,
                    BlockPos.m_122022_(tag.m_128454_("Anchor")),
                    BlockPos.m_122022_(tag.m_128454_("Entrance")),
                    BlockPos.m_122022_(tag.m_128454_("BottomCenter")),
                    new AABB(
                            tag.m_128459_("MinX"),
                            tag.m_128459_("MinY"),
                            tag.m_128459_("MinZ"),
                            tag.m_128459_("MaxX"),
                            tag.m_128459_("MaxY"),
                            tag.m_128459_("MaxZ")
                    ),
                    tag.m_128454_("CreatedTick"),
                    tag.m_128454_("PreDiscoveryExpiresAtTick"),
                    snapshots,
                    anchors
            );
            scene.discoveredTick = tag.m_128454_("DiscoveredTick");
            scene.warningPlayed = tag.m_128471_("WarningPlayed");
            scene.firstRetreatPlayed = tag.m_128471_("FirstRetreatPlayed");
            scene.lastRetreatSoundDay = tag.m_128454_("LastRetreatSoundDay");
            return scene;
        }
    }

    /**
     * One position's state before the scene, kept as registry id and property name/value strings
     * so it can be saved, plus any block entity data.
     */
    private static final class BlockSnapshot {
        final BlockPos pos;
        final ResourceLocation blockId;
        final Map<String, String> properties;
        @Nullable
        final CompoundTag blockEntityTag;

        BlockSnapshot(BlockPos pos, ResourceLocation blockId, Map<String, String> properties, @Nullable CompoundTag blockEntityTag) {
            this.pos = pos.m_7949_();
            this.blockId = blockId;
            this.properties = new HashMap<>(properties);
            this.blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
        }

        /**
         * Records the block's registry id, every property value by its serialized name and the
         * block entity data when one exists.
         */
        static BlockSnapshot capture(ServerLevel level, BlockPos pos) {
            BlockState state = level.m_8055_(pos);
            ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            Map<String, String> properties = new HashMap<>();
            for (Property<?> property : state.m_61147_()) {
                properties.put(property.m_61708_(), propertyValueName(state, property));
            }
            BlockEntity blockEntity = level.m_7702_(pos);
            CompoundTag blockEntityTag = blockEntity == null ? null : blockEntity.m_187480_();
            return new BlockSnapshot(pos, blockId, properties, blockEntityTag);
        }

        /**
         * Rebuilds the saved block from its default state plus saved properties and sets it with
         * flag 3. Block entity data is loaded into whatever block entity the new block created and
         * marked with m_6596_.
         */
        void restore(ServerLevel level) {
            Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
            BlockState state = applyProperties(block.m_49966_(), properties);
            level.m_7731_(pos, state, 3);
            if (blockEntityTag != null) {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity != null) {
                    blockEntity.m_142466_(blockEntityTag.m_6426_());
                    blockEntity.m_6596_();
                }
            }
        }

        /**
         * Block entity data is written only when present, which load detects through the
         * BlockEntity key.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Pos", pos.m_121878_());
            tag.m_128359_("Block", blockId.toString());
            CompoundTag propertyTag = new CompoundTag();
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                propertyTag.m_128359_(entry.getKey(), entry.getValue());
            }
            tag.m_128365_("Properties", propertyTag);
            if (blockEntityTag != null) {
                tag.m_128365_("BlockEntity", blockEntityTag.m_6426_());
            }
            return tag;
        }

        static BlockSnapshot load(CompoundTag tag) {
            Map<String, String> properties = new HashMap<>();
            CompoundTag propertyTag = tag.m_128469_("Properties");
            for (String key : propertyTag.m_128431_()) {
                properties.put(key, propertyTag.m_128461_(key));
            }
            // A missing BlockEntity compound leaves the snapshot without block entity data.
            CompoundTag blockEntityTag = tag.m_128425_("BlockEntity", 10) ? tag.m_128469_("BlockEntity") : null;
            return new BlockSnapshot(
                    BlockPos.m_122022_(tag.m_128454_("Pos")),
                    new ResourceLocation(tag.m_128461_("Block")),
                    properties,
                    blockEntityTag
            );
        }

        /**
         * Captures the property's value type so the value read from the state can be passed to its
         * name conversion.
         */
        private static <T extends Comparable<T>> String propertyValueName(BlockState state, Property<T> property) {
            return property.m_6940_(state.m_61143_(property));
        }

        /**
         * Looks up each saved name on the block's own property set; names the block does not have
         * are skipped.
         */
        private static BlockState applyProperties(BlockState state, Map<String, String> properties) {
            BlockState result = state;
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                Property<?> property = result.m_60734_().m_49965_().m_61081_(entry.getKey());
                if (property != null) {
                    result = setProperty(result, property, entry.getValue());
                }
            }
            return result;
        }

        private static <T extends Comparable<T>> BlockState setProperty(BlockState state, Property<T> property, String value) {
            Optional<T> parsed = property.m_6215_(value);
            // A value that no longer parses leaves the state unchanged, so that property keeps its
            // default.
            return parsed.<BlockState>map(t -> (BlockState) state.m_61124_(property, t)).orElse(state);
        }
    }

    // Throwaway entity used only as a line-of-sight target
    private static final class PositionProbe extends Entity {
        /**
         * Uses EntityType.f_147036_ only to satisfy the Entity constructor and sits at the block
         * centre of pos.
         */
        PositionProbe(Level level, BlockPos pos) {
            super(EntityType.f_147036_, level);
            m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        }

        /**
         * Required overrides left empty because the probe holds no synced data and saves nothing.
         */
        protected void m_8097_() {
        }

        protected void m_7378_(CompoundTag tag) {
        }

        protected void m_7380_(CompoundTag tag) {
        }
    }
}
