/*
 * Runs a scripted scare in which an Alex entity stands near a sleeping player's bed and then walks
 * toward it, but only while the From the Caves mod is loaded. Scenes start in three ways: by
 * chance from a scan every 20 server ticks, at once through forceTrigger, or from a debug wait
 * that fires once the armed player falls asleep. Each server tick ends by running the same four
 * steps in order: pending debug waits, active scenes, hand-off probes, then the natural scan. If
 * the player wakes before the scene times out, the player's persistent data is seeded with
 * bed-scare keys that describe the four blocks under the bed, and a probe logs for a short while
 * whether an entity with From the Caves' bed entity id turns up nearby. All state lives in static
 * maps keyed by player UUID, so it is shared by every level on the server and is lost when the
 * server stops.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FromTheCavesBillySleepController {
    /**
     * Used both for the ModList presence check and as the namespace of the bed entity id below.
     */
    private static final String FROM_THE_CAVES_MODID = "from_the_caves";

    /**
     * The natural scan runs only when naturalScanTick reaches this value, which makes it run once
     * every 20 server ticks.
     */
    private static final int NATURAL_CHECK_INTERVAL_TICKS = 20;
    /**
     * A random double in [0, 1) below this value starts a scene, so about 12 in 100 newly detected
     * sleeps roll a start.
     */
    private static final double NATURAL_CHANCE_PER_SLEEP = 0.12D;
    /**
     * Measured against the level's tick counter: 168000 ticks at 20 ticks per second is 8400
     * seconds, or 140 minutes.
     */
    private static final long PLAYER_COOLDOWN_TICKS = 168_000L;
    /**
     * Converted to ticks by multiplying by 20, so a debug wait lasts 180 * 20 = 3600 ticks.
     */
    private static final int DEBUG_WAIT_SECONDS = 180;
    /**
     * The counter is raised before moveAlex runs, so Alex is pinned at the spawn on counts 1 to 44
     * and starts walking on count 45.
     */
    private static final int STARE_TICKS = 45;
    /**
     * Falls inside the stare phase, so the sound plays while Alex is still standing at the spawn.
     */
    private static final int SOUND_TICK = 26;
    /**
     * Checked after moving, so a scene the player sleeps through ends on count 261 with no payoff.
     */
    private static final int MAX_SCENE_TICKS = 260;
    /**
     * From count 45 to count 260 there are 216 walking ticks, which covers at most 216 * 0.035 =
     * 7.56 blocks.
     */
    private static final double WALK_SPEED_PER_TICK = 0.035D;
    /**
     * At 0.035 blocks per tick, 0.85 blocks is about 24.3 ticks, so a step sound plays on every
     * 25th walking tick.
     */
    private static final double STEP_SOUND_DISTANCE = 0.85D;
    /**
     * Compared with the registry key of each entity's type in hasFromTheCavesBedEntityNear.
     */
    private static final ResourceLocation FROM_THE_CAVES_BED_ENTITY_ID = new ResourceLocation(FROM_THE_CAVES_MODID, "fromthecavesbed");

    /**
     * A player has at most one running scene; start refuses a second one with ALREADY_ACTIVE.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();
    /**
     * Holds an absolute level tick. Logout does not clear it, so the cooldown still applies if the
     * player rejoins before the server stops.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Holds players armed by armDebugSleepTrigger who are not asleep yet. Arming again replaces
     * the earlier entry.
     */
    private static final Map<UUID, DebugWait> DEBUG_WAITING = new HashMap<>();
    /**
     * Detects when sleep begins. The value becomes true when a sleep is first handled and goes
     * back to false when a scan finds the player awake, so each sleep gets only one roll.
     */
    private static final Map<UUID, Boolean> SLEEP_SEEN = new HashMap<>();
    /**
     * Filled by the wake payoff and drained by tickHandoffProbes once the bed entity is found or
     * the probe is older than 80 ticks.
     */
    private static final Map<UUID, HandoffProbe> HANDOFF_PROBES = new HashMap<>();

    /**
     * One counter is shared by all players, so every player is scanned on the same tick.
     */
    private static int naturalScanTick;

    private FromTheCavesBillySleepController() {
    }

    public static boolean isFromTheCavesLoaded() {
        return ModList.get().isLoaded(FROM_THE_CAVES_MODID);
    }

    /**
     * Runs only the plan scan. Cooldown and ACTIVE are not checked, so this can return true while
     * start would still fail with COOLDOWN or ALREADY_ACTIVE.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return findPlan(player).success();
    }

    /**
     * Skips the cooldown and does not record a new one, but still needs a sleeping player and a
     * valid plan.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return start(player, true, true);
    }

    /**
     * An already sleeping player gets the scene at once. Otherwise a wait is armed that expires
     * 3600 ticks later and is tied to the player's current dimension.
     */
    public static ControllerResult armDebugSleepTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (!isFromTheCavesLoaded()) return ControllerResult.failure("FROM_THE_CAVES_NOT_LOADED");
        if (player.m_5803_()) return forceTrigger(player);
        DEBUG_WAITING.put(player.m_20148_(), new DebugWait(level.m_46472_(), level.m_46467_() + DEBUG_WAIT_SECONDS * 20L));
        return ControllerResult.success();
    }

    /**
     * Reports only map sizes, and adds the server's mod name under "branch" when a server is
     * given.
     */
    public static String debugStatus(MinecraftServer server) {
        return "[FromTheCavesBillySleep] loaded=" + isFromTheCavesLoaded()
                + " active=" + ACTIVE.size()
                + " armed=" + DEBUG_WAITING.size()
                + " cooldowns=" + COOLDOWN_UNTIL.size()
                + " branch=" + (server == null ? "no-server" : server.getServerModName());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Limits the work to the END phase, so it runs once per tick. The order matters: a scene
        // started from a debug wait gets its first tick in this same pass, a probe queued by a
        // wake payoff gets its age-0 check in this pass, and a natural start is not ticked until
        // the next pass.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        tickDebugWaits(server);
        tickActiveScenes(server);
        tickHandoffProbes(server);
        tickNaturalSleepStarts(server);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ignores logouts whose entity is not a ServerPlayer.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DEBUG_WAITING.remove(player.m_20148_());
        SLEEP_SEEN.remove(player.m_20148_());
        Scene scene = ACTIVE.remove(player.m_20148_());
        // Removes Alex only when a scene existed. A pending probe is left alone and removes itself
        // on the next tick, because the player lookup then returns null.
        if (scene != null && player.m_20194_() != null) cleanupAlex(player.m_20194_(), scene);
    }

    private static void tickNaturalSleepStarts(MinecraftServer server) {
        if (!isFromTheCavesLoaded()) return;
        naturalScanTick++;
        // The counter goes 1, 2, ... 20; on 20 it resets and the scan runs.
        if (naturalScanTick < NATURAL_CHECK_INTERVAL_TICKS) return;
        naturalScanTick = 0;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            boolean sleeping = player.m_5803_();
            boolean seen = SLEEP_SEEN.getOrDefault(player.m_20148_(), false);
            // An awake player clears the flag, so the next time they lie down it counts as a new
            // sleep.
            if (!sleeping) {
                SLEEP_SEEN.put(player.m_20148_(), false);
                continue;
            }
            if (seen) continue;
            // The flag is set before the dimension, cooldown, active and chance checks, so a sleep
            // that fails any of them still uses up its one roll.
            SLEEP_SEEN.put(player.m_20148_(), true);
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;
            Long cooldown = COOLDOWN_UNTIL.get(player.m_20148_());
            // Before the cooldown tick the roll is skipped; from that tick on it is allowed.
            if (cooldown != null && level.m_46467_() < cooldown) continue;
            if (ACTIVE.containsKey(player.m_20148_())) continue;
            if (level.f_46441_.m_188500_() >= NATURAL_CHANCE_PER_SLEEP) continue;
            ControllerResult result = start(player, false, false);
            // start has already recorded this same deadline because it runs without bypass. A
            // failed start records no cooldown, so the next sleep can roll again.
            if (result.success) {
                COOLDOWN_UNTIL.put(player.m_20148_(), level.m_46467_() + PLAYER_COOLDOWN_TICKS);
            } else {
                AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] natural_start_failed player={} reason={}", player.m_6302_(), result.reason);
            }
        }
    }

    private static void tickDebugWaits(MinecraftServer server) {
        if (DEBUG_WAITING.isEmpty()) return;
        Iterator<Map.Entry<UUID, DebugWait>> iterator = DEBUG_WAITING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, DebugWait> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            DebugWait wait = entry.getValue();
            // A wait is dropped without any message if the player is offline, is no longer in a
            // ServerLevel, or has changed dimension.
            if (player == null || !(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(wait.dimension())) {
                iterator.remove();
                continue;
            }
            // Uses a strict comparison, so the wait can still fire on the expiry tick itself.
            if (level.m_46467_() > wait.expiresAtTick()) {
                player.m_213846_(Component.m_237113_("[From the Caves Billy] Debug wait expired before sleeping."));
                iterator.remove();
                continue;
            }
            // An awake player keeps the wait armed until it fires or expires.
            if (!player.m_5803_()) continue;
            ControllerResult result = start(player, true, true);
            if (result.success) {
                player.m_213846_(Component.m_237113_("[From the Caves Billy] Scene started."));
            } else {
                player.m_213846_(Component.m_237113_("[From the Caves Billy] Failed: " + result.reason));
            }
            // Each wait that fires gets exactly one start attempt and is removed whether or not it
            // succeeded.
            iterator.remove();
        }
    }

    private static void tickActiveScenes(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            ServerLevel level = server.m_129880_(scene.dimension());
            // A missing player, a missing level, or a player who fails the same m_6084_ check
            // findPlan uses ends the scene with Alex discarded and no payoff.
            if (player == null || level == null || !player.m_6084_()) {
                cleanupAlex(server, scene);
                iterator.remove();
                continue;
            }

            Entity entity = level.m_8791_(scene.alexId());
            // If Alex is gone, the scene is dropped without cleanup because there is no entity
            // left to discard.
            if (!(entity instanceof AlexEntity alex)) {
                iterator.remove();
                continue;
            }

            // Waking at any point, even during the stare, triggers the bed-scare seeding and then
            // removes Alex.
            if (!player.m_5803_()) {
                ControllerResult result = queueFromTheCavesBedDrag(player, scene);
                AlexHorrorMod.LOGGER.info("[FromTheCavesBillySleep] wake_payoff player={} result={} reason={}", player.m_6302_(), result.success, result.reason);
                cleanupAlex(server, scene);
                iterator.remove();
                continue;
            }

            // Scenes start at 0, so the first processed tick counts 1.
            scene.ticks++;
            if (scene.ticks == SOUND_TICK) {
                // Played at the player's position with volume 4.0 on the MASTER source.
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.BILLY_IS_HERE.get(), SoundSource.MASTER, 4.0F, 1.0F);
                AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] sound_played player={} tick={} pos={} volume=4.0 sound=billy_is_here", player.m_6302_(), scene.ticks, player.m_20183_());
            }

            moveAlex(level, player, scene, alex);
            if (scene.ticks > MAX_SCENE_TICKS) {
                AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] scene_timeout player={} ticks={} bed={} alex={}", player.m_6302_(), scene.ticks, scene.bedPos(), scene.alexId());
                cleanupAlex(server, scene);
                iterator.remove();
            }
        }
    }

    /**
     * Checks run in this order: mod present, server level, sleeping, not already active, then the
     * cooldown (only when not bypassing), then the plan scan. Alex is registered in ACTIVE only
     * after the entity was added to the level, so any failure before that leaves no state to undo.
     */
    private static ControllerResult start(ServerPlayer player, boolean debug, boolean bypassCooldown) {
        if (!isFromTheCavesLoaded()) return ControllerResult.failure("FROM_THE_CAVES_NOT_LOADED");
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (!player.m_5803_()) return ControllerResult.failure("NOT_SLEEPING");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!bypassCooldown) {
            Long cooldown = COOLDOWN_UNTIL.get(player.m_20148_());
            if (cooldown != null && level.m_46467_() < cooldown) return ControllerResult.failure("COOLDOWN");
        }

        ScanResult scan = findPlan(player);
        if (!scan.success()) {
            AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] start_scan_failed player={} debug={} bypassCooldown={} reason={}", player.m_6302_(), debug, bypassCooldown, scan.reason());
            return ControllerResult.failure(scan.reason());
        }

        // The entity is created from the ALEX type, and a null result is reported as
        // CREATE_FAILED.
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        Scene scene = scan.scene();
        // Alex is placed at the planned spawn with a yaw that faces the player's m_146892_
        // position and a pitch of 0.
        alex.m_7678_(scene.spawnPos().f_82479_, scene.spawnPos().f_82480_, scene.spawnPos().f_82481_, yawToward(scene.spawnPos(), player.m_146892_()), 0.0F);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.m_20225_(true);
        // Both flags go into Alex's persistent data; the second marks the entity as belonging to
        // this scene.
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.getPersistentData().m_128379_("alexhorror_from_the_caves_billy_sleep", true);
        faceEntityAt(alex, player.m_146892_());

        // If adding the entity fails, ACTIVE and the cooldown are left untouched.
        if (!level.m_7967_(alex)) return ControllerResult.failure("ADD_ENTITY_FAILED");
        // alexId is null until this point, and cleanupAlex treats null as nothing to remove.
        scene.alexId = alex.m_20148_();
        ACTIVE.put(player.m_20148_(), scene);
        // Only the non-bypass path records a cooldown, so forced and debug scenes never delay
        // natural ones.
        if (!bypassCooldown) COOLDOWN_UNTIL.put(player.m_20148_(), level.m_46467_() + PLAYER_COOLDOWN_TICKS);
        AlexHorrorMod.LOGGER.info("[FromTheCavesBillySleep] scene_started player={} debug={} bed={} spawn={} target={}", player.m_6302_(), debug, scene.bedPos(), formatVec(scene.spawnPos()), formatVec(scene.targetPos()));
        logBedBlocks(level, scene.bedPos(), scene.bedFacing(), "scene_started", player.m_6302_());
        return ControllerResult.success();
    }

    /**
     * Builds the scene without changing the world. It needs a sleeping player with a loaded bed
     * position, a spawn spot beyond the foot end, and four bed-scare blocks that all pass
     * validation; each missing piece returns its own failure reason.
     */
    private static ScanResult findPlan(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return ScanResult.failure("NOT_SERVER_LEVEL");
        if (!isFromTheCavesLoaded()) return ScanResult.failure("FROM_THE_CAVES_NOT_LOADED");
        if (!player.m_6084_() || player.m_5833_()) return ScanResult.failure("INVALID_PLAYER");
        if (!player.m_5803_()) return ScanResult.failure("NOT_SLEEPING");

        BlockPos bedPos = getSleepingBedPos(player);
        // An empty sleeping position or one where the m_46749_ loaded check fails becomes
        // NO_BED_POS.
        if (bedPos == null || !level.m_46749_(bedPos)) return ScanResult.failure("NO_BED_POS");
        Direction bedFacing = getBedFacing(level, bedPos, player);
        // getBedBlocks finds the head one step along the facing from the foot, so the opposite
        // direction points past the foot end.
        Direction footDir = bedFacing.m_122424_();
        Vec3 spawn = findSpawn(level, bedPos, footDir);
        if (spawn == null) return ScanResult.failure("NO_VALID_ALEX_SPAWN");
        BedBlocks blocks = getBedBlocks(level, bedPos, bedFacing);
        if (blocks == null || !canSeedFromTheCavesBedScare(level, blocks)) return ScanResult.failure("INVALID_FROM_THE_CAVES_BED_BLOCKS");
        // The walk target is the point Vec3.m_82539_ gives for the bed position, raised by 0.05.
        Vec3 target = Vec3.m_82539_(bedPos).m_82520_(0.0D, 0.05D, 0.0D);
        // The scene starts with no Alex id, a tick count of 0, and a full 0.85-block step-sound
        // allowance.
        return ScanResult.success(new Scene(player.m_20148_(), level.m_46472_(), bedPos.m_7949_(), bedFacing, spawn, target, null, 0, STEP_SOUND_DISTANCE));
    }

    /**
     * During the stare Alex is moved back to the spawn every tick, which cancels any drift. After
     * that Alex moves straight toward the target. Both phases turn Alex to face the player again
     * each tick.
     */
    private static void moveAlex(ServerLevel level, ServerPlayer player, Scene scene, AlexEntity alex) {
        if (scene.ticks < STARE_TICKS) {
            alex.m_6034_(scene.spawnPos().f_82479_, scene.spawnPos().f_82480_, scene.spawnPos().f_82481_);
        } else {
            Vec3 current = alex.m_20182_();
            Vec3 toTarget = scene.targetPos().m_82546_(current);
            double distance = toTarget.m_82553_();
            // Movement stops once Alex is within 0.2 blocks. Because the distance is above 0.2
            // here, the min always yields 0.035. For example, at 3.0 blocks away Alex moves 0.035
            // and ends 2.965 away.
            if (distance > 0.2D) {
                double step = Math.min(WALK_SPEED_PER_TICK, distance);
                Vec3 next = current.m_82549_(toTarget.m_82541_().m_82490_(step));
                alex.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                scene.distanceUntilStepSound -= step;
                // The remainder is reset to the full 0.85 instead of being carried over, so sounds
                // come at a steady rate of one per 25 steps.
                if (scene.distanceUntilStepSound <= 0.0D) {
                    playStepSound(level, alex);
                    scene.distanceUntilStepSound = STEP_SOUND_DISTANCE;
                }
            }
        }
        faceEntityAt(alex, player.m_146892_());
    }

    /**
     * Checks the bed blocks again, because they may have changed while the scene ran. The existing
     * bed-scare values are read before anything is overwritten, and only for the log line.
     */
    private static ControllerResult queueFromTheCavesBedDrag(ServerPlayer player, Scene scene) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        BedBlocks blocks = getBedBlocks(level, scene.bedPos(), scene.bedFacing());
        if (blocks == null || !canSeedFromTheCavesBedScare(level, blocks)) {
            return ControllerResult.failure("INVALID_FROM_THE_CAVES_BED_BLOCKS");
        }
        CompoundTag data = player.getPersistentData();
        long now = level.m_46467_();
        AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] wake_detected player={} tick={} bed={} facing={} sleeping={} existingEnabled={} existingSpawned={} existingChecked={}",
                player.m_6302_(), now, scene.bedPos(), scene.bedFacing(),
                player.m_5803_(), data.m_128471_("bedScareEnabled"),
                data.m_128471_("bedScareSpawned"), data.m_128471_("bedScareChecked"));
        logBedBlocks(level, scene.bedPos(), scene.bedFacing(), "before_seed", player.m_6302_());

        // Seed the bed-scare state in the player's persistent data.
        data.m_128379_("bedScareEnabled", true);
        // The message and spawn ticks are both set to the current level tick, which gives other
        // readers of these keys a shared start time.
        data.m_128356_("bedScareMessageTick", now);
        data.m_128356_("bedScareSpawnTick", now);
        data.m_128379_("bedScareChecked", false);
        data.m_128379_("bedScareMessageShown", true);
        data.m_128379_("bedScareSpawned", false);
        data.m_128379_("bedScareWaitingLook", false);
        data.m_128405_("bedScareLookTimer", 0);

        // Blocks 1 and 2 are one below the head and foot, and blocks 3 and 4 are two below them.
        // Each entry stores X/Y/Z ints plus the block's registry id under the matching state key.
        putBlock(data, "bedScareBlock1", "bedScareState1", blocks.underHead1(), level.m_8055_(blocks.underHead1()));
        putBlock(data, "bedScareBlock2", "bedScareState2", blocks.underFoot1(), level.m_8055_(blocks.underFoot1()));
        putBlock(data, "bedScareBlock3", "bedScareState3", blocks.underHead2(), level.m_8055_(blocks.underHead2()));
        putBlock(data, "bedScareBlock4", "bedScareState4", blocks.underFoot2(), level.m_8055_(blocks.underFoot2()));
        // Replaces any earlier probe for this player, and the probe's age counts from this tick.
        HANDOFF_PROBES.put(player.m_20148_(), new HandoffProbe(level.m_46472_(), scene.bedPos(), now));

        AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] seeded_bed_scare player={} tick={} enabled={} spawnTick={} states=[{},{},{},{}] positions=[{},{},{},{}]",
                player.m_6302_(), now,
                data.m_128471_("bedScareEnabled"),
                data.m_128454_("bedScareSpawnTick"),
                data.m_128461_("bedScareState1"), data.m_128461_("bedScareState2"),
                data.m_128461_("bedScareState3"), data.m_128461_("bedScareState4"),
                blocks.underHead1(), blocks.underFoot1(), blocks.underHead2(), blocks.underFoot2());
        return ControllerResult.success();
    }

    private static void tickHandoffProbes(MinecraftServer server) {
        if (HANDOFF_PROBES.isEmpty()) return;
        Iterator<Map.Entry<UUID, HandoffProbe>> iterator = HANDOFF_PROBES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, HandoffProbe> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            HandoffProbe probe = entry.getValue();
            ServerLevel level = server.m_129880_(probe.dimension());
            // A probe whose player or level is missing is dropped without logging.
            if (player == null || level == null) {
                iterator.remove();
                continue;
            }
            long age = level.m_46467_() - probe.startTick();
            boolean foundBedEntity = hasFromTheCavesBedEntityNear(level, probe.bedPos());
            CompoundTag data = player.getPersistentData();
            // Logs every tick the entity is found and otherwise only on ages 0, 10, ... 80.
            if (foundBedEntity || age % 10L == 0L) {
                AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] handoff_probe player={} age={} foundBedEntity={} enabled={} spawned={} checked={} entityUuidPresent={} bedPos={}",
                        player.m_6302_(), age, foundBedEntity,
                        data.m_128471_("bedScareEnabled"),
                        data.m_128471_("bedScareSpawned"),
                        data.m_128471_("bedScareChecked"),
                        data.m_128403_("bedScareEntityUUID"),
                        probe.bedPos());
            }
            // Without a match the probe is removed at age 81, its first age above 80.
            if (foundBedEntity || age > 80L) iterator.remove();
        }
    }

    private static boolean hasFromTheCavesBedEntityNear(ServerLevel level, BlockPos bedPos) {
        // AABB(bedPos) is the one-block cube, and growing it by 5 on each axis searches an 11 x 11
        // x 11 region centred on the bed. Entities match by the registry key of their type.
        return !level.m_6249_((Entity) null, new AABB(bedPos).m_82377_(5.0D, 5.0D, 5.0D), entity -> {
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            return FROM_THE_CAVES_BED_ENTITY_ID.equals(key);
        }).isEmpty();
    }

    private static void logBedBlocks(ServerLevel level, BlockPos bedPos, Direction facing, String phase, String playerName) {
        // Reruns the same geometry as the seeding and logs per-block validity and block ids, or
        // blocks=null.
        BedBlocks blocks = getBedBlocks(level, bedPos, facing);
        if (blocks == null) {
            AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] bed_blocks phase={} player={} bed={} facing={} blocks=null", phase, playerName, bedPos, facing);
            return;
        }
        AlexHorrorMod.LOGGER.info("[TEMP-FromTheCavesBilly] bed_blocks phase={} player={} bed={} facing={} positions=[{},{},{},{}] valid=[{},{},{},{}] states=[{},{},{},{}]",
                phase, playerName, bedPos, facing,
                blocks.underHead1(), blocks.underFoot1(), blocks.underHead2(), blocks.underFoot2(),
                isValidForFromTheCavesScare(level, blocks.underHead1()),
                isValidForFromTheCavesScare(level, blocks.underFoot1()),
                isValidForFromTheCavesScare(level, blocks.underHead2()),
                isValidForFromTheCavesScare(level, blocks.underFoot2()),
                blockKey(level, blocks.underHead1()), blockKey(level, blocks.underFoot1()),
                blockKey(level, blocks.underHead2()), blockKey(level, blocks.underFoot2()));
    }

    private static String blockKey(ServerLevel level, BlockPos pos) {
        // Unloaded positions are reported as "unloaded", and blocks without a registry key as
        // "unknown".
        if (!level.m_46749_(pos)) return "unloaded";
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_());
        return key == null ? "unknown" : key.toString();
    }

    /**
     * The three coordinates go under the prefix with X, Y or Z appended. A block without a
     * registry key is stored as "minecraft:air".
     */
    private static void putBlock(CompoundTag data, String prefix, String stateKey, BlockPos pos, BlockState state) {
        data.m_128405_(prefix + "X", pos.m_123341_());
        data.m_128405_(prefix + "Y", pos.m_123342_());
        data.m_128405_(prefix + "Z", pos.m_123343_());
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        data.m_128359_(stateKey, key == null ? "minecraft:air" : key.toString());
    }

    private static boolean canSeedFromTheCavesBedScare(ServerLevel level, BedBlocks blocks) {
        // All four positions must pass, and evaluation stops at the first one that fails.
        return isValidForFromTheCavesScare(level, blocks.underHead1())
                && isValidForFromTheCavesScare(level, blocks.underFoot1())
                && isValidForFromTheCavesScare(level, blocks.underHead2())
                && isValidForFromTheCavesScare(level, blocks.underFoot2());
    }

    /**
     * An unloaded position fails. The m_60795_ case passes at once, and a state whose fluid state
     * is not empty (m_76178_ false) fails. Any other block passes when m_247087_ holds, when its
     * m_60812_ shape is not empty by m_83281_, or when m_60804_ holds.
     */
    private static boolean isValidForFromTheCavesScare(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return true;
        if (!state.m_60819_().m_76178_()) return false;
        return state.m_247087_()
                || !state.m_60812_(level, pos).m_83281_()
                || state.m_60804_(level, pos);
    }

    /**
     * For a real bed block, the part and facing locate both halves: a head at bedPos puts the foot
     * one step against the facing, and a foot at bedPos puts the head one step along it. Any other
     * block is treated as the head, with the foot one step against the fallback facing. For
     * example, with a north-facing head at (0,64,0) the foot is (0,64,1), and the result is
     * (0,63,0), (0,63,1), (0,62,0), (0,62,1).
     */
    private static BedBlocks getBedBlocks(ServerLevel level, BlockPos bedPos, Direction fallbackFacing) {
        BlockState bedState = level.m_8055_(bedPos);
        BlockPos headPos;
        BlockPos footPos;
        if (bedState.m_60734_() instanceof BedBlock
                && bedState.m_61138_(BedBlock.f_49440_)
                && bedState.m_61138_(BedBlock.f_54117_)) {
            Direction facing = bedState.m_61143_(BedBlock.f_54117_);
            BedPart part = bedState.m_61143_(BedBlock.f_49440_);
            headPos = part == BedPart.HEAD ? bedPos : bedPos.m_121945_(facing);
            footPos = part == BedPart.FOOT ? bedPos : bedPos.m_121945_(facing.m_122424_());
        } else {
            headPos = bedPos;
            footPos = bedPos.m_121945_(fallbackFacing.m_122424_());
        }
        return new BedBlocks(headPos.m_7495_(), footPos.m_7495_(), headPos.m_6625_(2), footPos.m_6625_(2));
    }

    private static Vec3 findSpawn(ServerLevel level, BlockPos bedPos, Direction footDir) {
        // Tries 5.0, 4.5, ... 2.0 blocks past the foot end, seven samples in all, so the farthest
        // grounded spot wins. Each sample point is turned into a block by BlockPos.m_274446_, so
        // nearby distances can land on the same block.
        for (double distance = 5.0D; distance >= 2.0D; distance -= 0.5D) {
            Vec3 center = Vec3.m_82539_(bedPos).m_82549_(directionVec(footDir).m_82490_(distance));
            BlockPos pos = BlockPos.m_274446_(center);
            BlockPos grounded = findGrounded(level, pos);
            if (grounded != null) return Vec3.m_82539_(grounded);
        }
        // Falls back to the two sides, first the m_122428_ direction and then m_122427_, at 2.0 to
        // 4.0 blocks; that is five samples per side, nearest first.
        Direction left = footDir.m_122428_();
        Direction right = footDir.m_122427_();
        Vec3 bedCenter = Vec3.m_82539_(bedPos);
        for (Direction side : new Direction[]{left, right}) {
            for (double distance = 2.0D; distance <= 4.0D; distance += 0.5D) {
                BlockPos pos = BlockPos.m_274446_(bedCenter.m_82549_(directionVec(side).m_82490_(distance)));
                BlockPos grounded = findGrounded(level, pos);
                if (grounded != null) return Vec3.m_82539_(grounded);
            }
        }
        return null;
    }

    private static BlockPos findGrounded(ServerLevel level, BlockPos near) {
        // Checks five heights from one above the sample down to three below, highest first. The
        // first block with two open cells and a floor beneath it is returned.
        for (int dy = 1; dy >= -3; dy--) {
            BlockPos candidate = near.m_7918_(0, dy, 0);
            if (isBodyOpen(level, candidate) && hasFloor(level, candidate.m_7495_())) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isBodyOpen(ServerLevel level, BlockPos pos) {
        return isOpen(level, pos) && isOpen(level, pos.m_7494_());
    }

    /**
     * For loaded blocks, isOpen and hasFloor are exact opposites, so every loaded block is either
     * open or a floor. Unloaded blocks are neither.
     */
    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_247087_() || state.m_60812_(level, pos).m_83281_();
    }

    private static boolean hasFloor(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_247087_() && !state.m_60812_(level, pos).m_83281_();
    }

    private static BlockPos getSleepingBedPos(ServerPlayer player) {
        // An empty optional becomes null, which findPlan reports as NO_BED_POS.
        Optional<BlockPos> sleepingPos = player.m_21257_();
        return sleepingPos.orElse(null);
    }

    private static Direction getBedFacing(ServerLevel level, BlockPos bedPos, ServerPlayer fallbackPlayer) {
        BlockState state = level.m_8055_(bedPos);
        if (state.m_60734_() instanceof BedBlock && state.m_61138_(BedBlock.f_54117_)) {
            return state.m_61143_(BedBlock.f_54117_);
        }
        // Without a bed block at the position, the player's m_6350_ direction stands in for the
        // bed facing.
        return fallbackPlayer.m_6350_();
    }

    private static void playStepSound(ServerLevel level, AlexEntity alex) {
        // The step sound comes from the block under Alex and plays at volume 0.35 and pitch 0.75
        // on the HOSTILE source.
        BlockPos below = alex.m_20183_().m_7495_();
        BlockState state = level.m_8055_(below);
        SoundType soundType = state.getSoundType(level, below, alex);
        level.m_6263_(null, alex.m_20185_(), alex.m_20186_(), alex.m_20189_(), soundType.m_56776_(), SoundSource.HOSTILE, 0.35F, 0.75F);
    }

    /**
     * Writes one yaw into both setters and four rotation fields, and a pitch of 0 into the setter
     * and one field, so every rotation value Alex holds agrees on the same tick.
     */
    private static void faceEntityAt(AlexEntity alex, Vec3 target) {
        float yaw = yawToward(alex.m_20182_(), target);
        alex.m_146922_(yaw);
        alex.f_19859_ = yaw;
        alex.m_5616_(yaw);
        alex.f_20886_ = yaw;
        alex.f_20883_ = yaw;
        alex.f_20884_ = yaw;
        alex.m_146926_(0.0F);
        alex.f_19860_ = 0.0F;
    }

    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        // Takes Mth.m_14136_ of (-dx, dz) and converts the result to degrees. A target straight
        // along +Z gives 0, and one straight along +X gives -90.
        return (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * (180.0D / Math.PI));
    }

    private static Vec3 directionVec(Direction direction) {
        // Builds a horizontal vector from the direction's x and z steps. A cardinal direction such
        // as north already has length 1 and becomes (0,0,-1).
        return new Vec3(direction.m_122429_(), 0.0D, direction.m_122431_()).m_82541_();
    }

    private static void cleanupAlex(MinecraftServer server, Scene scene) {
        ServerLevel level = server.m_129880_(scene.dimension());
        // Does nothing when the dimension is gone or Alex was never added.
        if (level == null || scene.alexId() == null) return;
        Entity entity = level.m_8791_(scene.alexId());
        if (entity != null) entity.m_146870_();
    }

    private static String formatVec(Vec3 vec) {
        if (vec == null) return "null";
        // Prints each component with two decimals, and a null vector as "null".
        return String.format("%.2f,%.2f,%.2f", vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /**
     * Holds the fixed plan from findPlan together with the mutable progress: the Alex id, set once
     * after spawning; the tick count, raised once per processed tick; and the distance left before
     * the next step sound.
     */
    private static final class Scene {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final BlockPos bedPos;
        private final Direction bedFacing;
        private final Vec3 spawnPos;
        private final Vec3 targetPos;
        private UUID alexId;
        private int ticks;
        private double distanceUntilStepSound;

        private Scene(UUID playerId,
                      ResourceKey<Level> dimension,
                      BlockPos bedPos,
                      Direction bedFacing,
                      Vec3 spawnPos,
                      Vec3 targetPos,
                      UUID alexId,
                      int ticks,
                      double distanceUntilStepSound) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.bedPos = bedPos;
            this.bedFacing = bedFacing;
            this.spawnPos = spawnPos;
            this.targetPos = targetPos;
            this.alexId = alexId;
            this.ticks = ticks;
            this.distanceUntilStepSound = distanceUntilStepSound;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private BlockPos bedPos() {
            return bedPos;
        }

        private Direction bedFacing() {
            return bedFacing;
        }

        private Vec3 spawnPos() {
            return spawnPos;
        }

        private Vec3 targetPos() {
            return targetPos;
        }

        private UUID alexId() {
            return alexId;
        }
    }

    /**
     * expiresAtTick is an absolute level tick in the stored dimension.
     */
    private record DebugWait(ResourceKey<Level> dimension, long expiresAtTick) {
    }

    /**
     * startTick is the level tick of the wake payoff, and the probe's age is measured from it.
     */
    private record HandoffProbe(ResourceKey<Level> dimension, BlockPos bedPos, long startTick) {
    }

    /**
     * The first pair lies one block below the head and foot halves, and the second pair two blocks
     * below.
     */
    private record BedBlocks(BlockPos underHead1, BlockPos underFoot1, BlockPos underHead2, BlockPos underFoot2) {
    }

    /**
     * A success carries an empty reason, and a failure carries a null scene.
     */
    private record ScanResult(boolean success, String reason, Scene scene) {
        private static ScanResult success(Scene scene) {
            return new ScanResult(true, "", scene);
        }

        private static ScanResult failure(String reason) {
            return new ScanResult(false, reason, null);
        }
    }
}
