package com.example.alexhorror;

import com.example.alexhorror.entity.StaringChickenEntity;
import com.example.alexhorror.entity.WhiteEyeCatEntity;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.StaringChickenPacket;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.AlexEventObservationService;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Staring entities: a white-eyed cat or a staring chicken appears behind the player, out of view,
 * and stares at them until it has been there a minute, the player comes close, or the player walks away.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StaringEntitiesController {
    private static final double MIN_SPAWN_DISTANCE = 6.0D;
    private static final double MAX_SPAWN_DISTANCE = 14.0D;
    // Behind the player: well outside the field of view
    private static final double MAX_SPAWN_LOOK_DOT = -0.3D;
    private static final int PLACEMENT_ATTEMPTS = 32;

    private static final int LIFETIME_TICKS = 1200;
    private static final double APPROACH_DISTANCE = 3.0D;
    private static final double LEAVE_DISTANCE = 48.0D;

    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private StaringEntitiesController() {
    }

    private enum Kind {
        CAT,
        CHICKEN
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        Kind kind = player != null && player.m_284548_().f_46441_.m_188499_() ? Kind.CAT : Kind.CHICKEN;
        return trigger(player, kind);
    }

    public static ControllerResult forceTriggerCat(ServerPlayer player) {
        return trigger(player, Kind.CAT);
    }

    public static ControllerResult forceTriggerChicken(ServerPlayer player) {
        return trigger(player, Kind.CHICKEN);
    }

    private static ControllerResult trigger(ServerPlayer player, Kind kind) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        ServerLevel level = player.m_284548_();
        Vec3 spawn = findSpawnBehind(level, player);
        if (spawn == null) {
            AlexHorrorMod.LOGGER.info("[StaringEntities] trigger failed player={} kind={} reason=NO_SPAWN_POSITION",
                    player.m_6302_(), kind);
            return ControllerResult.failure("NO_SPAWN_POSITION");
        }

        Mob entity = kind == Kind.CAT
                ? ModEntities.WHITE_EYE_CAT.get().m_20615_(level)
                : ModEntities.STARING_CHICKEN.get().m_20615_(level);
        if (entity == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }
        entity.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        entity.m_21557_(true);
        stareAt(entity, player);
        if (!level.m_7967_(entity)) {
            return ControllerResult.failure("ADD_ENTITY_FAILED");
        }

        ACTIVE.put(player.m_20148_(), new Scene(kind, level.m_46472_(), entity.m_20148_(), spawn));
        if (entity instanceof StaringChickenEntity) {
            sendChickenState(player, entity.m_20148_(), true);
        }
        AlexEventObservationService.recordStaringEntityVisual(player, System.currentTimeMillis());
        AlexHorrorMod.LOGGER.info("[StaringEntities] spawned player={} kind={} entity={} pos=({}, {}, {})",
                player.m_6302_(), kind, entity.m_20148_(),
                String.format("%.1f", spawn.f_82479_), String.format("%.1f", spawn.f_82480_), String.format("%.1f", spawn.f_82481_));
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
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            ServerLevel level = server.m_129880_(scene.dimension);
            Entity entity = level == null ? null : level.m_8791_(scene.entityId);
            String endReason = tickScene(player, entity, scene);
            if (endReason == null) {
                continue;
            }
            if (entity != null) {
                entity.m_146870_();
            }
            if (scene.kind == Kind.CHICKEN && player != null) {
                sendChickenState(player, scene.entityId, false);
            }
            iterator.remove();
            AlexHorrorMod.LOGGER.info("[StaringEntities] despawned player={} kind={} reason={} ticks={}",
                    entry.getKey(), scene.kind, endReason, scene.ticks);
        }
    }

    /** Holds the entity in place, staring at the player; returns why it goes, or null while it stays. */
    @Nullable
    private static String tickScene(@Nullable ServerPlayer player, @Nullable Entity entity, Scene scene) {
        if (player == null || !player.m_6084_()) {
            return "PLAYER_GONE";
        }
        if (!(entity instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()) {
            return "ENTITY_GONE";
        }
        if (!player.m_9236_().m_46472_().equals(scene.dimension)) {
            return "DIMENSION_CHANGED";
        }
        scene.ticks++;
        if (scene.ticks >= LIFETIME_TICKS) {
            return "LIFETIME";
        }
        double distance = player.m_20182_().m_82554_(scene.pos);
        if (distance <= APPROACH_DISTANCE) {
            return "APPROACHED";
        }
        if (distance > LEAVE_DISTANCE) {
            return "PLAYER_LEFT";
        }
        mob.m_6034_(scene.pos.f_82479_, scene.pos.f_82480_, scene.pos.f_82481_);
        mob.m_20256_(Vec3.f_82478_);
        stareAt(mob, player);
        return null;
    }

    private static void stareAt(Mob mob, ServerPlayer player) {
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
        double dx = player.m_20185_() - mob.m_20185_();
        double dz = player.m_20189_() - mob.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
    }

    private static void sendChickenState(ServerPlayer player, UUID chickenId, boolean staring) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StaringChickenPacket(chickenId, staring));
    }

    @Nullable
    private static Vec3 findSpawnBehind(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        flatLook = flatLook.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : flatLook.m_82541_();

        for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
            // Up to 60 degrees either side of straight behind
            double angle = Math.toRadians(180.0D + (level.f_46441_.m_188500_() * 2.0D - 1.0D) * 60.0D);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            Vec3 dir = new Vec3(flatLook.f_82479_ * cos - flatLook.f_82481_ * sin, 0.0D,
                    flatLook.f_82479_ * sin + flatLook.f_82481_ * cos);
            double dist = MIN_SPAWN_DISTANCE + level.f_46441_.m_188500_() * (MAX_SPAWN_DISTANCE - MIN_SPAWN_DISTANCE);
            Vec3 target = player.m_20182_().m_82549_(dir.m_82490_(dist));
            BlockPos ground = SpawnValidation.findGroundLevel(level,
                    BlockPos.m_274561_(target.f_82479_, player.m_20186_() + 2.0D, target.f_82481_), 8, 4,
                    SpawnValidation.FloorRule.NON_REPLACEABLE);
            if (ground == null || !SpawnValidation.isStandableSpawnPos(level, ground)) {
                continue;
            }
            Vec3 feet = new Vec3(ground.m_123341_() + 0.5D, ground.m_123342_(), ground.m_123343_() + 0.5D);
            Vec3 toSpawn = feet.m_82546_(player.m_146892_());
            if (toSpawn.m_82553_() < 1.0E-6D || look.m_82541_().m_82526_(toSpawn.m_82541_()) > MAX_SPAWN_LOOK_DOT) {
                continue;
            }
            // In plain sight once the player turns around
            ClipContext context = new ClipContext(player.m_146892_(), feet.m_82520_(0.0D, 0.4D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
            if (level.m_45547_(context).m_6662_() == HitResult.Type.MISS) {
                return feet;
            }
        }
        return null;
    }

    private static final class Scene {
        final Kind kind;
        final ResourceKey<Level> dimension;
        final UUID entityId;
        final Vec3 pos;
        int ticks;

        Scene(Kind kind, ResourceKey<Level> dimension, UUID entityId, Vec3 pos) {
            this.kind = kind;
            this.dimension = dimension;
            this.entityId = entityId;
            this.pos = pos;
        }
    }
}
