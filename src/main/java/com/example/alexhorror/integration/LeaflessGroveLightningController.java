package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks the overworld around midnight for a player standing inside the
 * "Leafless Grove" structure, then strikes lightning on every treetop
 * (the top block of a log column) within the structure's bounding box.
 *
 * <p>Strikes are queued and dispatched a limited number per tick so the
 * server is not stalled.</p>
 *
 * <p>Fires at most once per day and then waits out {@link #COOLDOWN_TICKS}.</p>
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LeaflessGroveLightningController {

    // Registry name of the Leafless Grove structure
    private static final ResourceLocation LEAFLESS_GROVE_RL =
            new ResourceLocation("watching", "leafless_grove");

    // Midnight window within the 24 000 tick day
    private static final long MIDNIGHT_START = 17_500L;
    private static final long MIDNIGHT_END   = 20_000L;

    // Cooldown: six in-game days
    private static final long COOLDOWN_TICKS = 144_000L;

    // How far above the structure's top the treetop scan starts
    private static final int MAX_SCAN_DEPTH = 48;

    // Lightning strikes dispatched per tick
    private static final int STRIKES_PER_TICK = 50;

    // Strike queue
    private static final Deque<BlockPos> pendingStrikes = new ArrayDeque<>();
    private static ServerLevel pendingLevel = null;

    // Fires only once per day
    private static long lastFireTick = -1L;
    private static long lastFireDay  = -1L;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        ServerLevel level = server.m_129783_();

        // Drain the strike queue
        if (!pendingStrikes.isEmpty() && pendingLevel != null) {
            int dispatched = 0;
            while (!pendingStrikes.isEmpty() && dispatched < STRIKES_PER_TICK) {
                BlockPos pos = pendingStrikes.poll();
                summonLightningAt(pendingLevel, pos);
                dispatched++;
            }
            if (pendingStrikes.isEmpty()) {
                AlexHorrorMod.LOGGER.info("[LeaflessGrove] All lightning strikes dispatched.");
                pendingLevel = null;
            }
            return; // don't schedule new strikes while the queue is still draining
        }

        long dayTime  = level.m_46468_() % 24_000L;
        long gameTime = level.m_46467_();

        if (dayTime < MIDNIGHT_START || dayTime > MIDNIGHT_END) {
            return;
        }

        long currentDay = gameTime / 24_000L;
        if (currentDay == lastFireDay) {
            return;
        }

        if (lastFireTick >= 0L && (gameTime - lastFireTick) < COOLDOWN_TICKS) {
            AlexHorrorMod.LOGGER.debug(
                    "[LeaflessGrove] Cooldown active \u2014 {}t remaining.",
                    COOLDOWN_TICKS - (gameTime - lastFireTick));
            return;
        }

        for (ServerPlayer player : level.m_6907_()) {
            StructureStart start = findLeaflessGroveStart(player, level);
            if (start == null) continue;

            AlexHorrorMod.LOGGER.info(
                    "[LeaflessGrove] Midnight! Player '{}' is inside Leafless Grove. Scanning bounds {}.",
                    player.m_7755_().getString(),
                    start.m_73601_());

            ControllerResult result = queueStrikes(level, start);
            if (result.success) {
                lastFireTick = gameTime;
                lastFireDay  = currentDay;
                AlexHorrorMod.LOGGER.info(
                        "[LeaflessGrove] Queued {} strike(s) at {} per tick. Cooldown started.",
                        pendingStrikes.size(), STRIKES_PER_TICK);
            } else {
                AlexHorrorMod.LOGGER.warn("[LeaflessGrove] Strike queue failed: {}", result.reason);
            }
            break;
        }
    }

    /**
     * Queues strikes right away for the grove the player stands in, ignoring time and cooldown.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        AlexHorrorMod.LOGGER.info(
                "[LeaflessGrove] Debug trigger invoked by '{}'.",
                player.m_7755_().getString());

        StructureStart start = findLeaflessGroveStart(player, level);
        if (start == null) {
            String msg = "Player is not inside a Leafless Grove structure. Stand inside one first.";
            AlexHorrorMod.LOGGER.warn("[LeaflessGrove] forceTrigger failed: {}", msg);
            return ControllerResult.failure(msg);
        }

        // Drop any strikes still pending
        pendingStrikes.clear();
        ControllerResult result = queueStrikes(level, start);
        if (result.success) {
            AlexHorrorMod.LOGGER.info(
                    "[LeaflessGrove] Debug: queued {} strike(s) at {} per tick.",
                    pendingStrikes.size(), STRIKES_PER_TICK);
        } else {
            AlexHorrorMod.LOGGER.warn("[LeaflessGrove] Debug queue failed: {}", result.reason);
        }
        return result;
    }

    // --- Finds a loaded grove start within 10 chunks of the player that contains the player --- //

    private static StructureStart findLeaflessGroveStart(ServerPlayer player, ServerLevel level) {
        BlockPos playerPos   = player.m_20183_();
        ChunkPos playerChunk = new ChunkPos(playerPos);

        Registry<Structure> reg = level.m_9598_()
                .m_175515_(Registries.f_256944_);

        int chunkRadius = 10;
        for (int cx = playerChunk.f_45578_ - chunkRadius; cx <= playerChunk.f_45578_ + chunkRadius; cx++) {
            for (int cz = playerChunk.f_45579_ - chunkRadius; cz <= playerChunk.f_45579_ + chunkRadius; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;

                for (Map.Entry<Structure, StructureStart> entry :
                        chunk.m_6633_().entrySet()) {

                    ResourceLocation loc = reg.m_7981_(entry.getKey());
                    if (loc == null || !loc.equals(LEAFLESS_GROVE_RL)) continue;

                    StructureStart start = entry.getValue();
                    if (start == null || !start.m_73603_()) continue;

                    BoundingBox bb = start.m_73601_();
                    // Player must be inside the structure bounds (horizontally)
                    if (bb.m_162395_() <= playerPos.m_123341_() && playerPos.m_123341_() <= bb.m_162399_()
                            && bb.m_162398_() <= playerPos.m_123343_() && playerPos.m_123343_() <= bb.m_162401_()) {
                        AlexHorrorMod.LOGGER.debug(
                                "[LeaflessGrove] Player '{}' confirmed inside bounds {}.",
                                player.m_7755_().getString(), bb);
                        return start;
                    }
                }
            }
        }
        return null;
    }

    // --- Treetop scan and strike queueing --- //

    private static ControllerResult queueStrikes(ServerLevel level, StructureStart start) {
        BoundingBox bb = start.m_73601_();
        List<BlockPos> treetops = findTreetopsInBounds(level, bb);

        if (treetops.isEmpty()) {
            return ControllerResult.failure(
                    "No log-column treetops found inside structure bounds " + bb + ".");
        }

        AlexHorrorMod.LOGGER.info(
                "[LeaflessGrove] Found {} treetop(s) inside bounds {}. Queueing.",
                treetops.size(), bb);

        pendingStrikes.addAll(treetops);
        pendingLevel = level;
        return ControllerResult.success();
    }

    /**
     * Scans each column of the bounding box from the top down; the first log
     * found counts as a treetop if the block above it is not a log.
     */
    private static List<BlockPos> findTreetopsInBounds(ServerLevel level, BoundingBox bb) {
        List<BlockPos> tops = new ArrayList<>();
        // start above the structure, capped at the build height
        int startY = Math.min(level.m_151558_() - 1, bb.m_162400_() + MAX_SCAN_DEPTH);
        // stop a little below the structure, not below the world's minimum height
        int minY   = Math.max(level.m_141937_(), bb.m_162396_() - 4);

        for (int x = bb.m_162395_(); x <= bb.m_162399_(); x++) {
            for (int z = bb.m_162398_(); z <= bb.m_162401_(); z++) {
                for (int y = startY; y >= minY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.m_46749_(pos)) break;

                    if (level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
                        BlockPos above = pos.m_7494_();
                        if (!level.m_8055_(above).m_204336_(BlockTags.f_13106_)) {
                            tops.add(pos);
                        }
                        break;
                    }
                }
            }
        }
        return tops;
    }

    /** Spawns a damaging lightning bolt just above the given block. */
    private static void summonLightningAt(ServerLevel level, BlockPos pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            AlexHorrorMod.LOGGER.warn("[LeaflessGrove] Failed to create LightningBolt at {}.", pos);
            return;
        }
        bolt.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5);
        bolt.m_20874_(false);
        level.m_7967_(bolt);
        AlexHorrorMod.LOGGER.debug(
                "[LeaflessGrove] Struck ({}, {}, {}).",
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
}
