package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Standalone Alex spotting: Alex is seen at a distance, creeping up crouched at the edge of view,
 * stalking the player from behind trees, or lurking still until looked at, then she is gone.
 * Rolls naturally once a second per player with the chance of the configured rarity.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StandaloneAlexSpottingController {
    public enum SpottingType {
        CREEPING("creeping", 900, 10),
        STALKING("stalking", 1800, 20),
        LURKING("lurking", 1200, 0);

        public final String id;
        final int maxTicks;
        final int vanishAfterSeenTicks;

        SpottingType(String id, int maxTicks, int vanishAfterSeenTicks) {
            this.id = id;
            this.maxTicks = maxTicks;
            this.vanishAfterSeenTicks = vanishAfterSeenTicks;
        }
    }

    public enum SpottingRarity {
        COMMON("common", 0.0008D, 0.0020D),
        UNCOMMON("uncommon", 0.0003D, 0.0008D),
        RARE("rare", 0.0001D, 0.0003D);

        public final String id;
        public final double dayChancePerRoll;
        public final double nightChancePerRoll;

        SpottingRarity(String id, double dayChancePerRoll, double nightChancePerRoll) {
            this.id = id;
            this.dayChancePerRoll = dayChancePerRoll;
            this.nightChancePerRoll = nightChancePerRoll;
        }

        @Nullable
        static SpottingRarity byId(@Nullable String id) {
            if (id == null) {
                return null;
            }
            String normalized = id.trim().toLowerCase(Locale.ROOT);
            for (SpottingRarity rarity : values()) {
                if (rarity.id.equals(normalized)) {
                    return rarity;
                }
            }
            return null;
        }
    }

    private static final int ROLL_INTERVAL_TICKS = 20;
    private static final long NATURAL_COOLDOWN_TICKS = 6000L;

    private static final double LURK_MIN_DISTANCE = 30.0D;
    private static final double LURK_MAX_DISTANCE = 48.0D;
    private static final double LURK_MIN_ANGLE = 20.0D;
    private static final double LURK_MAX_ANGLE = 55.0D;
    private static final double CREEP_MIN_DISTANCE = 22.0D;
    private static final double CREEP_MAX_DISTANCE = 34.0D;
    private static final double CREEP_MIN_ANGLE = 45.0D;
    private static final double CREEP_MAX_ANGLE = 70.0D;
    private static final double CREEP_SPEED_PER_TICK = 0.045D;
    private static final double CREEP_STOP_DISTANCE = 10.0D;
    private static final double STALK_MAX_DISTANCE = 28.0D;
    private static final int STALK_RELOCATE_CHECK_TICKS = 40;
    private static final int PLACEMENT_ATTEMPTS = 24;

    // Looking straight at her (within ~14 degrees) counts as spotting her
    private static final double SEEN_DOT = 0.97D;
    // A stalking Alex only changes trees while she is outside the player's view
    private static final double OUT_OF_VIEW_DOT = 0.3D;

    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();
    private static final Map<UUID, Long> NEXT_NATURAL_TICK = new HashMap<>();

    @Nullable
    private static Boolean enabledOverride;
    @Nullable
    private static SpottingRarity rarityOverride;
    private static int rollTicks;

    private StandaloneAlexSpottingController() {
    }

    public static boolean isEnabled() {
        return enabledOverride != null ? enabledOverride : DiscLootConfig.standaloneAlexSpottingEnabled();
    }

    public static void setEnabled(boolean enabled) {
        enabledOverride = enabled;
        AlexHorrorMod.LOGGER.info("[AlexSpotting] enabled={}", enabled);
    }

    public static SpottingRarity getRarity() {
        if (rarityOverride != null) {
            return rarityOverride;
        }
        SpottingRarity configured = SpottingRarity.byId(DiscLootConfig.standaloneAlexSpottingRarityId());
        return configured != null ? configured : SpottingRarity.RARE;
    }

    public static boolean setRarityById(String rarityId) {
        SpottingRarity rarity = SpottingRarity.byId(rarityId);
        if (rarity == null) {
            return false;
        }
        rarityOverride = rarity;
        AlexHorrorMod.LOGGER.info("[AlexSpotting] rarity={} day={} night={}",
                rarity.id, rarity.dayChancePerRoll, rarity.nightChancePerRoll);
        return true;
    }

    public static ControllerResult forceTrigger(ServerPlayer player, @Nullable SpottingType requested) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        ServerLevel level = player.m_284548_();

        List<SpottingType> order = new ArrayList<>();
        if (requested != null) {
            order.add(requested);
        } else {
            Collections.addAll(order, SpottingType.values());
            for (int i = order.size() - 1; i > 0; i--) {
                Collections.swap(order, i, level.f_46441_.m_188503_(i + 1));
            }
        }

        SpottingType type = null;
        Vec3 spawn = null;
        for (SpottingType candidate : order) {
            spawn = findSpawn(level, player, candidate);
            if (spawn != null) {
                type = candidate;
                break;
            }
        }
        if (spawn == null) {
            String reason = requested == SpottingType.STALKING ? "NO_TREE_COVER" : "NO_SPAWN_POSITION";
            AlexHorrorMod.LOGGER.info("[AlexSpotting] trigger failed player={} type={} reason={}",
                    player.m_6302_(), requested == null ? "random" : requested.id, reason);
            return ControllerResult.failure(reason);
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }
        alex.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setForcedGazeTarget(player);
        alex.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
        if (type == SpottingType.CREEPING) {
            alex.m_20260_(true);
            alex.m_20124_(Pose.CROUCHING);
        }
        if (!level.m_7967_(alex)) {
            return ControllerResult.failure("ADD_ENTITY_FAILED");
        }

        ACTIVE.put(player.m_20148_(), new Scene(type, level.m_46472_(), alex.m_20148_(), spawn));
        AlexHorrorMod.LOGGER.info("[AlexSpotting] started player={} type={} alex={} pos=({}, {}, {}) distance={}",
                player.m_6302_(), type.id, alex.m_20148_(),
                String.format("%.1f", spawn.f_82479_), String.format("%.1f", spawn.f_82480_), String.format("%.1f", spawn.f_82481_),
                String.format("%.1f", spawn.m_82554_(player.m_20182_())));
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        tickScenes(server);

        rollTicks++;
        if (rollTicks < ROLL_INTERVAL_TICKS) {
            return;
        }
        rollTicks = 0;
        if (!isEnabled() || !EventDirector.isAutonomousControllersEnabled()) {
            return;
        }
        SpottingRarity rarity = getRarity();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            rollNatural(player, rarity);
        }
    }

    private static void rollNatural(ServerPlayer player, SpottingRarity rarity) {
        if (!AlexWorldContext.isOverworldSurvivalPlayer(player) || !player.m_6084_()) {
            return;
        }
        if (ACTIVE.containsKey(player.m_20148_()) || AlexWorldContext.isInCave(player)
                || EventDirector.hasActiveMajorEvent(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        if (NEXT_NATURAL_TICK.getOrDefault(player.m_20148_(), 0L) > now) {
            return;
        }
        boolean night = AlexWorldContext.isNight(player);
        double chance = night ? rarity.nightChancePerRoll : rarity.dayChancePerRoll;
        if (level.f_46441_.m_188500_() >= chance) {
            return;
        }
        ControllerResult result = forceTrigger(player, null);
        AlexHorrorMod.LOGGER.info("[AlexSpotting] natural roll hit player={} rarity={} night={} chance={} result={}",
                player.m_6302_(), rarity.id, night, chance, result.reason);
        if (result.success) {
            NEXT_NATURAL_TICK.put(player.m_20148_(), now + NATURAL_COOLDOWN_TICKS);
        }
    }

    private static void tickScenes(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            ServerLevel level = server.m_129880_(scene.dimension);
            String endReason = tickScene(level, player, scene);
            if (endReason != null) {
                if (level != null) {
                    Entity alex = level.m_8791_(scene.alexId);
                    if (alex != null) {
                        alex.m_146870_();
                    }
                }
                iterator.remove();
                AlexHorrorMod.LOGGER.info("[AlexSpotting] ended player={} type={} reason={} ticks={} seen={}",
                        entry.getKey(), scene.type.id, endReason, scene.ticks, scene.seenTicks > 0);
            }
        }
    }

    /** Runs one tick of a spotting; returns why it ends, or null while it goes on. */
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
        Entity entity = level.m_8791_(scene.alexId);
        if (!(entity instanceof AlexEntity alex) || !alex.m_6084_() || alex.m_213877_()) {
            return "ALEX_MISSING";
        }

        scene.ticks++;
        if (isLookingAt(level, player, alex, SEEN_DOT)) {
            if (scene.seenTicks == 0) {
                AlexEventObservationService.recordDistantGlimpseVisual(player, scene.type.id + "_seen", System.currentTimeMillis());
            }
            scene.seenTicks++;
            if (scene.seenTicks > scene.type.vanishAfterSeenTicks) {
                return "SEEN";
            }
        } else if (scene.seenTicks > 0) {
            // Seen and looked away: she is gone before the player looks back
            return "SEEN";
        } else {
            String moveResult = moveUnseen(level, player, alex, scene);
            if (moveResult != null) {
                return moveResult;
            }
        }
        if (scene.ticks >= scene.type.maxTicks) {
            return "TIMEOUT";
        }

        alex.m_6034_(scene.pos.f_82479_, scene.pos.f_82480_, scene.pos.f_82481_);
        alex.m_20256_(Vec3.f_82478_);
        alex.setForcedGazeTarget(player);
        alex.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
        if (scene.type == SpottingType.CREEPING) {
            alex.m_20124_(Pose.CROUCHING);
        }
        return null;
    }

    /** Creeping closes in slowly at the edge of view; stalking moves to the next tree once the player walks off and looks away. */
    @Nullable
    private static String moveUnseen(ServerLevel level, ServerPlayer player, AlexEntity alex, Scene scene) {
        if (scene.type == SpottingType.CREEPING) {
            Vec3 toPlayer = player.m_20182_().m_82546_(scene.pos);
            Vec3 flat = new Vec3(toPlayer.f_82479_, 0.0D, toPlayer.f_82481_);
            if (flat.m_82553_() <= CREEP_STOP_DISTANCE) {
                return "CLOSED_IN";
            }
            Vec3 next = scene.pos.m_82549_(flat.m_82541_().m_82490_(CREEP_SPEED_PER_TICK));
            BlockPos ground = SpawnValidation.findGroundLevel(level,
                    BlockPos.m_274561_(next.f_82479_, next.f_82480_ + 1.0D, next.f_82481_), 3, 2,
                    SpawnValidation.FloorRule.NON_REPLACEABLE);
            if (ground != null && SpawnValidation.isStandableSpawnPos(level, ground)) {
                scene.pos = new Vec3(next.f_82479_, ground.m_123342_(), next.f_82481_);
            }
        } else if (scene.type == SpottingType.STALKING && scene.ticks % STALK_RELOCATE_CHECK_TICKS == 0
                && player.m_20182_().m_82554_(scene.pos) > STALK_MAX_DISTANCE
                && !isLookingAt(level, player, alex, OUT_OF_VIEW_DOT)) {
            Vec3 next = TreePeekPlacementHelper.findSinglePeekSpawn(level, player);
            if (next == null) {
                return "LOST_COVER";
            }
            scene.pos = next;
            AlexHorrorMod.LOGGER.info("[AlexSpotting] stalking moved player={} alex={} pos=({}, {}, {})",
                    player.m_6302_(), alex.m_20148_(),
                    String.format("%.1f", next.f_82479_), String.format("%.1f", next.f_82480_), String.format("%.1f", next.f_82481_));
        }
        return null;
    }

    @Nullable
    private static Vec3 findSpawn(ServerLevel level, ServerPlayer player, SpottingType type) {
        if (type == SpottingType.STALKING) {
            return TreePeekPlacementHelper.findSinglePeekSpawn(level, player);
        }
        boolean creeping = type == SpottingType.CREEPING;
        double minDist = creeping ? CREEP_MIN_DISTANCE : LURK_MIN_DISTANCE;
        double maxDist = creeping ? CREEP_MAX_DISTANCE : LURK_MAX_DISTANCE;
        double minAngle = creeping ? CREEP_MIN_ANGLE : LURK_MIN_ANGLE;
        double maxAngle = creeping ? CREEP_MAX_ANGLE : LURK_MAX_ANGLE;

        Vec3 look = player.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        flatLook = flatLook.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : flatLook.m_82541_();

        for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
            double angle = minAngle + level.f_46441_.m_188500_() * (maxAngle - minAngle);
            if (level.f_46441_.m_188499_()) {
                angle = -angle;
            }
            double rad = Math.toRadians(angle);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            Vec3 dir = new Vec3(flatLook.f_82479_ * cos - flatLook.f_82481_ * sin, 0.0D,
                    flatLook.f_82479_ * sin + flatLook.f_82481_ * cos);
            double dist = minDist + level.f_46441_.m_188500_() * (maxDist - minDist);
            Vec3 target = player.m_20182_().m_82549_(dir.m_82490_(dist));
            BlockPos ground = SpawnValidation.findGroundLevel(level,
                    BlockPos.m_274561_(target.f_82479_, player.m_20186_() + 4.0D, target.f_82481_), 16, 8,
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

    private static boolean isLookingAt(ServerLevel level, ServerPlayer player, AlexEntity alex, double minDot) {
        Vec3 toAlex = alex.m_146892_().m_82546_(player.m_146892_());
        double length = toAlex.m_82553_();
        if (length < 1.0E-6D) {
            return true;
        }
        double dot = player.m_20154_().m_82541_().m_82526_(toAlex.m_82490_(1.0D / length));
        if (dot < minDot) {
            return false;
        }
        // Half hidden behind a trunk still counts: her eyes or her body in sight
        return hasClearSight(level, player, alex.m_146892_())
                || hasClearSight(level, player, alex.m_20182_().m_82520_(0.0D, 0.9D, 0.0D));
    }

    private static boolean hasClearSight(ServerLevel level, ServerPlayer player, Vec3 point) {
        ClipContext context = new ClipContext(player.m_146892_(), point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        return level.m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    private static final class Scene {
        final SpottingType type;
        final ResourceKey<Level> dimension;
        final UUID alexId;
        Vec3 pos;
        int ticks;
        int seenTicks;

        Scene(SpottingType type, ResourceKey<Level> dimension, UUID alexId, Vec3 pos) {
            this.type = type;
            this.dimension = dimension;
            this.alexId = alexId;
            this.pos = pos;
        }
    }
}
