/*
 * Runs a scripted scare in which an Alex entity spawns behind a player who stands in a
 * one-block-high tunnel, then crawls toward them. The start call checks the tunnel, spawns and
 * flags the entity, and records a Scene in a shared static map keyed by player UUID. The server
 * tick handler advances each scene, moving the entity until it is close enough to finish. A
 * timeout, an invalid player or a missing entity aborts the scene instead. Both paths report
 * completion to EventDirector and discard the entity, and a flagged entity reloaded from disk is
 * removed.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrawlingTunnelController {
    /**
     * Persistent-data flag on an Alex spawned here; the same string plus "_target" keys the target
     * player's UUID.
     */
    public static final String NBT_CRAWLING_TUNNEL = "alexhorror_crawling_tunnel";

    /**
     * Spawn distances are in blocks behind the player. The timeout of 400 ticks is 20 seconds at
     * the standard 20 ticks per second, and the blindness lasts 3 seconds.
     */
    private static final int MIN_SPAWN_DISTANCE = 6, MAX_SPAWN_DISTANCE = 11, MAX_EVENT_TICKS = 400, BLINDNESS_TICKS = 60;
    /**
     * Horizontal blocks moved per tick; the scene finishes at a squared distance of at most 2.25,
     * that is within 1.5 blocks.
     */
    private static final double CRAWL_SPEED = 0.10D, FINISH_DISTANCE_SQR = 1.5D * 1.5D;
    /**
     * At most one scene per player, written by start and the tick, logout and finish paths.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private CrawlingTunnelController() {}

    /**
     * Uses the same search as trigger, including the mining requirement, but spawns nothing;
     * forceTrigger skips only the mining check.
     */
    public static boolean canTrigger(ServerPlayer player) { return findSpawn(player, false) != null; }
    public static ControllerResult trigger(ServerPlayer player) { return start(player, false); }
    public static ControllerResult forceTrigger(ServerPlayer player) { return start(player, true); }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase, and does nothing while no scene is active.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        var server = event.getServer();
        if (server == null) return;
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ServerLevel level = server.getLevel(scene.dimension);
            // Removal goes through the iterator so the map can shrink during the loop without a
            // ConcurrentModificationException.
            if (player == null || level == null || !isValidTarget(player)) { abortScene(player, level, scene); iterator.remove(); continue; }
            Entity entity = level.getEntity(scene.alexId);
            if (!(entity instanceof AlexEntity alex) || !alex.isAlive()) { abortScene(player, level, scene); iterator.remove(); continue; }
            // The counter rises before the check, so a scene aborts on its 401st processed tick.
            scene.ticks++;
            if (scene.ticks > MAX_EVENT_TICKS) { abortScene(player, level, scene); iterator.remove(); continue; }
            // A false result means finishCrawlEvent already cleaned up, so the entry is dropped
            // without abortScene.
            if (!tickCrawl(player, alex, scene)) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removing the scene first keeps the tick handler from touching it again.
        Scene scene = ACTIVE.remove(player.getUUID());
        // Without a server the level is null; cleanup then skips the entity, but completion is
        // still reported.
        if (scene != null) { ServerLevel level = player.getServer() != null ? player.getServer().getLevel(scene.dimension) : null; abortScene(player, level, scene); }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) EventDirector.completeCrawlingTunnel(player);
    }

    @SubscribeEvent
    public static void onEntityLoaded(EntityJoinLevelEvent event) {
        // Only server-side entities read from disk; the Alex spawned by start is added fresh, so
        // it passes this check and survives.
        if (event.getLevel().isClientSide || !event.loadedFromDisk()) return;
        // A flagged Alex on disk has no in-memory Scene to drive it, so it is reset and discarded.
        if (event.getEntity() instanceof AlexEntity alex && alex.getPersistentData().getBoolean(NBT_CRAWLING_TUNNEL)) {
            clearAlexState(alex); alex.discard();
        }
    }

    private static ControllerResult start(ServerPlayer player, boolean bypassMiningRequirement) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (ACTIVE.containsKey(player.getUUID())) return ControllerResult.failure("ALREADY_ACTIVE");
        BlockPos spawn = findSpawn(player, bypassMiningRequirement);
        if (spawn == null) return ControllerResult.failure("NO_ONE_BLOCK_TUNNEL");
        AlexEntity alex = ModEntities.ALEX.get().create(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        Vec3 spawnPos = Vec3.atCenterOf(spawn);
        // Centred in the spawn block, facing the player, with zero pitch.
        alex.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, yawToward(spawnPos, player.position()), 0.0F);
        // With AI off, only tickCrawl moves it; clearAlexState reverses each of these flags.
        alex.setCrawling(true); alex.setNoAi(true); alex.setInvulnerable(true); alex.setSilent(true);
        alex.getPersistentData().putBoolean(NBT_CRAWLING_TUNNEL, true);
        alex.getPersistentData().putUUID(NBT_CRAWLING_TUNNEL + "_target", player.getUUID());
        alex.getPersistentData().putBoolean("suppress_laugh", true);
        // If the level rejects the entity, no Scene is recorded, so nothing is left to tick.
        if (!level.addFreshEntity(alex)) { alex.discard(); return ControllerResult.failure("SPAWN_FAILED"); }
        ACTIVE.put(player.getUUID(), new Scene(level.dimension(), alex.getUUID()));
        AlexHorrorMod.LOGGER.info("[CrawlingTunnel] started player={} alex={} spawn={}", player.getScoreboardName(), alex.getUUID(), spawn);
        return ControllerResult.success();
    }

    private static boolean tickCrawl(ServerPlayer player, AlexEntity alex, Scene scene) {
        // The finish check runs before any movement, so a scene that starts within range ends on
        // its first tick.
        if (alex.distanceToSqr(player) <= FINISH_DISTANCE_SQR) { finishCrawlEvent(player, alex, scene); return false; }
        Vec3 delta = new Vec3(player.getX() - alex.getX(), 0.0D, player.getZ() - alex.getZ());
        // Guards normalize against a near-zero vector, here under 0.01 blocks apart horizontally.
        if (delta.lengthSqr() < 1.0E-4D) { alex.setDeltaMovement(Vec3.ZERO); return true; }
        // A delta of (3, 0, 4) normalizes to (0.6, 0, 0.8) and scales to a step of (0.06, 0,
        // 0.08).
        Vec3 step = delta.normalize().scale(CRAWL_SPEED);
        var nextBox = alex.getBoundingBox().move(step);
        // A blocked step is not taken at all, so the entity waits and retries next tick; velocity
        // is zeroed either way.
        if (alex.level().noCollision(alex, nextBox)) { alex.move(MoverType.SELF, step); alex.setDeltaMovement(Vec3.ZERO); }
        else alex.setDeltaMovement(Vec3.ZERO);
        lockFacing(alex, player);
        return true;
    }

    private static void finishCrawlEvent(ServerPlayer player, AlexEntity alex, Scene scene) {
        // Guards against finishing the same scene twice.
        if (scene.endingTriggered) return;
        scene.endingTriggered = true;
        alex.setDeltaMovement(Vec3.ZERO);
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLINDNESS_TICKS, 0, false, false, true));
        clearAlexState(alex); alex.discard();
        EventDirector.completeCrawlingTunnel(player);
        AlexHorrorMod.LOGGER.info("[CrawlingTunnel] completed player={} ticks={}", player.getScoreboardName(), scene.ticks);
    }

    private static BlockPos findSpawn(ServerPlayer player, boolean bypassMiningRequirement) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return null;
        if (!isValidTarget(player)) return null;
        // Without the bypass, the player must be mining according to EventDirector.
        if (!bypassMiningRequirement && !EventDirector.isMining(player)) return null;
        BlockPos feet = player.blockPosition();
        // The player's own block must be a passage before any tunnel behind is tested.
        if (!isOneBlockHighPassage(level, feet)) return null;
        Direction behind = Direction.fromYRot(player.getYRot()).getOpposite();
        // Searches from 11 down to 6, so the farthest usable spot wins; if only 8 blocks behind
        // are passage, 11 to 9 fail and the spawn is 8 blocks back.
        for (int distance = MAX_SPAWN_DISTANCE; distance >= MIN_SPAWN_DISTANCE; distance--) if (isContinuousPassage(level, feet, behind, distance)) return feet.relative(behind, distance);
        return null;
    }

    private static boolean isContinuousPassage(ServerLevel level, BlockPos feet, Direction direction, int distance) {
        // Every block from 1 up to the distance must be a passage, so one gap rejects that
        // distance.
        for (int step = 1; step <= distance; step++) if (!isOneBlockHighPassage(level, feet.relative(direction, step))) return false;
        return true;
    }

    // A passage is a free, fluid-free block with solid blocks directly below and above it.
    private static boolean isOneBlockHighPassage(ServerLevel level, BlockPos feet) {
        // Positions in unloaded chunks count as no passage.
        if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.below()) || !level.hasChunkAt(feet.above())) return false;
        BlockState floorState = level.getBlockState(feet.below()), body = level.getBlockState(feet), head = level.getBlockState(feet.above());
        boolean floor = floorState.getFluidState().isEmpty() && !floorState.getCollisionShape(level, feet.below()).isEmpty();
        // The body block may be air, replaceable or without collision, but any fluid, including a
        // waterlogged block, rejects it.
        boolean passage = body.getFluidState().isEmpty() && (body.isAir() || body.canBeReplaced() || body.getCollisionShape(level, feet).isEmpty());
        boolean roof = head.getFluidState().isEmpty() && !head.getCollisionShape(level, feet.above()).isEmpty();
        return floor && passage && roof;
    }

    /**
     * Checked at start and again on every tick, so a player who enters water or mounts an entity
     * aborts the scene.
     */
    private static boolean isValidTarget(ServerPlayer player) { return AlexWorldContext.isSurvivalPlayer(player) && player.isAlive() && !player.isRemoved() && !player.isPassenger() && !player.isSleeping() && !player.isInWaterOrBubble(); }

    private static void lockFacing(AlexEntity alex, ServerPlayer player) {
        // Yaw is atan2(-dx, dz) in degrees, so a player at +Z gives 0 and one at +X gives -90.
        // Pitch is negative when the player's eyes are higher.
        Vec3 d = player.getEyePosition().subtract(alex.getEyePosition()); double h = Math.sqrt(d.x*d.x+d.z*d.z);
        float yaw = (float)(Mth.atan2(-d.x,d.z)*(180F/(float)Math.PI)), pitch = (float)-(Mth.atan2(d.y,h)*(180F/(float)Math.PI));
        // The previous-tick rotations are set too, so clients snap to the facing instead of
        // interpolating toward it.
        alex.setYRot(yaw); alex.yRotO = yaw; alex.setYHeadRot(yaw); alex.yHeadRotO = yaw; alex.yBodyRot = yaw; alex.yBodyRotO = yaw; alex.setXRot(pitch); alex.xRotO = pitch;
    }

    private static float yawToward(Vec3 from, Vec3 to) { Vec3 d = to.subtract(from); return (float)(Mth.atan2(-d.x,d.z)*(180F/(float)Math.PI)); }

    private static void cleanup(ServerLevel level, Scene scene) {
        if (level == null || scene == null) return;
        // The entity is looked up again by UUID; if it is already gone, nothing happens.
        Entity e = level.getEntity(scene.alexId);
        if (e instanceof AlexEntity alex) { alex.setDeltaMovement(Vec3.ZERO); clearAlexState(alex); alex.discard(); }
    }

    private static void abortScene(ServerPlayer player, ServerLevel level, Scene scene) { EventDirector.completeCrawlingTunnel(player); cleanup(level, scene); }

    private static void clearAlexState(AlexEntity alex) { alex.setCrawling(false); alex.setNoAi(false); alex.setInvulnerable(false); alex.setSilent(false); alex.getPersistentData().remove(NBT_CRAWLING_TUNNEL); alex.getPersistentData().remove(NBT_CRAWLING_TUNNEL + "_target"); alex.getPersistentData().remove("suppress_laugh"); }

    /**
     * Holds the dimension and entity UUID rather than references, and these are resolved again on
     * each tick.
     */
    private static final class Scene { private final ResourceKey<Level> dimension; private final UUID alexId; private int ticks; private boolean endingTriggered; private Scene(ResourceKey<Level> dimension, UUID alexId) { this.dimension = dimension; this.alexId = alexId; } }
}
