package com.example.alexhorror;

import com.example.alexhorror.entity.NullEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Massive Null event: Null appears far behind the player and keeps following out of view while they walk.
 * When the player turns around and looks at him, the jumpscare plays, he rushes at them and is gone.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MassiveNullEventController {
    private static final double MIN_FOLLOW_DISTANCE = 24.0D;
    private static final double MAX_FOLLOW_DISTANCE = 32.0D;
    // Falls back in behind the player once they have walked this far from him
    private static final double RELOCATE_DISTANCE = 40.0D;
    private static final double MAX_BEHIND_ANGLE = 35.0D;
    private static final int PLACEMENT_ATTEMPTS = 32;
    private static final int FOLLOW_MAX_TICKS = 1800;

    private static final double SEEN_DOT = 0.9D;
    private static final double OUT_OF_VIEW_DOT = 0.3D;

    private static final double CHASE_SPEED_PER_TICK = 0.9D;
    private static final int CHASE_MAX_TICKS = 40;
    private static final double CAUGHT_DISTANCE = 1.5D;

    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private MassiveNullEventController() {
    }

    private enum Phase {
        FOLLOWING,
        CHASE
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawn = findSpotBehind(level, player);
        if (spawn == null) {
            AlexHorrorMod.LOGGER.info("[MassiveNull] trigger failed player={} reason=NO_SPAWN_POSITION", player.m_6302_());
            return ControllerResult.failure("NO_SPAWN_POSITION");
        }

        NullEntity entity = ModEntities.NULL.get().m_20615_(level);
        if (entity == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }
        entity.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        entity.m_20331_(true);
        entity.m_21557_(true);
        entity.m_20225_(true);
        entity.getPersistentData().m_128379_("suppress_laugh", true);
        entity.setForcedGazeTarget(player);
        entity.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
        if (!level.m_7967_(entity)) {
            return ControllerResult.failure("ADD_ENTITY_FAILED");
        }

        ACTIVE.put(player.m_20148_(), new Scene(level.m_46472_(), entity.m_20148_(), spawn));
        AlexHorrorMod.LOGGER.info("[MassiveNull] started player={} null={} pos=({}, {}, {}) distance={}",
                player.m_6302_(), entity.m_20148_(),
                String.format("%.1f", spawn.f_82479_), String.format("%.1f", spawn.f_82480_), String.format("%.1f", spawn.f_82481_),
                String.format("%.1f", spawn.m_82554_(player.m_20182_())));
        return ControllerResult.success();
    }

    public static String debugStatus(ServerPlayer player) {
        Scene scene = player == null ? null : ACTIVE.get(player.m_20148_());
        if (scene == null) {
            return "inactive";
        }
        return "phase=" + scene.phase
                + " ticks=" + scene.ticks
                + " null=" + scene.nullId
                + " distance=" + String.format("%.1f", player.m_20182_().m_82554_(scene.pos))
                + " relocations=" + scene.relocations;
    }

    public static ControllerResult forceStop(ServerPlayer player) {
        Scene scene = player == null ? null : ACTIVE.remove(player.m_20148_());
        if (scene == null) {
            return ControllerResult.failure("NO_ACTIVE_EVENT");
        }
        MinecraftServer server = player.m_20194_();
        ServerLevel level = server == null ? null : server.m_129880_(scene.dimension);
        discardNull(level, scene);
        AlexHorrorMod.LOGGER.info("[MassiveNull] ended player={} reason=FORCE_STOP phase={} ticks={}",
                player.m_6302_(), scene.phase, scene.ticks);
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
            Scene scene = entry.getValue();
            ServerLevel level = server.m_129880_(scene.dimension);
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            String endReason = tickScene(level, player, scene);
            if (endReason != null) {
                discardNull(level, scene);
                iterator.remove();
                AlexHorrorMod.LOGGER.info("[MassiveNull] ended player={} reason={} phase={} ticks={}",
                        entry.getKey(), endReason, scene.phase, scene.ticks);
            }
        }
    }

    /** Runs one tick of the event; returns why it ends, or null while it goes on. */
    @Nullable
    private static String tickScene(@Nullable ServerLevel level, @Nullable ServerPlayer player, Scene scene) {
        if (level == null) {
            return "LEVEL_MISSING";
        }
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return "PLAYER_GONE";
        }
        if (!player.m_9236_().m_46472_().equals(scene.dimension)) {
            return "DIMENSION_CHANGED";
        }
        Entity entity = level.m_8791_(scene.nullId);
        if (!(entity instanceof NullEntity nullEntity) || !nullEntity.m_6084_() || nullEntity.m_213877_()) {
            return "NULL_MISSING";
        }
        scene.ticks++;

        if (scene.phase == Phase.FOLLOWING) {
            if (isLookingAt(level, player, nullEntity, SEEN_DOT)) {
                scene.phase = Phase.CHASE;
                scene.phaseTicks = 0;
                nullEntity.m_20242_(true);
                player.m_6330_(ModSounds.NULL_CHASE_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
                AlexHorrorMod.LOGGER.info("[MassiveNull] seen player={} null={} distance={} ticks={}",
                        player.m_6302_(), scene.nullId, String.format("%.1f", player.m_20182_().m_82554_(scene.pos)), scene.ticks);
            } else if (scene.ticks >= FOLLOW_MAX_TICKS) {
                return "TIMEOUT";
            } else if (player.m_20182_().m_82554_(scene.pos) > RELOCATE_DISTANCE
                    && !isLookingAt(level, player, nullEntity, OUT_OF_VIEW_DOT)) {
                Vec3 next = findSpotBehind(level, player);
                if (next != null) {
                    scene.pos = next;
                    scene.relocations++;
                }
            }
        }

        if (scene.phase == Phase.CHASE) {
            scene.phaseTicks++;
            Vec3 toPlayer = player.m_20182_().m_82546_(scene.pos);
            double distance = toPlayer.m_82553_();
            if (distance <= CAUGHT_DISTANCE) {
                return "CAUGHT";
            }
            if (scene.phaseTicks >= CHASE_MAX_TICKS) {
                return "CHASE_END";
            }
            scene.pos = scene.pos.m_82549_(toPlayer.m_82490_(Math.min(CHASE_SPEED_PER_TICK, distance) / distance));
        }

        nullEntity.m_6034_(scene.pos.f_82479_, scene.pos.f_82480_, scene.pos.f_82481_);
        nullEntity.m_20256_(Vec3.f_82478_);
        nullEntity.setForcedGazeTarget(player);
        nullEntity.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
        return null;
    }

    private static void discardNull(@Nullable ServerLevel level, Scene scene) {
        Entity entity = level == null ? null : level.m_8791_(scene.nullId);
        if (entity instanceof NullEntity nullEntity) {
            nullEntity.clearForcedGazeTarget();
        }
        if (entity != null) {
            entity.m_146870_();
        }
    }

    /** A standable spot far behind the player, out of view now but in plain sight once they turn around. */
    @Nullable
    private static Vec3 findSpotBehind(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        flatLook = flatLook.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : flatLook.m_82541_();

        for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
            double angle = Math.toRadians(180.0D + (level.f_46441_.m_188500_() * 2.0D - 1.0D) * MAX_BEHIND_ANGLE);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            Vec3 dir = new Vec3(flatLook.f_82479_ * cos - flatLook.f_82481_ * sin, 0.0D,
                    flatLook.f_82479_ * sin + flatLook.f_82481_ * cos);
            double dist = MIN_FOLLOW_DISTANCE + level.f_46441_.m_188500_() * (MAX_FOLLOW_DISTANCE - MIN_FOLLOW_DISTANCE);
            Vec3 target = player.m_20182_().m_82549_(dir.m_82490_(dist));
            BlockPos ground = SpawnValidation.findGroundLevel(level,
                    BlockPos.m_274561_(target.f_82479_, player.m_20186_() + 6.0D, target.f_82481_), 20, 8,
                    SpawnValidation.FloorRule.SOLID_NOT_LEAVES);
            if (ground == null || !SpawnValidation.isStandableSpawnPos(level, ground)) {
                continue;
            }
            Vec3 feet = new Vec3(ground.m_123341_() + 0.5D, ground.m_123342_(), ground.m_123343_() + 0.5D);
            if (hasClearSight(level, player, feet.m_82520_(0.0D, 1.5D, 0.0D))) {
                return feet;
            }
        }
        return null;
    }

    private static boolean isLookingAt(ServerLevel level, ServerPlayer player, Entity target, double minDot) {
        Vec3 toTarget = target.m_146892_().m_82546_(player.m_146892_());
        double length = toTarget.m_82553_();
        if (length < 1.0E-6D) {
            return true;
        }
        double dot = player.m_20154_().m_82541_().m_82526_(toTarget.m_82490_(1.0D / length));
        return dot >= minDot && hasClearSight(level, player, target.m_146892_());
    }

    private static boolean hasClearSight(ServerLevel level, ServerPlayer player, Vec3 point) {
        ClipContext context = new ClipContext(player.m_146892_(), point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        return level.m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    private static final class Scene {
        final ResourceKey<Level> dimension;
        final UUID nullId;
        Vec3 pos;
        Phase phase = Phase.FOLLOWING;
        int ticks;
        int phaseTicks;
        int relocations;

        Scene(ResourceKey<Level> dimension, UUID nullId, Vec3 pos) {
            this.dimension = dimension;
            this.nullId = nullId;
            this.pos = pos;
        }
    }
}
