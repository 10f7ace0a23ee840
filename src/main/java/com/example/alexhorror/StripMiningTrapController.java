/*
 * Runs a server-side scare for one player at a time who is strip mining underground in the
 * Overworld. It plans a trap along the player's tunnel and spawns Alex behind them, then waits for
 * the player to spot Alex. At that point it rebuilds the plan around the player's current block,
 * carves a hidden chamber and walls it off behind a reveal wall. Breaking that wall spawns a
 * roadblock mob in the chamber. After that a fake copy of the player digs toward them through a
 * side wall, and an escape corridor opens on the opposite side. Reaching the end of the corridor
 * teleports the player to the deep void dimension, or to the End if that dimension is missing.
 * Forge events drive each scene through the static ACTIVE map: the server tick advances it, a
 * block break triggers the reveal, and logout or any failure discards the scene's entities.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.FakePlayerMinerEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.SignTextWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.helpers.MessageFormatter;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StripMiningTrapController {
    /**
     * The mod ids are used both for ModList load checks and as namespaces of the roadblock entity
     * ids below.
     */
    private static final String CAVE_DWELLER_MODID = "cave_dweller";
    private static final String ANOMALY_MODID = "anomaly_rephased";
    private static final ResourceLocation CAVE_DWELLER_ID = new ResourceLocation(CAVE_DWELLER_MODID, "cave_dweller");
    private static final ResourceLocation A_HAPPY_ID = new ResourceLocation(ANOMALY_MODID, "a_happy");
    /**
     * The deep void dimension may not exist on a given server; debugStatus reports whether it
     * does, and finish falls back to the End when it is absent.
     */
    private static final ResourceKey<Level> DEEP_VOID_DIM =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_deep_void", "deep_void"));

    /**
     * A player whose Y is above 40 is rejected as TOO_HIGH, so the trap only arms deep
     * underground.
     */
    private static final int MAX_Y = 40;
    /**
     * 20*60*40 = 48000 ticks, which is 40 minutes of game time at 20 ticks per second; the check
     * is skipped for debug starts.
     */
    private static final int MIN_WORLD_AGE_TICKS = 20 * 60 * 40;
    /**
     * 20*60*60*3 = 216000 ticks, which is three hours; the value is stored as an absolute
     * game-time deadline per player and is not written for debug starts.
     */
    private static final int LOCAL_COOLDOWN_TICKS = 20 * 60 * 60 * 3;
    /**
     * 1800 ticks, or 90 seconds, measured from the reveal, because reveal resets scene.ticks to 0.
     */
    private static final int MAX_SCENE_TICKS = 20 * 90;
    /**
     * 1500 ticks, or 75 seconds, measured from arming, because reanchoring copies ticks forward
     * instead of resetting them.
     */
    private static final int PRE_REVEAL_TIMEOUT_TICKS = 20 * 75;
    /**
     * The reveal wall stands 1 block ahead of the origin along forward, directly in front of where
     * the player stood.
     */
    private static final int REVEAL_WALL_DISTANCE = 1;
    /**
     * The prompt sign waits at least 20 ticks (one second) after arming, and it also needs the
     * scene to be spotted and prepared.
     */
    private static final int PROMPT_SIGN_MIN_TICK = 20;
    /**
     * The chamber covers the rows d = 2 through 6 ahead of the origin (CHAMBER_START to
     * CHAMBER_START + CHAMBER_DEPTH - 1), which leaves d = 1 for the reveal wall.
     */
    private static final int CHAMBER_START = 2;
    /**
     * Also used as the distance from the origin to chamberCenter; Scene.origin() relies on this to
     * recover the origin, so changing it moves both.
     */
    private static final int CHAMBER_DEPTH = 5;
    /**
     * Side walls and the mutation scan always use 3 rows, while carving uses the measured
     * tunnelHeight of 2 or 3.
     */
    private static final int CHAMBER_HEIGHT = 3;
    /**
     * Caps each side of the measured tunnel, so the tunnel is at most 2 + 2 + 1 = 5 blocks wide.
     */
    private static final int MAX_TUNNEL_HALF_WIDTH = 2;
    /**
     * The fake miner appears 7 blocks out on the fake side of its anchor, and the lane it digs
     * runs back from distance 6.
     */
    private static final int FAKE_MINER_DISTANCE = 7;
    /**
     * fakeMiningBlockTicks rises once per tick, plays a hit every 4, and breaks at 8, so each
     * block takes 8 ticks and each one-block advance takes 16.
     */
    private static final int FAKE_MINING_BLOCK_TICKS = 8;
    private static final int ESCAPE_LENGTH = 18;
    private static final int ESCAPE_HEIGHT = 3;
    /**
     * Both ticks count from the reveal: fake mining runs from tick 55 through tick 145 inclusive,
     * and the escape opens at 145.
     */
    private static final int FAKE_MINING_START_TICK = 55;
    private static final int ESCAPE_OPEN_TICK = 145;
    /**
     * Alex spawns between 4 and 24 blocks behind the player, on the furthest contiguous tunnel
     * block within that range.
     */
    private static final int ALEX_SPAWN_MIN = 4;
    private static final int ALEX_SPAWN_MAX = 24;
    /**
     * 0.028 blocks per tick is 0.56 blocks per second, so a 5-block walk back to the origin takes
     * about 179 ticks, roughly 9 seconds.
     */
    private static final double ALEX_STEP_PER_TICK = 0.028;
    /**
     * Alex stops once within 3.2 blocks of the player, and after clearing the tunnel it also stops
     * 3.2 blocks short of its target.
     */
    private static final double ALEX_MIN_TARGET_DISTANCE = 3.2;
    /**
     * A footstep plays each time Alex's accumulated movement passes 0.85 blocks, which is about
     * every 31 ticks at full speed.
     */
    private static final double ALEX_STEP_SOUND_DISTANCE = 0.85;
    /**
     * A survival player in the same dimension within 8 blocks becomes the companion; it is only
     * recorded and never blocks a start.
     */
    private static final double COMPANION_RADIUS = 8.0;
    /**
     * Any live, non-spectator player in the same dimension at a distance d with 10 < d <= 42
     * blocks prevents the start as an outside witness; nearer players are allowed.
     */
    private static final double DOMAIN_RADIUS = 42.0;
    private static final double DOMAIN_COMPANION_RADIUS = 10.0;
    /**
     * Persistent-data key written onto the destination sign so that later arrivals recognise it
     * and neither clear nor replace it.
     */
    private static final String DESTINATION_SIGN_MARKER = "alexhorror_strip_mining_destination_sign";

    /**
     * One scene per player UUID; findPlan refuses ALREADY_ACTIVE while an entry exists, even in
     * debug mode. Entries leave through the tick iterator, reveal failure, or logout.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();
    /**
     * Holds the absolute game time until which non-debug starts are refused for each player.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    private StripMiningTrapController() {
    }

    /**
     * Runs the full non-debug plan check without tracing and without spawning or changing blocks,
     * so it answers whether forceTrigger would pass the planning gates right now.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return findPlan(player, false, false).success();
    }

    /**
     * Debug starts skip the world age, mining and cooldown gates and record no cooldown; the solo
     * flag is passed down to findPlan.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return start(player, false, false);
    }

    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        return start(player, true, false);
    }

    public static ControllerResult forceTriggerDebugSolo(ServerPlayer player) {
        return start(player, true, true);
    }

    /**
     * One-line diagnostic showing map sizes, whether each optional mod is loaded, and whether the
     * deep void level resolves; a null server reports deepVoidLoaded=false.
     */
    public static String debugStatus(MinecraftServer server) {
        return "[StripMiningTrap]"
                + " active=" + ACTIVE.size()
                + " cooldowns=" + COOLDOWN_UNTIL.size()
                + " caveDwellerLoaded=" + net.minecraftforge.fml.ModList.get().isLoaded(CAVE_DWELLER_MODID)
                + " anomalyLoaded=" + net.minecraftforge.fml.ModList.get().isLoaded(ANOMALY_MODID)
                + " deepVoidLoaded=" + (server != null && server.m_129880_(DEEP_VOID_DIM) != null);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each scene advances once per server tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // With no scenes active, the handler returns before doing any player lookup.
        if (server == null || ACTIVE.isEmpty()) return;

        // An explicit iterator is needed because the loop both removes entries and replaces scenes
        // with setValue while walking the map.
        Iterator<Map.Entry<UUID, Scene>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Scene> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            ServerLevel level = server.m_129880_(scene.dimension);
            // A player who is offline or not alive, or a dimension that no longer resolves, ends
            // the scene at once and discards its entities.
            if (player == null || level == null || !player.m_6084_()) {
                cleanup(server, scene);
                it.remove();
                continue;
            }

            // Pre-reveal phase: Alex is waiting and the chamber is carved only after Alex has been
            // spotted.
            if (!scene.revealed) {
                scene.ticks++;
                // Once the player spots Alex, the scene is rebuilt around the player's current position.
                if (!scene.alexSpotted && isPlayerLookingAt(level, player, scene.alexId)) {
                    // The returned Scene is a new object that keeps alexId, ticks and the spotted
                    // flag but starts with fresh prompt-sign, sound and Alex-progress flags.
                    Scene reanchored = reanchorAtPlayer(level, player, scene);
                    if (reanchored == null) {
                        trace(player, "prepare_failed",
                                "reason=POST_SPOT_REANCHOR_FAILED oldOrigin={} playerPos={}",
                                scene.origin(), player.m_20183_());
                        cleanup(server, scene);
                        it.remove();
                        continue;
                    }
                    // Both the local variable and the map entry must point at the new scene;
                    // otherwise later ticks and onBlockBreak would still see the old geometry.
                    scene = reanchored;
                    entry.setValue(scene);
                    // This is the first moment world blocks change; prepareChamber re-runs the
                    // mutation safety scan before carving anything.
                    if (!prepareChamber(level, scene)) {
                        trace(player, "prepare_failed",
                                "reason=POST_SPOT_PREPARE_FAILED chamber={} escapeStart={}",
                                scene.chamberCenter, scene.escapeStart);
                        cleanup(server, scene);
                        it.remove();
                        continue;
                    }
                    // prepared gates both the reveal on block break and the prompt sign, so the
                    // wall cannot be broken through early.
                    scene.prepared = true;
                    trace(player, "alex_spotted_scene_prepared",
                            "alexId={} revealWall={} width={}",
                            scene.alexId, scene.revealWallBase(), scene.tunnelWidth());
                }
                // tickAlex runs every pre-reveal tick; before spotting it only turns Alex to face
                // the player.
                tickAlex(level, player, scene);
                maybePlacePromptSign(level, player, scene);
                // The timeout counts from arming, so a scene that takes 70 seconds to be spotted
                // has only about 5 seconds left before it ends.
                if (scene.ticks > PRE_REVEAL_TIMEOUT_TICKS) {
                    trace(player, "pre_reveal_timeout", "origin={} chamber={} revealWall={}",
                            scene.origin(), scene.chamberCenter, scene.revealWallBase());
                    cleanup(server, scene);
                    it.remove();
                }
                continue;
            }

            // Post-reveal phase: ticks restarted at 0 inside reveal, so the 55 and 145 thresholds
            // are measured from the breakthrough.
            scene.ticks++;
            tickAlex(level, player, scene);
            tickCaveDwellerSpottedCue(level, player, scene);
            tickFakeMining(level, scene);
            // openEscapePath sets escapeOpened itself, so the corridor is built only once.
            if (scene.ticks >= ESCAPE_OPEN_TICK && !scene.escapeOpened) {
                openEscapePath(level, scene);
            }
            // Reaching the corridor's end only counts after the escape has opened; finish runs
            // cleanup itself, so only the map entry needs removing here.
            if (scene.escapeOpened && isPlayerAtEscapeEnd(player, scene)) {
                finish(server, player, scene);
                it.remove();
                continue;
            }
            // Post-reveal scenes that have not been completed within 1800 ticks are discarded.
            if (scene.ticks > MAX_SCENE_TICKS) {
                cleanup(server, scene);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only server players in a server level can trigger a reveal.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        Scene scene = ACTIVE.get(player.m_20148_());
        // Breaks are ignored once the scene is revealed, and also for players with no scene.
        if (scene == null || scene.revealed) return;
        if (!level.m_46472_().equals(scene.dimension)) return;

        BlockPos broken = event.getPos();
        // Every break made while armed is traced, but only a break inside the reveal wall grid of
        // a prepared scene triggers the reveal; the event is never cancelled, so the block still
        // breaks normally.
        boolean revealBlock = isRevealWallBlock(scene, broken);
        trace(player, "block_break_while_armed",
                "pos={} revealBlock={} revealWall={} chamber={}",
                broken, revealBlock, scene.revealWallBase(), scene.chamberCenter);
        if (revealBlock && scene.prepared) {
            reveal(level, player, scene);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Scene scene = ACTIVE.remove(player.m_20148_());
        if (scene != null && player.m_20194_() != null) {
            cleanup(player.m_20194_(), scene);
        }
    }

    /**
     * Plans with tracing on, spawns Alex, and only then registers the scene and the cooldown, so a
     * failed Alex spawn leaves no scene and uses up no cooldown.
     */
    private static ControllerResult start(ServerPlayer player, boolean debug, boolean allowSoloCompanionBypass) {
        ScanResult scan = findPlan(player, debug, true, allowSoloCompanionBypass);
        if (!scan.success()) return ControllerResult.failure(scan.reason());

        Scene scene = scan.scene();
        ServerLevel level = player.m_284548_();
        trace(player, "prepare_start",
                "debug={} roadblock={} origin={} revealWall={} chamber={} escapeStart={} fakeSide={} escapeSide={} alexSpawn={}",
                debug, scene.roadblockType, scene.origin(), scene.revealWallBase(), scene.chamberCenter,
                scene.escapeStart, scene.fakeDir, scene.escapeDir, scene.alexSpawn);

        AlexEntity alex = spawnAlex(level, player, scene);
        if (alex == null) {
            trace(player, "prepare_failed", "reason=ALEX_SPAWN_FAILED alexSpawn={}", scene.alexSpawn);
            return ControllerResult.failure("ALEX_SPAWN_FAILED");
        }
        scene.alexId = alex.m_20148_();
        // A sound is played at the player's position the moment the trap arms.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11689_.m_203334_(), SoundSource.AMBIENT, 1.0F, 0.85F);

        ACTIVE.put(player.m_20148_(), scene);
        // The cooldown begins when the scene is armed, so a scene that later times out or fails
        // still consumes the three hours.
        if (!debug) COOLDOWN_UNTIL.put(player.m_20148_(), level.m_46467_() + LOCAL_COOLDOWN_TICKS);
        trace(player, "armed_alex_spawned_waiting_for_turn_forward",
                "companion={} roadblock={} alexId={} revealWall={} chamber={} firstFaceBlocksIntact={}",
                scene.companionId, scene.roadblockType, scene.alexId,
                scene.revealWallBase(), scene.chamberCenter, revealWallState(level, scene));
        return ControllerResult.success();
    }

    private static ScanResult findPlan(ServerPlayer player, boolean debug, boolean traceFailures) {
        return findPlan(player, debug, traceFailures, false);
    }

    /**
     * Applies cheap gates in a fixed order (level, dimension, player state, height, world age,
     * mining, active scene, cooldown), then the mod and witness checks, then the block geometry,
     * and returns the first failure's reason; the returned Scene has no entities yet.
     */
    private static ScanResult findPlan(ServerPlayer player, boolean debug, boolean traceFailures, boolean allowSoloCompanionBypass) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return reject(player, traceFailures, "NOT_SERVER_LEVEL", "playerOrLevelInvalid");
        }
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return reject(player, traceFailures, "NOT_OVERWORLD", "dimension={}", level.m_46472_().m_135782_());
        }
        // The trace labels show these three checks as alive, spectator and creative; any one of
        // them failing rejects the player as INVALID_PLAYER.
        if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
            return reject(player, traceFailures, "INVALID_PLAYER",
                    "alive={} spectator={} creative={}", player.m_6084_(), player.m_5833_(), player.m_7500_());
        }
        if (player.m_20186_() > MAX_Y) {
            return reject(player, traceFailures, "TOO_HIGH", "y={} maxY={}", fmt(player.m_20186_()), MAX_Y);
        }
        if (!debug && level.m_46467_() < MIN_WORLD_AGE_TICKS) {
            return reject(player, traceFailures, "WORLD_TOO_YOUNG", "gameTime={} min={}", level.m_46467_(), MIN_WORLD_AGE_TICKS);
        }
        // Whether the player counts as mining is decided by EventDirector.
        if (!debug && !EventDirector.isMining(player)) {
            return reject(player, traceFailures, "NOT_MINING", "debug={} mining=false", debug);
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return reject(player, traceFailures, "ALREADY_ACTIVE", "activeScenes={}", ACTIVE.size());
        }
        Long cooldown = COOLDOWN_UNTIL.get(player.m_20148_());
        // A missing entry, or a deadline already reached, lets the start proceed.
        if (!debug && cooldown != null && level.m_46467_() < cooldown) {
            return reject(player, traceFailures, "COOLDOWN", "remainingTicks={}", cooldown - level.m_46467_());
        }

        // Cave Dweller is preferred whenever its mod and entity type are both present; A Happy is
        // used only otherwise.
        RoadblockType roadblock = pickRoadblockType();
        if (roadblock == null) {
            return reject(player, traceFailures, "NO_ROADBLOCK_MOD",
                    "caveDwellerLoaded={} anomalyLoaded={} caveDwellerEntity={} aHappyEntity={}",
                    net.minecraftforge.fml.ModList.get().isLoaded(CAVE_DWELLER_MODID),
                    net.minecraftforge.fml.ModList.get().isLoaded(ANOMALY_MODID),
                    ForgeRegistries.ENTITY_TYPES.getValue(CAVE_DWELLER_ID) != null,
                    ForgeRegistries.ENTITY_TYPES.getValue(A_HAPPY_ID) != null);
        }

        // The companion result is only carried into the Scene and the trace, while the outside
        // witness check can veto the start.
        CompanionScan companionScan = findCompanionInDomain(player);
        OutsideWitnessScan outsideWitnessScan = findOutsideDomainWitness(player);
        if (outsideWitnessScan.blocked()) {
            return reject(player, traceFailures, "PLAYER_OUTSIDE_EVENT_DOMAIN",
                    "domainRadius={} companionDomainRadius={} witness={}",
                    DOMAIN_RADIUS, DOMAIN_COMPANION_RADIUS, outsideWitnessScan.details());
        }
        // Picks the tunnel direction and Alex's spawn together; the failure reason is either
        // NOT_STRIP_MINE_TUNNEL or NO_ALEX_SPAWN.
        DirectionSearch directionSearch = findTrapDirection(level, player);
        if (directionSearch.plan() == null) {
            return reject(player, traceFailures, directionSearch.reason(), "details={}", directionSearch.details());
        }
        Direction forward = directionSearch.plan().forward();
        StripMineScan tunnelScan = directionSearch.plan().tunnelScan();
        BlockPos alexSpawn = directionSearch.plan().alexSpawn();
        TunnelShape tunnelShape = measureTunnelShape(level, player.m_20183_(), forward);
        // The fake miner's side is chosen at random between the two sides of forward, and the
        // escape always opens on the other side.
        Direction fakeDir = level.f_46441_.m_188499_() ? forward.m_122428_() : forward.m_122427_();
        Direction escapeDir = fakeDir.m_122424_();

        int floorY = player.m_20183_().m_123342_();
        BlockPos chamberCenter = player.m_20183_().m_5484_(forward, CHAMBER_DEPTH);
        // The escape starts one block beyond the tunnel's extent on the escape side. Example:
        // leftExtent 1 with the escape on the left gives an offset of 2, so the corridor begins
        // just outside the left wall.
        int escapeOffset = escapeDir == forward.m_122428_()
                ? tunnelShape.leftExtent() + 1
                : tunnelShape.rightExtent() + 1;
        // The escape entrance also sits 2 blocks behind the origin, on the player's side of the
        // tunnel rather than the chamber's.
        BlockPos escapeStart = player.m_20183_().m_5484_(forward.m_122424_(), 2).m_5484_(escapeDir, escapeOffset);
        Scene scene = new Scene(player.m_20148_(), companionScan.companionId(), level.m_46472_(), roadblock,
                forward, fakeDir, escapeDir, floorY, chamberCenter.m_7949_(), escapeStart.m_7949_(),
                alexSpawn.m_7949_(), tunnelShape.leftExtent(), tunnelShape.rightExtent(), tunnelShape.height());

        // Every block of the reveal wall grid must pass the mutation rules, or staging it later
        // could touch fluids, block entities or protected blocks.
        if (!canStageRevealWall(level, scene)) {
            return reject(player, traceFailures, "NO_REVEAL_WALL",
                    "revealWall={} state={}", scene.revealWallBase(), revealWallState(level, scene));
        }
        // Checks every block that carving, sealing, staging or the escape could change; the
        // failing position and how many were scanned go into the reject trace.
        MutationScan mutationScan = scanMutationSafety(level, scene);
        if (!mutationScan.safe()) {
            return reject(player, traceFailures, "UNSAFE_TRAP_VOLUME",
                    "pos={} reason={} scanned={}", mutationScan.failedPos(), mutationScan.reason(), mutationScan.scanned());
        }
        // A successful dry run from canTrigger stays silent; only real starts trace plan_ok.
        if (traceFailures) {
            trace(player, "plan_ok",
                    "debug={} companion={} roadblock={} forward={} chamber={} revealWall={} escapeStart={} alexSpawn={} tunnelSamples={} tunnelTight={}",
                    debug, companionScan.companionId(), roadblock, forward, chamberCenter, scene.revealWallBase(), escapeStart,
                    alexSpawn, tunnelScan.samples(), tunnelScan.tight());
        }
        return ScanResult.success(scene);
    }

    /**
     * Rebuilds the plan at the player's current block while keeping forward, the side choices, the
     * roadblock type and alexSpawn, and re-runs the tunnel, wall and safety checks there. Returns
     * null on any failure, which ends the scene.
     */
    private static Scene reanchorAtPlayer(ServerLevel level, ServerPlayer player, Scene original) {
        BlockPos origin = player.m_20183_().m_7949_();
        // The new origin must still look like a strip-mine tunnel along the original forward; no
        // fresh Alex spawn is searched for.
        StripMineScan tunnelScan = scanStripMine(level, origin, original.forward);
        if (!tunnelScan.valid()) {
            trace(player, "reanchor_rejected",
                    "reason=NOT_STRIP_MINE_TUNNEL oldOrigin={} newOrigin={} details={}",
                    original.origin(), origin, tunnelScan.details());
            return null;
        }

        TunnelShape tunnelShape = measureTunnelShape(level, origin, original.forward);
        BlockPos chamberCenter = origin.m_5484_(original.forward, CHAMBER_DEPTH);
        int escapeOffset = original.escapeDir == original.forward.m_122428_()
                ? tunnelShape.leftExtent() + 1
                : tunnelShape.rightExtent() + 1;
        BlockPos escapeStart = origin.m_5484_(original.forward.m_122424_(), 2).m_5484_(original.escapeDir, escapeOffset);
        Scene reanchored = new Scene(original.playerId, original.companionId, original.dimension,
                original.roadblockType, original.forward, original.fakeDir, original.escapeDir,
                origin.m_123342_(), chamberCenter, escapeStart, original.alexSpawn,
                tunnelShape.leftExtent(), tunnelShape.rightExtent(), tunnelShape.height());
        reanchored.alexId = original.alexId;
        reanchored.ticks = original.ticks;
        reanchored.alexSpotted = true;

        if (!canStageRevealWall(level, reanchored)) {
            trace(player, "reanchor_rejected",
                    "reason=NO_REVEAL_WALL oldOrigin={} newOrigin={}",
                    original.origin(), origin);
            return null;
        }
        MutationScan mutationScan = scanMutationSafety(level, reanchored);
        if (!mutationScan.safe()) {
            trace(player, "reanchor_rejected",
                    "reason=UNSAFE_TRAP_VOLUME oldOrigin={} newOrigin={} pos={} detail={}",
                    original.origin(), origin, mutationScan.failedPos(), mutationScan.reason());
            return null;
        }
        // A player standing inside any block the scene is about to carve or fill prevents the
        // reanchor, and this includes the triggering player.
        ServerPlayer blockingPlayer = findPlayerInMutationVolume(level, reanchored);
        if (blockingPlayer != null) {
            trace(player, "reanchor_rejected",
                    "reason=PLAYER_IN_MUTATION_VOLUME oldOrigin={} newOrigin={} blockingPlayer={} blockingPos={}",
                    original.origin(), origin, blockingPlayer.m_6302_(), blockingPlayer.m_20183_());
            return null;
        }

        trace(player, "scene_reanchored",
                "oldOrigin={} newOrigin={} revealWall={} chamber={} escapeStart={} width={}",
                original.origin(), origin, reanchored.revealWallBase(), chamberCenter,
                escapeStart, reanchored.tunnelWidth());
        return reanchored;
    }

    /**
     * Returns the first live, non-spectator player in the level whose bounding box intersects the
     * unit box of any planned position. This is players times positions, and a 1-wide, 2-high
     * tunnel already gives 242 positions.
     */
    private static ServerPlayer findPlayerInMutationVolume(ServerLevel level, Scene scene) {
        List<BlockPos> positions = plannedMutationPositions(scene);
        for (ServerPlayer candidate : level.m_6907_()) {
            if (!candidate.m_6084_() || candidate.m_5833_()) continue;
            AABB bounds = candidate.m_20191_();
            for (BlockPos pos : positions) {
                if (bounds.m_82381_(new AABB(pos))) return candidate;
            }
        }
        return null;
    }

    /**
     * Each option needs both its mod loaded and its entity id registered; null means neither
     * option is usable.
     */
    private static RoadblockType pickRoadblockType() {
        if (net.minecraftforge.fml.ModList.get().isLoaded(CAVE_DWELLER_MODID)
                && ForgeRegistries.ENTITY_TYPES.getValue(CAVE_DWELLER_ID) != null) {
            return RoadblockType.CAVE_DWELLER;
        }
        if (net.minecraftforge.fml.ModList.get().isLoaded(ANOMALY_MODID)
                && ForgeRegistries.ENTITY_TYPES.getValue(A_HAPPY_ID) != null) {
            return RoadblockType.A_HAPPY;
        }
        return null;
    }

    /**
     * Returns the first other survival player, in online-list order, who is in the same dimension
     * and within 8 blocks. The details string lists every player visited before the match, the
     * out-of-scope ones included.
     */
    private static CompanionScan findCompanionInDomain(ServerPlayer player) {
        StringBuilder details = new StringBuilder();
        int totalPlayers = player.f_8924_.m_6846_().m_11309_();
        int otherPlayers = 0;
        int sameDimensionSurvivalPlayers = 0;
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player) continue;
            otherPlayers++;
            // Distance is the square root of the squared distance, so it can be compared directly
            // with the 8-block radius.
            double distance = Math.sqrt(other.m_20280_(player));
            details.append(other.m_6302_())
                    .append("{dim=").append(other.m_9236_().m_46472_().m_135782_())
                    .append(",dist=").append(fmt(distance))
                    .append(",alive=").append(other.m_6084_())
                    .append(",spectator=").append(other.m_5833_())
                    .append(",creative=").append(other.m_7500_())
                    .append("};");
            if (!other.m_9236_().m_46472_().equals(player.m_9236_().m_46472_())) continue;
            // Creative players are never companions, although the witness scan below still counts
            // them.
            if (!other.m_6084_() || other.m_5833_() || other.m_7500_()) continue;
            sameDimensionSurvivalPlayers++;
            if (distance <= COMPANION_RADIUS) {
                return new CompanionScan(other.m_20148_(), companionDetails(totalPlayers, otherPlayers, sameDimensionSurvivalPlayers, details));
            }
        }
        return new CompanionScan(null, companionDetails(totalPlayers, otherPlayers, sameDimensionSurvivalPlayers, details));
    }

    private static String companionDetails(int totalPlayers, int otherPlayers, int sameDimensionSurvivalPlayers, StringBuilder candidates) {
        return "online=" + totalPlayers
                + " others=" + otherPlayers
                + " sameDimSurvival=" + sameDimensionSurvivalPlayers
                + " candidates=" + (candidates.length() == 0 ? "none" : candidates.toString());
    }

    /**
     * Looks for any same-dimension, live, non-spectator player in the ring 10 < d <= 42 blocks.
     * Squared distances are compared with 100 and 1764, so a player at exactly 10 blocks passes
     * and one at exactly 42 blocks blocks the start.
     */
    private static OutsideWitnessScan findOutsideDomainWitness(ServerPlayer player) {
        StringBuilder details = new StringBuilder();
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player) continue;
            if (!other.m_9236_().m_46472_().equals(player.m_9236_().m_46472_())) continue;
            if (!other.m_6084_() || other.m_5833_()) continue;
            double distanceSqr = other.m_20280_(player);
            if (distanceSqr <= (DOMAIN_RADIUS * DOMAIN_RADIUS)
                    && distanceSqr > (DOMAIN_COMPANION_RADIUS * DOMAIN_COMPANION_RADIUS)) {
                details.append(other.m_6302_()).append("{dist=").append(fmt(Math.sqrt(distanceSqr))).append("};");
                return new OutsideWitnessScan(true, details.toString());
            }
        }
        return new OutsideWitnessScan(false, "none");
    }

    private static boolean isStripMineLike(ServerLevel level, BlockPos origin, Direction forward) {
        return scanStripMine(level, origin, forward).valid();
    }

    /**
     * Tries the facing direction first, then its opposite, then the two sides. The first direction
     * whose tunnel scan is valid and that has a usable Alex spawn wins, and every attempt is
     * appended to the details.
     */
    private static DirectionSearch findTrapDirection(ServerLevel level, ServerPlayer player) {
        Direction preferred = player.m_6350_();
        // When the facing's axis passes this test, NORTH is used as the preferred direction
        // instead.
        if (preferred.m_122434_().m_122478_()) preferred = Direction.NORTH;
        Direction[] candidates = {
                preferred,
                preferred.m_122424_(),
                preferred.m_122428_(),
                preferred.m_122427_()
        };
        boolean sawValidTunnel = false;
        StringBuilder details = new StringBuilder();
        for (Direction forward : candidates) {
            StripMineScan tunnelScan = scanStripMine(level, player.m_20183_(), forward);
            details.append(forward)
                    .append("{samples=").append(tunnelScan.samples())
                    .append(",tight=").append(tunnelScan.tight());
            if (!tunnelScan.valid()) {
                details.append(",validTunnel=false};");
                continue;
            }
            sawValidTunnel = true;
            BlockPos alexSpawn = findAlexSpawn(level, player, forward);
            details.append(",validTunnel=true,alexSpawn=").append(alexSpawn).append("};");
            if (alexSpawn != null) return new DirectionSearch(new DirectionPlan(forward, tunnelScan, alexSpawn), "OK", details.toString());
        }
        // Reporting NO_ALEX_SPAWN rather than NOT_STRIP_MINE_TUNNEL shows that a tunnel was found
        // but had no room behind the player.
        return new DirectionSearch(null, sawValidTunnel ? "NO_ALEX_SPAWN" : "NOT_STRIP_MINE_TUNNEL", details.toString());
    }

    /**
     * Samples the 8 positions d = -3..4 along forward through the origin. A sample is tight when
     * the 2-high body is open, at least one side column is mostly solid, and a block 3 or 4 above
     * is solid. Unloaded positions are skipped and not counted. Example: 8 loaded with 3 tight is
     * valid; 3 loaded all tight is not, since at least 4 samples are needed.
     */
    private static StripMineScan scanStripMine(ServerLevel level, BlockPos origin, Direction forward) {
        Direction left = forward.m_122428_();
        Direction right = forward.m_122427_();
        int samples = 0;
        int tight = 0;
        StringBuilder details = new StringBuilder();
        for (int d = -3; d <= 4; d++) {
            BlockPos pos = origin.m_5484_(forward, d);
            if (!level.m_46749_(pos)) {
                details.append("d=").append(d).append(":unloaded;");
                continue;
            }
            samples++;
            boolean bodyOpen = isOpen(level, pos) && isOpen(level, pos.m_7494_());
            boolean sideBounded = isMostlyBoundary(level, pos.m_121945_(left)) || isMostlyBoundary(level, pos.m_121945_(right));
            // The ceiling test reads the blocks 3 and 4 above the floor position, which allows for
            // both 2-high and 3-high tunnels.
            boolean ceilingNearby = isOpen(level, pos.m_6630_(3)) == false || isOpen(level, pos.m_6630_(4)) == false;
            if (bodyOpen && sideBounded && ceilingNearby) tight++;
            details.append("d=").append(d)
                    .append("{body=").append(bodyOpen)
                    .append(",side=").append(sideBounded)
                    .append(",ceil=").append(ceilingNearby)
                    .append("};");
        }
        boolean valid = samples >= 4 && tight >= 3;
        return new StripMineScan(valid, samples, tight, details.toString());
    }

    /**
     * A column counts as boundary when at least 2 of its 3 blocks, from pos upward, are not open.
     * Unloaded blocks count as solid here because isOpen returns false for them.
     */
    private static boolean isMostlyBoundary(ServerLevel level, BlockPos pos) {
        int solid = 0;
        for (int dy = 0; dy <= 2; dy++) {
            if (!isOpen(level, pos.m_6630_(dy))) solid++;
        }
        return solid >= 2;
    }

    /**
     * Walks outward from the origin on each side while the 2-high body stays open, stopping at 2.
     * Height is 3 when the block 2 above the origin is open, otherwise 2. Example: a plain 1x2
     * tunnel gives extents 0 and 0 and height 2.
     */
    private static TunnelShape measureTunnelShape(ServerLevel level, BlockPos origin, Direction forward) {
        Direction left = forward.m_122428_();
        int leftExtent = 0;
        int rightExtent = 0;
        while (leftExtent < MAX_TUNNEL_HALF_WIDTH && isBodyOpen(level, origin.m_5484_(left, leftExtent + 1))) leftExtent++;
        while (rightExtent < MAX_TUNNEL_HALF_WIDTH && isBodyOpen(level, origin.m_5484_(left.m_122424_(), rightExtent + 1))) rightExtent++;
        int height = isOpen(level, origin.m_6630_(2)) ? 3 : 2;
        return new TunnelShape(leftExtent, rightExtent, height);
    }

    /**
     * Walks backward 1..24 blocks and stops at the first non-tunnel position, keeping the furthest
     * position at distance 4 or more. Example: tunnel continuous for 10 blocks and blocked at 11
     * gives distance 10; a break at 3 gives null.
     */
    private static BlockPos findAlexSpawn(ServerLevel level, ServerPlayer player, Direction forward) {
        BlockPos furthestTunnelPos = null;
        for (int distance = 1; distance <= ALEX_SPAWN_MAX; distance++) {
            BlockPos candidate = player.m_20183_().m_5484_(forward.m_122424_(), distance);
            if (!isContiguousStripMine(level, candidate, forward)) break;
            if (distance >= ALEX_SPAWN_MIN) furthestTunnelPos = candidate.m_7949_();
        }
        return furthestTunnelPos;
    }

    /**
     * A position qualifies when it is loaded, has an open 2-high body and a solid floor, has a
     * mostly-solid column within 3 blocks on both sides, and has a solid block 2 or 3 above the
     * floor.
     */
    private static boolean isContiguousStripMine(ServerLevel level, BlockPos pos, Direction forward) {
        if (!level.m_46749_(pos) || !isBodyOpen(level, pos) || !hasFloor(level, pos.m_7495_())) return false;
        Direction left = forward.m_122428_();
        return hasTunnelBoundary(level, pos, left) && hasTunnelBoundary(level, pos, left.m_122424_()) && (!isOpen(level, pos.m_6630_(2)) || !isOpen(level, pos.m_6630_(3)));
    }

    private static boolean hasTunnelBoundary(ServerLevel level, BlockPos pos, Direction side) {
        for (int offset = 1; offset <= 3; offset++) {
            if (isMostlyBoundary(level, pos.m_5484_(side, offset))) return true;
        }
        return false;
    }

    private static boolean canPrepare(ServerLevel level, Scene scene) {
        return scanMutationSafety(level, scene).safe();
    }

    /**
     * Stops at the first unloaded or unsafe position; scanned counts up to and including the one
     * that failed.
     */
    private static MutationScan scanMutationSafety(ServerLevel level, Scene scene) {
        int scanned = 0;
        for (BlockPos pos : plannedMutationPositions(scene)) {
            scanned++;
            if (!level.m_46749_(pos)) return new MutationScan(false, pos, "UNLOADED", scanned);
            String reason = unsafeMutationReason(level, pos);
            if (reason != null) return new MutationScan(false, pos, reason, scanned);
        }
        return new MutationScan(true, null, "OK", scanned);
    }

    /**
     * The safety scan is repeated right before mutating, because blocks may have changed since
     * planning. Carving runs first, then side sealing, then the reveal wall at d = 1, which hides
     * the carved rows d = 2..6 from the player.
     */
    private static boolean prepareChamber(ServerLevel level, Scene scene) {
        if (!canPrepare(level, scene)) return false;
        carveChamber(level, scene);
        sealChamber(level, scene);
        stageRevealWall(level, scene);
        return true;
    }

    /**
     * Called from the block-break handler. If the roadblock cannot be spawned, the scene ends here
     * and is removed from ACTIVE outside the tick iterator.
     */
    private static void reveal(ServerLevel level, ServerPlayer player, Scene scene) {
        trace(player, "reveal_start",
                "breakthrough={} chamber={} roadblock={} alexId={}",
                scene.revealWallBase(), scene.chamberCenter, scene.roadblockType, scene.alexId);
        Entity roadblock = spawnRoadblock(level, player, scene);
        if (roadblock == null) {
            trace(player, "reveal_failed", "reason=ROADBLOCK_SPAWN_FAILED roadblock={}", scene.roadblockType);
            cleanup(player.m_20194_(), scene);
            ACTIVE.remove(player.m_20148_());
            return;
        }
        scene.roadblockId = roadblock.m_20148_();
        scene.revealed = true;
        // Resetting ticks makes the post-reveal timeline (55, 145, 1800) count from the
        // breakthrough.
        scene.ticks = 0;
        trace(player, "revealed",
                "roadblockId={} roadblockPos={} alexId={} promptSignPlaced={} fakeMiningStartsAt={} escapeOpensAt={}",
                scene.roadblockId, roadblock.m_20183_(), scene.alexId, scene.promptSignPlaced,
                FAKE_MINING_START_TICK, ESCAPE_OPEN_TICK);
    }

    /**
     * For each chamber row, each column across the measured width gets a floor if the block below
     * is open, and is then cleared to air up to tunnelHeight.
     */
    private static void carveChamber(ServerLevel level, Scene scene) {
        Direction left = scene.forward.m_122428_();
        for (int d = CHAMBER_START; d < CHAMBER_START + CHAMBER_DEPTH; d++) {
            BlockPos center = scene.origin().m_5484_(scene.forward, d);
            for (int w = -scene.rightExtent; w <= scene.leftExtent; w++) {
                BlockPos column = center.m_5484_(left, w);
                ensureFloor(level, column.m_7495_());
                for (int h = 0; h < scene.tunnelHeight; h++) {
                    setAir(level, column.m_6630_(h));
                }
            }
        }
    }

    /**
     * Fills only the open blocks in the columns just beyond each side of the chamber, always 3
     * high, so existing solid walls stay as they are.
     */
    private static void sealChamber(ServerLevel level, Scene scene) {
        Direction left = scene.forward.m_122428_();
        for (int d = CHAMBER_START; d < CHAMBER_START + CHAMBER_DEPTH; d++) {
            BlockPos center = scene.origin().m_5484_(scene.forward, d);
            BlockPos[] walls = {
                    center.m_5484_(left, scene.leftExtent + 1),
                    center.m_5484_(left.m_122424_(), scene.rightExtent + 1)
            };
            for (BlockPos wall : walls) {
                for (int h = 0; h < CHAMBER_HEIGHT; h++) {
                    if (isOpen(level, wall.m_6630_(h))) level.m_7731_(wall.m_6630_(h), wallBlock(scene.floorY), 3);
                }
            }
        }
    }

    /**
     * Builds an 18-block corridor from escapeStart along escapeDir: a floor if missing, 3 blocks
     * of air, side walls filled where open, and a torch attempt at d = 1, 5, 9, 13 and 17, which
     * is at most 5 torches. The player is looked up only for tracing.
     */
    private static void openEscapePath(ServerLevel level, Scene scene) {
        ServerPlayer player = level.m_7654_() == null
                ? null
                : level.m_7654_().m_6846_().m_11259_(scene.playerId);
        if (player != null) {
            trace(player, "escape_open_start", "escapeStart={} escapeDir={} length={}",
                    scene.escapeStart, scene.escapeDir, ESCAPE_LENGTH);
        }
        int torchesPlaced = 0;
        for (int d = 0; d < ESCAPE_LENGTH; d++) {
            BlockPos center = scene.escapeStart.m_5484_(scene.escapeDir, d);
            ensureFloor(level, center.m_7495_());
            setAir(level, center);
            setAir(level, center.m_7494_());
            setAir(level, center.m_6630_(2));
            sealEscapeWalls(level, scene, center);
            // The torch is placed in the corridor's middle block, so up to five light points mark
            // the way toward the exit.
            if (d % 4 == 1 && placeRedstoneTorch(level, center, scene.escapeDir)) {
                torchesPlaced++;
            }
        }
        scene.escapeOpened = true;
        // The sound plays at the entrance as the corridor opens.
        level.m_5594_(null, scene.escapeStart, SoundEvents.f_12312_, SoundSource.BLOCKS, 1.1F, 0.65F);
        if (player != null) {
            trace(player, "escape_opened", "escapeEnd={} torchesPlaced={}",
                    scene.escapeStart.m_5484_(scene.escapeDir, ESCAPE_LENGTH - 1), torchesPlaced);
        }
    }

    /**
     * Side walls run 3 high on both sides of the corridor, with whatever block wallBlock picks for
     * the scene's floor height.
     */
    private static void sealEscapeWalls(ServerLevel level, Scene scene, BlockPos center) {
        Direction left = scene.escapeDir.m_122428_();
        for (Direction side : new Direction[]{left, left.m_122424_()}) {
            BlockPos wall = center.m_121945_(side);
            for (int h = 0; h < ESCAPE_HEIGHT; h++) {
                BlockPos pos = wall.m_6630_(h);
                if (isOpen(level, pos)) level.m_7731_(pos, wallBlock(scene.floorY), 3);
            }
        }
    }

    /**
     * Runs only for ticks 55..145. On its first call it prepares the lane and spawns the miner,
     * once, guarded by fakeMiningLogged. Any failure leaves fakeMinerId null, so the check after
     * setup stops every later call.
     */
    private static void tickFakeMining(ServerLevel level, Scene scene) {
        if (scene.ticks < FAKE_MINING_START_TICK || scene.ticks > ESCAPE_OPEN_TICK) return;
        ServerPlayer player = level.m_7654_() == null
                ? null
                : level.m_7654_().m_6846_().m_11259_(scene.playerId);
        if (!scene.fakeMiningLogged) {
            scene.fakeMiningLogged = true;
            // A lane that fails its safety check means no miner is spawned for the rest of the
            // scene.
            if (player == null || !prepareFakeMiningLane(level, player, scene)) {
                if (player != null) {
                    trace(player, "fake_miner_spawn_failed", "side={} reason=UNSAFE_DYNAMIC_LANE", scene.fakeDir);
                }
                return;
            }
            FakePlayerMinerEntity fakeMiner = spawnFakeMiner(level, player, scene);
            if (fakeMiner != null) {
                scene.fakeMinerId = fakeMiner.m_20148_();
                trace(player, "fake_miner_spawned", "id={} pos={} side={} anchor={} targetBlock={}",
                        scene.fakeMinerId, fakeMiner.m_20183_(), scene.fakeDir,
                        scene.fakeMiningAnchor, scene.fakeMiningTarget());
            } else {
                trace(player, "fake_miner_spawn_failed", "side={} targetBlock={}",
                        scene.fakeDir, scene.fakeMiningTarget());
            }
            trace(player, "fake_mining_started", "side={} block={}",
                    scene.fakeDir, scene.fakeMiningTarget());
        }
        // Mining ends when fakeMiningDistance drops below the wall distance, which means the lane
        // has been dug through to the tunnel's side.
        if (scene.fakeMinerId == null || scene.fakeMiningAnchor == null
                || scene.fakeMiningDistance < scene.fakeMiningWallDistance) return;

        scene.fakeMiningBlockTicks++;
        // Counts 4 and 8 each swing and play a hit sound. Count 8 also breaks the target block, so
        // a block falls every 8 ticks.
        if (scene.fakeMiningBlockTicks % 4 != 0) return;
        BlockPos pos = scene.fakeMiningTarget();
        swingFakeMiner(level, scene);
        BlockState state = level.m_8055_(pos);
        SoundType sound = state.getSoundType(level, pos, null);
        level.m_5594_(null, pos, sound.m_56778_(), SoundSource.BLOCKS, 0.9F, 0.75F);
        // An unsafe target is not broken and the counter is not reset, so the swing and hit sound
        // repeat every 4 ticks until the block becomes safe or the window closes.
        if (scene.fakeMiningBlockTicks >= FAKE_MINING_BLOCK_TICKS && isSafeToMutate(level, pos)) {
            setAir(level, pos);
            level.m_5594_(null, pos, sound.m_56775_(), SoundSource.BLOCKS, 1.0F, 0.8F);
            scene.fakeMiningBlockTicks = 0;
            // Lower block first, then upper; after both the miner steps one block closer.
            if (scene.fakeMiningUpperBlock) {
                moveFakeMinerForward(level, scene);
                scene.fakeMiningDistance--;
                scene.fakeMiningUpperBlock = false;
            } else {
                scene.fakeMiningUpperBlock = true;
            }
            if (player != null) {
                trace(player, "fake_mining_block_broken", "side={} block={} next={}",
                        scene.fakeDir, pos, scene.fakeMiningDistance < scene.fakeMiningWallDistance ? "complete" : scene.fakeMiningTarget());
            }
        }
    }

    /**
     * The anchor is the player's block at the moment mining starts, not the origin. Lane blocks at
     * distances wallDistance..6 and the 3-block spawn pocket at distance 7 are all checked before
     * anything changes. Then open lane blocks are filled, so there is something to dig, and the
     * pocket is cleared.
     */
    private static boolean prepareFakeMiningLane(ServerLevel level, ServerPlayer player, Scene scene) {
        scene.fakeMiningAnchor = player.m_20183_().m_7949_();
        // The wall distance is the first block past the tunnel's edge on the fake side; with a
        // fake-side extent of 1 the lane runs from distance 2 to 6.
        scene.fakeMiningWallDistance = scene.fakeSideExtent() + 1;
        scene.fakeMiningDistance = FAKE_MINER_DISTANCE - 1;

        for (int distance = scene.fakeMiningWallDistance; distance < FAKE_MINER_DISTANCE; distance++) {
            BlockPos lower = scene.fakeMiningAnchor.m_5484_(scene.fakeDir, distance);
            for (BlockPos pos : new BlockPos[]{lower, lower.m_7494_()}) {
                if (!isSafeToMutate(level, pos)) return false;
            }
        }
        BlockPos spawn = scene.fakeMinerPos();
        if (!isSafeToMutate(level, spawn) || !isSafeToMutate(level, spawn.m_7494_()) || !isSafeToMutate(level, spawn.m_7495_())) return false;

        BlockState wall = wallBlock(scene.floorY);
        for (int distance = scene.fakeMiningWallDistance; distance < FAKE_MINER_DISTANCE; distance++) {
            BlockPos lower = scene.fakeMiningAnchor.m_5484_(scene.fakeDir, distance);
            for (BlockPos pos : new BlockPos[]{lower, lower.m_7494_()}) {
                if (isOpen(level, pos)) level.m_7731_(pos, wall, 3);
            }
        }
        ensureFloor(level, spawn.m_7495_());
        setAir(level, spawn);
        setAir(level, spawn.m_7494_());
        return true;
    }

    /**
     * Only one placement attempt is made: promptSignAttempted is set before any check that can
     * fail. The attempt waits until the scene is spotted and prepared, at least 20 ticks old, and
     * the player is facing forward.
     */
    private static void maybePlacePromptSign(ServerLevel level, ServerPlayer player, Scene scene) {
        if (scene.promptSignPlaced || scene.promptSignAttempted || !scene.alexSpotted || !scene.prepared) return;
        if (scene.ticks < PROMPT_SIGN_MIN_TICK) return;
        if (!isPlayerFacingMiningDirection(player, scene.forward)) return;

        scene.promptSignAttempted = true;
        // The sign position works out to the block above the origin, at head height in front of
        // the reveal wall.
        BlockPos signPos = scene.promptSignPos();
        if (!isOpen(level, signPos)) {
            trace(player, "prompt_sign_failed", "reason=SIGN_SPACE_BLOCKED signPos={} state={}",
                    signPos, blockKey(level, signPos));
            return;
        }
        // The sign's facing is set to the opposite of forward, so it faces back toward the player
        // from the wall.
        BlockState signState = promptWallSignBlock(level).m_49966_()
                .m_61124_(WallSignBlock.f_58064_, scene.forward.m_122424_());
        if (!signState.m_60710_(level, signPos)) {
            trace(player, "prompt_sign_failed", "reason=CANNOT_SURVIVE signPos={} revealWall={}",
                    signPos, scene.revealWallBase());
            return;
        }

        level.m_7731_(signPos, signState, 3);
        // The text is only written when a sign block entity exists, and promptSignPlaced records
        // that the text was written.
        if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
            SignTextWriter.setLinesAndSync(level, signPos, signState, sign,
                    Component.m_237113_("Are you ready"),
                    Component.m_237113_("to find out"),
                    Component.m_237113_("what's ahead?"),
                    Component.m_237119_());
            scene.promptSignPlaced = true;
            trace(player, "prompt_sign_placed", "signPos={} signBlock={} revealWall={}",
                    signPos, blockKey(level, signPos), scene.revealWallBase());
        } else {
            trace(player, "prompt_sign_failed", "reason=NO_SIGN_BLOCK_ENTITY signPos={}", signPos);
        }
    }

    /**
     * Looks up the ecologics wall sign in the level's block registry. If it is missing, the
     * default becomes a block that is not a WallSignBlock, so the vanilla wall sign constant is
     * cast and used instead.
     */
    private static WallSignBlock promptWallSignBlock(ServerLevel level) {
        Registry<net.minecraft.world.level.block.Block> blockRegistry = level.m_9598_().m_175515_(Registries.f_256747_);
        net.minecraft.world.level.block.Block signBlock = blockRegistry.m_6612_(
                ResourceLocation.fromNamespaceAndPath("ecologics", "flowering_azalea_wall_sign")
        ).orElse(Blocks.f_50016_);
        return signBlock instanceof WallSignBlock wallSign ? wallSign : (WallSignBlock) Blocks.f_50158_;
    }

    /**
     * Spawns the roadblock one block past chamberCenter, at d = 6, the last carved row, turned
     * toward the player's eye position. Returns null if the type is unregistered, creation fails,
     * or the level rejects the entity.
     */
    private static Entity spawnRoadblock(ServerLevel level, ServerPlayer player, Scene scene) {
        ResourceLocation id = scene.roadblockType == RoadblockType.CAVE_DWELLER ? CAVE_DWELLER_ID : A_HAPPY_ID;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        if (entity == null) return null;
        BlockPos pos = scene.chamberCenter.m_5484_(scene.forward, 1);
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yawToward(Vec3.m_82539_(pos), player.m_146892_()), 0.0F);
        entity.m_20331_(true);
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        if (!level.m_7967_(entity)) return null;
        return entity;
    }

    /**
     * Creates a fake miner carrying the player's name, UUID and skin data and their equipment,
     * then re-clears its spawn pocket. It faces the origin's centre and carries a persistent
     * marker tag; null means creation or adding the entity failed.
     */
    private static FakePlayerMinerEntity spawnFakeMiner(ServerLevel level, ServerPlayer player, Scene scene) {
        FakePlayerMinerEntity fakeMiner = ModEntities.FAKE_PLAYER_MINER.get().m_20615_(level);
        if (fakeMiner == null) return null;
        PlayerDataStorage.PlayerData mimicData = PlayerDataStorage.PlayerData.fromPlayerSnapshot(player);
        fakeMiner.setPlayerData(
                mimicData.name,
                mimicData.uuid,
                mimicData.isSlim,
                mimicData.skinTextureValue,
                mimicData.skinTextureSignature
        );
        MimicEquipment.applyFromBestSource(fakeMiner, player, mimicData, true);
        BlockPos pos = scene.fakeMinerPos();
        ensureFloor(level, pos.m_7495_());
        setAir(level, pos);
        setAir(level, pos.m_7494_());
        fakeMiner.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yawToward(Vec3.m_82539_(pos), Vec3.m_82512_(scene.origin())), 0.0F);
        fakeMiner.m_21530_();
        fakeMiner.m_21557_(true);
        fakeMiner.m_20331_(true);
        fakeMiner.getPersistentData().m_128379_("alexhorror_strip_mining_trap_fake_miner", true);
        return level.m_7967_(fakeMiner) ? fakeMiner : null;
    }

    /**
     * Each swing also turns the miner toward the anchor, the block the player stood on when mining
     * began.
     */
    private static void swingFakeMiner(ServerLevel level, Scene scene) {
        if (scene.fakeMinerId == null) return;
        Entity entity = level.m_8791_(scene.fakeMinerId);
        if (entity instanceof FakePlayerMinerEntity fakeMiner) {
            fakeMiner.m_21011_(InteractionHand.MAIN_HAND, true);
            faceEntityAt(fakeMiner, Vec3.m_82512_(scene.fakeMiningAnchor));
        }
    }

    /**
     * Called before the caller decrements, so the miner moves onto the lane block whose two blocks
     * were just broken. Example: after both blocks at distance 6 break it moves to 6, and the next
     * target becomes distance 5.
     */
    private static void moveFakeMinerForward(ServerLevel level, Scene scene) {
        if (scene.fakeMinerId == null) return;
        Entity entity = level.m_8791_(scene.fakeMinerId);
        if (entity instanceof FakePlayerMinerEntity fakeMiner) {
            BlockPos next = scene.fakeMiningAnchor.m_5484_(scene.fakeDir, scene.fakeMiningDistance);
            float yaw = yawToward(Vec3.m_82539_(next), Vec3.m_82512_(scene.fakeMiningAnchor));
            fakeMiner.m_6021_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5);
            fakeMiner.m_146922_(yaw);
            fakeMiner.m_5616_(yaw);
            fakeMiner.m_5618_(yaw);
            ServerPlayer player = level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(scene.playerId);
            if (player != null) {
                trace(player, "fake_miner_advanced", "id={} pos={} targetAnchor={}",
                        scene.fakeMinerId, fakeMiner.m_20183_(), scene.fakeMiningAnchor);
            }
        }
    }

    /**
     * Places Alex on the planned spawn block facing the player's eyes. Two persistent tags are set
     * on it: one suppresses the laugh and one marks it as belonging to this trap. Returns null if
     * the entity cannot be created or added.
     */
    private static AlexEntity spawnAlex(ServerLevel level, ServerPlayer player, Scene scene) {
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return null;
        BlockPos pos = scene.alexSpawn;
        alex.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yawToward(Vec3.m_82539_(pos), player.m_146892_()), 0.0F);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.getPersistentData().m_128379_("alexhorror_strip_mining_trap", true);
        faceEntityAt(alex, player.m_146892_());
        return level.m_7967_(alex) ? alex : null;
    }

    /**
     * Flattens the look vector to the horizontal plane and requires a dot product of at least 0.72
     * with forward, a cone of about 44 degrees. Looking nearly straight up or down leaves almost
     * no horizontal part and counts as not facing.
     */
    private static boolean isPlayerFacingMiningDirection(ServerPlayer player, Direction forward) {
        Vec3 look = player.m_20252_(1.0F);
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (flatLook.m_82556_() < 1.0E-6) return false;
        return flatLook.m_82541_().m_82526_(directionVec(forward)) >= 0.72;
    }

    /**
     * Alex always turns to face the player. It only moves once spotted, and only while the player
     * is not currently looking at it and it is more than 3.2 blocks away. It walks back to the
     * origin first, then toward a point 12 blocks from the origin in the direction the player
     * faced when it got there.
     */
    private static void tickAlex(ServerLevel level, ServerPlayer player, Scene scene) {
        Entity entity = level.m_8791_(scene.alexId);
        if (!(entity instanceof AlexEntity alex)) return;
        faceEntityAt(alex, player.m_146892_());
        // Alex only creeps closer while unobserved.
        if (!scene.alexSpotted || isPlayerLookingAt(player, alex)) return;
        if (alex.m_20270_(player) <= ALEX_MIN_TARGET_DISTANCE) return;

        Vec3 current = alex.m_20182_();
        Vec3 tunnelEnd = Vec3.m_82539_(scene.origin());
        Vec3 target = scene.alexClearedTunnel
                ? Vec3.m_82539_(scene.origin().m_5484_(scene.alexPostTunnelDirection, 12))
                : tunnelEnd;
        // Alex counts as having cleared the tunnel when within 0.6 blocks of the origin, compared
        // as squared distance against 0.36; the post-tunnel direction is then fixed once.
        if (!scene.alexClearedTunnel && current.m_82557_(tunnelEnd) <= 0.6 * 0.6) {
            scene.alexClearedTunnel = true;
            scene.alexPostTunnelDirection = player.m_6350_();
            target = Vec3.m_82539_(scene.origin().m_5484_(scene.alexPostTunnelDirection, 12));
            trace(player, "alex_cleared_tunnel", "origin={} playerDirection={}",
                    scene.origin(), scene.alexPostTunnelDirection);
        }

        Vec3 toTarget = target.m_82546_(current);
        double distance = toTarget.m_82553_();
        // The stop distance is 0.25 blocks while heading to the origin and 3.2 after that.
        double stopDistance = scene.alexClearedTunnel ? ALEX_MIN_TARGET_DISTANCE : 0.25;
        if (distance <= stopDistance) return;
        // The step shrinks near the target so Alex stops exactly at the stop distance. Example:
        // 0.26 blocks from the origin gives a step of 0.01 instead of 0.028.
        double step = Math.min(ALEX_STEP_PER_TICK, distance - stopDistance);
        Vec3 next = current.m_82549_(toTarget.m_82541_().m_82490_(step));
        // A step that finds no standable block at its own height, one above, or one below leaves
        // Alex in place this tick, and no step sound credit is used.
        Vec3 standableNext = findAlexStep(level, next);
        if (standableNext != null) {
            alex.m_6034_(standableNext.f_82479_, standableNext.f_82480_, standableNext.f_82481_);
            // The approaching sound plays only on the first successful movement of the scene.
            if (!scene.approachingSoundPlayed) {
                scene.approachingSoundPlayed = true;
                level.m_5594_(null, alex.m_20183_(), ModSounds.STRIP_MINING_TRAP_APPROACHING.get(), SoundSource.AMBIENT, 2.0F, 1.0F);
                trace(player, "alex_approaching_sound", "alexId={} pos={}", scene.alexId, alex.m_20183_());
            }
            scene.alexStepSoundLeft -= step;
            if (scene.alexStepSoundLeft <= 0.0) {
                playAlexStepSound(level, alex);
                scene.alexStepSoundLeft = ALEX_STEP_SOUND_DISTANCE;
            }
        }
    }

    /**
     * Requires the look vector to lie within a cone of about 28 degrees of the eye-to-eye
     * direction (dot product at least 0.88). A block raycast between the two eyes, ignoring
     * fluids, must then hit nothing. Eyes that coincide count as looking.
     */
    private static boolean isPlayerLookingAt(ServerPlayer player, Entity target) {
        Vec3 toTarget = target.m_146892_().m_82546_(player.m_146892_());
        if (toTarget.m_82556_() < 1.0E-6) return true;
        double dot = player.m_20252_(1.0F).m_82541_().m_82526_(toTarget.m_82541_());
        if (dot < 0.88) return false;
        ClipContext ctx = new ClipContext(
                player.m_146892_(),
                target.m_146892_(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        );
        return player.m_9236_().m_45547_(ctx).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Plays once per scene and only for the Cave Dweller roadblock. When the player first sees it,
     * the flag set true at spawn is turned back to false on the mob.
     */
    private static void tickCaveDwellerSpottedCue(ServerLevel level, ServerPlayer player, Scene scene) {
        if (scene.caveDwellerSpottedSoundPlayed || scene.roadblockType != RoadblockType.CAVE_DWELLER) return;
        Entity roadblock = level.m_8791_(scene.roadblockId);
        if (roadblock == null || !isPlayerLookingAt(player, roadblock)) return;
        scene.caveDwellerSpottedSoundPlayed = true;
        if (roadblock instanceof Mob caveDweller) caveDweller.m_21557_(false);
        level.m_5594_(null, roadblock.m_20183_(), ModSounds.STRIP_MINING_TRAP_CAVE_DWELLER_SPOTTED.get(), SoundSource.AMBIENT, 2.0F, 1.0F);
        trace(player, "cave_dweller_spotted_sound", "roadblockId={} pos={}",
                scene.roadblockId, roadblock.m_20183_());
    }

    /**
     * A null id or an entity that cannot be found counts as not looking.
     */
    private static boolean isPlayerLookingAt(ServerLevel level, ServerPlayer player, UUID entityId) {
        if (entityId == null) return false;
        Entity entity = level.m_8791_(entityId);
        return entity != null && isPlayerLookingAt(player, entity);
    }

    /**
     * The position is truncated to its block, which then needs an open 2-high body above a solid,
     * fluid-free floor.
     */
    private static boolean canAlexStandAt(ServerLevel level, Vec3 pos) {
        BlockPos feet = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        return isBodyOpen(level, feet) && hasFloor(level, feet.m_7495_());
    }

    /**
     * Tries the step at the same height first, then one block up, then one down, which lets Alex
     * follow single-block floor changes along the tunnel.
     */
    private static Vec3 findAlexStep(ServerLevel level, Vec3 next) {
        if (canAlexStandAt(level, next)) return next;
        Vec3 upOne = next.m_82520_(0.0, 1.0, 0.0);
        if (canAlexStandAt(level, upOne)) return upOne;
        Vec3 downOne = next.m_82520_(0.0, -1.0, 0.0);
        if (canAlexStandAt(level, downOne)) return downOne;
        return null;
    }

    /**
     * Projects the player's position, taken relative to escapeStart, onto escapeDir. They must be
     * at least 16 blocks along, within 2.5 blocks sideways on x and z, and within 4 blocks of
     * floorY. Example: escape east, player 17 blocks east and 1 block to the side passes.
     */
    private static boolean isPlayerAtEscapeEnd(ServerPlayer player, Scene scene) {
        Vec3 rel = player.m_20182_().m_82546_(Vec3.m_82539_(scene.escapeStart));
        Vec3 dir = directionVec(scene.escapeDir);
        double along = rel.m_82526_(dir);
        if (along < ESCAPE_LENGTH - 2.0) return false;
        Vec3 side = rel.m_82546_(dir.m_82490_(along));
        return Math.abs(side.f_82479_) <= 2.5 && Math.abs(side.f_82481_) <= 2.5 && Math.abs(player.m_20186_() - scene.floorY) <= 4.0;
    }

    /**
     * Applies two short effects of 100 and 60 ticks and discards the scene's entities before
     * teleporting. The deep void is tried first, the End second, and completion is recorded only
     * if one of the teleports happened.
     */
    private static void finish(MinecraftServer server, ServerPlayer player, Scene scene) {
        trace(player, "finish_start", "escapeStart={} destinationPreference={}",
                scene.escapeStart, server.m_129880_(DEEP_VOID_DIM) != null ? "DEEP_VOID" : "END");
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false));
        cleanup(server, scene);
        boolean teleported = teleportToDeepVoid(server, player) || teleportToEnd(server, player);
        if (teleported) EventDirector.markStripMiningTrapCompleted(player);
    }

    private static boolean teleportToDeepVoid(MinecraftServer server, ServerPlayer player) {
        ServerLevel deepVoid = server.m_129880_(DEEP_VOID_DIM);
        if (deepVoid == null) return false;
        // Uses the level position returned by this call and falls back to 0, 80, 0 when it is
        // null.
        BlockPos center = deepVoid.m_220360_();
        if (center == null) center = new BlockPos(0, 80, 0);
        prepareSafePlatform(deepVoid, center);
        teleport(player, deepVoid, center);
        placeDestinationSignIfMissing(deepVoid, center);
        trace(player, "teleported", "destination=DEEP_VOID pos={}", center);
        return true;
    }

    private static boolean teleportToEnd(MinecraftServer server, ServerPlayer player) {
        ServerLevel end = server.m_129880_(Level.f_46430_);
        if (end == null) return false;
        // The End destination is a fixed point at x 100, y 50, z 0.
        BlockPos center = new BlockPos(100, 50, 0);
        prepareSafePlatform(end, center);
        teleport(player, end, center);
        placeDestinationSignIfMissing(end, center);
        trace(player, "teleported", "destination=END pos={}", center);
        return true;
    }

    /**
     * Fills a 5x5 floor at the centre's height wherever the state check accepts the block, then
     * clears the two blocks above the centre, which is where the player lands. The sign spot is
     * cleared unless it already holds the marked destination sign.
     */
    private static void prepareSafePlatform(ServerLevel level, BlockPos center) {
        BlockPos destinationSignPos = destinationSignPos(center);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos floor = center.m_7918_(dx, 0, dz);
                if (level.m_8055_(floor).m_247087_()) {
                    level.m_7731_(floor, Blocks.f_50080_.m_49966_(), 3);
                }
            }
        }
        level.m_7731_(center.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(center.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
        if (!isDestinationMessageSign(level, destinationSignPos)) {
            level.m_7731_(destinationSignPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Places a standing sign at rotation 0 only when no marked sign is present. It sets the marker
     * before writing the text, so repeat arrivals keep the existing sign.
     */
    private static void placeDestinationSignIfMissing(ServerLevel level, BlockPos center) {
        BlockPos signPos = destinationSignPos(center);
        if (isDestinationMessageSign(level, signPos)) return;
        BlockState signState = Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, 0);
        level.m_7731_(signPos, signState, 3);
        if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
            sign.getPersistentData().m_128379_(DESTINATION_SIGN_MARKER, true);
            sign.m_6596_();
            SignTextWriter.setLinesAndSync(level, signPos, signState, sign,
                    Component.m_237113_("What will you"),
                    Component.m_237113_("do now?"),
                    Component.m_237119_(),
                    Component.m_237119_());
        }
    }

    private static boolean isDestinationMessageSign(ServerLevel level, BlockPos pos) {
        return level.m_7702_(pos) instanceof SignBlockEntity sign
                && sign.getPersistentData().m_128471_(DESTINATION_SIGN_MARKER);
    }

    /**
     * Two blocks north of the centre and one up, which stands the sign on the north edge of the
     * 5x5 platform.
     */
    private static BlockPos destinationSignPos(BlockPos center) {
        return center.m_5484_(Direction.NORTH, 2).m_7494_();
    }

    /**
     * Clears the player's motion and the f_19789_ field, then moves them to the block centre one
     * block above the platform, with yaw taken from Direction.SOUTH.
     */
    private static void teleport(ServerPlayer player, ServerLevel destination, BlockPos center) {
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_8999_(destination, center.m_123341_() + 0.5, center.m_123342_() + 1.0, center.m_123343_() + 0.5, Direction.SOUTH.m_122435_(), 0.0F);
    }

    /**
     * Removes only the scene's entities; carved, filled and corridor blocks all stay in the world.
     * A dimension that no longer resolves skips even that.
     */
    private static void cleanup(MinecraftServer server, Scene scene) {
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(scene.playerId);
        if (player != null) {
            trace(player, "cleanup", "revealed={} ticks={} alexId={} roadblockId={}",
                    scene.revealed, scene.ticks, scene.alexId, scene.roadblockId);
        }
        discard(level, scene.alexId);
        discard(level, scene.roadblockId);
        discard(level, scene.fakeMinerId);
    }

    private static void discard(ServerLevel level, UUID id) {
        if (id == null) return;
        Entity entity = level.m_8791_(id);
        if (entity != null) entity.m_146870_();
    }

    /**
     * Lists every block the scene may change: the reveal wall grid, the chamber rows including
     * their floor and both side wall columns 3 high, and the corridor with its floor, 3-high body
     * and 3-high side walls. Example: width 1, height 2 gives 2 + 5*3*4 + 18*10 = 242 positions.
     */
    private static List<BlockPos> plannedMutationPositions(Scene scene) {
        List<BlockPos> positions = new ArrayList<>();
        Direction left = scene.forward.m_122428_();
        BlockPos revealBase = scene.revealWallBase();
        for (int w = -scene.rightExtent; w <= scene.leftExtent; w++) {
            BlockPos column = revealBase.m_5484_(left, w);
            for (int h = 0; h < scene.tunnelHeight; h++) positions.add(column.m_6630_(h));
        }
        for (int d = CHAMBER_START; d < CHAMBER_START + CHAMBER_DEPTH; d++) {
            BlockPos center = scene.origin().m_5484_(scene.forward, d);
            for (int w = -scene.rightExtent - 1; w <= scene.leftExtent + 1; w++) {
                BlockPos column = center.m_5484_(left, w);
                positions.add(column.m_7495_());
                for (int h = 0; h < CHAMBER_HEIGHT; h++) positions.add(column.m_6630_(h));
            }
        }
        for (int d = 0; d < ESCAPE_LENGTH; d++) {
            BlockPos center = scene.escapeStart.m_5484_(scene.escapeDir, d);
            positions.add(center.m_7495_());
            for (int h = 0; h < ESCAPE_HEIGHT; h++) positions.add(center.m_6630_(h));
            Direction escapeLeft = scene.escapeDir.m_122428_();
            for (Direction side : new Direction[]{escapeLeft, escapeLeft.m_122424_()}) {
                BlockPos wall = center.m_121945_(side);
                for (int h = 0; h < ESCAPE_HEIGHT; h++) positions.add(wall.m_6630_(h));
            }
        }
        return positions;
    }

    private static boolean isSafeToMutate(ServerLevel level, BlockPos pos) {
        return unsafeMutationReason(level, pos) == null;
    }

    /**
     * Returns the first matching reason and null when the block may be changed. Fluids, any block
     * entity, chests, spawners, bedrock and the three portal-type blocks are refused; air passes.
     */
    private static String unsafeMutationReason(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60819_().m_76178_() || state.m_60734_() instanceof LiquidBlock) return "FLUID";
        if (level.m_7702_(pos) != null) return "BLOCK_ENTITY";
        if (state.m_60734_() instanceof ChestBlock) return "CHEST_BLOCK";
        if (state.m_60713_(Blocks.f_50085_)) return "SPAWNER";
        if (state.m_60713_(Blocks.f_50752_)) return "BEDROCK";
        if (state.m_60713_(Blocks.f_50258_) || state.m_60713_(Blocks.f_50257_) || state.m_60713_(Blocks.f_50142_)) return "PORTAL";
        return null;
    }

    /**
     * Checks the same grid that stageRevealWall fills and isRevealWallBlock matches, across the
     * full width and tunnelHeight.
     */
    private static boolean canStageRevealWall(ServerLevel level, Scene scene) {
        BlockPos base = scene.revealWallBase();
        Direction left = scene.forward.m_122428_();
        for (int w = -scene.rightExtent; w <= scene.leftExtent; w++) {
            BlockPos column = base.m_5484_(left, w);
            for (int h = 0; h < scene.tunnelHeight; h++) {
                if (!isSafeToMutate(level, column.m_6630_(h))) return false;
            }
        }
        return true;
    }

    /**
     * Only open blocks in the grid are filled, and all of them get one block state sampled near
     * the wall so the wall blends in.
     */
    private static void stageRevealWall(ServerLevel level, Scene scene) {
        BlockPos base = scene.revealWallBase();
        BlockState wall = localWallBlock(level, scene, base);
        Direction left = scene.forward.m_122428_();
        for (int w = -scene.rightExtent; w <= scene.leftExtent; w++) {
            BlockPos column = base.m_5484_(left, w);
            for (int h = 0; h < scene.tunnelHeight; h++) {
                BlockPos pos = column.m_6630_(h);
                if (isOpen(level, pos)) level.m_7731_(pos, wall, 3);
            }
        }
    }

    /**
     * Takes the first sample that is loaded, not air, not replaceable, free of fluid, has no block
     * entity and has a non-empty collision shape. The samples are the wall base's sides, below and
     * two above, then the origin's sides. If none qualify, the height-based wall block is used.
     */
    private static BlockState localWallBlock(ServerLevel level, Scene scene, BlockPos base) {
        Direction left = scene.forward.m_122428_();
        BlockPos[] samples = {
                base.m_121945_(left),
                base.m_121945_(left.m_122424_()),
                base.m_7495_(),
                base.m_6630_(2),
                scene.origin().m_121945_(left),
                scene.origin().m_121945_(left.m_122424_())
        };
        for (BlockPos sample : samples) {
            if (!level.m_46749_(sample)) continue;
            BlockState state = level.m_8055_(sample);
            if (state.m_60795_() || state.m_247087_() || !state.m_60819_().m_76178_()
                    || level.m_7702_(sample) != null || state.m_60812_(level, sample).m_83281_()) continue;
            return state;
        }
        return wallBlock(scene.floorY);
    }

    /**
     * Must match the same grid as stageRevealWall, otherwise breaking a staged block would not
     * trigger the reveal.
     */
    private static boolean isRevealWallBlock(Scene scene, BlockPos pos) {
        BlockPos base = scene.revealWallBase();
        Direction left = scene.forward.m_122428_();
        for (int w = -scene.rightExtent; w <= scene.leftExtent; w++) {
            BlockPos column = base.m_5484_(left, w);
            for (int h = 0; h < scene.tunnelHeight; h++) {
                if (pos.equals(column.m_6630_(h))) return true;
            }
        }
        return false;
    }

    private static String revealWallState(ServerLevel level, Scene scene) {
        BlockPos base = scene.revealWallBase();
        return "feet=" + blockKey(level, base) + ",head=" + blockKey(level, base.m_7494_());
    }

    /**
     * Unloaded positions and unregistered blocks give the fixed strings "unloaded" and "unknown"
     * instead of a registry id.
     */
    private static String blockKey(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return "unloaded";
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_());
        return key == null ? "unknown" : key.toString();
    }

    /**
     * The reason becomes the first format argument, so the detail's placeholders fill from args
     * after it. Example: "COOLDOWN" with remainingTicks 500 logs reason=COOLDOWN
     * remainingTicks=500.
     */
    private static ScanResult reject(ServerPlayer player, boolean traceFailures, String reason, String detail, Object... args) {
        if (traceFailures && player != null) {
            trace(player, "plan_reject", "reason={} " + detail, prepend(reason, args));
        }
        return ScanResult.failure(reason);
    }

    private static Object[] prepend(Object first, Object[] rest) {
        Object[] out = new Object[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    /**
     * Every trace line is logged at INFO with the stage, the player's name and block position, and
     * the formatted detail.
     */
    private static void trace(ServerPlayer player, String stage, String detail, Object... args) {
        String rendered = args.length == 0 ? detail : MessageFormatter.arrayFormat(detail, args).getMessage();
        AlexHorrorMod.LOGGER.info("[StripMiningTrapTrace] stage={} player={} pos={} {}",
                stage,
                player == null ? "null" : player.m_6302_(),
                player == null ? "null" : player.m_20183_(),
                rendered);
    }

    /**
     * Locale.ROOT keeps the decimal point a dot, so 3.14159 always prints as 3.14 whatever the
     * server locale.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Only open blocks get a floor, so existing solid floors are left alone.
     */
    private static void ensureFloor(ServerLevel level, BlockPos pos) {
        if (isOpen(level, pos)) level.m_7731_(pos, floorBlock(pos.m_123342_()), 3);
    }

    /**
     * Blocks that are already air are skipped, so no block update is sent for them.
     */
    private static void setAir(ServerLevel level, BlockPos pos) {
        if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Tries a wall-mounted torch in the corridor's middle block, facing left first and then right;
     * the first facing that can stay in place is used. False means the block was not open or
     * neither facing worked.
     */
    private static boolean placeRedstoneTorch(ServerLevel level, BlockPos center, Direction escapeDir) {
        BlockPos torch = center.m_7494_();
        if (!isOpen(level, torch)) return false;
        Direction left = escapeDir.m_122428_();
        Direction right = escapeDir.m_122427_();
        for (Direction facing : new Direction[]{left, right}) {
            BlockState state = Blocks.f_50123_.m_49966_().m_61124_(WallTorchBlock.f_58119_, facing);
            if (state.m_60710_(level, torch)) {
                level.m_7731_(torch, state, 3);
                return true;
            }
        }
        return false;
    }

    /**
     * Floors at or below y 0 use one block and floors above it use the other; wallBlock below
     * follows the same rule.
     */
    private static BlockState floorBlock(int y) {
        return y <= 0 ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    private static BlockState wallBlock(int y) {
        return y <= 0 ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    private static boolean isBodyOpen(ServerLevel level, BlockPos pos) {
        return isOpen(level, pos) && isOpen(level, pos.m_7494_());
    }

    /**
     * An unloaded block never counts as open. A loaded block counts as open if it is air, passes
     * the state check, or has an empty collision shape.
     */
    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_247087_() || state.m_60812_(level, pos).m_83281_();
    }

    /**
     * A floor must be loaded, not air, not a block the state check accepts, free of fluid, and
     * have a non-empty collision shape.
     */
    private static boolean hasFloor(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_247087_() && state.m_60819_().m_76178_() && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Plays the footstep sound of the block under Alex, quietly (0.42) and low-pitched (0.72), in
     * the HOSTILE category.
     */
    private static void playAlexStepSound(ServerLevel level, AlexEntity alex) {
        BlockPos below = alex.m_20183_().m_7495_();
        BlockState state = level.m_8055_(below);
        SoundType sound = state.getSoundType(level, below, alex);
        level.m_6263_(null, alex.m_20185_(), alex.m_20186_(), alex.m_20189_(), sound.m_56776_(), SoundSource.HOSTILE, 0.42F, 0.72F);
    }

    /**
     * Writes the same yaw into the rotation setter and each of the listed yaw fields, and sets the
     * pitch to zero. Mobs also get their extra yaw fields set to the same value.
     */
    private static void faceEntityAt(Entity entity, Vec3 target) {
        float yaw = yawToward(entity.m_20182_(), target);
        entity.m_146922_(yaw);
        entity.f_19859_ = yaw;
        entity.m_146926_(0.0F);
        entity.f_19860_ = 0.0F;
        if (entity instanceof Mob mob) {
            mob.m_5616_(yaw);
            mob.f_20886_ = yaw;
            mob.f_20883_ = yaw;
            mob.f_20884_ = yaw;
        }
    }

    /**
     * Passes (-dx, dz) of the vector from `from` to `to` to the Mth call and converts the result
     * from radians to degrees.
     */
    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        return (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * (180.0F / Math.PI));
    }

    /**
     * Builds a horizontal unit vector from the direction's x and z steps; y is always 0.
     */
    private static Vec3 directionVec(Direction direction) {
        return new Vec3(direction.m_122429_(), 0.0, direction.m_122431_()).m_82541_();
    }

    private enum RoadblockType {
        CAVE_DWELLER,
        A_HAPPY
    }

    /**
     * reason is the empty string on success, and scene is null on failure.
     */
    private record ScanResult(boolean success, String reason, Scene scene) {
        private static ScanResult success(Scene scene) {
            return new ScanResult(true, "", scene);
        }

        private static ScanResult failure(String reason) {
            return new ScanResult(false, reason, null);
        }
    }

    private record CompanionScan(UUID companionId, String details) {
    }

    private record OutsideWitnessScan(boolean blocked, String details) {
    }

    private record DirectionPlan(Direction forward, StripMineScan tunnelScan, BlockPos alexSpawn) {
    }

    private record DirectionSearch(DirectionPlan plan, String reason, String details) {
    }

    private record StripMineScan(boolean valid, int samples, int tight, String details) {
    }

    private record TunnelShape(int leftExtent, int rightExtent, int height) {
    }

    private record MutationScan(boolean safe, BlockPos failedPos, String reason, int scanned) {
    }

    /**
     * Per-player scene state. The final fields are the geometry fixed when the scene is planned,
     * so reanchoring builds a new Scene rather than editing one. The mutable fields track spawned
     * entities, fake mining progress, phase flags and one-shot cues.
     */
    private static final class Scene {
        private final UUID playerId;
        private final UUID companionId;
        private final ResourceKey<Level> dimension;
        private final RoadblockType roadblockType;
        private final Direction forward;
        private final Direction fakeDir;
        private final Direction escapeDir;
        private final int floorY;
        private final BlockPos chamberCenter;
        private final BlockPos escapeStart;
        private final BlockPos alexSpawn;
        private final int leftExtent;
        private final int rightExtent;
        private final int tunnelHeight;
        /**
         * The ids of entities this scene spawned, which cleanup discards; a null id is skipped.
         */
        private UUID alexId;
        private UUID roadblockId;
        private UUID fakeMinerId;
        /**
         * Set by prepareFakeMiningLane; until then fakeMinerPos and fakeMiningTarget measure from
         * origin().
         */
        private BlockPos fakeMiningAnchor;
        /**
         * fakeMiningDistance counts down from 6 toward fakeMiningWallDistance.
         * fakeMiningBlockTicks counts ticks toward the next break. fakeMiningUpperBlock says which
         * of the two blocks at the current distance is next.
         */
        private int fakeMiningWallDistance;
        private int fakeMiningDistance;
        private int fakeMiningBlockTicks;
        private boolean fakeMiningUpperBlock;
        /**
         * Counts from arming before the reveal, carried across the reanchor, and from 0 after the
         * reveal.
         */
        private int ticks;
        private boolean revealed;
        private boolean alexSpotted;
        private boolean prepared;
        private boolean alexClearedTunnel;
        private Direction alexPostTunnelDirection;
        private boolean escapeOpened;
        private boolean promptSignAttempted;
        private boolean promptSignPlaced;
        private boolean fakeMiningLogged;
        private boolean approachingSoundPlayed;
        private boolean caveDwellerSpottedSoundPlayed;
        /**
         * Movement left before the next footstep; it starts at 0.85 so the first step sound comes
         * after 0.85 blocks.
         */
        private double alexStepSoundLeft = ALEX_STEP_SOUND_DISTANCE;

        private Scene(UUID playerId, UUID companionId, ResourceKey<Level> dimension, RoadblockType roadblockType,
                      Direction forward, Direction fakeDir, Direction escapeDir, int floorY,
                      BlockPos chamberCenter, BlockPos escapeStart, BlockPos alexSpawn,
                      int leftExtent, int rightExtent, int tunnelHeight) {
            this.playerId = playerId;
            this.companionId = companionId;
            this.dimension = dimension;
            this.roadblockType = roadblockType;
            this.forward = forward;
            this.fakeDir = fakeDir;
            this.escapeDir = escapeDir;
            this.floorY = floorY;
            this.chamberCenter = chamberCenter;
            this.escapeStart = escapeStart;
            this.alexSpawn = alexSpawn;
            this.leftExtent = leftExtent;
            this.rightExtent = rightExtent;
            this.tunnelHeight = tunnelHeight;
        }

        // The origin is the block the player stood on when the scene was planned.
        private BlockPos origin() {
            // The origin is not stored; it is recovered by stepping CHAMBER_DEPTH blocks back from
            // chamberCenter, which reverses how the plan placed chamberCenter.
            return chamberCenter.m_5484_(forward.m_122424_(), CHAMBER_DEPTH);
        }

        private BlockPos revealWallBase() {
            return origin().m_5484_(forward, REVEAL_WALL_DISTANCE);
        }

        private BlockPos promptSignPos() {
            // One block back from the wall base toward the player and one up, which is the block
            // above the origin.
            return revealWallBase().m_121945_(forward.m_122424_()).m_7494_();
        }

        private BlockPos fakeMinerPos() {
            BlockPos anchor = fakeMiningAnchor == null ? origin() : fakeMiningAnchor;
            // Seven blocks out on the fake side, measured from the anchor once it is set and from
            // the origin before that.
            return anchor.m_5484_(fakeDir, FAKE_MINER_DISTANCE);
        }

        private BlockPos fakeMiningTarget() {
            BlockPos anchor = fakeMiningAnchor == null ? origin() : fakeMiningAnchor;
            BlockPos lower = anchor.m_5484_(fakeDir, fakeMiningDistance);
            // The lower block at the current distance comes first; fakeMiningUpperBlock switches
            // the target to the block above it.
            return fakeMiningUpperBlock ? lower.m_7494_() : lower;
        }

        private int fakeSideExtent() {
            // The measured extent on whichever side the fake miner digs from, which sets where its
            // lane meets the tunnel.
            return fakeDir == forward.m_122428_() ? leftExtent : rightExtent;
        }

        private int tunnelWidth() {
            // Example: leftExtent 1 and rightExtent 0 give a width of 2 blocks.
            return leftExtent + rightExtent + 1;
        }
    }
}
