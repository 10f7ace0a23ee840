package com.example.alexhorror;

import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ghost mining: someone unseen mines nearby underground.
 * In a tunnel the pickaxe is heard inside the rock beside the player; in an open cave it is heard
 * at the far wall. Where the mined block faces open air, the last one really breaks.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GhostMiningController {
    // Horizontal probes longer than this count as open space
    private static final double OPEN_DISTANCE = 6.0D;
    private static final double PROBE_DISTANCE = 14.0D;
    // At least this many open directions make an open cave; a tunnel has two at most
    private static final int OPEN_DIRECTIONS_FOR_CAVE = 3;

    private static final int MIN_BLOCKS = 3;
    private static final int MAX_BLOCKS = 5;
    private static final int MIN_HITS_PER_BLOCK = 4;
    private static final int MAX_HITS_PER_BLOCK = 6;
    private static final int HIT_INTERVAL_TICKS = 4;
    private static final int MIN_PAUSE_TICKS = 12;
    private static final int MAX_PAUSE_TICKS = 24;

    private static final float TUNNEL_VOLUME = 0.8F;
    private static final float OPEN_VOLUME = 1.0F;
    private static final double MAX_LISTEN_DISTANCE = 32.0D;

    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private GhostMiningController() {
    }

    private enum Mode {
        TUNNEL,
        OPEN_CAVE
    }

    public static ControllerResult forceEventForPlayer(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        if (!AlexWorldContext.isInCave(player)) {
            return ControllerResult.failure("NOT_UNDERGROUND");
        }

        Vec3 eye = player.m_146892_();
        List<BlockHitResult> walls = new ArrayList<>();
        int openDirections = 0;
        for (int i = 0; i < 8; i++) {
            double angle = Math.toRadians(i * 45.0D);
            Vec3 dir = new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle));
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(dir.m_82490_(PROBE_DISTANCE)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82554_(eye) > OPEN_DISTANCE) {
                openDirections++;
            }
            if (hit.m_6662_() != HitResult.Type.MISS) {
                walls.add(hit);
            }
        }
        Mode mode = openDirections >= OPEN_DIRECTIONS_FOR_CAVE ? Mode.OPEN_CAVE : Mode.TUNNEL;
        // The floor counts too: the digging may come from below
        BlockHitResult floor = level.m_45547_(new ClipContext(eye, eye.m_82520_(0.0D, -PROBE_DISTANCE, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        if (floor.m_6662_() != HitResult.Type.MISS) {
            walls.add(floor);
        }

        BlockPos source = mode == Mode.OPEN_CAVE ? pickFarWall(level, eye, walls) : null;
        if (source == null) {
            // In a tunnel (or with no wall face across the cave) the miner digs inside the rock beside the player
            source = pickInsideRock(level, eye, walls);
        }
        if (source == null) {
            return ControllerResult.failure("NO_STONE_NEARBY");
        }

        int blocks = MIN_BLOCKS + level.f_46441_.m_188503_(MAX_BLOCKS - MIN_BLOCKS + 1);
        // Only a block facing open air can visibly give way at the end
        boolean breakAtEnd = isExposed(level, source);
        Scene scene = new Scene(level.m_46472_(), mode, source, blocks, breakAtEnd);
        scene.hitsLeft = rollHits(level);
        scene.nextTick = level.m_46467_();
        ACTIVE.put(player.m_20148_(), scene);

        AlexHorrorMod.LOGGER.info("[GhostMining] started player={} mode={} source={} distance={} blocks={} breakAtEnd={} openDirections={}",
                player.m_6302_(), mode, formatPos(source),
                String.format("%.1f", Vec3.m_82512_(source).m_82554_(eye)), blocks, breakAtEnd, openDirections);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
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
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            String endReason = tickScene(player, scene);
            if (endReason != null) {
                AlexHorrorMod.LOGGER.info("[GhostMining] ended player={} reason={} mode={} blocksMined={} source={}",
                        player != null ? player.m_6302_() : entry.getKey(), endReason, scene.mode,
                        scene.blocksMined, formatPos(scene.source));
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.m_20148_());
        }
    }

    /** Returns the reason the scene ended, or null while it goes on. */
    private static String tickScene(ServerPlayer player, Scene scene) {
        if (player == null || !player.m_6084_()) {
            return "PLAYER_GONE";
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(scene.dimension)) {
            return "DIMENSION_CHANGED";
        }
        if (Vec3.m_82512_(scene.source).m_82554_(player.m_146892_()) > MAX_LISTEN_DISTANCE) {
            return "PLAYER_LEFT";
        }
        long now = level.m_46467_();
        if (now < scene.nextTick) {
            return null;
        }

        BlockState state = level.m_8055_(scene.source);
        if (state.m_60795_()) {
            return "SOURCE_GONE";
        }
        SoundType type = state.getSoundType(level, scene.source, null);
        double x = scene.source.m_123341_() + 0.5D + (level.f_46441_.m_188500_() - 0.5D) * 0.6D;
        double y = scene.source.m_123342_() + 0.5D;
        double z = scene.source.m_123343_() + 0.5D + (level.f_46441_.m_188500_() - 0.5D) * 0.6D;
        float volume = (scene.mode == Mode.TUNNEL ? TUNNEL_VOLUME : OPEN_VOLUME) * type.m_56773_();
        float jitter = (level.f_46441_.m_188501_() - 0.5F) * 0.1F;

        if (scene.hitsLeft > 0) {
            // Pickaxe hits: quieter and lower than the break, as when a player mines
            level.m_6263_(null, x, y, z, type.m_56778_(), SoundSource.BLOCKS, volume * 0.6F, type.m_56774_() * 0.5F + jitter);
            scene.hitsLeft--;
            scene.nextTick = now + HIT_INTERVAL_TICKS;
            if (!scene.observed) {
                scene.observed = true;
                AlexEventObservationService.recordGhostMiningAudio(player, System.currentTimeMillis());
            }
            return null;
        }

        scene.blocksMined++;
        boolean last = scene.blocksMined >= scene.blocks;
        if (last && scene.breakAtEnd) {
            // The final block really gives way (destroying it plays its break sound)
            level.m_46961_(scene.source, false);
            AlexHorrorMod.LOGGER.info("[GhostMining] broke block player={} pos={} block={}",
                    player.m_6302_(), formatPos(scene.source), state.m_60734_());
        } else {
            level.m_6263_(null, x, y, z, type.m_56775_(), SoundSource.BLOCKS, volume, type.m_56774_() * 0.8F + jitter);
        }
        if (last) {
            return "FINISHED";
        }
        scene.hitsLeft = rollHits(level);
        scene.nextTick = now + MIN_PAUSE_TICKS + level.f_46441_.m_188503_(MAX_PAUSE_TICKS - MIN_PAUSE_TICKS + 1);
        return null;
    }

    /** Open cave: the farthest stone face that a probe reached across the cave. */
    private static BlockPos pickFarWall(ServerLevel level, Vec3 eye, List<BlockHitResult> walls) {
        BlockPos best = null;
        double bestDistance = OPEN_DISTANCE;
        for (BlockHitResult wall : walls) {
            double distance = wall.m_82450_().m_82554_(eye);
            BlockPos pos = wall.m_82425_();
            if (distance > bestDistance && isMineableStone(level.m_8055_(pos))) {
                best = pos;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** A block two to four blocks deep inside a nearby wall or the floor, at or below the player's level. */
    private static BlockPos pickInsideRock(ServerLevel level, Vec3 eye, List<BlockHitResult> walls) {
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockHitResult wall : walls) {
            if (wall.m_82450_().m_82554_(eye) > OPEN_DISTANCE) {
                continue;
            }
            Vec3 into = wall.m_82450_().m_82546_(eye);
            if (into.m_82556_() < 1.0E-6D) {
                continue;
            }
            Vec3 dir = into.m_82541_();
            int drop = level.f_46441_.m_188503_(3);
            for (int depth = 2; depth <= 4; depth++) {
                Vec3 point = wall.m_82450_().m_82549_(dir.m_82490_(depth));
                BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_ - drop, point.f_82481_);
                if (isMineableStone(level.m_8055_(pos))) {
                    candidates.add(pos);
                    break;
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(level.f_46441_.m_188503_(candidates.size()));
    }

    private static boolean isExposed(ServerLevel level, BlockPos pos) {
        return level.m_46859_(pos.m_122012_()) || level.m_46859_(pos.m_122019_())
                || level.m_46859_(pos.m_122029_()) || level.m_46859_(pos.m_122024_())
                || level.m_46859_(pos.m_7494_()) || level.m_46859_(pos.m_7495_());
    }

    private static boolean isMineableStone(BlockState state) {
        return !state.m_60795_() && state.m_280296_() && state.m_204336_(BlockTags.f_144282_);
    }

    private static int rollHits(ServerLevel level) {
        return MIN_HITS_PER_BLOCK + level.f_46441_.m_188503_(MAX_HITS_PER_BLOCK - MIN_HITS_PER_BLOCK + 1);
    }

    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private static final class Scene {
        final ResourceKey<Level> dimension;
        final Mode mode;
        final BlockPos source;
        final int blocks;
        final boolean breakAtEnd;
        int blocksMined;
        int hitsLeft;
        long nextTick;
        boolean observed;

        Scene(ResourceKey<Level> dimension, Mode mode, BlockPos source, int blocks, boolean breakAtEnd) {
            this.dimension = dimension;
            this.mode = mode;
            this.source = source;
            this.blocks = blocks;
            this.breakAtEnd = breakAtEnd;
        }
    }
}
