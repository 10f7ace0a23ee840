/*
 * Runs a server-side photo memory event. capture spawns a hidden armor stand near a player. The
 * tick handler later sends that player's client a capture packet naming the stand, and the
 * client's PNG upload is stored as a memory. When the capture was started for a home site, the
 * upload queues a frame placement. The tick places that frame near the home once the player is 80
 * blocks away and no other player is within 48, then waits for the player to come back within 32
 * blocks, which starts the cooldown before the next event. Frame counts, cooldowns and both queues
 * persist in State saved data, while pending captures and capture requests live only in static
 * fields.
 */
package com.example.alexhorror;

import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.PhotoMemoryCapturePacket;
import com.example.alexhorror.photomemory.PhotoFrameBlock;
import com.example.alexhorror.photomemory.PhotoFrameBlockEntity;
import com.example.alexhorror.photomemory.PhotoMemoryStore;
import com.example.alexhorror.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Subscribed on the Forge event bus so onServerTick runs every server tick. The class keeps its
 * in-memory state in static fields and its durable state in State.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public final class PhotoMemoryController {

    /**
     * Key under which getState stores and looks up State in a level's data storage.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_photo_memory_events";
    /**
     * Ticks from spawning the observer to sending the capture packet. The observer is removed 20
     * ticks after the packet, so it normally lives 28 ticks, well before the 80-tick discard
     * deadline.
     */
    private static final int CAPTURE_DELAY_TICKS = 8;
    private static final int OBSERVER_LIFETIME_TICKS = 80;
    /**
     * findObserverPos normalizes each offset and rescales it to a random 3.5 to 6.5 blocks, so
     * this length is used directly only by the fallback position behind the player.
     */
    private static final double OBSERVER_DISTANCE = 5.0D;

    /**
     * canStartHomeSiteEvent refuses once a player's frameCounts entry reaches this number.
     */
    private static final int MAX_REAL_BASE_FRAMES = 3;
    /**
     * Caps both the memories fetched and the frames placed by placeArchiveFrames.
     */
    private static final int MAX_REPLICA_ARCHIVE_FRAMES = 10;
    /**
     * Game-time threshold for guaranteed first captures; 168000 ticks is seven 24000-tick days.
     */
    private static final int FIRST_CAPTURE_DEADLINE_TICKS = 168000;
    /**
     * Cooldown set when a player discovers their first frame; 288000 ticks is twelve 24000-tick
     * days.
     */
    private static final int SECOND_FRAME_DELAY_TICKS = 288000;
    /**
     * Cooldown set when a player discovers their second frame; 432000 ticks is eighteen 24000-tick
     * days.
     */
    private static final int THIRD_FRAME_DELAY_TICKS = 432000;
    /**
     * Horizontal distance from the home center a player must reach before their frame is placed;
     * it is compared squared, against 6400.
     */
    private static final int TARGET_AWAY_DISTANCE = 80;
    /**
     * Any other non-spectator player within this horizontal distance of the home blocks placement;
     * it is compared squared, against 2304.
     */
    private static final int WITNESS_BLOCK_DISTANCE = 48;
    /**
     * Horizontal distance at which a returning player counts as discovering the frame; it is
     * compared squared, against 1024.
     */
    private static final int DISCOVERY_DISTANCE = 32;
    /**
     * The home scan box is 49 by 29 by 49, which is 69629 positions, and each position is tested
     * in four facings.
     */
    private static final int HOME_SCAN_RADIUS = 24;
    private static final int HOME_SCAN_DOWN = 10;
    private static final int HOME_SCAN_UP = 18;

    /**
     * Observers waiting for their packet or their removal. This list is held only in memory and is
     * walked once per tick by onServerTick.
     */
    private static final List<PendingCapture> PENDING_CAPTURES = new ArrayList<>();
    /**
     * Maps a capture request id to its player and optional home center. receiveCaptureUpload
     * removes the entry and rejects ids it cannot find.
     */
    private static final Map<UUID, ServerCaptureRequest> SERVER_CAPTURE_REQUESTS = new HashMap<>();

    /**
     * Counts END ticks so that discovery and first-capture checks run once every 200 ticks.
     */
    private static int naturalTickCounter;

    private PhotoMemoryController() {
    }

    /**
     * Each failed precondition returns a failure code instead of throwing. On success the observer
     * is in the world, and a PendingCapture and a ServerCaptureRequest with no home are registered
     * under a fresh random id. Unlike canTrigger, this does not check dimension, creative mode or
     * the home site.
     */
    public static ControllerResult capture(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return ControllerResult.failure("INVALID_PLAYER");
        }

        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        if (player.m_5833_() || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }

        // Creates the armor stand that serves as the observer.
        ArmorStand observer = EntityType.f_20529_.m_20615_(level);
        if (observer == null) {
            return ControllerResult.failure("OBSERVER_CREATE_FAILED");
        }

        BlockPos safePos = findObserverPos(level, player);
        Vec3 targetEye = player.m_146892_();
        // The target eye point is the block centre, 1.55 above the block's y. The call below
        // subtracts the stand's eye height, so the stand's eye lands on that point.
        Vec3 observerEye = new Vec3(safePos.m_123341_() + 0.5D, safePos.m_123342_() + 1.55D, safePos.m_123343_() + 0.5D);
        float yaw = yawToward(observerEye, targetEye);
        float pitch = pitchToward(observerEye, targetEye);

        observer.m_7678_(observerEye.f_82479_, observerEye.f_82480_ - observer.m_20192_(), observerEye.f_82481_, yaw, pitch);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(pitch);
        // Keeps the stand in place, hidden, invulnerable and silent, with a custom name that is
        // not shown and a tag that marks it as an observer.
        observer.m_20242_(true);
        observer.m_6842_(true);
        observer.m_20331_(true);
        observer.m_20225_(true);
        observer.m_6593_(Component.m_237113_("Photo Memory Observer"));
        observer.m_20340_(false);
        observer.m_20049_("alexhorror_photo_memory_observer");

        // If the spawn fails, nothing has been registered yet, so no request refers to an absent
        // entity.
        if (!level.m_7967_(observer)) {
            return ControllerResult.failure("OBSERVER_SPAWN_FAILED");
        }

        long now = level.m_46467_();
        UUID captureRequestId = UUID.randomUUID();
        // Registered with a null home. captureForHomeSite fills the home in afterwards, and only
        // requests with a home lead to a frame placement.
        SERVER_CAPTURE_REQUESTS.put(captureRequestId, new ServerCaptureRequest(player.m_20148_(), null));
        PENDING_CAPTURES.add(new PendingCapture(
                player.m_20148_(),
                observer.m_20148_(),
                captureRequestId,
                now + CAPTURE_DELAY_TICKS,
                now + OBSERVER_LIFETIME_TICKS
        ));

        AlexHorrorMod.LOGGER.info("[PhotoMemory] spawned observer target={} observer={} pos={} yaw={} pitch={}",
                player.m_36316_().getName(),
                observer.m_20148_(),
                safePos,
                yaw,
                pitch);
        return ControllerResult.success();
    }

    /**
     * Runs the same gates as forceTrigger, but only answers the question and starts nothing.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) {
            return false;
        }

        // A player without a home site from HomeReplicaController is never eligible.
        BlockPos homeCenter = HomeReplicaController.findHomeSiteCenter(player, false);
        if (homeCenter == null) {
            return false;
        }

        State state = getState(level);
        return canStartHomeSiteEvent(level, state, player.m_20148_(), homeCenter, level.m_46467_());
    }

    /**
     * Applies the same gates as canTrigger, each with its own failure code, then starts a
     * home-site capture.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }
        if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }

        BlockPos homeCenter = HomeReplicaController.findHomeSiteCenter(player, false);
        if (homeCenter == null) {
            return ControllerResult.failure("NO_HOME_SITE");
        }

        State state = getState(level);
        if (!canStartHomeSiteEvent(level, state, player.m_20148_(), homeCenter, level.m_46467_())) {
            return ControllerResult.failure("PHOTO_MEMORY_NOT_READY");
        }

        return captureForHomeSite(player, homeCenter);
    }

    /**
     * Runs capture, then attaches the home center to the new request so that the later upload
     * queues a frame placement.
     */
    private static ControllerResult captureForHomeSite(ServerPlayer player, BlockPos homeCenter) {
        ControllerResult result = capture(player);
        if (!result.success) {
            return result;
        }

        // Attach the home site to the request that capture() just registered.
        for (ServerCaptureRequest request : SERVER_CAPTURE_REQUESTS.values()) {
            if (request.playerId.equals(player.m_20148_()) && request.homeCenter == null) {
                // Stores an immutable copy, because the request outlives the caller's position
                // object.
                request.homeCenter = homeCenter.m_7949_();
                return ControllerResult.success();
            }
        }

        // Reached when the map holds no request for this player that still lacks a home.
        return ControllerResult.failure("CAPTURE_REQUEST_NOT_FOUND");
    }

    /**
     * Acts only in the END phase, using the overworld level and its State. A pending capture whose
     * observer cannot be found in this level is dropped right away.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        long now = level.m_46467_();
        State state = getState(level);
        naturalTickCounter++;
        // Example: on the 200th counted tick the flag is true and the counter restarts at 0, so
        // the next natural pass comes 200 ticks later.
        boolean naturalTick = naturalTickCounter >= 200;
        if (naturalTick) {
            naturalTickCounter = 0;
        }

        Iterator<PendingCapture> iterator = PENDING_CAPTURES.iterator();
        while (iterator.hasNext()) {
            PendingCapture pending = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId);
            Entity observer = level.m_8791_(pending.observerId);

            // The observer is missing or its lifetime has expired, so the entry is dropped; its
            // ServerCaptureRequest stays in the map.
            if (observer == null || now >= pending.discardAtTick) {
                if (observer != null) {
                    observer.m_146870_();
                }
                iterator.remove();
                continue;
            }

            // The packet is sent at most once. packetSent is set even when the player is offline,
            // so the send is never retried and only the 20-tick removal follows.
            if (!pending.packetSent && now >= pending.captureAtTick) {
                if (player != null) {
                    // The packet carries the observer's entity id and the request id; the upload
                    // must return that request id to be accepted.
                    ModNetwork.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new PhotoMemoryCapturePacket(observer.m_19879_(), pending.captureRequestId)
                    );
                    AlexHorrorMod.LOGGER.info("[PhotoMemory] sent capture packet target={} observerEntityId={}",
                            player.m_36316_().getName(),
                            observer.m_19879_());
                }
                pending.packetSent = true;
            }

            // Example: spawned at tick 1000, the packet goes out at 1008 and the observer is
            // removed at 1028, before its discard tick of 1080.
            if (pending.packetSent && now >= pending.captureAtTick + 20L) {
                observer.m_146870_();
                iterator.remove();
            }
        }

        // Placements are checked every tick, while discovery and first captures run only on the
        // 200-tick pass. Any change marks State dirty once at the end.
        boolean dirty = tickPendingPlacements(server, level, state, now);
        if (naturalTick) {
            dirty |= tickDiscovery(server, state, now);
            dirty |= maybeStartGuaranteedFirstCaptures(server, level, state, now);
        }
        if (dirty) {
            state.m_77762_();
        }
    }

    /**
     * Handles a client's PNG upload. Null or empty input is ignored silently. The request is
     * removed before its owner is compared, so each request id can be used at most once.
     */
    public static void receiveCaptureUpload(ServerPlayer sender, UUID captureRequestId, byte[] pngBytes) {
        if (sender == null || captureRequestId == null || pngBytes == null || pngBytes.length == 0) {
            return;
        }

        if (!(sender.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ServerCaptureRequest request = SERVER_CAPTURE_REQUESTS.remove(captureRequestId);
        if (request == null || !request.playerId.equals(sender.m_20148_())) {
            AlexHorrorMod.LOGGER.warn("[PhotoMemory] rejected upload sender={} request={}",
                    sender.m_36316_().getName(),
                    captureRequestId);
            return;
        }

        // Stores the bytes in the sender level's PhotoMemoryStore under the sender's id and the
        // current game time.
        PhotoMemoryStore.Memory memory = PhotoMemoryStore.get(level).addMemory(
                sender.m_20148_(),
                level.m_46467_(),
                pngBytes
        );

        // Only requests that carry a home center queue a placement; uploads from a plain capture
        // are just stored.
        if (request.homeCenter != null) {
            State state = getState(level);
            state.pendingPlacements.add(new PendingPlacement(
                    sender.m_20148_(),
                    memory.memoryId(),
                    request.homeCenter,
                    level.m_46467_()
            ));
            state.m_77762_();
        }

        AlexHorrorMod.LOGGER.info("[PhotoMemory] stored memory player={} memory={} bytes={}",
                sender.m_36316_().getName(),
                memory.memoryId(),
                pngBytes.length);
    }

    /**
     * Places up to ten of the target's stored memories in frames inside the box from skyMin to
     * skyMax and returns how many were placed. Each frame position is added to placed without
     * duplicates, and each memory used is pinned in the store. Torches are not replaced here, and
     * the caller's Random sets the order.
     */
    public static int placeArchiveFrames(
            ServerLevel level,
            UUID targetId,
            BlockPos skyMin,
            BlockPos skyMax,
            List<BlockPos> placed,
            Random random
    ) {
        PhotoMemoryStore store = PhotoMemoryStore.get(level);
        List<PhotoMemoryStore.Memory> memories = store.memoriesFor(targetId, MAX_REPLICA_ARCHIVE_FRAMES);
        if (memories.isEmpty()) {
            return 0;
        }

        List<FrameCandidate> candidates = findFrameCandidates(level, skyMin, skyMax, false);
        if (candidates.isEmpty()) {
            return 0;
        }

        Collections.shuffle(candidates, random);

        int placedCount = 0;
        int candidateIndex = 0;
        // Each memory moves forward through the shuffled candidates until one placement succeeds,
        // and failed candidates are never revisited. Example: with 3 memories and candidate 2
        // failing, memory 1 takes candidate 1, memory 2 skips 2 and takes 3, and memory 3 takes 4.
        for (PhotoMemoryStore.Memory memory : memories) {
            while (candidateIndex < candidates.size()) {
                FrameCandidate candidate = candidates.get(candidateIndex++);
                if (placeFrame(level, candidate, memory.memoryId(), false)) {
                    addPlacedBlock(placed, candidate.pos);
                    store.pin(memory.memoryId());
                    placedCount++;
                    break;
                }
            }

            // Ends the run when the candidates are used up, even if the last one succeeded, or
            // when the cap is reached.
            if (candidateIndex >= candidates.size() || placedCount >= MAX_REPLICA_ARCHIVE_FRAMES) {
                break;
            }
        }

        return placedCount;
    }

    /**
     * A player is eligible when they have fewer than three frames, nothing queued or awaiting
     * discovery, and no unexpired cooldown. level and homeCenter are not consulted.
     */
    private static boolean canStartHomeSiteEvent(ServerLevel level, State state, UUID playerId, BlockPos homeCenter, long now) {
        if (state.frameCounts.getOrDefault(playerId, 0) >= MAX_REAL_BASE_FRAMES) {
            return false;
        }

        if (hasPendingPlacement(state, playerId) || hasAwaitingDiscovery(state, playerId)) {
            return false;
        }

        // No entry means no cooldown has been set yet, which is the case before the first
        // discovery.
        Long next = state.nextEligibleTick.get(playerId);
        if (next != null && now < next) {
            return false;
        }

        return true;
    }

    /**
     * For each living overworld player who is not in creative or spectator mode, has no frames and
     * has nothing queued or awaiting discovery, this starts a home-site capture. Unlike
     * canStartHomeSiteEvent, it ignores nextEligibleTick. It returns true if any capture started.
     */
    private static boolean maybeStartGuaranteedFirstCaptures(MinecraftServer server, ServerLevel level, State state, long now) {
        boolean changed = false;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null
                    || !player.m_6084_()
                    || player.m_7500_()
                    || player.m_5833_()
                    || !player.m_9236_().m_46472_().equals(Level.f_46428_)) {
                continue;
            }

            UUID playerId = player.m_20148_();
            if (state.frameCounts.getOrDefault(playerId, 0) > 0
                    || hasPendingPlacement(state, playerId)
                    || hasAwaitingDiscovery(state, playerId)) {
                continue;
            }

            BlockPos homeCenter = HomeReplicaController.findHomeSiteCenter(player, false);
            if (homeCenter == null) {
                continue;
            }

            // At or before the deadline, stored memories do not block the capture; after it, only
            // players with zero memories qualify. Example: at tick 100000 a player with memories
            // still gets a capture, but at tick 200000 they do not.
            if (now > FIRST_CAPTURE_DEADLINE_TICKS && PhotoMemoryStore.get(level).memoryCount(playerId) != 0) {
                continue;
            }

            ControllerResult result = captureForHomeSite(player, homeCenter);
            if (result.success) {
                changed = true;
                AlexHorrorMod.LOGGER.info("[PhotoMemory] guaranteed first capture started player={} home={}",
                        player.m_36316_().getName(),
                        formatPos(homeCenter));
            }
        }
        return changed;
    }

    /**
     * Each queued entry waits while its player is offline, outside the overworld, within 80 blocks
     * of home, or near another player. An entry whose memory is gone is dropped. A placed frame
     * moves the entry to awaitingDiscovery, raises the count and pins the memory. A failed
     * placement stays queued and is retried on the next tick.
     */
    private static boolean tickPendingPlacements(MinecraftServer server, ServerLevel level, State state, long now) {
        boolean changed = false;
        Iterator<PendingPlacement> iterator = state.pendingPlacements.iterator();
        while (iterator.hasNext()) {
            PendingPlacement pending = iterator.next();
            ServerPlayer target = server.m_6846_().m_11259_(pending.playerId);
            if (target == null || !target.m_9236_().m_46472_().equals(Level.f_46428_)) {
                continue;
            }

            if (!isTargetAway(target, pending.homeCenter) || hasNearbyWitness(level, pending.homeCenter, pending.playerId)) {
                continue;
            }

            // A memory the store no longer has cannot be shown, so its entry is discarded rather
            // than retried.
            PhotoMemoryStore.Memory memory = PhotoMemoryStore.get(level).getMemory(pending.memoryId);
            if (memory == null) {
                iterator.remove();
                changed = true;
                continue;
            }

            if (placeRealBaseFrame(level, pending.homeCenter, pending.memoryId, pending.playerId, now)) {
                iterator.remove();
                state.frameCounts.put(pending.playerId, state.frameCounts.getOrDefault(pending.playerId, 0) + 1);
                state.awaitingDiscovery.add(new DiscoveryWait(pending.playerId, pending.homeCenter));
                PhotoMemoryStore.get(level).pin(pending.memoryId);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * When the player comes within 32 blocks of home, the wait ends and a cooldown is set from the
     * frame count: 1 sets 288000 ticks and 2 sets 432000. At 3, no cooldown is set, because
     * canStartHomeSiteEvent already stops there.
     */
    private static boolean tickDiscovery(MinecraftServer server, State state, long now) {
        boolean changed = false;
        Iterator<DiscoveryWait> iterator = state.awaitingDiscovery.iterator();
        while (iterator.hasNext()) {
            DiscoveryWait wait = iterator.next();
            ServerPlayer target = server.m_6846_().m_11259_(wait.playerId);
            if (target == null || !target.m_9236_().m_46472_().equals(Level.f_46428_)) {
                continue;
            }

            // Only x and z are compared, so height difference does not matter.
            if (horizontalDistanceSqr(target.m_20183_(), wait.homeCenter) > DISCOVERY_DISTANCE * DISCOVERY_DISTANCE) {
                continue;
            }

            iterator.remove();
            int count = state.frameCounts.getOrDefault(wait.playerId, 0);
            if (count == 1) {
                state.nextEligibleTick.put(wait.playerId, now + SECOND_FRAME_DELAY_TICKS);
            } else if (count == 2) {
                state.nextEligibleTick.put(wait.playerId, now + THIRD_FRAME_DELAY_TICKS);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Scans the box around home, from 10 below to 18 above and 24 to each side, allowing torches
     * to be replaced. It returns true at the first frame placed, or false if no candidate works.
     */
    private static boolean placeRealBaseFrame(ServerLevel level, BlockPos homeCenter, UUID memoryId, UUID playerId, long now) {
        BlockPos min = homeCenter.m_7918_(-HOME_SCAN_RADIUS, -HOME_SCAN_DOWN, -HOME_SCAN_RADIUS);
        BlockPos max = homeCenter.m_7918_(HOME_SCAN_RADIUS, HOME_SCAN_UP, HOME_SCAN_RADIUS);
        List<FrameCandidate> candidates = findFrameCandidates(level, min, max, true);
        if (candidates.isEmpty()) {
            return false;
        }

        // Seeding from game time and the player id's high bits makes the order repeatable for the
        // same tick and player.
        Collections.shuffle(candidates, new Random(now ^ playerId.getMostSignificantBits()));
        for (FrameCandidate candidate : candidates) {
            if (placeFrame(level, candidate, memoryId, true)) {
                AlexHorrorMod.LOGGER.info("[PhotoMemory] placed real-base frame player={} memory={} pos={}",
                        playerId,
                        memoryId,
                        formatPos(candidate.pos));
                return true;
            }
        }
        return false;
    }

    /**
     * Visits every position in the inclusive box with y outermost, then x, then z, and checks four
     * horizontal facings at each, so one position can yield up to four candidates.
     */
    private static List<FrameCandidate> findFrameCandidates(ServerLevel level, BlockPos min, BlockPos max, boolean allowTorchReplace) {
        List<FrameCandidate> candidates = new ArrayList<>();
        for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
            for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
                for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (Direction facing : Direction.Plane.HORIZONTAL) {
                        if (isFrameCandidate(level, pos, facing, allowTorchReplace)) {
                            candidates.add(new FrameCandidate(pos.m_7949_(), facing));
                        }
                    }
                }
            }
        }
        return candidates;
    }

    private static boolean isFrameCandidate(ServerLevel level, BlockPos pos, Direction facing, boolean allowTorchReplace) {
        // The spot, the block above it and the support block behind it must all be loaded before
        // any block state is read.
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_()) || !level.m_46749_(pos.m_121945_(facing.m_122424_()))) {
            return false;
        }

        BlockState state = level.m_8055_(pos);
        // The spot must be air, or, when allowed, a torch that isReplaceableWallTorch accepts.
        if (!state.m_60795_() && !(allowTorchReplace && isReplaceableWallTorch(state))) {
            return false;
        }

        if (!level.m_8055_(pos.m_7494_()).m_60795_()) {
            return false;
        }

        // The support sits opposite the facing, so the frame faces away from the block it hangs
        // on. The support must be solid, not replaceable, and sturdy on the facing side.
        BlockPos supportPos = pos.m_121945_(facing.m_122424_());
        BlockState support = level.m_8055_(supportPos);
        return !support.m_60795_()
                && !support.m_247087_()
                && support.m_60783_(level, supportPos, facing);
    }

    /**
     * Rechecks the candidate, because earlier placements in the same run may have changed the
     * blocks. It then checks that the frame can survive there, places it, and returns true only
     * when the new block entity is a PhotoFrameBlockEntity that took the memory id.
     */
    private static boolean placeFrame(ServerLevel level, FrameCandidate candidate, UUID memoryId, boolean allowTorchReplace) {
        if (!isFrameCandidate(level, candidate.pos, candidate.facing, allowTorchReplace)) {
            return false;
        }

        BlockState state = ModBlocks.PHOTO_FRAME.get().m_49966_()
                .m_61124_(PhotoFrameBlock.FACING, candidate.facing);
        if (!state.m_60710_(level, candidate.pos)) {
            return false;
        }

        // Flag 3 combines the neighbour update flag (1) and the client sync flag (2).
        level.m_7731_(candidate.pos, state, 3);
        if (level.m_7702_(candidate.pos) instanceof PhotoFrameBlockEntity frame) {
            frame.setMemoryId(memoryId);
            return true;
        }
        return false;
    }

    /**
     * Because && binds tighter than ||, this matches any WallTorchBlock, or a TorchBlock whose
     * state has the wall torch facing property.
     */
    private static boolean isReplaceableWallTorch(BlockState state) {
        Block block = state.m_60734_();
        return block instanceof WallTorchBlock
                || block instanceof TorchBlock
                && state.m_61138_(WallTorchBlock.f_58119_);
    }

    private static boolean isTargetAway(ServerPlayer target, BlockPos homeCenter) {
        // Comparing squared longs avoids a square root. Exactly 80 blocks away already counts as
        // away.
        return horizontalDistanceSqr(target.m_20183_(), homeCenter) >= (long) TARGET_AWAY_DISTANCE * TARGET_AWAY_DISTANCE;
    }

    /**
     * Checks every player in the level except spectators and the target; a player exactly 48
     * blocks away counts as a witness.
     */
    private static boolean hasNearbyWitness(ServerLevel level, BlockPos homeCenter, UUID targetId) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || player.m_20148_().equals(targetId)) {
                continue;
            }
            if (horizontalDistanceSqr(player.m_20183_(), homeCenter) <= (long) WITNESS_BLOCK_DISTANCE * WITNESS_BLOCK_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan of the queue; the first match for the player is enough.
     */
    private static boolean hasPendingPlacement(State state, UUID playerId) {
        for (PendingPlacement pending : state.pendingPlacements) {
            if (pending.playerId.equals(playerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan of the set by player; the home center is ignored.
     */
    private static boolean hasAwaitingDiscovery(State state, UUID playerId) {
        for (DiscoveryWait wait : state.awaitingDiscovery) {
            if (wait.playerId.equals(playerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Widens to long before subtracting, so neither the difference nor its square can overflow
     * int.
     */
    private static long horizontalDistanceSqr(BlockPos a, BlockPos b) {
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Keeps an immutable copy and skips positions already listed; contains makes each call linear
     * in the list size.
     */
    private static void addPlacedBlock(List<BlockPos> placed, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        if (!placed.contains(immutable)) {
            placed.add(immutable);
        }
    }

    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /**
     * Loads the State stored under SAVE_DATA_NAME in this level's data storage, or creates an
     * empty one if none exists.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    /**
     * Tries the four cardinal and four diagonal directions relative to the player's facing, in
     * shuffled order. For each, it picks a random distance from the eye and tests up to four
     * heights for camera space. If none fits, it returns the block 5 blocks behind the eye without
     * checking it.
     */
    private static BlockPos findObserverPos(ServerLevel level, ServerPlayer player) {
        Direction forward = player.m_6350_();
        Direction back = forward.m_122424_();
        Direction left = forward.m_122428_();
        Direction right = forward.m_122427_();

        List<Vec3> offsets = new ArrayList<>();
        offsets.add(Vec3.m_82528_(forward.m_122436_()).m_82490_(OBSERVER_DISTANCE));
        offsets.add(Vec3.m_82528_(back.m_122436_()).m_82490_(OBSERVER_DISTANCE));
        offsets.add(Vec3.m_82528_(left.m_122436_()).m_82490_(OBSERVER_DISTANCE));
        offsets.add(Vec3.m_82528_(right.m_122436_()).m_82490_(OBSERVER_DISTANCE));
        // Diagonals are normalized before scaling. Example: facing east (1,0,0) plus left north
        // (0,0,-1) gives (1,0,-1), normalized to about (0.707,0,-0.707), then scaled to about
        // (3.54,0,-3.54).
        offsets.add(Vec3.m_82528_(forward.m_122436_())
                .m_82549_(Vec3.m_82528_(left.m_122436_()))
                .m_82541_()
                .m_82490_(OBSERVER_DISTANCE));
        offsets.add(Vec3.m_82528_(forward.m_122436_())
                .m_82549_(Vec3.m_82528_(right.m_122436_()))
                .m_82541_()
                .m_82490_(OBSERVER_DISTANCE));
        offsets.add(Vec3.m_82528_(back.m_122436_())
                .m_82549_(Vec3.m_82528_(left.m_122436_()))
                .m_82541_()
                .m_82490_(OBSERVER_DISTANCE));
        offsets.add(Vec3.m_82528_(back.m_122436_())
                .m_82549_(Vec3.m_82528_(right.m_122436_()))
                .m_82541_()
                .m_82490_(OBSERVER_DISTANCE));

        // One seeded Random drives both the shuffle and the distances, so the same tick and player
        // give the same result.
        Random random = new Random(level.m_46467_() ^ player.m_20148_().getMostSignificantBits());
        Collections.shuffle(offsets, random);

        Vec3 eye = player.m_146892_();
        for (Vec3 offset : offsets) {
            // The distance is 3.5 plus up to 3.0, so it lies between 3.5 and 6.5 blocks.
            double distance = 3.5D + random.nextDouble() * 3.0D;
            Vec3 preferred = eye.m_82549_(offset.m_82541_().m_82490_(distance));
            BlockPos base = BlockPos.m_274446_(preferred);

            // Try a few blocks upward until there is room for the camera.
            for (int dy = 0; dy <= 3; dy++) {
                // Raises the base by 0 to 3 blocks and takes the first height that has room.
                BlockPos candidate = base.m_6630_(dy);
                if (isCameraSpace(level, candidate)) {
                    return candidate;
                }
            }
        }

        return BlockPos.m_274446_(eye.m_82549_(Vec3.m_82528_(back.m_122436_()).m_82490_(OBSERVER_DISTANCE)));
    }

    private static boolean isCameraSpace(ServerLevel level, BlockPos pos) {
        // The spot and the block above must be air, and the block below must not be
        // Blocks.f_49991_.
        return level.m_8055_(pos).m_60795_()
                && level.m_8055_(pos.m_7494_()).m_60795_()
                && !level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_49991_);
    }

    /**
     * Converts atan2(dz, dx) to degrees and subtracts 90, so that a yaw of 0 faces +z. Example: a
     * delta of (0,0,1) gives 90 minus 90, which is 0.
     */
    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        return (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F;
    }

    /**
     * Negates the elevation angle, so a target above gives a negative pitch. Example: a delta y of
     * 1 over a horizontal distance of 1 gives 45°, so the pitch is -45.
     */
    private static float pitchToward(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        return (float) (-(Mth.m_14136_(delta.f_82480_, horizontal) * (180.0F / (float) Math.PI)));
    }

    /**
     * Both ticks are absolute game times. packetSent is the only mutable field and is set once by
     * onServerTick.
     */
    private static final class PendingCapture {
        private final UUID playerId;
        private final UUID observerId;
        private final UUID captureRequestId;
        private final long captureAtTick;
        private final long discardAtTick;
        private boolean packetSent;

        private PendingCapture(UUID playerId, UUID observerId, UUID captureRequestId, long captureAtTick, long discardAtTick) {
            this.playerId = playerId;
            this.observerId = observerId;
            this.captureRequestId = captureRequestId;
            this.captureAtTick = captureAtTick;
            this.discardAtTick = discardAtTick;
        }
    }

    /**
     * homeCenter is mutable so that captureForHomeSite can attach it after capture has registered
     * the request.
     */
    private static final class ServerCaptureRequest {
        private final UUID playerId;
        private BlockPos homeCenter;

        private ServerCaptureRequest(UUID playerId, BlockPos homeCenter) {
            this.playerId = playerId;
            this.homeCenter = homeCenter;
        }
    }

    private record FrameCandidate(BlockPos pos, Direction facing) {
    }

    /**
     * Persisted with the home center packed into a long and restored from that long on load.
     */
    private record PendingPlacement(UUID playerId, UUID memoryId, BlockPos homeCenter, long createdTick) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Player", playerId);
            tag.m_128362_("Memory", memoryId);
            tag.m_128356_("Home", homeCenter.m_121878_());
            tag.m_128356_("CreatedTick", createdTick);
            return tag;
        }

        private static PendingPlacement load(CompoundTag tag) {
            return new PendingPlacement(
                    tag.m_128342_("Player"),
                    tag.m_128342_("Memory"),
                    BlockPos.m_122022_(tag.m_128454_("Home")),
                    tag.m_128454_("CreatedTick")
            );
        }
    }

    /**
     * Record equality over player and home center lets the HashSet hold only one wait per pair.
     */
    private record DiscoveryWait(UUID playerId, BlockPos homeCenter) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Player", playerId);
            tag.m_128356_("Home", homeCenter.m_121878_());
            return tag;
        }

        private static DiscoveryWait load(CompoundTag tag) {
            return new DiscoveryWait(tag.m_128342_("Player"), BlockPos.m_122022_(tag.m_128454_("Home")));
        }
    }

    /**
     * Per-player progress saved with the level. Each mutation must be followed by m_77762_ to mark
     * the data dirty so that it is written.
     */
    private static final class State extends SavedData {
        private final List<PendingPlacement> pendingPlacements = new ArrayList<>();
        private final Set<DiscoveryWait> awaitingDiscovery = new HashSet<>();
        private final Map<UUID, Integer> frameCounts = new HashMap<>();
        private final Map<UUID, Long> nextEligibleTick = new HashMap<>();

        /**
         * Writes four lists of compound tags. Since the set and maps are unordered, the list order
         * can differ between saves.
         */
        @Override
        @NotNull
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag pendingTags = new ListTag();
            for (PendingPlacement pending : pendingPlacements) {
                pendingTags.add(pending.save());
            }
            tag.m_128365_("PendingPlacements", pendingTags);

            ListTag discoveryTags = new ListTag();
            for (DiscoveryWait wait : awaitingDiscovery) {
                discoveryTags.add(wait.save());
            }
            tag.m_128365_("AwaitingDiscovery", discoveryTags);

            ListTag countTags = new ListTag();
            for (Map.Entry<UUID, Integer> entry : frameCounts.entrySet()) {
                CompoundTag count = new CompoundTag();
                count.m_128362_("Player", entry.getKey());
                count.m_128405_("Count", entry.getValue());
                countTags.add(count);
            }
            tag.m_128365_("FrameCounts", countTags);

            ListTag nextTags = new ListTag();
            for (Map.Entry<UUID, Long> entry : nextEligibleTick.entrySet()) {
                CompoundTag next = new CompoundTag();
                next.m_128362_("Player", entry.getKey());
                next.m_128356_("Tick", entry.getValue());
                nextTags.add(next);
            }
            tag.m_128365_("NextEligible", nextTags);

            return tag;
        }

        /**
         * Rebuilds all four collections. Count and cooldown entries without a Player UUID are
         * skipped, while placements and waits are read without that check.
         */
        private static State load(CompoundTag tag) {
            State state = new State();

            // 10 is the NBT compound tag type id.
            ListTag pendingTags = tag.m_128437_("PendingPlacements", 10);
            for (int i = 0; i < pendingTags.size(); i++) {
                state.pendingPlacements.add(PendingPlacement.load(pendingTags.m_128728_(i)));
            }

            ListTag discoveryTags = tag.m_128437_("AwaitingDiscovery", 10);
            for (int i = 0; i < discoveryTags.size(); i++) {
                state.awaitingDiscovery.add(DiscoveryWait.load(discoveryTags.m_128728_(i)));
            }

            ListTag countTags = tag.m_128437_("FrameCounts", 10);
            for (int i = 0; i < countTags.size(); i++) {
                CompoundTag count = countTags.m_128728_(i);
                if (count.m_128403_("Player")) {
                    state.frameCounts.put(count.m_128342_("Player"), count.m_128451_("Count"));
                }
            }

            ListTag nextTags = tag.m_128437_("NextEligible", 10);
            for (int i = 0; i < nextTags.size(); i++) {
                CompoundTag next = nextTags.m_128728_(i);
                if (next.m_128403_("Player")) {
                    state.nextEligibleTick.put(next.m_128342_("Player"), next.m_128454_("Tick"));
                }
            }

            return state;
        }
    }
}
