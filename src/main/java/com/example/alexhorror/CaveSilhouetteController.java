package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cave silhouette: a dark Alex stands at the far end of the cave the player is looking down.
 * She does not move; she is gone when the player comes closer, or after a while.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveSilhouetteController {
    private static final int MIN_DELAY_TICKS = 10;
    private static final int MAX_DELAY_TICKS = 30;
    private static final int MAX_PENDING_TICKS = 100;
    private static final int MAX_VISIBLE_TICKS = 20 * 30;

    private static final double MIN_SPOT_DISTANCE = 12.0D;
    private static final double MAX_SPOT_DISTANCE = 36.0D;
    private static final double APPROACH_DISTANCE = 10.0D;
    private static final double MAX_SCENE_DISTANCE = 64.0D;
    // Light at the spot must be this dark or darker
    private static final int MAX_SPOT_LIGHT = 7;
    private static final double SEEN_DOT = 0.96D;

    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private CaveSilhouetteController() {
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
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
        BlockPos spot = findDarkSpotInView(level, player);
        if (spot == null) {
            return ControllerResult.failure("NO_DARK_SPOT_IN_VIEW");
        }

        int delay = MIN_DELAY_TICKS + level.f_46441_.m_188503_(MAX_DELAY_TICKS - MIN_DELAY_TICKS + 1);
        ACTIVE.put(player.m_20148_(), new Scene(level.m_46472_(), delay));
        AlexHorrorMod.LOGGER.info("[CaveSilhouette] queued player={} delay={} spot={} light={}",
                player.m_6302_(), delay, formatPos(spot), level.m_46803_(spot));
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
                discardAlex(server, scene);
                AlexHorrorMod.LOGGER.info("[CaveSilhouette] ended player={} reason={} ticks={} seen={}",
                        player != null ? player.m_6302_() : entry.getKey(), endReason, scene.ticks, scene.seen);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Scene scene = ACTIVE.remove(player.m_20148_());
            if (scene != null && player.m_20194_() != null) {
                discardAlex(player.m_20194_(), scene);
            }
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
        scene.ticks++;

        if (scene.alexId == null) {
            if (scene.ticks < scene.delayTicks) {
                return null;
            }
            // Placed only now, where the player is looking at this moment
            BlockPos spot = findDarkSpotInView(level, player);
            if (spot == null) {
                return scene.ticks > MAX_PENDING_TICKS ? "NO_SPOT" : null;
            }
            return spawnAlex(level, player, scene, spot) ? null : "CREATE_FAILED";
        }

        Entity entity = level.m_8791_(scene.alexId);
        if (!(entity instanceof AlexEntity alex) || !alex.m_6084_()) {
            return "ALEX_GONE";
        }
        alex.m_6034_(scene.anchor.f_82479_, scene.anchor.f_82480_, scene.anchor.f_82481_);
        alex.m_20256_(Vec3.f_82478_);

        double distance = alex.m_20182_().m_82554_(player.m_20182_());
        if (distance < APPROACH_DISTANCE) {
            return "APPROACHED";
        }
        if (distance > MAX_SCENE_DISTANCE) {
            return "PLAYER_LEFT";
        }
        if (!scene.seen && isLookingAt(level, player, alex)) {
            scene.seen = true;
            AlexHorrorMod.LOGGER.info("[CaveSilhouette] seen player={} distance={}", player.m_6302_(), String.format("%.1f", distance));
            AlexEventObservationService.recordDistantGlimpseVisual(player, "cave_silhouette_seen", System.currentTimeMillis());
        }
        if (scene.ticks - scene.spawnTick >= MAX_VISIBLE_TICKS) {
            return "TIMEOUT";
        }
        return null;
    }

    private static boolean spawnAlex(ServerLevel level, ServerPlayer player, Scene scene, BlockPos spot) {
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return false;
        }
        Vec3 anchor = Vec3.m_82539_(spot);
        Vec3 toPlayer = player.m_20182_().m_82546_(anchor);
        float yaw = (float) (Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0D / Math.PI));

        alex.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, yaw, 0.0F);
        alex.m_5616_(yaw);
        alex.setDarkVariant(true);
        alex.m_21557_(true);
        alex.m_20331_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setForcedGazeTarget(player);
        if (!level.m_7967_(alex)) {
            return false;
        }

        scene.alexId = alex.m_20148_();
        scene.anchor = anchor;
        scene.spawnTick = scene.ticks;
        AlexHorrorMod.LOGGER.info("[CaveSilhouette] spawned player={} alex={} spot={} distance={} light={}",
                player.m_6302_(), alex.m_20148_(), formatPos(spot),
                String.format("%.1f", anchor.m_82554_(player.m_20182_())), level.m_46803_(spot));
        return true;
    }

    /**
     * Casts rays across the player's view and keeps the farthest dark, standable spot at the end of one
     * that the player can see from where they stand.
     */
    @Nullable
    private static BlockPos findDarkSpotInView(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        float basePitch = Mth.m_14036_(player.m_146909_(), -20.0F, 20.0F);
        BlockPos best = null;
        double bestDistance = 0.0D;
        for (int yawStep = -3; yawStep <= 3; yawStep++) {
            for (int pitchStep = -1; pitchStep <= 1; pitchStep++) {
                Vec3 dir = Vec3.m_82498_(basePitch + pitchStep * 8.0F, player.m_146908_() + yawStep * 10.0F);
                BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(dir.m_82490_(MAX_SPOT_DISTANCE)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                Vec3 end = hit.m_82450_().m_82546_(dir.m_82490_(0.8D));
                BlockPos ground = SpawnValidation.findGroundLevel(level, BlockPos.m_274446_(end), 8, 3,
                        SpawnValidation.FloorRule.NON_REPLACEABLE);
                if (ground == null || !SpawnValidation.isStandableSpawnPos(level, ground)) {
                    continue;
                }
                double distance = Vec3.m_82539_(ground).m_82554_(eye);
                if (distance < MIN_SPOT_DISTANCE || distance > MAX_SPOT_DISTANCE || distance <= bestDistance) {
                    continue;
                }
                if (level.m_45527_(ground) || level.m_46803_(ground) > MAX_SPOT_LIGHT) {
                    continue;
                }
                if (!hasClearSight(level, eye, Vec3.m_82539_(ground).m_82520_(0.0D, 1.6D, 0.0D))) {
                    continue;
                }
                best = ground;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean isLookingAt(ServerLevel level, ServerPlayer player, AlexEntity alex) {
        Vec3 toAlex = alex.m_146892_().m_82546_(player.m_146892_());
        double length = toAlex.m_82553_();
        if (length < 1.0E-6D) {
            return true;
        }
        double dot = player.m_20154_().m_82541_().m_82526_(toAlex.m_82490_(1.0D / length));
        return dot >= SEEN_DOT && hasClearSight(level, player.m_146892_(), alex.m_146892_());
    }

    private static boolean hasClearSight(ServerLevel level, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null))
                .m_6662_() == HitResult.Type.MISS;
    }

    private static void discardAlex(MinecraftServer server, Scene scene) {
        if (scene.alexId == null) {
            return;
        }
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null) {
            return;
        }
        Entity entity = level.m_8791_(scene.alexId);
        if (entity instanceof AlexEntity alex) {
            alex.clearForcedGazeTarget();
        }
        if (entity != null) {
            entity.m_146870_();
        }
    }

    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private static final class Scene {
        final ResourceKey<Level> dimension;
        final int delayTicks;
        int ticks;
        int spawnTick;
        @Nullable
        UUID alexId;
        Vec3 anchor;
        boolean seen;

        Scene(ResourceKey<Level> dimension, int delayTicks) {
            this.dimension = dimension;
            this.delayTicks = delayTicks;
        }
    }
}
