/*
 * Links entities from the anomaly_rephased mod to a dark Alex scene. When an allowed anomaly joins
 * a server level, or a debug call finds one near a player, a dark Alex is spawned near it, set to
 * stare at a target player, and tagged in its persistent data with the scene's target, source,
 * timer and look counters. Each server tick of a tagged Alex reads those tags, holds it still,
 * counts how long the player looks at the Alex or the anomaly, and plays one sound once that look
 * lasts long enough. The Alex is discarded when its target or source becomes invalid, and a static
 * game-time cooldown gates scene starts unless the caller bypasses it.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AnomalyBridge {
    /**
     * Mod id used to recognise anomaly entity types, to look up that mod's sound events, and to
     * check whether the mod is loaded.
     */
    private static final String ANOMALY_NAMESPACE = "anomaly_rephased";
    /**
     * Only entity paths in this set, under the anomaly namespace, can start a scene.
     */
    private static final Set<String> ALLOWED_ANOMALY_TYPES = Set.of(
            "a_spectator",
            "a_shadow",
            "a_peek"
    );

    /**
     * Persistent-data keys. The first is stored on the anomaly; the rest are stored on the spawned
     * Alex and carry the scene state from tick to tick.
     */
    private static final String TAG_ANOMALY_SCENE_PROCESSED = "alexhorror_anomaly_scene_processed";
    private static final String TAG_DARK_ALEX_ACTIVE = "alexhorror_anomaly_dark_scene";
    private static final String TAG_SCENE_TARGET = "alexhorror_anomaly_scene_target";
    private static final String TAG_SCENE_SOURCE = "alexhorror_anomaly_scene_source";
    private static final String TAG_SCENE_TICKS = "alexhorror_anomaly_scene_ticks";
    private static final String TAG_SCENE_MAX_TICKS = "alexhorror_anomaly_scene_max_ticks";
    private static final String TAG_SCENE_LOOK_TICKS = "alexhorror_anomaly_scene_look_ticks";
    private static final String TAG_SCENE_LOOK_SOUND_PLAYED = "alexhorror_anomaly_scene_look_sound_played";

    /**
     * A start that is not bypassed fails when nextFloat() is above 0.40, so about 40% of rolls
     * pass.
     */
    private static final float SPAWN_CHANCE = 0.40F;
    private static final int PLAYER_SEARCH_RADIUS = 56;
    /**
     * Scene length is drawn from 220 to 360 ticks inclusive, about 11 to 18 seconds at 20 ticks
     * per second.
     */
    private static final int SCENE_MIN_TICKS = 220;
    private static final int SCENE_MAX_TICKS = 360;
    /**
     * Look ticks rise by one on each looking tick and fall by one otherwise, so looking on and off
     * delays the sound.
     */
    private static final int LOOK_SOUND_TRIGGER_TICKS = 48;
    /**
     * Minimum cosine between the player's look vector and the direction to the Alex or the source,
     * roughly a 47 degree half-angle cone.
     */
    private static final double LOOK_TARGET_DOT = 0.68D;
    /**
     * Squared value so it can be compared with distanceToSqr; a target closer than 8 blocks to the
     * anomaly is refused.
     */
    private static final double MIN_ANOMALY_TARGET_DIST_SQR = 8D * 8D;
    /**
     * Cooldown after a marked start is 1200 to 2400 ticks, one to two minutes.
     */
    private static final int GLOBAL_COOLDOWN_MIN_TICKS = 20 * 60;
    private static final int GLOBAL_COOLDOWN_MAX_TICKS = 20 * 120;
    /**
     * A start is refused once this many active dark Alexes are within 64 blocks.
     */
    private static final int MAX_ALEX_NEARBY = 1;

    /**
     * Game tick before which a start that is not bypassed fails. It is static, so all levels share
     * it, and it begins at 0.
     */
    private static long globalSceneCooldownUntilTick = 0L;

    /**
     * Runs for every entity that joins any level; only allowed anomalies on the server go on.
     */
    @SubscribeEvent
    public static void onAnomalyJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.isClientSide) {
            return;
        }

        Entity anomaly = event.getEntity();
        if (!isAllowedAnomaly(anomaly)) {
            return;
        }

        // The flag lives in Forge persistent data, so an anomaly that joins again after its chunk
        // reloads gets at most one start attempt.
        CompoundTag anomalyData = anomaly.getPersistentData();
        if (anomalyData.getBoolean(TAG_ANOMALY_SCENE_PROCESSED)) {
            return;
        }
        // The flag is set before the attempt, so a failed roll or cooldown is not retried for this
        // anomaly.
        anomalyData.putBoolean(TAG_ANOMALY_SCENE_PROCESSED, true);

        // No explicit target is given, the cooldown and roll apply, and no cooldown is recorded.
        tryStartDarkScene(level, anomaly, null, false, false);
    }

    public static boolean isAnomalyModPresent() {
        return ModList.get().isLoaded(ANOMALY_NAMESPACE);
    }

    /**
     * Debug entry point. It finds an allowed anomaly within radius blocks of the player's box,
     * with a minimum of 4, and aims a scene at that player. force skips the cooldown and roll, and
     * a success always sets the cooldown.
     */
    public static ControllerResult debugTriggerNearPlayer(ServerPlayer player, int radius, boolean force) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_PLAYER");
        }
        if (!isAnomalyModPresent()) {
            return ControllerResult.failure("MOD_NOT_LOADED");
        }
        if (radius < 4) {
            radius = 4;
        }

        // findFirst takes whichever match getEntities lists first, not the nearest one.
        Entity anomaly = level.getEntities((Entity)null, player.getBoundingBox().inflate(radius), AnomalyBridge::isAllowedAnomaly)
                .stream()
                .findFirst()
                .orElse(null);

        if (anomaly == null) {
            return ControllerResult.failure("NO_ANOMALY_NEARBY");
        }

        return tryStartDarkScene(level, anomaly, player, force, true);
    }

    /**
     * Per-tick driver for a running scene; it reads all of its state back from the Alex's
     * persistent data on each call.
     */
    @SubscribeEvent
    public static void onDarkAlexTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AlexEntity alex)) {
            return;
        }
        if (alex.level().isClientSide) {
            return;
        }

        CompoundTag data = alex.getPersistentData();
        if (!data.getBoolean(TAG_DARK_ALEX_ACTIVE)) {
            return;
        }

        if (!(alex.level() instanceof ServerLevel level)) {
            return;
        }

        // The counter is stored before any early exit, so it advances even on the tick the scene
        // ends.
        int ticks = data.getInt(TAG_SCENE_TICKS) + 1;
        data.putInt(TAG_SCENE_TICKS, ticks);

        // A missing or zero stored max falls back to 360.
        int maxTicks = data.getInt(TAG_SCENE_MAX_TICKS);
        if (maxTicks <= 0) {
            maxTicks = SCENE_MAX_TICKS;
        }

        // Both entities are resolved by UUID in this level only, so one in another level or in an
        // unloaded chunk reads as null.
        Entity source = getEntity(level, data, TAG_SCENE_SOURCE);
        Entity target = getEntity(level, data, TAG_SCENE_TARGET);

        // The target must be a living server player within 90 blocks (8100 squared); otherwise the
        // scene ends and the Alex is removed.
        if (!(target instanceof ServerPlayer player) || !player.isAlive() || player.distanceToSqr(alex) > 90D * 90D) {
            AlexHorrorMod.LOGGER.info("[AnomalyBridge] scene_end reason=target_invalid alex={} source={}", alex.getUUID(), source != null ? source.getUUID() : "null");
            cleanupAndDiscard(alex);
            return;
        }

        if (source == null || !source.isAlive() || source.isRemoved()) {
            AlexHorrorMod.LOGGER.info("[AnomalyBridge] scene_end reason=source_invalid alex={}", alex.getUUID());
            cleanupAndDiscard(alex);
            return;
        }

        // Reapplied on every tick to keep the Alex frozen and staring at the player.
        alex.setForcedGazeTarget(player);
        alex.getNavigation().stop();
        alex.setDeltaMovement(Vec3.ZERO);

        int lookTicks = data.getInt(TAG_SCENE_LOOK_TICKS);
        // Example: after 47 looking ticks, one glance away drops the count to 46, so two more
        // looking ticks reach the threshold of 48.
        if (isPlayerHoldingLookOnScene(player, alex, source)) {
            lookTicks++;
            data.putInt(TAG_SCENE_LOOK_TICKS, lookTicks);

            if (!data.getBoolean(TAG_SCENE_LOOK_SOUND_PLAYED) && lookTicks >= LOOK_SOUND_TRIGGER_TICKS) {
                boolean played = playAnomalyLookLockSound(level, alex.blockPosition());
                // The flag is set even when the sound was missing, so only one attempt is made per
                // scene.
                data.putBoolean(TAG_SCENE_LOOK_SOUND_PLAYED, true);
                AlexHorrorMod.LOGGER.info(
                        "[AnomalyBridge] look_sound_triggered played={} lookTicks={} threshold={} alex={} source={} player={}",
                        played,
                        lookTicks,
                        LOOK_SOUND_TRIGGER_TICKS,
                        alex.getUUID(),
                        source.getUUID(),
                        player.getUUID()
                );
            }
        } else {
            // The decay stops at zero.
            data.putInt(TAG_SCENE_LOOK_TICKS, Math.max(0, lookTicks - 1));
        }

        // While the source anomaly still exists, keep the scene running by winding the timer back.
        if (ticks >= maxTicks && source.isAlive() && !source.isRemoved()) {
            // Winding back by 20 means the limit is reached again 20 ticks later; for example, a
            // max of 300 resets the counter to 280, and it climbs back to 300.
            data.putInt(TAG_SCENE_TICKS, maxTicks - 20);
            return;
        }

        if (ticks >= maxTicks) {
            cleanupAndDiscard(alex);
        }
    }

    /**
     * Clears the forced gaze, then removes the Alex; every scene end in the tick handler goes
     * through here.
     */
    private static void cleanupAndDiscard(AlexEntity alex) {
        alex.clearForcedGazeTarget();
        alex.discard();
    }

    /**
     * Runs its checks in this order: anomaly validity, cooldown and roll (unless bypassed), target
     * player, minimum distance, an existing dark Alex nearby, and a free spawn spot. The first
     * check that fails returns its reason code. On success it spawns the tagged dark Alex, plays
     * the warning sound at the anomaly, and sets the cooldown only when markCooldown is true.
     */
    private static ControllerResult tryStartDarkScene(ServerLevel level, Entity anomaly, ServerPlayer explicitTarget, boolean bypassCooldownAndChance, boolean markCooldown) {
        if (level == null || anomaly == null || !anomaly.isAlive() || anomaly.isRemoved()) {
            return ControllerResult.failure("INVALID_ANOMALY");
        }

        long now = level.getGameTime();
        if (!bypassCooldownAndChance) {
            if (now < globalSceneCooldownUntilTick) {
                return ControllerResult.failure("GLOBAL_COOLDOWN");
            }
            if (level.random.nextFloat() > SPAWN_CHANCE) {
                return ControllerResult.failure("RANDOM_ROLL");
            }
        }

        // Without an explicit target, the nearest non-spectator player within 56 blocks of the
        // anomaly is used.
        ServerPlayer target = explicitTarget != null ? explicitTarget : pickTargetPlayer(level, anomaly);
        if (target == null || !target.isAlive()) {
            return ControllerResult.failure("NO_TARGET_PLAYER");
        }

        if (anomaly.distanceToSqr(target) < MIN_ANOMALY_TARGET_DIST_SQR) {
            return ControllerResult.failure("ANOMALY_TOO_CLOSE");
        }

        if (hasDarkAlexNearby(level, anomaly.position(), 64.0D)) {
            return ControllerResult.failure("DARK_ALEX_ALREADY_ACTIVE");
        }

        // Searches rings 3 to 8 blocks out from the anomaly, at its Y and one block above.
        BlockPos spot = findNearbySpot(level, anomaly.blockPosition(), 3, 8);
        if (spot == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        AlexEntity alex = ModEntities.ALEX.get().create(level);
        if (alex == null) {
            return ControllerResult.failure("ALEX_CREATE_FAILED");
        }

        // Centred on the block, with a random yaw and level pitch.
        alex.moveTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, level.random.nextFloat() * 360.0F, 0.0F);
        alex.setForcedGazeTarget(target);
        alex.setDarkVariant(true);

        // Tags are written before addFreshEntity, so the first tick handler call already sees an
        // active scene.
        CompoundTag alexData = alex.getPersistentData();
        alexData.putBoolean(TAG_DARK_ALEX_ACTIVE, true);
        alexData.putUUID(TAG_SCENE_TARGET, target.getUUID());
        alexData.putUUID(TAG_SCENE_SOURCE, anomaly.getUUID());
        alexData.putInt(TAG_SCENE_TICKS, 0);
        alexData.putInt(TAG_SCENE_MAX_TICKS, randomRange(level, SCENE_MIN_TICKS, SCENE_MAX_TICKS));
        alexData.putInt(TAG_SCENE_LOOK_TICKS, 0);
        alexData.putBoolean(TAG_SCENE_LOOK_SOUND_PLAYED, false);

        level.addFreshEntity(alex);
        playAnomalySound(level, anomaly.blockPosition());

        if (markCooldown) {
            globalSceneCooldownUntilTick = now + randomRange(level, GLOBAL_COOLDOWN_MIN_TICKS, GLOBAL_COOLDOWN_MAX_TICKS);
        }

        return ControllerResult.success();
    }

    /**
     * Returns null when the key holds no UUID or the level has no entity with that id.
     */
    private static Entity getEntity(ServerLevel level, CompoundTag data, String key) {
        if (!data.hasUUID(key)) {
            return null;
        }
        UUID id = data.getUUID(key);
        return level.getEntity(id);
    }

    /**
     * Compares the namespace and path of the entity type's registry key with the allow list.
     */
    private static boolean isAllowedAnomaly(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) {
            return false;
        }
        if (!ANOMALY_NAMESPACE.equals(id.getNamespace())) {
            return false;
        }
        return ALLOWED_ANOMALY_TYPES.contains(id.getPath());
    }

    private static ServerPlayer pickTargetPlayer(ServerLevel level, Entity anchor) {
        Entity nearest = level.getNearestPlayer(anchor, PLAYER_SEARCH_RADIUS);
        if (nearest instanceof ServerPlayer player && player.isAlive() && !player.isSpectator()) {
            return player;
        }
        return null;
    }

    /**
     * Counts active dark Alexes in a cube reaching radius blocks from center on each side; with a
     * maximum of 1, any single one blocks a start.
     */
    private static boolean hasDarkAlexNearby(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center, center).inflate(radius);
        int count = level.getEntitiesOfClass(
                AlexEntity.class,
                box,
                a -> a.getPersistentData().getBoolean(TAG_DARK_ALEX_ACTIVE)
        ).size();
        return count >= MAX_ALEX_NEARBY;
    }

    /**
     * Walks square rings outward from minRadius and tries only cells on each ring's border, where
     * |dx| or |dz| equals r; ring 3 has 24 such cells. The first standable cell in the smallest
     * ring wins, scanning dx from -r upward.
     */
    private static BlockPos findNearbySpot(ServerLevel level, BlockPos origin, int minRadius, int maxRadius) {
        for (int r = minRadius; r <= maxRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }

                    BlockPos pos = origin.offset(dx, 0, dz);
                    if (!level.isLoaded(pos)) {
                        continue;
                    }

                    if (canStandHere(level, pos)) {
                        return pos;
                    }

                    // A second try one block up handles a step in the ground.
                    if (canStandHere(level, pos.above())) {
                        return pos.above();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs a non-air, non-replaceable floor with a collision shape, plus two blocks above it that
     * are empty or replaceable.
     */
    private static boolean canStandHere(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }

        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        boolean hasFloor = !belowState.isAir()
                && !belowState.canBeReplaced()
                && !belowState.getCollisionShape(level, below).isEmpty();

        if (!hasFloor) {
            return false;
        }

        return (level.isEmptyBlock(pos) || level.getBlockState(pos).canBeReplaced())
                && (level.isEmptyBlock(pos.above()) || level.getBlockState(pos.above()).canBeReplaced());
    }

    /**
     * Looks up the warning sound in the registry; if it is absent, logs a warning and plays
     * nothing.
     */
    private static void playAnomalySound(ServerLevel level, BlockPos pos) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(new ResourceLocation(ANOMALY_NAMESPACE, "a_warning")).orElse(null);
        if (sound == null) {
            AlexHorrorMod.LOGGER.warn("[AnomalyBridge] spawn_sound_missing id={}:a_warning", ANOMALY_NAMESPACE);
            return;
        }

        level.playSound(null, pos, sound, SoundSource.HOSTILE, 1.0F, 1.0F);
        AlexHorrorMod.LOGGER.info("[AnomalyBridge] spawn_sound_played id={}:a_warning pos={}", ANOMALY_NAMESPACE, pos);
    }

    /**
     * Picks one of two sounds at random with a pitch in [0.98, 1.02) and returns whether a sound
     * played.
     */
    private static boolean playAnomalyLookLockSound(ServerLevel level, BlockPos pos) {
        String soundId = level.random.nextBoolean() ? "a_chase" : "a_scream";
        ResourceLocation rl = new ResourceLocation(ANOMALY_NAMESPACE, soundId);
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(rl).orElse(null);
        if (sound == null) {
            AlexHorrorMod.LOGGER.warn("[AnomalyBridge] look_sound_missing id={}", rl);
            return false;
        }

        float pitch = 0.98F + level.random.nextFloat() * 0.04F;
        level.playSound(null, pos, sound, SoundSource.HOSTILE, 0.95F, pitch);
        AlexHorrorMod.LOGGER.info("[AnomalyBridge] look_sound_played id={} pos={} pitch={}", rl, pos, pitch);
        return true;
    }

    /**
     * Returns true when the player has line of sight to the Alex or the source and the dot product
     * with the direction from the eye to that entity's position is at least 0.68; for example, 0.7
     * passes and 0.6 fails.
     */
    private static boolean isPlayerHoldingLookOnScene(ServerPlayer player, AlexEntity alex, Entity source) {
        if (player == null || alex == null || source == null) {
            return false;
        }

        boolean losAlex = player.hasLineOfSight(alex);
        boolean losSource = player.hasLineOfSight(source);
        if (!losAlex && !losSource) {
            return false;
        }

        Vec3 look = player.getLookAngle().normalize();
        Vec3 eye = player.getEyePosition();

        if (losAlex) {
            Vec3 toAlex = alex.position().subtract(eye).normalize();
            if (look.dot(toAlex) >= LOOK_TARGET_DOT) {
                return true;
            }
        }

        if (losSource) {
            Vec3 toSource = source.position().subtract(eye).normalize();
            if (look.dot(toSource) >= LOOK_TARGET_DOT) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an inclusive random int, or min when max is not above min; for example, 1200 to 2400
     * adds nextInt(1201) to 1200.
     */
    private static int randomRange(ServerLevel level, int minInclusive, int maxInclusive) {
        if (maxInclusive <= minInclusive) {
            return minInclusive;
        }
        return minInclusive + level.random.nextInt((maxInclusive - minInclusive) + 1);
    }
}
