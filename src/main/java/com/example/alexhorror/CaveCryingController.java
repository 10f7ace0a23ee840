package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cave crying: Alex is heard crying somewhere deeper in the cave, again and again.
 * The crying comes from the far end of an open passage, preferring lower ground; when the player
 * follows it too close, it moves on deeper.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveCryingController {
    private static final int MIN_CRIES = 4;
    private static final int MAX_CRIES = 6;
    private static final int MIN_CRY_INTERVAL_TICKS = 100;
    private static final int MAX_CRY_INTERVAL_TICKS = 160;

    private static final double MIN_SOURCE_DISTANCE = 10.0D;
    private static final double MAX_SOURCE_DISTANCE = 28.0D;
    private static final double FOLLOW_DISTANCE = 6.0D;
    private static final double MAX_LISTEN_DISTANCE = 48.0D;
    private static final double DEPTH_WEIGHT = 1.5D;

    private static final float CRY_PITCH = 1.0F;

    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private CaveCryingController() {
    }

    public static ControllerResult debugStartFor(ServerPlayer player) {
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
            return ControllerResult.failure("NOT_IN_CAVE");
        }
        Vec3 source = findDeeperSource(level, player);
        if (source == null) {
            return ControllerResult.failure("NO_DEEPER_PASSAGE");
        }

        int cries = MIN_CRIES + level.f_46441_.m_188503_(MAX_CRIES - MIN_CRIES + 1);
        Scene scene = new Scene(level.m_46472_(), source, cries, level.m_46467_());
        ACTIVE.put(player.m_20148_(), scene);
        AlexHorrorMod.LOGGER.info("[CaveCrying] started player={} source={} distance={} cries={}",
                player.m_6302_(), formatVec(source), String.format("%.1f", source.m_82554_(player.m_146892_())), cries);
        return ControllerResult.success();
    }

    public static ControllerResult debugStopFor(ServerPlayer player) {
        if (player == null) {
            return ControllerResult.failure("NO_PLAYER");
        }
        Scene scene = ACTIVE.remove(player.m_20148_());
        if (scene == null) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }
        AlexHorrorMod.LOGGER.info("[CaveCrying] ended player={} reason=DEBUG_STOP cries={}/{}",
                player.m_6302_(), scene.criesPlayed, scene.cries);
        return ControllerResult.success();
    }

    public static String debugStatusFor(ServerPlayer player) {
        if (player == null) {
            return "status=invalid";
        }
        Scene scene = ACTIVE.get(player.m_20148_());
        if (scene == null) {
            return "active=false inCave=" + AlexWorldContext.isInCave(player);
        }
        long now = player.m_9236_().m_46467_();
        return "active=true"
                + " cries=" + scene.criesPlayed + "/" + scene.cries
                + " nextCryIn=" + Math.max(0L, scene.nextCryTick - now) + "t"
                + " source=" + formatVec(scene.source)
                + " distance=" + String.format("%.1f", scene.source.m_82554_(player.m_146892_()))
                + " moves=" + scene.moves;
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
                AlexHorrorMod.LOGGER.info("[CaveCrying] ended player={} reason={} cries={}/{}",
                        player != null ? player.m_6302_() : entry.getKey(), endReason, scene.criesPlayed, scene.cries);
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
    @Nullable
    private static String tickScene(@Nullable ServerPlayer player, Scene scene) {
        if (player == null || !player.m_6084_()) {
            return "PLAYER_GONE";
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(scene.dimension)) {
            return "DIMENSION_CHANGED";
        }
        if (!AlexWorldContext.isInCave(player)) {
            return "LEFT_CAVE";
        }
        if (scene.source.m_82554_(player.m_146892_()) > MAX_LISTEN_DISTANCE) {
            return "PLAYER_LEFT";
        }
        long now = level.m_46467_();
        if (now < scene.nextCryTick) {
            return null;
        }
        if (scene.criesPlayed >= scene.cries) {
            return "FINISHED";
        }

        // Followed too close: the crying moves on, deeper
        if (scene.source.m_82554_(player.m_146892_()) < FOLLOW_DISTANCE) {
            Vec3 deeper = findDeeperSource(level, player);
            if (deeper == null) {
                return "NOWHERE_DEEPER";
            }
            scene.source = deeper;
            scene.moves++;
            AlexHorrorMod.LOGGER.info("[CaveCrying] moved player={} source={}", player.m_6302_(), formatVec(deeper));
        }

        double distance = scene.source.m_82554_(player.m_146892_());
        // Sounds carry 16 blocks per unit of volume: keep the cry audible from where the player stands
        float volume = (float) Math.max(1.0D, distance / 16.0D + 0.5D);
        level.m_6263_(null, scene.source.f_82479_, scene.source.f_82480_, scene.source.f_82481_,
                ModSounds.ALEX_CRYING.get(), SoundSource.HOSTILE, volume, CRY_PITCH);
        scene.criesPlayed++;
        scene.nextCryTick = now + MIN_CRY_INTERVAL_TICKS
                + level.f_46441_.m_188503_(MAX_CRY_INTERVAL_TICKS - MIN_CRY_INTERVAL_TICKS + 1);
        AlexHorrorMod.LOGGER.info("[CaveCrying] cry player={} index={}/{} source={} distance={}",
                player.m_6302_(), scene.criesPlayed, scene.cries, formatVec(scene.source), String.format("%.1f", distance));

        if (!scene.observed) {
            scene.observed = true;
            AlexEventObservationService.recordCaveCryingAudio(player, System.currentTimeMillis());
        }
        return null;
    }

    /**
     * Casts rays around the player, level and downward, and takes the far end of the longest open
     * passage that stays under rock, favouring ones that lead lower.
     */
    @Nullable
    private static Vec3 findDeeperSource(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        float[] pitches = {0.0F, 15.0F, 30.0F};
        for (int i = 0; i < 16; i++) {
            float yaw = i * 22.5F;
            for (float pitch : pitches) {
                Vec3 dir = Vec3.m_82498_(pitch, yaw);
                BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(dir.m_82490_(MAX_SOURCE_DISTANCE)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                Vec3 end = hit.m_82450_().m_82546_(dir.m_82490_(0.6D));
                double distance = end.m_82554_(eye);
                if (distance < MIN_SOURCE_DISTANCE) {
                    continue;
                }
                BlockPos endPos = BlockPos.m_274446_(end);
                if (!level.m_46749_(endPos) || level.m_45527_(endPos) || !level.m_8055_(endPos).m_60819_().m_76178_()) {
                    continue;
                }
                double score = distance + DEPTH_WEIGHT * (eye.f_82480_ - end.f_82480_) + level.f_46441_.m_188500_() * 2.0D;
                if (score > bestScore) {
                    bestScore = score;
                    best = end;
                }
            }
        }
        return best;
    }

    private static String formatVec(Vec3 v) {
        return String.format("(%.1f, %.1f, %.1f)", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    private static final class Scene {
        final ResourceKey<Level> dimension;
        final int cries;
        Vec3 source;
        int criesPlayed;
        int moves;
        long nextCryTick;
        boolean observed;

        Scene(ResourceKey<Level> dimension, Vec3 source, int cries, long nextCryTick) {
            this.dimension = dimension;
            this.source = source;
            this.cries = cries;
            this.nextCryTick = nextCryTick;
        }
    }
}
