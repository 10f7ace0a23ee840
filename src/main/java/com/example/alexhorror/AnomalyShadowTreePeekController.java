/*
 * Runs a timed scene in which an Alex entity and an entity of another mod's shadow type are placed
 * on the two sides of a tree trunk and held there facing one player. evaluateStart decides whether
 * a scene may begin. start spawns and tags both entities and records a Scene in the shared ACTIVE
 * map, keyed by the player's UUID. The server tick handler then advances each Scene until the
 * player or either entity is gone, the player aims at or closely faces one of them, or MAX_TICKS
 * passes. Every end path calls cleanupScene, and tagged scene entities loaded back from saved data
 * are refused when they join a level.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnomalyShadowTreePeekController {
    /**
     * The shadow type is looked up in the entity registry only after the mod check passes;
     * A_DARKNESS_ID is used only to match entities to remove around the scene.
     */
    private static final String ANOMALY_MODID = "anomaly_rephased";
    private static final ResourceLocation A_SHADOW_ID = new ResourceLocation(ANOMALY_MODID, "a_shadow");
    private static final ResourceLocation A_DARKNESS_ID = new ResourceLocation(ANOMALY_MODID, "a_darkness");

    /**
     * TAG_ANOMALY_SCENE_PROCESSED and TAG_DARK_ALEX_ACTIVE are written onto the spawned entities
     * but never read in this class; TAG_SCENE_ALEX and TAG_SCENE_SHADOW drive the nearby-scene
     * check and the join filter.
     */
    private static final String TAG_ANOMALY_SCENE_PROCESSED = "alexhorror_anomaly_scene_processed";
    private static final String TAG_DARK_ALEX_ACTIVE = "alexhorror_anomaly_dark_scene";
    private static final String TAG_SCENE_ALEX = "alexhorror_anomaly_tree_peek_alex";
    private static final String TAG_SCENE_SHADOW = "alexhorror_anomaly_tree_peek_shadow";

    /**
     * 20 * 40 = 800 server ticks, which is 40 seconds at the standard 20 ticks per second.
     */
    private static final int MAX_TICKS = 20 * 40;
    /**
     * Any entity tagged as a scene shadow inside this distance of a player blocks a new start, so
     * scenes of different players do not overlap.
     */
    private static final double ACTIVE_SCENE_RADIUS = 64.0;

    /**
     * Length of the ray cast from the player's eye in the crosshair test.
     */
    private static final double LOOK_DISTANCE = 128.0;

    /**
     * Holds at most one scene per player UUID, because evaluateStart refuses a start when the key
     * is already present; start, the tick handler and stopAll all change it.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private AnomalyShadowTreePeekController() {
    }

    /**
     * Runs the full start check, including the placement search, but spawns nothing.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return evaluateStart(player).success();
    }

    /**
     * The placement is read only after success is confirmed, because a failed check carries a null
     * placement.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        StartCheck check = evaluateStart(player);
        if (!check.success()) {
            return ControllerResult.failure(check.reason());
        }
        return start(player, check.placement());
    }

    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        return forceTrigger(player);
    }

    public static String debugStatus() {
        if (ACTIVE.isEmpty()) {
            return "No active Anomaly Shadow Tree Peek scenes.";
        }

        StringBuilder builder = new StringBuilder();
        // The separator goes before every entry except the first, giving "target=...; target=...".
        ACTIVE.forEach((playerId, scene) -> {
            if (!builder.isEmpty()) {
                builder.append("; ");
            }
            builder.append("target=")
                    .append(playerId)
                    .append(" ticks=").append(scene.ticks)
                    .append(" alex=").append(scene.alexId)
                    .append(" shadow=").append(scene.shadowId)
                    .append(" trunk=").append(scene.trunkBase);
        });
        return builder.toString();
    }

    public static ControllerResult stopAll(MinecraftServer server) {
        if (server == null) {
            return ControllerResult.failure("NO_SERVER");
        }

        if (ACTIVE.isEmpty()) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }

        // cleanupScene leaves ACTIVE untouched, so the map is cleared in one step after the loop
        // instead of being changed while its values are iterated.
        for (Scene scene : ACTIVE.values()) {
            cleanupScene(server, scene);
        }
        ACTIVE.clear();
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Each scene advances once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        if (ACTIVE.isEmpty()) {
            return;
        }

        // An explicit iterator lets finished scenes be removed during iteration without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            // The lookup by UUID can give null when the player is not on the server; tickScene
            // treats that as the end of the scene.
            ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
            boolean keep = tickScene(server, target, entry.getValue());
            if (!keep) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only entities restored from saved data are filtered, so the freshly spawned pair from
        // start passes even though it carries the same tags.
        if (!event.loadedFromDisk()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity.getPersistentData().m_128471_(TAG_SCENE_ALEX)
                || entity.getPersistentData().m_128471_(TAG_SCENE_SHADOW)) {
            event.setCanceled(true);
        }
    }

    /**
     * Both entities are configured fully before either is added to the level, and the scene is
     * recorded only after both are added.
     */
    private static ControllerResult start(ServerPlayer player, TreePeekPlacementHelper.DualPeekPlacement placement) {
        ServerLevel level = player.m_284548_();
        Optional<EntityType<?>> shadowType = BuiltInRegistries.f_256780_.m_6612_(A_SHADOW_ID);
        if (shadowType.isEmpty()) {
            return ControllerResult.failure("A_SHADOW_TYPE_MISSING");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("ALEX_CREATE_FAILED");
        }

        Entity shadow = shadowType.get().m_20615_(level);
        if (!(shadow instanceof Mob shadowMob)) {
            return ControllerResult.failure("A_SHADOW_CREATE_FAILED");
        }

        // A random boolean chooses which side of the trunk Alex takes; the shadow always gets the
        // other side.
        boolean alexLeft = level.f_46441_.m_188499_();
        Vec3 alexPos = alexLeft ? placement.left() : placement.right();
        Vec3 shadowPos = alexLeft ? placement.right() : placement.left();

        alex.m_6034_(alexPos.f_82479_, alexPos.f_82480_, alexPos.f_82481_);
        alex.setDarkVariant(false);
        alex.m_20225_(true);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.getPersistentData().m_128379_(TAG_DARK_ALEX_ACTIVE, false);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.getPersistentData().m_128379_(TAG_SCENE_ALEX, true);
        alex.setForcedGazeTarget(player);

        shadow.m_6034_(shadowPos.f_82479_, shadowPos.f_82480_, shadowPos.f_82481_);
        shadow.m_20225_(true);
        shadow.m_20331_(true);
        shadow.getPersistentData().m_128379_(TAG_ANOMALY_SCENE_PROCESSED, true);
        shadow.getPersistentData().m_128379_(TAG_SCENE_SHADOW, true);
        shadowMob.m_21530_();
        shadowMob.m_21557_(true);
        shadowMob.m_6710_(null);
        shadowMob.m_21573_().m_26573_();

        // Darkness entities around the player are removed before the pair is added.
        discardNearbyDarkness(level, player.m_20182_());

        level.m_7967_(alex);
        level.m_7967_(shadow);
        AnomalySceneSoundHelper.playCorruptedSpawn(level, alex.m_20182_().m_165921_(shadow.m_20182_(), 0.5));

        Scene scene = new Scene(
                level.m_46472_(),
                alex.m_20148_(),
                shadow.m_20148_(),
                alexPos,
                shadowPos,
                placement.trunkBase()
        );
        // Registering the scene after both entities are in the level lets the first tick find them
        // by their UUIDs.
        ACTIVE.put(player.m_20148_(), scene);

        AlexHorrorMod.LOGGER.info("[AnomalyShadowTreePeek] started player={} alex={} shadow={} trunk={} alexLeft={}",
                player.m_6302_(),
                alex.m_20148_(),
                shadow.m_20148_(),
                placement.trunkBase(),
                alexLeft);
        return ControllerResult.success();
    }

    /**
     * Returns true to keep the scene. Every false path runs cleanupScene first, so the caller only
     * has to remove the map entry.
     */
    private static boolean tickScene(MinecraftServer server, @Nullable ServerPlayer target, Scene scene) {
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null || !isEligiblePlayer(target)) {
            cleanupScene(server, scene);
            return false;
        }

        Entity alexEntity = level.m_8791_(scene.alexId);
        Entity shadow = level.m_8791_(scene.shadowId);
        if (!(alexEntity instanceof AlexEntity alex) || !alex.m_6084_() || shadow == null || !shadow.m_6084_()) {
            cleanupScene(server, scene);
            return false;
        }

        // ticks is incremented before the limit check, so the scene ends on the 800th tick it
        // runs.
        scene.ticks++;

        // Anchor, zero motion and gaze are applied again every tick, so whatever moved the
        // entities since the last tick is overridden.
        holdPeekPose(alex, scene.alexPos, target);
        holdPeekPose(shadow, scene.shadowPos, target);
        // This sweep is centred on the shadow's anchor, not on the player as at start.
        discardNearbyDarkness(level, scene.shadowPos);

        // Any one of the four tests is enough to end the scene.
        if (isPlayerCrosshairOnEntity(target, alex)
                || isPlayerCrosshairOnEntity(target, shadow)
                || isPlayerFacingCloseToEntity(target, alex)
                || isPlayerFacingCloseToEntity(target, shadow)) {
            cleanupScene(server, scene);
            return false;
        }

        if (scene.ticks >= MAX_TICKS) {
            cleanupScene(server, scene);
            return false;
        }

        return true;
    }

    /**
     * Calls m_6034_ with the anchor's coordinates, passes Vec3.f_82478_ to m_20256_, and turns the
     * entity toward the player's eye position.
     */
    private static void holdPeekPose(Entity entity, Vec3 anchor, ServerPlayer target) {
        entity.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
        // The Alex branch also renews the gaze target and the dark-variant flag; other Mob types
        // get their target set to null and their navigation call repeated.
        if (entity instanceof AlexEntity alex) {
            alex.setDarkVariant(false);
            alex.m_21557_(true);
            alex.setForcedGazeTarget(target);
            alex.m_21573_().m_26573_();
        } else if (entity instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * When the scene's dimension gives no level, the method returns without touching either
     * entity.
     */
    private static void cleanupScene(MinecraftServer server, Scene scene) {
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null) {
            return;
        }

        Entity alex = level.m_8791_(scene.alexId);
        // Alex's forced gaze target is cleared before m_146870_ is called on it.
        if (alex instanceof AlexEntity alexEntity) {
            alexEntity.clearForcedGazeTarget();
            alexEntity.m_146870_();
        } else if (alex != null) {
            alex.m_146870_();
        }

        Entity shadow = level.m_8791_(scene.shadowId);
        if (shadow != null) {
            shadow.m_146870_();
        }
    }

    /**
     * The checks run in a fixed order, with the placement search last, and the first failure's
     * reason is returned.
     */
    private static StartCheck evaluateStart(ServerPlayer player) {
        if (!isEligiblePlayer(player)) {
            return StartCheck.failure("INVALID_PLAYER");
        }

        if (!ModList.get().isLoaded(ANOMALY_MODID)) {
            return StartCheck.failure("ANOMALY_MOD_NOT_LOADED");
        }

        if (BuiltInRegistries.f_256780_.m_6612_(A_SHADOW_ID).isEmpty()) {
            return StartCheck.failure("A_SHADOW_TYPE_MISSING");
        }

        // A start is refused both for this player's own key and for any tagged shadow within
        // ACTIVE_SCENE_RADIUS.
        if (ACTIVE.containsKey(player.m_20148_()) || hasActiveSceneNearby(player.m_284548_(), player.m_20182_())) {
            return StartCheck.failure("ACTIVE_SCENE");
        }

        if (hasAlexNearby(player.m_284548_(), player.m_20182_())) {
            return StartCheck.failure("ALEX_ALREADY_VISIBLE");
        }

        TreePeekPlacementHelper.DualPeekPlacement placement =
                TreePeekPlacementHelper.findDualPeekSpawn(player.m_284548_(), player);
        if (placement == null) {
            return StartCheck.failure("NO_VALID_TREE_PEEK");
        }

        return StartCheck.success(placement);
    }

    private static boolean isEligiblePlayer(@Nullable ServerPlayer player) {
        return player != null && player.m_6084_() && !player.m_5833_();
    }

    private static boolean hasActiveSceneNearby(ServerLevel level, Vec3 pos) {
        // A zero-size box at pos grown by 64 is a cube 128 blocks wide centred on pos, not a
        // sphere, so corners reach about 110 blocks away.
        return !level.m_6249_((Entity) null, new AABB(pos, pos).m_82400_(ACTIVE_SCENE_RADIUS),
                entity -> entity.getPersistentData().m_128471_(TAG_SCENE_SHADOW)).isEmpty();
    }

    private static boolean hasAlexNearby(ServerLevel level, Vec3 pos) {
        return !level.m_6443_(AlexEntity.class, new AABB(pos, pos).m_82400_(48.0),
                alex -> alex.m_6084_() && !alex.m_213877_()).isEmpty();
    }

    private static void discardNearbyDarkness(ServerLevel level, Vec3 pos) {
        // Each entity's type is mapped to its registry key and compared with A_DARKNESS_ID.
        level.m_6249_((Entity) null, new AABB(pos, pos).m_82400_(64.0),
                        entity -> A_DARKNESS_ID.equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())))
                .forEach(Entity::m_146870_);
    }

    private static boolean isPlayerCrosshairOnEntity(ServerPlayer player, Entity target) {
        Vec3 from = player.m_146892_();
        // The ray ends at eye + look vector × 128.
        Vec3 to = from.m_82549_(player.m_20154_().m_82490_(LOOK_DISTANCE));
        // The box is grown by 0.05 on every side so that a ray just grazing its edge still counts;
        // a hit also requires m_142582_ to pass.
        Optional<Vec3> hit = target.m_20191_().m_82400_(0.05D).m_82371_(from, to);
        return hit.isPresent() && player.m_142582_(target);
    }

    private static boolean isPlayerFacingCloseToEntity(ServerPlayer player, Entity target) {
        // The squared distance is compared directly, which avoids a square root; 7.5625 is 2.75 ×
        // 2.75.
        double distanceSqr = player.m_20280_(target);
        if (distanceSqr > 7.5625D) // 2.75 blocks
            return false;

        Vec3 toTarget = target.m_146892_().m_82546_(player.m_146892_());
        double length = toTarget.m_82553_();
        // When the eye positions practically coincide, the direction is undefined, so only
        // m_142582_ decides.
        if (length < 1.0E-6D) {
            return player.m_142582_(target);
        }

        // toTarget is scaled by 1 / length to unit length. With a unit first vector, a dot of at
        // least 0.70 means the angle is within about 45.6 degrees; a target straight ahead gives
        // 1.0.
        double dot = player.m_20154_().m_82541_().m_82526_(toTarget.m_82490_(1.0D / length));
        return dot >= 0.70D && player.m_142582_(target);
    }

    /**
     * Only ticks changes after construction; the anchors and IDs stay fixed for the life of the
     * scene.
     */
    private static final class Scene {
        final ResourceKey<Level> dimension;
        final UUID alexId;
        final UUID shadowId;
        final Vec3 alexPos;
        final Vec3 shadowPos;
        /**
         * trunkBase is read only by debugStatus.
         */
        final BlockPos trunkBase;
        int ticks = 0;

        Scene(ResourceKey<Level> dimension, UUID alexId, UUID shadowId,
              Vec3 alexPos, Vec3 shadowPos, BlockPos trunkBase) {
            this.dimension = dimension;
            this.alexId = alexId;
            this.shadowId = shadowId;
            this.alexPos = alexPos;
            this.shadowPos = shadowPos;
            this.trunkBase = trunkBase;
        }
    }

    /**
     * A success always carries a placement and a failure always carries null, so callers check
     * success before reading placement.
     */
    private record StartCheck(boolean success, String reason, @Nullable TreePeekPlacementHelper.DualPeekPlacement placement) {
        static StartCheck success(TreePeekPlacementHelper.DualPeekPlacement placement) {
            return new StartCheck(true, "", placement);
        }

        static StartCheck failure(String reason) {
            return new StartCheck(false, reason, null);
        }
    }
}
