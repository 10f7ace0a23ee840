/*
 * Builds a temporary, altered copy of a player's house high above the terrain and runs its
 * effects, keeping everything in one SavedData. Home points come from chat claims, the respawn
 * point and stored sleep spots; findHomeSite scores them, captureHouse flood-fills the connected
 * built blocks, findSkyPlacement picks a mostly empty volume 120 to 220 blocks away, and
 * pasteReplica copies the box with substitutions, heads, a patch and one trap chest. The server
 * tick handler then drives each Replica through expiry, trap detonation and collapse, entry
 * effects and a watcher entity. Everything is gated to the one dimension matched against
 * Level.f_46428_.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.network.HomeReplicaSilencePacket;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Forge event subscriber with only static members. Every entry point loads the shared State
 * through getState, so claims, replicas and cooldowns persist with the level, while tickCounter is
 * a plain static and starts again from zero.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HomeReplicaController {
    /**
     * Key under which the State is looked up; changing it makes the previously stored claims,
     * replicas and cooldowns unreachable by getState.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_home_replica";
    /**
     * Ticks between periodic passes. It is also the multiplier that turns the minute and hour
     * products below into ticks, and the amount added to alexStareTicks per pass.
     */
    private static final int TICK_INTERVAL = 20;
    /**
     * A replica lives this many ticks from its creation tick. Expiry is only tested on periodic
     * passes, so cleanup can lag the deadline by up to 19 ticks.
     */
    private static final int EXPIRY_TICKS = 168000;
    /**
     * 6 * 60 * 60 * 20 = 432000 ticks. This is added to the current game time and stored as the
     * cooldown end whenever a replica is cleaned up; canTrigger refuses the player until that
     * tick.
     */
    private static final int LOCAL_COOLDOWN_TICKS = 6 * 60 * 60 * TICK_INTERVAL;
    /**
     * 100 * 60 * 20 = 120000 ticks; canTrigger refuses any natural start while game time is below
     * this.
     */
    private static final int MIN_WORLD_AGE_TICKS = 100 * 60 * TICK_INTERVAL;
    /**
     * Claims by the same player within this horizontal distance, compared squared as 256, are
     * refreshed in place instead of added.
     */
    private static final int HOME_CLAIM_DEDUP_RADIUS = 16;
    /**
     * Upper bound on stored claims across all players together; the oldest entries at the head of
     * the list are dropped first.
     */
    private static final int MAX_CLAIMS = 80;

    /**
     * Horizontal reach from the home center. The seed search uses it as a circle of radius 22, and
     * the flood fill uses it as a 45 by 45 square.
     */
    private static final int CAPTURE_RADIUS = 22;
    /**
     * Seed search and flood fill reach this many blocks below the center and CAPTURE_UP blocks
     * above it.
     */
    private static final int CAPTURE_DOWN = 16;
    private static final int CAPTURE_UP = 30;
    /**
     * Extra columns added on every horizontal side of the captured bounds. It is also the width of
     * the margin that isOutsideReplicaHorizontal treats as outside the house when placing the
     * watcher.
     */
    private static final int CAPTURE_PADDING = 2;
    /**
     * Limits on the padded capture box. A wider or taller box makes captureHouse fail rather than
     * trim the box.
     */
    private static final int MAX_WIDTH = 48;
    private static final int MAX_HEIGHT = 44;
    /**
     * The flood fill stops once this many house blocks are collected, leaving the rest of the
     * queue unprocessed.
     */
    private static final int MAX_CAPTURE_BLOCKS = 8000;
    /**
     * Used both as the structure count a natural candidate needs in findHomeSite and as the
     * flood-fill size a natural capture needs; debug captures use MIN_DEBUG_HOUSE_BLOCKS instead.
     */
    private static final int MIN_NATURAL_HOUSE_BLOCKS = 18;
    private static final int MIN_DEBUG_HOUSE_BLOCKS = 4;
    /**
     * For each player who gets a head, at most this many shuffled candidates are consumed while
     * looking for a spot that still qualifies.
     */
    private static final int MAX_HEAD_PLACEMENT_ATTEMPTS = 80;
    /**
     * Clamp bounds for the patch size, which is computed as (width + depth) / 3 of the replica
     * footprint.
     */
    private static final int REDSTONE_PATCH_MIN = 8;
    private static final int REDSTONE_PATCH_MAX = 28;
    /**
     * Inclusive range, in blocks, of the horizontal distance from the source center to the replica
     * center.
     */
    private static final int SKY_OFFSET_MIN = 120;
    private static final int SKY_OFFSET_MAX = 220;
    /**
     * The replica floor sits at least this far above the surface height read at its center column,
     * and never below y 150, unless the top limit of the level forces it lower.
     */
    private static final int SKY_ABOVE_TERRAIN = 105;
    /**
     * Duration sent in the packet to each player the first time they are inside a given replica.
     */
    private static final int SILENCE_TICKS = 700;
    /**
     * Stare time at which the watcher is removed. With 20 added per periodic pass, this takes
     * three consecutive passes with someone staring.
     */
    private static final int WATCHER_STARE_DISCARD_TICKS = 60;
    /**
     * Minimum cosine between a player's look vector and the direction to the watcher; acos(0.965)
     * is about 15 degrees away from the look direction.
     */
    private static final double WATCHER_STARE_DOT = 0.965D;
    /**
     * Duration of the effect applied to every player when the trap detonates.
     */
    private static final int TRAP_BLINDNESS_TICKS = 60;
    /**
     * Cap on the number of blocks removed by one collapse sequence; see collapseDelayAfterBreak
     * for the timing between removals.
     */
    private static final int MAX_TRAP_COLLAPSE_BLOCKS = 42;
    /**
     * Largest square ring, in blocks, that is searched around the point under a player for a block
     * to remove.
     */
    private static final int TRAP_COLLAPSE_RADIUS = 4;

    /**
     * Counts server ticks toward the next periodic pass. It is shared by all replicas and not
     * saved, so the phase of the passes restarts with the server.
     */
    private static int tickCounter = 0;

    private HomeReplicaController() {}

    /**
     * Runs in the END phase of each server tick against the State of the level returned by
     * m_129783_. Every replica is visited on each tick for trap detonation and collapse, which
     * need per-tick timing, while expiry, the watcher and entry checks run only on every 20th
     * tick. Each helper returns whether it changed replica state, and the results are OR-ed into
     * dirty, so the State is flagged at most once per tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Every entry point resolves the level through m_129783_, so replicas are stored and
        // ticked against that single level.
        ServerLevel level = server.m_129783_();
        State state = getState(level);
        long now = level.m_46467_();

        tickCounter++;
        boolean periodicTick = tickCounter >= TICK_INTERVAL;
        if (periodicTick) tickCounter = 0;

        boolean dirty = false;
        // Iterates over a copy of the values because cleanupReplica removes entries from
        // state.replicas during the loop.
        for (Replica replica : new ArrayList<>(state.replicas.values())) {
            // An expired replica is torn down and skipped, so none of the later steps act on its
            // removed blocks.
            if (periodicTick && now >= replica.expiresAtTick) {
                cleanupReplica(server, level, state, replica, "expired");
                dirty = true;
                continue;
            }

            // Detonation runs before collapse. On the tick the trap fires, collapseNextBreakTick
            // is set to now, so the collapse removes its first block in the same pass.
            dirty |= tickTrapDetonation(level, replica, now);
            dirty |= tickTrapCollapse(level, replica, now);
            if (!periodicTick) continue;

            dirty |= tickWatcherVisibility(server, level, replica);
            dirty |= tickEntry(level, replica);
        }

        if (dirty) state.m_77762_();
    }

    /**
     * Arms a replica's trap chest when a server player uses the main hand on its exact position in
     * the accepted dimension. Only the first use counts, because a triggered replica returns
     * early. The warning item is put into the container, the player's id is kept as the first
     * collapse target, and detonation is scheduled 40 ticks of game time later. The event is not
     * cancelled here, so the normal block interaction still proceeds.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(Level.f_46428_)) return;

        State state = getState(level);
        Replica replica = findReplicaTrapAt(state, event.getPos());
        if (replica == null || replica.trapTriggered) return;

        addWarningPaper(level, event.getPos());
        replica.trapTriggered = true;
        replica.trapTriggerPlayerId = player.m_20148_();
        replica.trapDetonateTick = level.m_46467_() + 40L;
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[HomeReplica] chest trap armed player={} replica={} chest={} detonateTick={}",
            player.m_36316_().getName(), replica.replicaId, formatPos(event.getPos()), replica.trapDetonateTick);
    }

    /**
     * Stores where a player stood when a message matched isHomeClaimText. The claim list is
     * scanned in order, and the first claim of the same player within 16 blocks horizontally is
     * moved to the new spot and updated. A new claim is appended only when none matches. Example:
     * an old claim at x 0, z 0 and a new position at x 12, z 10 give 144 + 100 = 244, which is at
     * most 256, so the old claim is refreshed; at x 17, z 0 the value is 289, so a second claim is
     * added.
     */
    public static void recordHomeClaim(ServerPlayer player, String rawText, String source, double confidence) {
        if (player == null || rawText == null || player.m_20194_() == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        if (!isHomeClaimText(rawText)) return;

        State state = getState(player.m_20194_().m_129783_());
        BlockPos pos = player.m_20183_().m_7949_();
        long now = level.m_46467_();
        for (HomeClaim claim : state.claims) {
            if (!claim.playerId.equals(player.m_20148_())) continue;
            if (horizontalDistanceSqr(claim.pos, pos) > HOME_CLAIM_DEDUP_RADIUS * HOME_CLAIM_DEDUP_RADIUS) continue;
            claim.pos = pos;
            claim.source = source;
            claim.confidence = confidence;
            claim.gameTime = now;
            state.m_77762_();
            AlexHorrorMod.LOGGER.debug("[HomeReplica] refreshed Home Claim player={} pos={} source={}",
                player.m_36316_().getName(), formatPos(pos), source);
            return;
        }

        state.claims.add(new HomeClaim(player.m_20148_(), pos, now, source, confidence));
        while (state.claims.size() > MAX_CLAIMS) state.claims.remove(0);
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[HomeReplica] recorded Home Claim player={} pos={} source={} confidence={}",
            player.m_36316_().getName(), formatPos(pos), source, String.format(Locale.ROOT, "%.2f", confidence));
    }

    /**
     * Checks the natural-start gate. The player must pass the three state checks, be in the
     * accepted dimension, game time must be at least 120000, no replica may already target them,
     * and any stored cooldown must have passed. The last test runs a full findHomeSite without
     * bypass, which requests chunks and scans large volumes around every candidate, so the call is
     * costly.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (!level.m_46472_().equals(Level.f_46428_)) return false;
        if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) return false;
        if (level.m_46467_() < MIN_WORLD_AGE_TICKS) return false;

        State state = getState(player.m_20194_().m_129783_());
        if (findActiveForTarget(state, player.m_20148_()) != null) return false;
        Long cooldownUntil = state.cooldowns.get(player.m_20148_());
        // A missing entry means no replica of this player has been cleaned up yet, which counts as
        // no cooldown.
        if (cooldownUntil != null && level.m_46467_() < cooldownUntil) return false;
        return findHomeSite(player, false) != null;
    }

    /**
     * Normal start; start still calls canTrigger, so every natural gate applies.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return start(player, false);
    }

    /**
     * Starts with debugBypass set. This skips canTrigger with its world age, cooldown and state
     * checks, and loosens candidate scoring and capture rules.
     */
    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        return start(player, true);
    }

    /**
     * Records a claim at the player's current position through the normal path, with source debug.
     * The fixed text always satisfies isHomeClaimText, but recordHomeClaim can still return early
     * on its level and dimension checks, and success is reported either way.
     */
    public static ControllerResult recordDebugClaim(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("INVALID_PLAYER");
        recordHomeClaim(player, "this is my home", "debug", 1.0D);
        return ControllerResult.success();
    }

    /**
     * Exposes the center of the chosen site, or null when no candidate qualifies.
     */
    @Nullable
    public static BlockPos findHomeSiteCenter(ServerPlayer player, boolean debugBypass) {
        HomeSite site = findHomeSite(player, debugBypass);
        return site == null ? null : site.center;
    }

    /**
     * Removes the caller's own live replica on demand. It then sets the same cooldown that
     * cleanupReplica already stored and flags the State.
     */
    public static ControllerResult cleanupFor(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return ControllerResult.failure("INVALID_PLAYER");
        State state = getState(player.m_20194_().m_129783_());
        Replica replica = findActiveForTarget(state, player.m_20148_());
        if (replica == null) return ControllerResult.failure("NO_ACTIVE_REPLICA");
        cleanupReplica(player.m_20194_(), player.m_20194_().m_129783_(), state, replica, "command");
        state.cooldowns.put(player.m_20148_(), player.m_20194_().m_129783_().m_46467_() + LOCAL_COOLDOWN_TICKS);
        state.m_77762_();
        return ControllerResult.success();
    }

    /**
     * Builds a one-line summary: how many claims the player owns, how many replicas exist in
     * total, and details of the replica targeting this player, or none.
     */
    public static String status(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return "no player";
        State state = getState(player.m_20194_().m_129783_());
        Replica active = findActiveForTarget(state, player.m_20148_());
        int playerClaims = 0;
        for (HomeClaim claim : state.claims) {
            if (claim.playerId.equals(player.m_20148_())) playerClaims++;
        }
        String activeText = active == null ? "none"
            : "replica=" + active.replicaId
                + " source=" + formatPos(active.sourceCenter)
                + " sky=" + formatPos(active.skyMin) + "->" + formatPos(active.skyMax)
                + " visited=" + active.visited
                + " silencedPlayers=" + active.silencedPlayers.size()
                + " collapseActive=" + active.collapseActive
            + " collapseBreaks=" + active.collapseBreakCount;
        return "claims=" + playerClaims + " activeTotal=" + state.replicas.size() + " activeForPlayer=" + activeText;
    }

    /**
     * Collects candidates from this player's claims (base 70), from the respawn point if it lies
     * in the accepted dimension (45, or 130 in debug), from every stored sleep location (35, or 60
     * in debug), and in debug from the current position (40). Each candidate gains min(45,
     * houseBlocks / 2) and, outside debug, loses 80 near a village. Without debug a candidate
     * needs at least 18 house blocks and a score of 65. Example: a respawn point with 50 house
     * blocks scores 45 + 25 = 70 and qualifies; the same spot near a village scores -10.
     */
    @Nullable
    private static HomeSite findHomeSite(ServerPlayer player, boolean debugBypass) {
        if (player == null || player.m_20194_() == null) return null;
        ServerLevel level = player.m_20194_().m_129783_();
        State state = getState(level);
        List<HomeCandidate> candidates = new ArrayList<>();

        for (HomeClaim claim : state.claims) {
            if (claim.playerId.equals(player.m_20148_())) {
                candidates.add(new HomeCandidate(claim.pos, 70, "claim:" + claim.source));
            }
        }

        BlockPos respawn = getOverworldRespawn(player);
        if (respawn != null) {
            candidates.add(new HomeCandidate(respawn, debugBypass ? 130 : 45, "respawn"));
        }

        // Scans every stored player record and keeps only the one whose uuid matches, adding each
        // of its sleep locations.
        for (PlayerDataStorage.PlayerData data : PlayerDataStorage.get(level).getAllPlayers()) {
            if (!data.uuid.equals(player.m_20148_())) continue;
            for (BlockPos sleep : data.sleepLocations) {
                candidates.add(new HomeCandidate(sleep, debugBypass ? 60 : 35, "sleep"));
            }
        }

        if (debugBypass) {
            candidates.add(new HomeCandidate(player.m_20183_(), 40, "debug_current_position"));
        }

        HomeSite best = null;
        for (HomeCandidate candidate : candidates) {
            // Chunks within 24 blocks of each candidate are requested before blocks around it are
            // counted.
            forceLoadAround(level, candidate.pos, 24);
            int score = candidate.baseScore;
            int structure = countLikelyHouseBlocks(level, candidate.pos);
            score += Math.min(45, structure / 2);
            boolean village = isNearVillage(level, candidate.pos);
            // Outside debug a village candidate can never pass: the best case is 70 + 45 - 80 =
            // 35, which is below the 65 threshold.
            if (village && !debugBypass) score -= 80;
            if (!debugBypass && structure < MIN_NATURAL_HOUSE_BLOCKS) continue;
            if (!debugBypass && score < 65) continue;
            HomeSite site = new HomeSite(candidate.pos.m_7949_(), score, candidate.reason, village, structure);
            // The comparison is strictly greater, so among equal scores the earliest candidate
            // wins. Claims are added first, then the respawn point, then sleep locations.
            if (best == null || site.score > best.score) best = site;
        }
        return best;
    }

    /**
     * Runs the full pipeline in order: validate the player, find the site, capture the house
     * around its center, choose a sky location, paste, and then register the replica in the State.
     * Each stage returns null on failure, which maps to its own failure code, and nothing is
     * registered until pasting succeeds.
     */
    private static ControllerResult start(ServerPlayer player, boolean debugBypass) {
        if (player == null || player.m_20194_() == null) return ControllerResult.failure("INVALID_PLAYER");
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (!level.m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        if (player.m_5833_() || !player.m_6084_()) return ControllerResult.failure("INVALID_PLAYER_STATE");
        // In debug mode this gate is skipped, so the active-replica check just below is the only
        // guard against a second replica for the same target.
        if (!debugBypass && !canTrigger(player)) return ControllerResult.failure("CONDITIONS_NOT_MET");

        State state = getState(player.m_20194_().m_129783_());
        if (findActiveForTarget(state, player.m_20148_()) != null) return ControllerResult.failure("ALREADY_ACTIVE");
        HomeSite site = findHomeSite(player, debugBypass);
        if (site == null) return ControllerResult.failure("NO_HOME_SITE");

        // The capture is anchored on the scored site center, not on the player's position, so the
        // flood-fill range is measured from that center.
        Capture capture = captureHouse(level, site.center, debugBypass);
        if (capture == null) return ControllerResult.failure("CAPTURE_FAILED");
        BlockPos skyMin = findSkyPlacement(level, site.center, capture);
        if (skyMin == null) return ControllerResult.failure("SKY_PLACEMENT_FAILED");

        Replica replica = pasteReplica(level, player.m_20148_(), site, capture, skyMin);
        if (replica == null) return ControllerResult.failure("PASTE_FAILED");

        state.replicas.put(replica.replicaId, replica);
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[HomeReplica] started target={} site={} reason={} score={} village={} sourceBounds={}..{} sky={}..{} blocks={}",
            player.m_36316_().getName(), formatPos(site.center), site.reason, site.score, site.village,
            formatPos(capture.min), formatPos(capture.max), formatPos(replica.skyMin), formatPos(replica.skyMax),
            replica.placedBlocks.size());
        return ControllerResult.success();
    }

    /**
     * Flood-fills from the nearest qualifying block through the six face neighbours. It expands
     * only from blocks that pass isCapturableHouseBlock and only to positions inside
     * isWithinCaptureRange. The bounding box of accepted blocks is padded by 2 horizontally, 1
     * below and 2 above, clamped to the level limits, and rejected if wider than 48 or taller than
     * 44. Example: accepted blocks spanning x 10..53 give a padded width of 44 + 4 = 48 and pass,
     * while x 10..54 gives 49 and fails.
     */
    @Nullable
    private static Capture captureHouse(ServerLevel level, BlockPos center, boolean debugBypass) {
        forceLoadAround(level, center, 24);
        BlockPos seed = findCaptureSeed(level, center, debugBypass);
        if (seed == null) return null;

        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> houseBlocks = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);
        visited.add(seed);

        int minX = seed.m_123341_();
        int minY = seed.m_123342_();
        int minZ = seed.m_123343_();
        int maxX = seed.m_123341_();
        int maxY = seed.m_123342_();
        int maxZ = seed.m_123343_();

        // Positions are marked visited when they are enqueued, so each one is examined once.
        // Rejected positions stay visited but add no neighbours.
        while (!queue.isEmpty() && houseBlocks.size() < MAX_CAPTURE_BLOCKS) {
            BlockPos pos = queue.remove();
            BlockState state = level.m_8055_(pos);
            // A rejected block ends expansion along that path, which keeps the fill confined to
            // connected qualifying blocks.
            if (!isCapturableHouseBlock(state, debugBypass)) continue;

            houseBlocks.add(pos.m_7949_());
            minX = Math.min(minX, pos.m_123341_());
            minY = Math.min(minY, pos.m_123342_());
            minZ = Math.min(minZ, pos.m_123343_());
            maxX = Math.max(maxX, pos.m_123341_());
            maxY = Math.max(maxY, pos.m_123342_());
            maxZ = Math.max(maxZ, pos.m_123343_());

            for (Direction direction : Direction.values()) {
                BlockPos next = pos.m_121945_(direction);
                if (!isWithinCaptureRange(center, next)) continue;
                if (visited.add(next)) queue.add(next);
            }
        }

        int minBlocks = debugBypass ? MIN_DEBUG_HOUSE_BLOCKS : MIN_NATURAL_HOUSE_BLOCKS;
        // Too few connected blocks fails the capture; natural starts need 18 and debug starts need
        // 4.
        if (houseBlocks.size() < minBlocks) return null;

        // Padding reaches one block below the lowest house block and two above the highest,
        // clamped to the bottom and top values read from the level.
        BlockPos min = new BlockPos(minX - CAPTURE_PADDING, Math.max(level.m_141937_(), minY - 1), minZ - CAPTURE_PADDING);
        BlockPos max = new BlockPos(maxX + CAPTURE_PADDING, Math.min(level.m_151558_() - 1, maxY + 2), maxZ + CAPTURE_PADDING);
        if (max.m_123341_() - min.m_123341_() + 1 > MAX_WIDTH
            || max.m_123343_() - min.m_123343_() + 1 > MAX_WIDTH
            || max.m_123342_() - min.m_123342_() + 1 > MAX_HEIGHT) {
            return null;
        }
        return new Capture(min, max, houseBlocks);
    }

    /**
     * Scans a vertical cylinder of radius 22, from 16 below to 30 above the center, for a block
     * passing isLikelyHouseBlock. It returns the match with the smallest m_123331_ value to the
     * center, and the first one found wins ties. Positions failing m_46749_ are skipped, and null
     * is returned when nothing qualifies.
     */
    @Nullable
    private static BlockPos findCaptureSeed(ServerLevel level, BlockPos center, boolean debugBypass) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -CAPTURE_RADIUS; dx <= CAPTURE_RADIUS; dx++) {
            for (int dz = -CAPTURE_RADIUS; dz <= CAPTURE_RADIUS; dz++) {
                if (dx * dx + dz * dz > CAPTURE_RADIUS * CAPTURE_RADIUS) continue;
                for (int dy = -CAPTURE_DOWN; dy <= CAPTURE_UP; dy++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    if (!isLikelyHouseBlock(state, debugBypass)) continue;
                    double dist = pos.m_123331_(center);
                    if (dist < bestDistance) {
                        bestDistance = dist;
                        best = pos.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Tries up to 36 random spots. A random angle and a distance of 120..220 from the source
     * center give the column. Its surface height sets bottomY = min(m_151558_ - height - 16,
     * max(surface + 105, 150)), and the capture footprint is centered on that column. Example: a
     * surface of 70 gives max(175, 150) = 175 unless the top cap is lower. A spot is taken when
     * isVolumeMostlyAir accepts the box; otherwise another spot is drawn, and null is returned
     * after 36 failures.
     */
    @Nullable
    private static BlockPos findSkyPlacement(ServerLevel level, BlockPos sourceCenter, Capture capture) {
        int width = capture.max.m_123341_() - capture.min.m_123341_() + 1;
        int height = capture.max.m_123342_() - capture.min.m_123342_() + 1;
        int depth = capture.max.m_123343_() - capture.min.m_123343_() + 1;
        for (int attempt = 0; attempt < 36; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int distance = SKY_OFFSET_MIN + level.f_46441_.m_188503_(SKY_OFFSET_MAX - SKY_OFFSET_MIN + 1);
            int centerX = sourceCenter.m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
            int centerZ = sourceCenter.m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
            forceLoadColumn(level, centerX, centerZ);
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centerX, centerZ);
            int bottomY = Math.min(level.m_151558_() - height - 16, Math.max(surfaceY + SKY_ABOVE_TERRAIN, 150));
            // Skips columns where the top cap pushes the floor to within 8 blocks of the m_141937_
            // value.
            if (bottomY <= level.m_141937_() + 8) continue;

            // Integer halving centers the footprint. An odd width of 21 puts 10 columns on each
            // side of centerX.
            BlockPos skyMin = new BlockPos(centerX - width / 2, bottomY, centerZ - depth / 2);
            BlockPos skyMax = skyMin.m_7918_(width - 1, height - 1, depth - 1);
            if (isVolumeMostlyAir(level, skyMin, skyMax)) return skyMin;
        }
        return null;
    }

    /**
     * Walks every cell of the capture box and writes the matching cell at the sky offset. The
     * Random is seeded from the XOR of the replica id's two halves, so transformations, heads, the
     * patch and the trap chest choice all follow from that id. Only house blocks and copyable
     * decor are copied, through transformState; other solid source cells leave the destination
     * untouched. Every written position goes into placed, which becomes the list cleanupReplica
     * clears.
     */
    @Nullable
    private static Replica pasteReplica(ServerLevel level, UUID targetId, HomeSite site, Capture capture, BlockPos skyMin) {
        UUID replicaId = UUID.randomUUID();
        Random random = new Random(replicaId.getMostSignificantBits() ^ replicaId.getLeastSignificantBits());
        List<BlockPos> placed = new ArrayList<>();
        List<BlockPos> chests = new ArrayList<>();
        int width = capture.max.m_123341_() - capture.min.m_123341_() + 1;
        int height = capture.max.m_123342_() - capture.min.m_123342_() + 1;
        int depth = capture.max.m_123343_() - capture.min.m_123343_() + 1;
        BlockPos skyMax = skyMin.m_7918_(width - 1, height - 1, depth - 1);
        // Requests chunks across the whole destination footprint before any block there is read or
        // written.
        forceLoadAround(level, skyMin.m_7918_(width / 2, 0, depth / 2), Math.max(width, depth) + 2);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < depth; z++) {
                    BlockPos sourcePos = capture.min.m_7918_(x, y, z);
                    BlockPos destPos = skyMin.m_7918_(x, y, z);
                    BlockState sourceState = level.m_8055_(sourcePos);
                    boolean emptyBlueprint = sourceState.m_60795_() || !sourceState.m_60819_().m_76178_();
                    // Air and fluid cells of the source are cleared at the destination
                    if (emptyBlueprint) {
                        if (!level.m_8055_(destPos).m_60795_()) {
                            level.m_7731_(destPos, Blocks.f_50016_.m_49966_(), 3);
                        }
                        continue;
                    }
                    // Cells the flood fill never reached are copied only if isCopyableDecorBlock
                    // accepts them, so other solid cells inside the padded box are not reproduced.
                    if (!capture.houseBlocks.contains(sourcePos) && !isCopyableDecorBlock(sourceState)) continue;

                    BlockState transformed = transformState(sourceState, random);
                    if (transformed.m_60795_()) continue;

                    // For the particular block tested here, ensureSoulFireSupport runs first, so
                    // the cell below holds one of its accepted blocks before this block is placed.
                    if (transformed.m_60713_(Blocks.f_50084_)) {
                        ensureSoulFireSupport(level, destPos, placed);
                    }
                    level.m_7731_(destPos, transformed, 3);
                    placed.add(destPos.m_7949_());
                    // Chests are collected by their source block type. Containers pass through
                    // transformState unchanged, so a picked trap position still holds a chest.
                    if (sourceState.m_60734_() instanceof ChestBlock) chests.add(destPos.m_7949_());
                }
            }
        }
        // A paste that recorded nothing returns null before heads, the patch and frames are added,
        // and start reports PASTE_FAILED.
        if (placed.isEmpty()) return null;
        // The target is looked up by id and is null when the lookup finds nobody; it is passed on
        // as is.
        ServerPlayer target = level.m_7654_() != null ? level.m_7654_().m_6846_().m_11259_(targetId) : null;
        placePlayerHeads(level, skyMin, skyMax, placed, random, target);
        placeRedstoneBloodPatch(level, skyMin, skyMax, placed, random);
        // PhotoMemoryController receives the same placed list and Random; its return value is used
        // here only for logging.
        int archiveFrames = PhotoMemoryController.placeArchiveFrames(level, targetId, skyMin, skyMax, placed, random);
        // One chest is chosen at random as the trap. With no chests the replica has no trap, and
        // onRightClickBlock never matches it.
        BlockPos trapChest = chests.isEmpty() ? null : chests.get(random.nextInt(chests.size()));
        long now = level.m_46467_();
        if (archiveFrames > 0) {
            AlexHorrorMod.LOGGER.info("[HomeReplica] inserted photo archive frames target={} replicaFrames={}",
                targetId, archiveFrames);
        }
        // Expiry is fixed at creation time as the created tick plus 168000.
        return new Replica(replicaId, targetId, site.center, capture.min, capture.max, skyMin, skyMax,
            placed, now, now + EXPIRY_TICKS, trapChest);
    }

    /**
     * Leaves the cell below alone when it already holds either accepted block or any container.
     * Otherwise it overwrites that cell with the first accepted block and records it, so cleanup
     * removes it as well.
     */
    private static void ensureSoulFireSupport(ServerLevel level, BlockPos firePos, List<BlockPos> placed) {
        BlockPos supportPos = firePos.m_7495_();
        BlockState support = level.m_8055_(supportPos);
        if (support.m_60713_(Blocks.f_50136_)
            || support.m_60713_(Blocks.f_50135_)
            || isContainerBlock(support.m_60734_())) {
            return;
        }

        level.m_7731_(supportPos, Blocks.f_50136_.m_49966_(), 3);
        addPlacedBlock(placed, supportPos);
    }

    /**
     * Places one head for each player returned by PlayerHeadPlacement.playersForHeads, on shuffled
     * spots inside the replica. Candidates are consumed in shuffled order and re-checked, because
     * a head placed earlier fills a cell that a later candidate may depend on. When a player's 80
     * attempts, or the remaining candidates, yield nothing, the method returns, so later players
     * in the list get no head.
     */
    private static void placePlayerHeads(
        ServerLevel level,
        BlockPos skyMin,
        BlockPos skyMax,
        List<BlockPos> placed,
        Random random,
        @Nullable ServerPlayer target
    ) {
        List<PlayerDataStorage.PlayerData> players = PlayerHeadPlacement.playersForHeads(level, target);
        if (players.isEmpty()) return;

        List<BlockPos> candidates = findHeadCandidates(level, skyMin, skyMax);
        if (candidates.isEmpty()) return;
        Collections.shuffle(candidates, random);

        int candidateIndex = 0;
        for (PlayerDataStorage.PlayerData data : players) {
            BlockPos pos = null;
            for (int attempt = 0; attempt < MAX_HEAD_PLACEMENT_ATTEMPTS && candidateIndex < candidates.size(); attempt++) {
                BlockPos candidate = candidates.get(candidateIndex++);
                if (isHeadCandidate(level, candidate, skyMin, skyMax)) {
                    pos = candidate;
                    break;
                }
            }
            if (pos == null) return;

            placePlayerHead(level, pos, data, random);
            addPlacedBlock(placed, pos);
        }
    }

    /**
     * Lists cells strictly inside the footprint, from one above the floor layer up to the top
     * layer, that pass isHeadCandidate at scan time.
     */
    private static List<BlockPos> findHeadCandidates(ServerLevel level, BlockPos skyMin, BlockPos skyMax) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int y = skyMin.m_123342_() + 1; y <= skyMax.m_123342_(); y++) {
            for (int x = skyMin.m_123341_() + 1; x < skyMax.m_123341_(); x++) {
                for (int z = skyMin.m_123343_() + 1; z < skyMax.m_123343_(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!isHeadCandidate(level, pos, skyMin, skyMax)) continue;
                    candidates.add(pos.m_7949_());
                }
            }
        }
        return candidates;
    }

    /**
     * Requires the cell to lie strictly inside the footprint, the cell and the cells above and
     * below it to pass m_46749_, the cell and the one above to pass m_60795_, and the cell below
     * to pass isDecorSupport.
     */
    private static boolean isHeadCandidate(ServerLevel level, BlockPos pos, BlockPos skyMin, BlockPos skyMax) {
        if (!isInsideHorizontal(pos, skyMin, skyMax)) return false;
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_()) || !level.m_46749_(pos.m_7495_())) return false;
        if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) return false;
        return isDecorSupport(level, pos.m_7495_());
    }

    /**
     * Forwards a random rotation value from 0 to 15, drawn from the replica's Random.
     */
    private static void placePlayerHead(ServerLevel level, BlockPos pos, PlayerDataStorage.PlayerData data, Random random) {
        PlayerHeadPlacement.placePlayerHead(level, pos, data, random.nextInt(16));
    }

    /**
     * Scatters single blocks of one fixed kind along the replica's outer band, aiming for (width +
     * depth) / 3 clamped to 8..28. Example: a 20 by 16 footprint aims for 36 / 3 = 12, while 48 by
     * 48 gives 32, clamped to 28. No two placed blocks touch horizontally, and none is placed next
     * to an existing block of the same kind. Each candidate is re-checked at placement because
     * earlier placements change its surroundings, and fewer than the target are placed when
     * candidates run out.
     */
    private static void placeRedstoneBloodPatch(
        ServerLevel level,
        BlockPos skyMin,
        BlockPos skyMax,
        List<BlockPos> placed,
        Random random
    ) {
        List<BlockPos> candidates = findRedstonePatchCandidates(level, skyMin, skyMax);
        if (candidates.isEmpty()) return;

        Collections.shuffle(candidates, random);
        int width = skyMax.m_123341_() - skyMin.m_123341_() + 1;
        int depth = skyMax.m_123343_() - skyMin.m_123343_() + 1;
        int target = Mth.m_14045_((width + depth) / 3, REDSTONE_PATCH_MIN, REDSTONE_PATCH_MAX);
        Set<BlockPos> patch = new HashSet<>();

        for (BlockPos candidate : candidates) {
            if (patch.size() >= target) break;
            if (hasAdjacentPatch(patch, candidate) || hasAdjacentRedstoneWire(level, candidate)) continue;
            if (!isRedstonePatchCandidate(level, candidate, skyMin, skyMax)) continue;

            level.m_7731_(candidate, Blocks.f_50088_.m_49966_(), 3);
            patch.add(candidate);
            addPlacedBlock(placed, candidate);
        }
    }

    /**
     * Scans from one above the floor layer to one above the top layer, and two blocks beyond the
     * footprint on every side; isRedstonePatchCandidate then narrows this to the edge band.
     */
    private static List<BlockPos> findRedstonePatchCandidates(ServerLevel level, BlockPos skyMin, BlockPos skyMax) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int y = skyMin.m_123342_() + 1; y <= skyMax.m_123342_() + 1; y++) {
            for (int x = skyMin.m_123341_() - 2; x <= skyMax.m_123341_() + 2; x++) {
                for (int z = skyMin.m_123343_() - 2; z <= skyMax.m_123343_() + 2; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!isRedstonePatchCandidate(level, pos, skyMin, skyMax)) continue;
                    candidates.add(pos.m_7949_());
                }
            }
        }
        return candidates;
    }

    /**
     * Accepts a cell within 3 blocks inward of any footprint edge, or outside it, that passes
     * m_60795_ or m_247087_, whose cell below passes isDecorSupport, and where the default state
     * of the patch block passes m_60710_.
     */
    private static boolean isRedstonePatchCandidate(ServerLevel level, BlockPos pos, BlockPos skyMin, BlockPos skyMax) {
        if (!isNearReplicaEdge(pos, skyMin, skyMax)) return false;
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7495_())) return false;

        BlockState here = level.m_8055_(pos);
        if (!here.m_60795_() && !here.m_247087_()) return false;
        if (!isDecorSupport(level, pos.m_7495_())) return false;
        return Blocks.f_50088_.m_49966_().m_60710_(level, pos);
    }

    /**
     * The comparisons are strict, so the outer ring of the footprint is excluded: for skyMin.x 100
     * and skyMax.x 119, only x 101..118 qualifies.
     */
    private static boolean isInsideHorizontal(BlockPos pos, BlockPos skyMin, BlockPos skyMax) {
        return pos.m_123341_() > skyMin.m_123341_()
            && pos.m_123341_() < skyMax.m_123341_()
            && pos.m_123343_() > skyMin.m_123343_()
            && pos.m_123343_() < skyMax.m_123343_();
    }

    /**
     * True for the 4-wide bands along the footprint edges and for everything outside them; with
     * skyMin.x 100 and skyMax.x 119 that means x up to 103 or from 116.
     */
    private static boolean isNearReplicaEdge(BlockPos pos, BlockPos skyMin, BlockPos skyMax) {
        return pos.m_123341_() <= skyMin.m_123341_() + 3
            || pos.m_123341_() >= skyMax.m_123341_() - 3
            || pos.m_123343_() <= skyMin.m_123343_() + 3
            || pos.m_123343_() >= skyMax.m_123343_() - 3;
    }

    /**
     * Checks the four horizontal neighbours against the cells already placed in this patch.
     */
    private static boolean hasAdjacentPatch(Set<BlockPos> patch, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (patch.contains(pos.m_121945_(direction))) return true;
        }
        return false;
    }

    private static boolean hasAdjacentRedstoneWire(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(pos.m_121945_(direction)).m_60713_(Blocks.f_50088_)) return true;
        }
        return false;
    }

    /**
     * Support test shared by heads and the patch: the state must fail both m_60795_ and m_247087_
     * and must pass m_60783_ for its up face.
     */
    private static boolean isDecorSupport(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
            && !state.m_247087_()
            && state.m_60783_(level, pos, Direction.UP);
    }

    /**
     * Keeps placed free of duplicates so the block count and later list scans are not inflated;
     * contains is a linear scan of the list.
     */
    private static void addPlacedBlock(List<BlockPos> placed, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        if (!placed.contains(immutable)) placed.add(immutable);
    }

    /**
     * Matches the exact position against each replica's stored trap chest; a replica without a
     * chest never matches.
     */
    @Nullable
    private static Replica findReplicaTrapAt(State state, BlockPos pos) {
        for (Replica replica : state.replicas.values()) {
            if (replica.trapChestPos != null && replica.trapChestPos.equals(pos)) return replica;
        }
        return null;
    }

    /**
     * Puts a renamed paper item into the block entity at the chest position, if that block entity
     * is a Container. When the container has no empty slot, whatever sat in slot 0 is replaced.
     */
    private static void addWarningPaper(ServerLevel level, BlockPos chestPos) {
        if (!(level.m_7702_(chestPos) instanceof Container container)) return;
        ItemStack paper = new ItemStack(Items.f_42516_);
        paper.m_41714_(Component.m_237113_("you WILL REGRET that."));

        // Prefer an empty slot; otherwise overwrite the first slot
        int fallbackSlot = container.m_6643_() > 0 ? 0 : -1;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                container.m_6836_(slot, paper);
                container.m_6596_();
                return;
            }
        }
        if (fallbackSlot >= 0) {
            container.m_6836_(fallbackSlot, paper);
            container.m_6596_();
        }
    }

    /**
     * Fires once per replica. After the trap is triggered and game time reaches trapDetonateTick,
     * it marks the replica detonated, applies the effect to players, replaces doors and starts the
     * collapse at the current tick. The trapDetonateTick <= 0 test keeps a zero value from
     * counting as due.
     */
    private static boolean tickTrapDetonation(ServerLevel level, Replica replica, long now) {
        if (!replica.trapTriggered || replica.trapDetonated || replica.trapDetonateTick <= 0L || now < replica.trapDetonateTick) return false;
        replica.trapDetonated = true;

        blindAllPlayers(level);
        barricadeReplicaDoors(level, replica);
        replica.collapseActive = true;
        replica.collapseNextBreakTick = now;
        replica.collapseBreakCount = 0;
        AlexHorrorMod.LOGGER.info("[HomeReplica] chest trap detonated replica={} collapseStarted=true", replica.replicaId);

        return true;
    }

    /**
     * Applies the effect for 60 ticks to every player in the list read from the server, falling
     * back to the level's own players only when the server is null.
     */
    private static void blindAllPlayers(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        List<ServerPlayer> players = server == null ? level.m_6907_() : server.m_6846_().m_11314_();
        for (ServerPlayer player : players) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, TRAP_BLINDNESS_TICKS, 0, false, true, true));
        }
    }

    /**
     * Replaces every recorded position that currently holds a DoorBlock with one fixed block. The
     * loop iterates over a copy because addPlacedBlock may append to the list, although these
     * positions are already present.
     */
    private static void barricadeReplicaDoors(ServerLevel level, Replica replica) {
        for (BlockPos pos : new ArrayList<>(replica.placedBlocks)) {
            if (!level.m_46749_(pos)) level.m_46865_(pos);
            if (!(level.m_8055_(pos).m_60734_() instanceof DoorBlock)) continue;
            level.m_7731_(pos, Blocks.f_50752_.m_49966_(), 3);
            addPlacedBlock(replica.placedBlocks, pos);
        }
    }

    /**
     * Removes one block per step while collapseActive is set, spacing steps by
     * collapseDelayAfterBreak. It ends once 42 blocks are gone or no target player has a
     * qualifying block nearby, and both endings return true so the State is flagged. Example:
     * breaks happen at offsets 0, 20, 34, 43 and 49, then every 6 ticks, so the 42nd break comes
     * 20 + 14 + 9 + 38 * 6 = 271 ticks after the first.
     */
    private static boolean tickTrapCollapse(ServerLevel level, Replica replica, long now) {
        if (!replica.collapseActive || now < replica.collapseNextBreakTick) return false;
        if (replica.collapseBreakCount >= MAX_TRAP_COLLAPSE_BLOCKS) {
            replica.collapseActive = false;
            return true;
        }

        BlockPos support = findNextCollapseSupport(level, replica);
        if (support == null) {
            replica.collapseActive = false;
            return true;
        }

        BlockState state = level.m_8055_(support);
        // Level event 2001 is emitted with the id of the state before the block is cleared, while
        // that state is still in place.
        level.m_46796_(2001, support, Block.m_49956_(state));
        level.m_7731_(support, Blocks.f_50016_.m_49966_(), 3);
        replica.collapseBreakCount++;
        replica.collapseNextBreakTick = now + collapseDelayAfterBreak(replica.collapseBreakCount);
        AlexHorrorMod.LOGGER.debug("[HomeReplica] collapse broke replica={} pos={} count={} nextTick={}",
            replica.replicaId, formatPos(support), replica.collapseBreakCount, replica.collapseNextBreakTick);
        return true;
    }

    /**
     * Tries the targets in order, trigger player first, and returns the first block found near any
     * of them. The searched point is 0.05 below the y value of the player's m_20191_ box, at the
     * player's x and z, so a y exactly on a block boundary resolves to the block beneath it.
     */
    @Nullable
    private static BlockPos findNextCollapseSupport(ServerLevel level, Replica replica) {
        List<ServerPlayer> targets = collapseTargets(level, replica);
        for (ServerPlayer player : targets) {
            BlockPos supportCenter = BlockPos.m_274561_(
                player.m_20185_(),
                player.m_20191_().f_82289_ - 0.05D,
                player.m_20189_()
            );
            BlockPos support = findCollapseSupportNear(level, replica, supportCenter);
            if (support != null) return support;
        }
        return null;
    }

    /**
     * Includes the trigger player first if the lookup succeeds and isCollapseTarget passes, then
     * every other player of the level that passes. The bounds reach one block past skyMax on each
     * axis, so the top layer and the far columns count as inside.
     */
    private static List<ServerPlayer> collapseTargets(ServerLevel level, Replica replica) {
        List<ServerPlayer> targets = new ArrayList<>();
        AABB bounds = new AABB(replica.skyMin, replica.skyMax.m_7918_(1, 1, 1));

        if (replica.trapTriggerPlayerId != null) {
            ServerPlayer trigger = level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(replica.trapTriggerPlayerId);
            if (isCollapseTarget(trigger, bounds)) targets.add(trigger);
        }

        for (ServerPlayer player : level.m_6907_()) {
            if (replica.trapTriggerPlayerId != null && player.m_20148_().equals(replica.trapTriggerPlayerId)) continue;
            if (!isCollapseTarget(player, bounds)) continue;
            targets.add(player);
        }
        return targets;
    }

    /**
     * A player counts only when non-null, passing the three state checks, and positioned inside
     * the given bounds.
     */
    private static boolean isCollapseTarget(@Nullable ServerPlayer player, AABB bounds) {
        return player != null
            && player.m_6084_()
            && !player.m_7500_()
            && !player.m_5833_()
            && bounds.m_82390_(player.m_20182_());
    }

    /**
     * Searches square rings of growing radius, 0 to 4, at the center's level and one block below,
     * and returns the best candidate of the first ring that has any. Within a ring the score is
     * dx² + dz² + 2·|dy|, so a block at the same level beats a lower one at the same offset.
     * Example on ring 1: (1, 0, 0) scores 1, (1, 0, 1) scores 2 and (1, -1, 0) scores 3, so the
     * first is returned.
     */
    @Nullable
    private static BlockPos findCollapseSupportNear(ServerLevel level, Replica replica, BlockPos center) {
        for (int radius = 0; radius <= TRAP_COLLAPSE_RADIUS; radius++) {
            BlockPos best = null;
            int bestDistance = Integer.MAX_VALUE;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only the cells on the ring's border, where the larger of |dx| and |dz|
                    // equals the radius.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    for (int dy = 0; dy >= -1; dy--) {
                        BlockPos candidate = center.m_7918_(dx, dy, dz);
                        if (!isCollapseSupport(level, replica, candidate)) continue;
                        int distance = dx * dx + dz * dz + Math.abs(dy) * 2;
                        if (distance < bestDistance) {
                            best = candidate.m_7949_();
                            bestDistance = distance;
                        }
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * A block is removable only if this replica recorded it, it lies in the replica volume, the
     * cells at and above it pass m_46749_, it passes the m_60795_, m_247087_, fluid and m_60783_
     * up-face checks, and the cell above passes isOpenCollapseSpace. Four specific blocks,
     * containers, and the bed, door, trapdoor, fence, gate, wall, glass, pane, skull, sign,
     * lantern, torch and ladder classes are never removed.
     */
    private static boolean isCollapseSupport(ServerLevel level, Replica replica, BlockPos pos) {
        if (!replica.placedBlocks.contains(pos)) return false;
        if (!isInsideReplicaVolume(pos, replica)) return false;
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_())) return false;

        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_247087_() || !state.m_60819_().m_76178_()) return false;
        if (!state.m_60783_(level, pos, Direction.UP)) return false;
        if (!isOpenCollapseSpace(level.m_8055_(pos.m_7494_()))) return false;

        Block block = state.m_60734_();
        return !state.m_60713_(Blocks.f_50752_)
            && !state.m_60713_(Blocks.f_50316_)
            && !state.m_60713_(Blocks.f_50317_)
            && !state.m_60713_(Blocks.f_50088_)
            && !isContainerBlock(block)
            && !(block instanceof BedBlock)
            && !(block instanceof DoorBlock)
            && !(block instanceof TrapDoorBlock)
            && !(block instanceof FenceBlock)
            && !(block instanceof FenceGateBlock)
            && !(block instanceof WallBlock)
            && !(block instanceof GlassBlock)
            && !(block instanceof StainedGlassPaneBlock)
            && !(block instanceof SkullBlock)
            && !(block instanceof SignBlock)
            && !(block instanceof LanternBlock)
            && !(block instanceof TorchBlock)
            && !(block instanceof LadderBlock);
    }

    /**
     * The cell above counts as open when it passes either of two state checks or is one of three
     * listed blocks. One of these is the patch block, so patch cells do not shield the block
     * beneath them.
     */
    private static boolean isOpenCollapseSpace(BlockState state) {
        return state.m_60795_()
            || state.m_247087_()
            || state.m_60713_(Blocks.f_50088_)
            || state.m_60713_(Blocks.f_50083_)
            || state.m_60713_(Blocks.f_50084_);
    }

    /**
     * Waits 20 ticks after the first break, 14 after the second, 9 after the third and 6 after
     * every later break, so the collapse speeds up.
     */
    private static int collapseDelayAfterBreak(int brokenBlocks) {
        if (brokenBlocks <= 1) return 20;
        if (brokenBlocks == 2) return 14;
        if (brokenBlocks == 3) return 9;
        return 6;
    }

    /**
     * Volume check with two extra layers above skyMax, which admits positions the patch may occupy
     * one layer above the top.
     */
    private static boolean isInsideReplicaVolume(BlockPos pos, Replica replica) {
        return pos.m_123341_() >= replica.skyMin.m_123341_()
            && pos.m_123341_() <= replica.skyMax.m_123341_()
            && pos.m_123342_() >= replica.skyMin.m_123342_()
            && pos.m_123342_() <= replica.skyMax.m_123342_() + 2
            && pos.m_123343_() >= replica.skyMin.m_123343_()
            && pos.m_123343_() <= replica.skyMax.m_123343_();
    }

    /**
     * Runs on periodic passes for a replica that has a watcher. If the entity with alexId is
     * missing, is not an AlexEntity or fails m_6084_, the id is dropped so tickEntry can spawn a
     * new one. Otherwise, when any player passing the two checks isPlayerStaringAt the watcher, 20
     * is added to alexStareTicks, and at 60 the watcher is discarded; a pass with no stare resets
     * the count to 0. Example: stares on three passes in a row give 20, 40, 60 and remove it,
     * while stare, miss, stare gives 20, 0, 20.
     */
    private static boolean tickWatcherVisibility(MinecraftServer server, ServerLevel level, Replica replica) {
        if (replica.alexId == null) return false;

        Entity entity = level.m_8791_(replica.alexId);
        if (!(entity instanceof AlexEntity alex) || !alex.m_6084_()) {
            replica.alexId = null;
            replica.alexStareTicks = 0;
            return true;
        }

        boolean directlySeen = false;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) continue;
            if (isPlayerStaringAt(player, alex)) {
                directlySeen = true;
                break;
            }
        }

        if (!directlySeen) {
            if (replica.alexStareTicks != 0) {
                replica.alexStareTicks = 0;
                return true;
            }
            return false;
        }

        replica.alexStareTicks += TICK_INTERVAL;
        if (replica.alexStareTicks >= WATCHER_STARE_DISCARD_TICKS) {
            discardAlex(server, replica);
        }
        return true;
    }

    /**
     * Compares the normalized m_20154_ vector with the normalized direction between the two
     * m_146892_ points; a dot product of at least 0.965 means within about 15 degrees. Distances
     * under 0.001 or over 96 blocks are rejected first, which also avoids normalizing a near-zero
     * vector. The final m_142582_ check runs only when the angle test passes.
     */
    private static boolean isPlayerStaringAt(ServerPlayer player, AlexEntity alex) {
        Vec3 from = player.m_146892_();
        Vec3 to = alex.m_146892_();
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        if (length < 0.001D || length > 96.0D) return false;

        double dot = player.m_20154_().m_82541_().m_82526_(delta.m_82541_());
        return dot >= WATCHER_STARE_DOT && player.m_142582_(alex);
    }

    /**
     * For each player inside the replica bounds who passes the three state checks, it marks the
     * replica visited and sends the silence packet once per player per replica, tracked in
     * silencedPlayers, which is saved. It also spawns a watcher when none is recorded. Spawning
     * sets alexId, so later players in the same loop do not cause another spawn, and the watcher
     * faces the player who caused it.
     */
    private static boolean tickEntry(ServerLevel level, Replica replica) {
        boolean dirty = false;
        AABB bounds = new AABB(replica.skyMin, replica.skyMax.m_7918_(1, 1, 1));
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) continue;
            if (!bounds.m_82390_(player.m_20182_())) continue;

            if (!replica.visited) {
                replica.visited = true;
                dirty = true;
            }
            if (replica.silencedPlayers.add(player.m_20148_())) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomeReplicaSilencePacket(SILENCE_TICKS));
                dirty = true;
                AlexHorrorMod.LOGGER.info("[HomeReplica] entry payoff player={} replica={}",
                    player.m_36316_().getName(), replica.replicaId);
            }

            if (replica.alexId == null && spawnWatcherAlex(level, replica, player)) {
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Clears any earlier watcher record, picks a spot through findWatcherSpawn, and returns false
     * without spawning when there is none. The new entity is positioned at the m_82539_ point of
     * the spot with zero rotation, given several flags, the player as forced gaze target, two
     * persistent-data booleans and a rotation toward the player's eye point, all before it is
     * added to the level. alexId is stored only when m_7967_ reports success, so a failed add
     * leaves the replica free to retry on the next pass.
     */
    private static boolean spawnWatcherAlex(ServerLevel level, Replica replica, ServerPlayer player) {
        discardAlex(level.m_7654_(), replica);
        BlockPos spawnPos = findWatcherSpawn(level, replica, player);
        if (spawnPos == null) {
            AlexHorrorMod.LOGGER.debug("[HomeReplica] watcher spawn skipped replica={} reason=NO_SPOT", replica.replicaId);
            return false;
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return false;
        Vec3 pos = Vec3.m_82539_(spawnPos);
        alex.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        alex.m_21557_(true);
        alex.m_20242_(true);
        alex.m_20225_(true);
        alex.setForcedGazeTarget(player);
        alex.m_20124_(Pose.STANDING);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.getPersistentData().m_128379_("home_replica_watcher", true);
        faceAlexAt(alex, player.m_146892_());

        if (level.m_7967_(alex)) {
            replica.alexId = alex.m_20148_();
            replica.alexStareTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Looks beside every recorded window block and every recorded DoorBlock for a spot outside the
     * house. Window spots are preferred over door spots regardless of distance, and within each
     * kind the spot horizontally closest to the player wins. Example: a window spot 30 blocks away
     * is returned over a door spot 5 blocks away.
     */
    @Nullable
    private static BlockPos findWatcherSpawn(ServerLevel level, Replica replica, ServerPlayer player) {
        List<BlockPos> doorCandidates = new ArrayList<>();
        List<BlockPos> windowCandidates = new ArrayList<>();
        for (BlockPos placed : replica.placedBlocks) {
            if (!level.m_46749_(placed)) continue;
            BlockState state = level.m_8055_(placed);
            if (isWindowBlock(state)) {
                BlockPos spot = findAdjacentWatcherSpot(level, replica, placed, player.m_20183_(), true);
                if (spot != null) windowCandidates.add(spot);
                continue;
            }
            if (!(state.m_60734_() instanceof DoorBlock)) continue;
            BlockPos spot = findAdjacentWatcherSpot(level, replica, placed, player.m_20183_(), false);
            if (spot != null) doorCandidates.add(spot);
        }

        if (!windowCandidates.isEmpty()) return nearestToPlayer(windowCandidates, player.m_20183_());
        if (!doorCandidates.isEmpty()) return nearestToPlayer(doorCandidates, player.m_20183_());
        return null;
    }

    /**
     * Tries the side obtained from directionToward(anchor, player) through m_122424_ first,
     * floating and then grounded. It then tries the four directions of Direction.Plane.HORIZONTAL
     * in order, again floating before grounded. The first hit is returned, so the preferred side
     * wins only when it yields a spot.
     */
    @Nullable
    private static BlockPos findAdjacentWatcherSpot(
        ServerLevel level,
        Replica replica,
        BlockPos anchor,
        BlockPos playerPos,
        boolean window
    ) {
        Direction preferred = directionToward(anchor, playerPos).m_122424_();
        BlockPos floating = findFloatingWatcherSpot(level, replica, anchor, preferred, window);
        if (floating != null) return floating;

        BlockPos grounded = findGroundedWatcherSpot(level, replica, anchor, preferred);
        if (grounded != null) return grounded;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            floating = findFloatingWatcherSpot(level, replica, anchor, direction, window);
            if (floating != null) return floating;

            grounded = findGroundedWatcherSpot(level, replica, anchor, direction);
            if (grounded != null) return grounded;
        }
        return null;
    }

    /**
     * Steps one block from the anchor in the given direction and tries vertical offsets in order:
     * -1, 0, -2, 1 for windows and 0, -1, 1 for doors. It returns the first position that counts
     * as outside and passes hasWatcherAirSpace.
     */
    @Nullable
    private static BlockPos findFloatingWatcherSpot(
        ServerLevel level,
        Replica replica,
        BlockPos anchor,
        Direction direction,
        boolean window
    ) {
        int[] yOffsets = window ? new int[] {-1, 0, -2, 1} : new int[] {0, -1, 1};
        for (int yOffset : yOffsets) {
            BlockPos pos = anchor.m_121945_(direction).m_7918_(0, yOffset, 0);
            if (!isOutsideReplicaHorizontal(pos, replica)) continue;
            if (hasWatcherAirSpace(level, pos)) return pos;
        }
        return null;
    }

    /**
     * Uses the neighbouring column one step out, if that column counts as outside, and scans it
     * from anchor y + 2 down to y - 3 for a position that SpawnValidation.isStandableSpawnPos
     * accepts.
     */
    @Nullable
    private static BlockPos findGroundedWatcherSpot(ServerLevel level, Replica replica, BlockPos anchor, Direction direction) {
        BlockPos around = anchor.m_121945_(direction);
        if (!isOutsideReplicaHorizontal(around, replica)) return null;
        return findGroundedNearby(level, around, anchor.m_123342_() - 3, anchor.m_123342_() + 2);
    }

    /**
     * Outside means inside the 2-block padding margin or beyond it, and one axis alone is enough.
     * Example: for skyMin.x 100 and skyMax.x 119, x of 101 or less, or 118 or more, qualifies on
     * that axis.
     */
    private static boolean isOutsideReplicaHorizontal(BlockPos pos, Replica replica) {
        return pos.m_123341_() < replica.skyMin.m_123341_() + CAPTURE_PADDING
            || pos.m_123341_() > replica.skyMax.m_123341_() - CAPTURE_PADDING
            || pos.m_123343_() < replica.skyMin.m_123343_() + CAPTURE_PADDING
            || pos.m_123343_() > replica.skyMax.m_123343_() - CAPTURE_PADDING;
    }

    /**
     * Linear scan by horizontal squared distance; the first of equally near candidates is kept,
     * and an empty list gives null.
     */
    @Nullable
    private static BlockPos nearestToPlayer(List<BlockPos> candidates, BlockPos playerPos) {
        BlockPos best = null;
        long bestDistance = Long.MAX_VALUE;
        for (BlockPos candidate : candidates) {
            long distance = horizontalDistanceSqr(candidate, playerPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Both the cell and the one above it must pass m_46749_ and m_60795_; the vertical offsets the
     * callers try decide where this two-cell gap may sit.
     */
    private static boolean hasWatcherAirSpace(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_())) return false;
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        return feet.m_60795_() && head.m_60795_();
    }

    /**
     * Scans a single column from maxY down to minY inclusive, so the highest acceptable position
     * wins.
     */
    @Nullable
    private static BlockPos findGroundedNearby(ServerLevel level, BlockPos around, int minY, int maxY) {
        for (int y = maxY; y >= minY; y--) {
            BlockPos pos = new BlockPos(around.m_123341_(), y, around.m_123343_());
            if (SpawnValidation.isStandableSpawnPos(level, pos)) return pos;
        }
        return null;
    }

    /**
     * Removes the watcher, then overwrites every recorded position with the same state that
     * pasting uses to clear empty cells, first requesting the chunk of any position that fails
     * m_46749_. Only positions in placedBlocks are touched. The replica then leaves the map, and
     * its target gets a cooldown ending 432000 ticks after the current game time.
     */
    private static void cleanupReplica(MinecraftServer server, ServerLevel level, State state, Replica replica, String reason) {
        discardAlex(server, replica);
        for (BlockPos pos : replica.placedBlocks) {
            if (!level.m_46749_(pos)) level.m_46865_(pos);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        state.replicas.remove(replica.replicaId);
        state.cooldowns.put(replica.targetId, level.m_46467_() + LOCAL_COOLDOWN_TICKS);
        AlexHorrorMod.LOGGER.info("[HomeReplica] cleaned replica={} reason={} blocks={}", replica.replicaId, reason, replica.placedBlocks.size());
    }

    /**
     * Searches every level of the server for the entity with alexId and calls m_146870_ on the
     * first one found. It then clears the id and the stare count even when nothing was found; with
     * a null server the record is left unchanged.
     */
    private static void discardAlex(MinecraftServer server, Replica replica) {
        if (server == null || replica.alexId == null) return;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(replica.alexId);
            if (entity != null) {
                entity.m_146870_();
                break;
            }
        }
        replica.alexId = null;
        replica.alexStareTicks = 0;
    }

    /**
     * Linear scan returning the first replica whose target matches; callers treat a non-null
     * result as a replica already running for that player.
     */
    @Nullable
    private static Replica findActiveForTarget(State state, UUID targetId) {
        for (Replica replica : state.replicas.values()) {
            if (replica.targetId.equals(targetId)) return replica;
        }
        return null;
    }

    /**
     * Counts positions passing isLikelyHouseBlock without debug in a cylinder of radius 14, from 8
     * below to 16 above the center, skipping positions that fail m_46749_. The result feeds the
     * structure bonus and the threshold in findHomeSite.
     */
    private static int countLikelyHouseBlocks(ServerLevel level, BlockPos center) {
        int count = 0;
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                if (dx * dx + dz * dz > 14 * 14) continue;
                for (int dy = -8; dy <= 16; dy++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    if (isLikelyHouseBlock(state, false)) count++;
                }
            }
        }
        return count;
    }

    /**
     * Box test, unlike the circular seed search: a position 22 blocks out on both x and z is
     * allowed here even though it lies outside the seed circle.
     */
    private static boolean isWithinCaptureRange(BlockPos center, BlockPos pos) {
        return Math.abs(pos.m_123341_() - center.m_123341_()) <= CAPTURE_RADIUS
            && Math.abs(pos.m_123343_() - center.m_123343_()) <= CAPTURE_RADIUS
            && pos.m_123342_() >= center.m_123342_() - CAPTURE_DOWN
            && pos.m_123342_() <= center.m_123342_() + CAPTURE_UP;
    }

    /**
     * Rejects states failing the first two checks or carrying BlockTags.f_13035_, and accepts
     * whatever isArtificialHouseBlock or isCopyableDecorBlock accepts. In debug it also accepts
     * any state passing m_280296_.
     */
    private static boolean isLikelyHouseBlock(BlockState state, boolean debugBypass) {
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return false;
        if (state.m_204336_(BlockTags.f_13035_)) return false;
        if (isArtificialHouseBlock(state) || isCopyableDecorBlock(state)) return true;
        return debugBypass && state.m_280296_();
    }

    /**
     * Same as isLikelyHouseBlock, except that the debug fallback also excludes
     * isLooseNaturalBlock. A debug seed found on such a block is therefore rejected on its first
     * dequeue, and the capture comes back too small.
     */
    private static boolean isCapturableHouseBlock(BlockState state, boolean debugBypass) {
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return false;
        if (state.m_204336_(BlockTags.f_13035_)) return false;
        if (isArtificialHouseBlock(state) || isCopyableDecorBlock(state)) return true;
        return debugBypass && state.m_280296_() && !isLooseNaturalBlock(state);
    }

    /**
     * Accepts by block class first, then by two block tags, then from a fixed list of 19
     * individual blocks.
     */
    private static boolean isArtificialHouseBlock(BlockState state) {
        Block block = state.m_60734_();
        if (block instanceof BedBlock
            || block instanceof DoorBlock
            || block instanceof TrapDoorBlock
            || block instanceof StairBlock
            || block instanceof SlabBlock
            || block instanceof FenceBlock
            || block instanceof FenceGateBlock
            || block instanceof WallBlock
            || block instanceof GlassBlock
            || block instanceof StainedGlassPaneBlock
            || block instanceof SignBlock
            || block instanceof ChestBlock
            || block instanceof BarrelBlock
            || block instanceof ShulkerBoxBlock
            || block instanceof AbstractFurnaceBlock
            || block instanceof DispenserBlock
            || block instanceof HopperBlock
            || block instanceof BrewingStandBlock
            || block instanceof LanternBlock
            || block instanceof TorchBlock) {
            return true;
        }
        if (state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13106_)) return true;
        return state.m_60713_(Blocks.f_50652_)
            || state.m_60713_(Blocks.f_50079_)
            || state.m_60713_(Blocks.f_50222_)
            || state.m_60713_(Blocks.f_50223_)
            || state.m_60713_(Blocks.f_50076_)
            || state.m_60713_(Blocks.f_152589_)
            || state.m_60713_(Blocks.f_152555_)
            || state.m_60713_(Blocks.f_50091_)
            || state.m_60713_(Blocks.f_50094_)
            || state.m_60713_(Blocks.f_50620_)
            || state.m_60713_(Blocks.f_50619_)
            || state.m_60713_(Blocks.f_50078_)
            || state.m_60713_(Blocks.f_50155_)
            || state.m_60713_(Blocks.f_50191_)
            || state.m_60713_(Blocks.f_50184_)
            || state.m_60713_(Blocks.f_50183_)
            || state.m_60713_(Blocks.f_50336_)
            || state.m_60713_(Blocks.f_50350_)
            || state.m_60713_(Blocks.f_50351_);
    }

    /**
     * Accepts the torch, lantern and sign classes and seven individual blocks; pasteReplica copies
     * these even when they lie outside the flood-filled set.
     */
    private static boolean isCopyableDecorBlock(BlockState state) {
        Block block = state.m_60734_();
        return block instanceof TorchBlock
            || block instanceof LanternBlock
            || block instanceof SignBlock
            || state.m_60713_(Blocks.f_50174_)
            || state.m_60713_(Blocks.f_50123_)
            || state.m_60713_(Blocks.f_50139_)
            || state.m_60713_(Blocks.f_50140_)
            || state.m_60713_(Blocks.f_50083_)
            || state.m_60713_(Blocks.f_50084_)
            || state.m_60713_(Blocks.f_50276_);
    }

    /**
     * Eight individual blocks that the debug capture refuses to spread through.
     */
    private static boolean isLooseNaturalBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50440_)
            || state.m_60713_(Blocks.f_50493_)
            || state.m_60713_(Blocks.f_50546_)
            || state.m_60713_(Blocks.f_152549_)
            || state.m_60713_(Blocks.f_50069_)
            || state.m_60713_(Blocks.f_152550_)
            || state.m_60713_(Blocks.f_49992_)
            || state.m_60713_(Blocks.f_49994_);
    }

    /**
     * The check reads the pasted cells, so what counts is the class of the block that
     * transformState wrote.
     */
    private static boolean isWindowBlock(BlockState state) {
        return state.m_60734_() instanceof GlassBlock || state.m_60734_() instanceof StainedGlassPaneBlock;
    }

    /**
     * Maps a source state to what the replica shows. Containers are returned unchanged. Every
     * other branch picks a target, and the first matching branch wins, so order settles overlaps
     * such as the three specific blocks checked before the TorchBlock class, and tag f_13106_
     * checked before f_13090_. The stone and dirt branches pick between two targets using draws
     * from the replica's Random. Except in the ladder branch, the chosen target then receives
     * every same-named property value from the source that it accepts.
     */
    private static BlockState transformState(BlockState source, Random random) {
        Block block = source.m_60734_();
        if (isContainerBlock(block)) return source;

        BlockState target;
        if (block instanceof BedBlock) {
            target = Blocks.f_50028_.m_49966_();
        } else if (block instanceof DoorBlock) {
            target = Blocks.f_50671_.m_49966_();
        } else if (block instanceof TrapDoorBlock) {
            target = Blocks.f_50663_.m_49966_();
        } else if (block instanceof FenceGateBlock) {
            target = Blocks.f_50665_.m_49966_();
        } else if (block instanceof FenceBlock) {
            target = Blocks.f_50661_.m_49966_();
        } else if (block instanceof WallBlock) {
            target = Blocks.f_50732_.m_49966_();
        } else if (block instanceof StairBlock) {
            target = isStoneFamily(source) ? Blocks.f_50731_.m_49966_() : Blocks.f_50667_.m_49966_();
        } else if (block instanceof SlabBlock) {
            target = isStoneFamily(source) ? Blocks.f_50733_.m_49966_() : Blocks.f_50657_.m_49966_();
        } else if (block instanceof GlassBlock) {
            target = Blocks.f_50214_.m_49966_();
        } else if (block instanceof StainedGlassPaneBlock) {
            target = Blocks.f_50370_.m_49966_();
        } else if (block instanceof LanternBlock) {
            target = Blocks.f_50682_.m_49966_();
        } else if (source.m_60713_(Blocks.f_50082_)
            || source.m_60713_(Blocks.f_50140_)
            || source.m_60713_(Blocks.f_50123_)) {
            target = Blocks.f_50123_.m_49966_();
        } else if (block instanceof TorchBlock) {
            target = Blocks.f_50174_.m_49966_();
        } else if (source.m_60713_(Blocks.f_50083_) || source.m_60713_(Blocks.f_50084_)) {
            target = Blocks.f_50084_.m_49966_();
        } else if (source.m_204336_(BlockTags.f_13106_)) {
            target = Blocks.f_50695_.m_49966_();
        } else if (source.m_204336_(BlockTags.f_13090_)) {
            target = Blocks.f_50655_.m_49966_();
        } else if (isStoneFamily(source)) {
            // About one cell in four gets the first option. Each draw advances the Random, so
            // changing the branch order shifts later choices in the paste.
            target = random.nextFloat() < 0.25F ? Blocks.f_50735_.m_49966_() : Blocks.f_50730_.m_49966_();
        } else if (isDirtFamily(source)) {
            target = random.nextFloat() < 0.30F ? Blocks.f_50136_.m_49966_() : Blocks.f_50134_.m_49966_();
        } else if (isValuableBlock(source)) {
            target = Blocks.f_50730_.m_49966_();
        } else if (source.m_60713_(Blocks.f_50155_)) {
            // Returns directly, bypassing copyMatchingProperties, because vineFromLadder maps the
            // ladder's facing to a vine side itself.
            return vineFromLadder(source);
        } else if (source.m_60713_(Blocks.f_50191_)) {
            target = Blocks.f_50191_.m_49966_();
        } else if (source.m_60713_(Blocks.f_50183_)) {
            target = Blocks.f_50183_.m_49966_();
        } else if (source.m_60713_(Blocks.f_50091_) || source.m_60713_(Blocks.f_50078_)) {
            target = Blocks.f_50655_.m_49966_();
        } else if (source.m_60713_(Blocks.f_50094_)
            || source.m_60713_(Blocks.f_50620_)
            || source.m_60713_(Blocks.f_50619_)) {
            target = Blocks.f_50730_.m_49966_();
        } else {
            // Blocks matching no branch keep their own state, and copying properties onto
            // themselves leaves them unchanged.
            target = source;
        }

        return copyMatchingProperties(source, target);
    }

    /**
     * Turns the ladder's facing into one boolean side of a default vine. SOUTH, EAST and WEST each
     * set their own side, while NORTH, any other value, or a state without the facing property
     * sets the f_57834_ side.
     */
    private static BlockState vineFromLadder(BlockState source) {
        BlockState target = Blocks.f_50191_.m_49966_();
        if (!source.m_61138_(LadderBlock.f_54337_)) return target.m_61124_(VineBlock.f_57834_, true);
        Direction facing = source.m_61143_(LadderBlock.f_54337_);
        return switch (facing) {
            case SOUTH -> target.m_61124_(VineBlock.f_57836_, true);
            case EAST -> target.m_61124_(VineBlock.f_57835_, true);
            case WEST -> target.m_61124_(VineBlock.f_57837_, true);
            default -> target.m_61124_(VineBlock.f_57834_, true);
        };
    }

    /**
     * The seven container classes: transformState keeps them as they are, ensureSoulFireSupport
     * accepts them as support, and isCollapseSupport never removes them.
     */
    private static boolean isContainerBlock(Block block) {
        return block instanceof ChestBlock
            || block instanceof BarrelBlock
            || block instanceof ShulkerBoxBlock
            || block instanceof AbstractFurnaceBlock
            || block instanceof DispenserBlock
            || block instanceof HopperBlock
            || block instanceof BrewingStandBlock;
    }

    /**
     * Nine specific blocks treated as stone when choosing stair, slab and plain replacements in
     * transformState.
     */
    private static boolean isStoneFamily(BlockState state) {
        return state.m_60713_(Blocks.f_50652_)
            || state.m_60713_(Blocks.f_50079_)
            || state.m_60713_(Blocks.f_50222_)
            || state.m_60713_(Blocks.f_50223_)
            || state.m_60713_(Blocks.f_50076_)
            || state.m_60713_(Blocks.f_152589_)
            || state.m_60713_(Blocks.f_152555_)
            || state.m_60713_(Blocks.f_50069_)
            || state.m_60713_(Blocks.f_152550_);
    }

    /**
     * Seven specific blocks that select the dirt branch of transformState.
     */
    private static boolean isDirtFamily(BlockState state) {
        return state.m_60713_(Blocks.f_50493_)
            || state.m_60713_(Blocks.f_50440_)
            || state.m_60713_(Blocks.f_50546_)
            || state.m_60713_(Blocks.f_152549_)
            || state.m_60713_(Blocks.f_220864_)
            || state.m_60713_(Blocks.f_49992_)
            || state.m_60713_(Blocks.f_49994_);
    }

    /**
     * Matches on substrings of the registry path from BuiltInRegistries.f_256975_. Any block whose
     * path contains one of the seven words, for example a path like iron_block, maps to a fixed
     * replacement; a block without a key does not match.
     */
    private static boolean isValuableBlock(BlockState state) {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (key == null) return false;
        String path = key.m_135815_();
        return path.contains("diamond")
            || path.contains("emerald")
            || path.contains("gold")
            || path.contains("iron")
            || path.contains("copper")
            || path.contains("netherite")
            || path.contains("ore");
    }

    /**
     * For each source property, looks for a target property with the same name and copies the
     * value across, skipping names the target lacks. When the target is a state of the same block,
     * all values carry over.
     */
    private static BlockState copyMatchingProperties(BlockState source, BlockState target) {
        BlockState result = target;
        for (Property<?> sourceProperty : source.m_61147_()) {
            Property<?> targetProperty = findProperty(result, sourceProperty.m_61708_());
            if (targetProperty == null) continue;
            result = copyProperty(source, result, sourceProperty, targetProperty);
        }
        return result;
    }

    /**
     * Unchecked casts bind both properties to one value type. A value not contained in the
     * target's m_6908_, or any RuntimeException thrown during the copy, leaves the target
     * unchanged.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(
        BlockState source,
        BlockState target,
        Property<?> sourceProperty,
        Property<?> targetProperty
    ) {
        try {
            T value = source.m_61143_((Property<T>) sourceProperty);
            if (!targetProperty.m_6908_().contains(value)) return target;
            return target.m_61124_((Property<T>) targetProperty, value);
        } catch (RuntimeException ignored) {
            return target;
        }
    }

    /**
     * Linear lookup by property name; returns null when no property has that name.
     */
    @Nullable
    private static Property<?> findProperty(BlockState state, String name) {
        for (Property<?> property : state.m_61147_()) {
            if (property.m_61708_().equals(name)) return property;
        }
        return null;
    }

    /**
     * Samples every fourth block on each axis starting from min, requesting the chunk of any
     * sample that fails m_46749_, and allows up to max(2, checked / 12) samples that fail
     * m_60795_. Example: a 20 by 12 by 20 box samples 5 * 3 * 5 = 75 cells and tolerates 6 blocked
     * ones; the far edges are sampled only when their offset is a multiple of 4.
     */
    private static boolean isVolumeMostlyAir(ServerLevel level, BlockPos min, BlockPos max) {
        int checked = 0;
        int blocked = 0;
        for (int x = min.m_123341_(); x <= max.m_123341_(); x += 4) {
            for (int y = min.m_123342_(); y <= max.m_123342_(); y += 4) {
                for (int z = min.m_123343_(); z <= max.m_123343_(); z += 4) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.m_46749_(pos)) {
                        level.m_46865_(pos);
                    }
                    checked++;
                    if (!level.m_8055_(pos).m_60795_()) blocked++;
                }
            }
        }
        return checked == 0 || blocked <= Math.max(2, checked / 12);
    }

    /**
     * Scans a 129 by 129 by 33 box, 549153 positions, for Blocks.f_50680_ among positions that
     * pass m_46749_. It returns at the first match, so finding nothing is the costly case, and
     * findHomeSite calls it once per candidate.
     */
    private static boolean isNearVillage(ServerLevel level, BlockPos center) {
        for (int x = -64; x <= 64; x++) {
            for (int z = -64; z <= 64; z++) {
                for (int y = -16; y <= 16; y++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    if (level.m_46749_(pos) && level.m_8055_(pos).m_60713_(Blocks.f_50680_)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the stored respawn position only when the m_8963_ value equals the accepted
     * dimension; otherwise the respawn point yields no candidate.
     */
    @Nullable
    private static BlockPos getOverworldRespawn(ServerPlayer player) {
        if (player.m_8961_() == null) return null;
        if (!player.m_8963_().equals(Level.f_46428_)) return null;
        return player.m_8961_().m_7949_();
    }

    /**
     * Case-insensitive substring match using Locale.ROOT, so the phrase can sit anywhere in a
     * longer message; other wording is ignored.
     */
    private static boolean isHomeClaimText(String rawText) {
        String lower = rawText.toLowerCase(Locale.ROOT);
        return lower.contains("this is my home")
            || lower.contains("this is home")
            || lower.contains("this is my base")
            || lower.contains("this is my house");
    }

    /**
     * Converts the x and z extent to chunk coordinates with >> 4, which floors negative values as
     * well, and calls m_6325_ for every chunk in the square. Example: center x 30 with radius 24
     * spans x 6..54, which is chunks 0..3.
     */
    private static void forceLoadAround(ServerLevel level, BlockPos center, int radius) {
        int minX = (center.m_123341_() - radius) >> 4;
        int maxX = (center.m_123341_() + radius) >> 4;
        int minZ = (center.m_123343_() - radius) >> 4;
        int maxZ = (center.m_123343_() + radius) >> 4;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    /**
     * Same chunk call for the single chunk that holds the column.
     */
    private static void forceLoadColumn(ServerLevel level, int x, int z) {
        level.m_6325_(x >> 4, z >> 4);
    }

    /**
     * Widened to long before subtracting, so large coordinates cannot overflow when squared.
     */
    private static long horizontalDistanceSqr(BlockPos a, BlockPos b) {
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Picks the dominant horizontal axis from the first position to the second. On a tie,
     * including equal positions, the z axis wins, and a dz of zero counts as SOUTH.
     */
    private static Direction directionToward(BlockPos from, BlockPos to) {
        int dx = to.m_123341_() - from.m_123341_();
        int dz = to.m_123343_() - from.m_123343_();
        if (Math.abs(dx) > Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Takes the vector from the entity's m_146892_ point to the target. Yaw comes from
     * Mth.m_14136_(-dx, dz) and pitch from the negated Mth.m_14136_(dy, horizontal length), both
     * converted with 180 / π. Yaw goes to two setters and the f_20883_ field so all three agree.
     */
    private static void faceAlexAt(AlexEntity alex, Vec3 target) {
        Vec3 delta = target.m_82546_(alex.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float)(Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180D / Math.PI));
        float pitch = (float)(-(Mth.m_14136_(delta.f_82480_, horiz) * (180D / Math.PI)));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
        alex.m_146926_(pitch);
    }

    /**
     * Space-separated x y z, used in log lines and status text.
     */
    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /**
     * Fetches or creates the State under SAVE_DATA_NAME through m_164861_, using State::load for
     * stored data and State::new otherwise. All callers pass the level from m_129783_, so one
     * State serves them all.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    /**
     * Persistent holder of the three collections, written out in full on each save. Code that
     * changes any of them calls m_77762_ on the State afterwards.
     */
    private static final class State extends SavedData {
        private final List<HomeClaim> claims = new ArrayList<>();
        private final Map<UUID, Replica> replicas = new HashMap<>();
        private final Map<UUID, Long> cooldowns = new HashMap<>();

        @NotNull
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag claimTags = new ListTag();
            for (HomeClaim claim : claims) claimTags.add(claim.save());
            tag.m_128365_("Claims", claimTags);

            ListTag replicaTags = new ListTag();
            for (Replica replica : replicas.values()) replicaTags.add(replica.save());
            tag.m_128365_("Replicas", replicaTags);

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
         * Reads the same three lists with element type 10. Cooldown entries lacking a Player id
         * are dropped, and replicas are keyed by their stored ReplicaId, so for a repeated id the
         * last entry is kept.
         */
        private static State load(CompoundTag tag) {
            State state = new State();
            ListTag claimTags = tag.m_128437_("Claims", 10);
            for (int i = 0; i < claimTags.size(); i++) {
                state.claims.add(HomeClaim.load(claimTags.m_128728_(i)));
            }
            ListTag replicaTags = tag.m_128437_("Replicas", 10);
            for (int i = 0; i < replicaTags.size(); i++) {
                Replica replica = Replica.load(replicaTags.m_128728_(i));
                state.replicas.put(replica.replicaId, replica);
            }
            ListTag cooldownTags = tag.m_128437_("Cooldowns", 10);
            for (int i = 0; i < cooldownTags.size(); i++) {
                CompoundTag cooldown = cooldownTags.m_128728_(i);
                if (!cooldown.m_128403_("Player")) continue;
                state.cooldowns.put(cooldown.m_128342_("Player"), cooldown.m_128454_("Until"));
            }
            return state;
        }
    }

    /**
     * One claimed home point of a player. Position, time, source and confidence are mutable so
     * recordHomeClaim can refresh a nearby claim in place.
     */
    private static final class HomeClaim {
        private final UUID playerId;
        private BlockPos pos;
        private long gameTime;
        private String source;
        private double confidence;

        private HomeClaim(UUID playerId, BlockPos pos, long gameTime, String source, double confidence) {
            this.playerId = playerId;
            this.pos = pos;
            this.gameTime = gameTime;
            this.source = source;
            this.confidence = confidence;
        }

        /**
         * The position is stored as a packed long, and a null source is written as unknown.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Player", playerId);
            tag.m_128356_("Pos", pos.m_121878_());
            tag.m_128356_("GameTime", gameTime);
            tag.m_128359_("Source", source == null ? "unknown" : source);
            tag.m_128347_("Confidence", confidence);
            return tag;
        }

        /**
         * Reads back the same keys. Of the stored details, only source is used afterwards, as part
         * of the candidate reason in findHomeSite.
         */
        private static HomeClaim load(CompoundTag tag) {
            return new HomeClaim(
                tag.m_128342_("Player"),
                BlockPos.m_122022_(tag.m_128454_("Pos")),
                tag.m_128454_("GameTime"),
                tag.m_128461_("Source"),
                tag.m_128459_("Confidence")
            );
        }
    }

    /**
     * A position with its base score and a reason label, scored in findHomeSite.
     */
    private record HomeCandidate(BlockPos pos, int baseScore, String reason) {}

    /**
     * The winning candidate with its center, final score, reason, village flag and house block
     * count, used by start and pasteReplica.
     */
    private record HomeSite(BlockPos center, int score, String reason, boolean village, int structureBlocks) {}

    /**
     * Padded capture bounds plus the set of flood-filled positions; pasteReplica copies cells
     * outside the set only if they are decor.
     */
    private record Capture(BlockPos min, BlockPos max, Set<BlockPos> houseBlocks) {}

    /**
     * All saved state of one live copy: identity, source and sky bounds, written positions,
     * timing, trap and collapse progress, the watcher id, and the players already sent the silence
     * packet. placedBlocks is the only record of what cleanup removes, so code that writes blocks
     * for a replica adds them there.
     */
    private static final class Replica {
        private final UUID replicaId;
        private final UUID targetId;
        private final BlockPos sourceCenter;
        private final BlockPos sourceMin;
        private final BlockPos sourceMax;
        private final BlockPos skyMin;
        private final BlockPos skyMax;
        /**
         * Copied into a new ArrayList in the constructor, so changes to the caller's list
         * afterwards do not reach this one.
         */
        private final List<BlockPos> placedBlocks;
        private final long createdTick;
        private final long expiresAtTick;
        @Nullable
        private final BlockPos trapChestPos;
        private final Set<UUID> silencedPlayers = new HashSet<>();
        private boolean visited;
        private boolean trapTriggered;
        private boolean trapDetonated;
        /**
         * Game time at which the armed trap fires; it stays 0 until the chest is used.
         */
        private long trapDetonateTick;
        @Nullable
        private UUID trapTriggerPlayerId;
        private boolean collapseActive;
        private long collapseNextBreakTick;
        private int collapseBreakCount;
        @Nullable
        private UUID alexId;
        /**
         * Stare time in ticks, raised by 20 per periodic pass; it is saved only together with
         * alexId.
         */
        private int alexStareTicks;

        private Replica(
            UUID replicaId,
            UUID targetId,
            BlockPos sourceCenter,
            BlockPos sourceMin,
            BlockPos sourceMax,
            BlockPos skyMin,
            BlockPos skyMax,
            List<BlockPos> placedBlocks,
            long createdTick,
            long expiresAtTick,
            @Nullable BlockPos trapChestPos
        ) {
            this.replicaId = replicaId;
            this.targetId = targetId;
            this.sourceCenter = sourceCenter;
            this.sourceMin = sourceMin;
            this.sourceMax = sourceMax;
            this.skyMin = skyMin;
            this.skyMax = skyMax;
            this.placedBlocks = new ArrayList<>(placedBlocks);
            this.createdTick = createdTick;
            this.expiresAtTick = expiresAtTick;
            this.trapChestPos = trapChestPos == null ? null : trapChestPos.m_7949_();
        }

        /**
         * Positions are saved as one long array. Optional values are written only when non-null,
         * and load checks for their keys.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("ReplicaId", replicaId);
            tag.m_128362_("TargetId", targetId);
            tag.m_128356_("SourceCenter", sourceCenter.m_121878_());
            tag.m_128356_("SourceMin", sourceMin.m_121878_());
            tag.m_128356_("SourceMax", sourceMax.m_121878_());
            tag.m_128356_("SkyMin", skyMin.m_121878_());
            tag.m_128356_("SkyMax", skyMax.m_121878_());
            tag.m_128356_("CreatedTick", createdTick);
            tag.m_128356_("ExpiresAtTick", expiresAtTick);
            tag.m_128379_("Visited", visited);
            if (trapChestPos != null) tag.m_128356_("TrapChestPos", trapChestPos.m_121878_());
            tag.m_128379_("TrapTriggered", trapTriggered);
            tag.m_128379_("TrapDetonated", trapDetonated);
            tag.m_128356_("TrapDetonateTick", trapDetonateTick);
            if (trapTriggerPlayerId != null) tag.m_128362_("TrapTriggerPlayerId", trapTriggerPlayerId);
            tag.m_128379_("CollapseActive", collapseActive);
            tag.m_128356_("CollapseNextBreakTick", collapseNextBreakTick);
            tag.m_128405_("CollapseBreakCount", collapseBreakCount);
            if (alexId != null) {
                tag.m_128362_("AlexId", alexId);
                tag.m_128405_("AlexStareTicks", alexStareTicks);
            }

            long[] placed = new long[placedBlocks.size()];
            for (int i = 0; i < placedBlocks.size(); i++) {
                placed[i] = placedBlocks.get(i).m_121878_();
            }
            tag.m_128388_("PlacedBlocks", placed);
            ListTag silenced = new ListTag();
            for (UUID playerId : silencedPlayers) {
                CompoundTag player = new CompoundTag();
                player.m_128362_("Player", playerId);
                silenced.add(player);
            }
            tag.m_128365_("SilencedPlayers", silenced);
            return tag;
        }

        /**
         * Rebuilds the replica through the constructor and then restores the mutable fields.
         * TrapChestPos is read only when present with tag type 4, so a replica without a trap
         * loads with a null chest.
         */
        private static Replica load(CompoundTag tag) {
            List<BlockPos> placed = new ArrayList<>();
            for (long packed : tag.m_128467_("PlacedBlocks")) {
                placed.add(BlockPos.m_122022_(packed));
            }
            Replica replica = new Replica(
                tag.m_128342_("ReplicaId"),
                tag.m_128342_("TargetId"),
                BlockPos.m_122022_(tag.m_128454_("SourceCenter")),
                BlockPos.m_122022_(tag.m_128454_("SourceMin")),
                BlockPos.m_122022_(tag.m_128454_("SourceMax")),
                BlockPos.m_122022_(tag.m_128454_("SkyMin")),
                BlockPos.m_122022_(tag.m_128454_("SkyMax")),
                placed,
                tag.m_128454_("CreatedTick"),
                tag.m_128454_("ExpiresAtTick"),
                tag.m_128425_("TrapChestPos", 4) ? BlockPos.m_122022_(tag.m_128454_("TrapChestPos")) : null
            );
            replica.visited = tag.m_128471_("Visited");
            replica.trapTriggered = tag.m_128471_("TrapTriggered");
            replica.trapDetonated = tag.m_128471_("TrapDetonated");
            replica.trapDetonateTick = tag.m_128454_("TrapDetonateTick");
            if (tag.m_128403_("TrapTriggerPlayerId")) replica.trapTriggerPlayerId = tag.m_128342_("TrapTriggerPlayerId");
            replica.collapseActive = tag.m_128471_("CollapseActive");
            replica.collapseNextBreakTick = tag.m_128454_("CollapseNextBreakTick");
            replica.collapseBreakCount = tag.m_128451_("CollapseBreakCount");
            if (tag.m_128403_("AlexId")) {
                replica.alexId = tag.m_128342_("AlexId");
                replica.alexStareTicks = tag.m_128451_("AlexStareTicks");
            }
            ListTag silenced = tag.m_128437_("SilencedPlayers", 10);
            for (int i = 0; i < silenced.size(); i++) {
                CompoundTag player = silenced.m_128728_(i);
                if (player.m_128403_("Player")) replica.silencedPlayers.add(player.m_128342_("Player"));
            }
            return replica;
        }
    }
}
