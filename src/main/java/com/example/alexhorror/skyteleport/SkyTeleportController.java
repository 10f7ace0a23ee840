package com.example.alexhorror.skyteleport;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.SpawnValidation;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Controller for sky teleport/fall mechanic.
 * Teleports players to the sky, spawns alex nearby, then returns them safely to their original position before they land.
 *
 * Features:
 * - Teleports players to Y=319 on activation
 * - Spawns alex entity 5 blocks from player at sky height
 * - Monitors falling player and detects ground collision with buffer
 * - Handles elytra glide, cancellation, timeout, and void fall edge cases
 * - Prevents fall damage from server lag effects
 *
 * Integration:
 * - Tags the spawned alex with the "sky_teleport_spawn" persistent data flag
 * - Provides cancellation via SkyTeleportCommands
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public class SkyTeleportController {

    // ==================== State Tracking ====================

    /**
     * Players currently in falling animation.
     * Maps player UUID to fall tracking data.
     */
    private static final Map<UUID, FallTrackingData> FALLING_PLAYERS = new ConcurrentHashMap<>();

    /**
     * Players whose temporary invulnerability has not yet been removed.
     */
    private static final Set<UUID> PENDING_INVULNERABILITY_RESET = ConcurrentHashMap.newKeySet();

    /**
     * Data class to track falling player state.
     */
    private static class FallTrackingData {
        /**
         * Level, position and rotation are read before the player is moved up, and they are used
         * unchanged for the return trip.
         */
        final ServerLevel originalLevel;
        final Vec3 originalPosition;
        final Vec2 originalRotation;
        /**
         * Counts END-phase server ticks since tracking began. It starts at 0 and is first 1 on the
         * tick after tracking starts.
         */
        int ticksInAir;
        /**
         * Stays null when no Alex was spawned, and cleanup then skips the entity lookup.
         */
        UUID spawnedAlexId;

        FallTrackingData(ServerLevel level, Vec3 pos, Vec2 rotation) {
            this.originalLevel = level;
            this.originalPosition = pos;
            this.originalRotation = rotation;
            this.ticksInAir = 0;
            this.spawnedAlexId = null;
        }
    }

    // ==================== Configuration Constants ====================

    /**
     * Fall height (Y coordinate in overworld).
     */
    private static final double SKY_HEIGHT = 319.0;

    /**
     * Distance from player where alex spawns horizontally.
     */
    private static final double ALEX_SPAWN_DISTANCE = 5.0;

    /**
     * Maximum ticks player can fall before forced teleport back.
     * 30 seconds = 600 ticks.
     */
    private static final int MAX_FALL_TICKS = 600;

    /**
     * Minimum downward expansion of the detection box, in blocks.
     */
    private static final double COLLISION_BUFFER = 0.5;

    /**
     * Velocity expansion multiplier; expands detection box downward by velocity magnitude times this value.
     */
    private static final double VELOCITY_EXPANSION_MULTIPLIER = 2.0;

    // ==================== Event Handlers ====================

    /**
     * Monitors players every tick for:
     * - Ground collision
     * - Timeout
     * - Elytra flight
     * - Void fall
     * - Dimension change and death
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returning on every other phase makes each check run exactly once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // The cast to ServerPlayer below is reached only when this flag is false.
        if (event.player.m_9236_().f_46443_) return;

        ServerPlayer player = (ServerPlayer) event.player;
        UUID uuid = player.m_20148_();

        // Only track players who are in falling state
        if (!FALLING_PLAYERS.containsKey(uuid)) return;

        FallTrackingData data = FALLING_PLAYERS.get(uuid);
        // Counting happens before the checks, so the timeout fires on tick 601, about 30 seconds
        // in.
        data.ticksInAir++;

        // ===== Edge Case 1: Timeout Protection =====
        // If player has been falling too long, force teleport back
        if (data.ticksInAir > MAX_FALL_TICKS) {
            // Each teleportBackSafely call removes the player from tracking, so the return stops
            // any later check from using stale data.
            teleportBackSafely(player, data, "timeout");
            return;
        }

        // ===== Edge Case 2: Void Protection =====
        // If player somehow went 64 blocks below the minimum build height, teleport back
        if (player.m_20186_() < player.m_9236_().m_141937_() - 64) {
            teleportBackSafely(player, data, "void");
            return;
        }

        // ===== Edge Case 3: Dimension Change Detection =====
        // If player changed dimension during fall, teleport back and stop tracking
        if (!player.m_9236_().m_220362_().equals(BuiltinDimensionTypes.f_223538_)) {
            teleportBackSafely(player, data, "dimension_change");
            return;
        }

        // ===== Edge Case 4: Death Detection =====
        // If player died during fall, clean up tracking
        if (player.m_21224_()) {
            // A dead player is only dropped from tracking and is not teleported. onPlayerDeath
            // does the same removal from the death event.
            FALLING_PLAYERS.remove(uuid);
            return;
        }

        // ===== Edge Case 5: Elytra Flight Detection =====
        // If player activated elytra, teleport them back and stop tracking
        if (player.m_21255_()) {
            teleportBackSafely(player, data, "elytra");
            return;
        }

        // ===== Main: Ground Collision Detection =====
        // Use forward-predictive collision detection instead of simple Y coordinate.
        // Predictive detection prevents fall damage from server lag effects.
        // If player will collide with ground in next tick, teleport back proactively.
        if (willCollideNextTick(player)) {
            // Nothing happens on a tick without a predicted collision. Tracking continues until a
            // later tick matches or the timeout is reached.
            teleportBackSafely(player, data, "collision_detected");
        }
    }

    /**
     * Predict if player will collide with ground in the next tick.
     * Uses forward-predictive collision detection to prevent fall damage from server lag.
     * <p>
     * The player's hitbox is moved by the velocity vector to its predicted position next tick;
     * if that box intersects anything, the teleport triggers proactively.
     * <p>
     * Detection box expands downward by velocity*2, at least COLLISION_BUFFER.
     *
     * @param player The falling player
     * @return true if player will collide with ground next tick
     */
    private static boolean willCollideNextTick(ServerPlayer player) {
        Vec3 currentPos = player.m_20182_();
        Vec3 velocity = player.m_20184_();

        // The returned vector is discarded; the prediction below comes from offsetting the hitbox,
        // not from this position.
        currentPos.m_82549_(velocity);

        // Get player's bounding box (hitbox) at predicted position
        AABB currentBox = player.m_20191_();
        // The hitbox is moved by one tick of velocity, so the test is made where the player will
        // be next tick. A player at Y=70 falling 3 blocks/tick is tested around Y=67.
        AABB predictedBox = currentBox.m_82383_(velocity);

        // Expand detection box downward based on velocity magnitude
        // to check for ground collision along the fall path
        double velocityMagnitude = velocity.m_82553_(); // velocity magnitude in blocks/tick
        // The expansion is at least 0.5 blocks. At a terminal-speed fall of about 3.92 blocks/tick
        // it is 7.84. A slow 0.1 blocks/tick gives 0.2, which is raised to 0.5.
        double expansion = Math.max(COLLISION_BUFFER, velocityMagnitude * VELOCITY_EXPANSION_MULTIPLIER);
        // A negative Y grows only the bottom face, so ground below is caught while the top of the
        // box stays where it was.
        AABB detectionBox = predictedBox.m_82363_(0, -expansion, 0);

        // Check ALL collision sources that could kill the player:
        // 1. Block collisions (ground, walls, etc.)
        // 2. Entity collisions (mobs, vehicles — boats, minecarts)
        // 3. Liquid collisions (lava damage, water splash)
        Level level = player.m_9236_();
        // All three checks always run; none is skipped when an earlier one has already found a
        // hit.
        boolean hasBlockCollision = checkBlockCollisions(level, detectionBox, player);
        boolean hasEntityCollision = checkEntityCollisions(level, detectionBox, player);
        boolean hasLiquidCollision = checkLiquidCollisions(level, detectionBox);

        // If ANY collision source detected within detection box, player will likely collide next tick (trigger teleport)
        return hasBlockCollision || hasEntityCollision || hasLiquidCollision;
    }

    /**
     * Check if detection box intersects with block collision geometry.
     *
     * @param level        The level to check
     * @param detectionBox The expanded detection box
     * @param player       The player (unused)
     * @return true if any block intersects with detection box
     */
    @SuppressWarnings("unused")
    private static boolean checkBlockCollisions(Level level, AABB detectionBox, ServerPlayer player) {
        // Get block positions within detection box
        int minX = Mth.m_14107_(detectionBox.f_82288_);
        int minY = Mth.m_14107_(detectionBox.f_82289_);
        int minZ = Mth.m_14107_(detectionBox.f_82290_);
        int maxX = Mth.m_14165_(detectionBox.f_82291_);
        int maxY = Mth.m_14165_(detectionBox.f_82292_);
        int maxZ = Mth.m_14165_(detectionBox.f_82293_);

        // Scan blocks for collisions
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        // Bounds are floored and ceiled and the upper bound is exclusive. A box spanning Y 63.2 to
        // 65.0 scans Y=63 and Y=64.
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    mutablePos.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(mutablePos);

                    // Skip air and non-collision blocks
                    if (state.m_60795_()) {
                        continue;
                    }
                    VoxelShape collisionShape = state.m_60812_(level, mutablePos);
                    if (collisionShape.m_83281_()) {
                        continue;
                    }

                    // Check if player's detection box actually intersects with block's collision geometry
                    VoxelShape blockShape = collisionShape.m_83216_(x, y, z);

                    // Use precise detection box intersection (not just AABB overlap)
                    if (Shapes.m_83157_(Shapes.m_83064_(detectionBox), blockShape, BooleanOp.f_82689_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if detection box intersects with liquid blocks (water/lava).
     * <p>
     * Liquid blocks return empty collision shapes, so the block check alone does not see them.
     *
     * @param level        The level to check
     * @param detectionBox The expanded detection box
     * @return true if detection box contains any liquid blocks
     */
    private static boolean checkLiquidCollisions(Level level, AABB detectionBox) {
        // Liquids have empty collision shapes and are skipped by the block scan, so this separate
        // check is what catches water and lava.
        return level.m_46855_(detectionBox);
    }

    /**
     * Check if detection box intersects with entities (mobs, vehicles - boats, minecarts).
     *
     * @param level        The level to check
     * @param detectionBox The expanded detection box
     * @param player       The player (excluded from check)
     * @return true if any collidable entity intersects with detection box
     */
    private static boolean checkEntityCollisions(Level level, AABB detectionBox, ServerPlayer player) {
        // Query for entities that could collide (boats, minecarts, mobs)
        List<Entity> entities = level.m_6249_(player, detectionBox, entity ->
            // Only check entities that have physical collision:
            // - Boat
            // - AbstractMinecart
            // - LivingEntity
            // - Exclude spectators (no collision)
            (entity instanceof Boat ||
             entity instanceof AbstractMinecart ||
             (entity instanceof LivingEntity && !entity.m_5833_()))
        );

        // Entity exists in detection box → collision imminent
        return !entities.isEmpty();
    }

    // ==================== Helper Methods ====================

    /**
     * Teleport player back to original position safely.
     * Reset velocity and fall distance, spawn particles, play sound, and give temporary invulnerability.
     *
     * @param player The player to teleport back
     * @param data   The fall tracking data
     * @param reason The reason for teleportation (currently unused)
     */
    private static void teleportBackSafely(ServerPlayer player, FallTrackingData data, String reason) {
        // Reset all velocity to prevent continuing fall
        player.m_20256_(Vec3.f_82478_);
        // Velocity and fall distance are cleared before the teleport, so the arrival does not
        // carry the sky fall's momentum or damage.
        player.f_19789_ = 0;

        // Teleport to the original position and rotation
        player.m_8999_(data.originalLevel, data.originalPosition.f_82479_, data.originalPosition.f_82480_, data.originalPosition.f_82481_,
            data.originalRotation.f_82471_, data.originalRotation.f_82470_);
        // The Vec2 holds m_146909_ in x and m_146908_ in y, so y is passed first and x second,
        // matching the order used when the player was sent up.
        player.m_146922_(data.originalRotation.f_82471_);
        player.m_146926_(data.originalRotation.f_82470_);

        // Sync the position and rotation to the client
        player.f_8906_.m_9774_(
            data.originalPosition.f_82479_, data.originalPosition.f_82480_, data.originalPosition.f_82481_,
            data.originalRotation.f_82471_, data.originalRotation.f_82470_
        );

        // Reset the hurt invulnerability timer
        player.f_19802_ = 0;

        // Spawn particles to indicate teleportation
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Particles appear one block above the stored feet position, at about body height.
            serverLevel.m_8767_(
                ParticleTypes.f_123760_,
                data.originalPosition.f_82479_, data.originalPosition.f_82480_ + 1, data.originalPosition.f_82481_,
                50, 0.5, 0.5, 0.5, 0.1
            );

            // Play teleport sound
            serverLevel.m_6263_(
                null, data.originalPosition.f_82479_, data.originalPosition.f_82480_, data.originalPosition.f_82481_,
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f
            );
        }

        // Set invulnerability temporarily to prevent surprises on landing
        // (e.g., mobs that arrive during teleport delay)
        player.m_20331_(true);

        // Schedule invulnerability removal after half a second
        scheduleInvulnerabilityRemoval(player, 10);

        // Remove spawned Alex if it still exists
        if (data.spawnedAlexId != null && player.m_9236_() instanceof ServerLevel serverLevel) {
            // This runs after the teleport, so the lookup uses the level the player is in now.
            // That is the original level, where Alex was spawned.
            Entity alexEntity = serverLevel.m_8791_(data.spawnedAlexId);
            if (alexEntity instanceof AlexEntity alex) {
                // Only an AlexEntity is discarded. A different entity found under the same UUID is
                // left alone.
                alex.m_146870_();
            }
        }

        // Remove from tracking
        FALLING_PLAYERS.remove(player.m_20148_());
    }

    /**
     * Schedule invulnerability removal after delay.
     * <p>
     * Note: If the player disconnects before removal, the lookup in the server's
     * player list finds nothing and the operation safely no-ops.
     */
    private static void scheduleInvulnerabilityRemoval(ServerPlayer player, int ticks) {
        UUID playerId = player.m_20148_();
        // The ID is recorded before the timer starts, so logout and shutdown can clear the flag if
        // the timer has not fired yet.
        PENDING_INVULNERABILITY_RESET.add(playerId);
        // A new Timer with its own thread is made for each call. The delay is wall-clock time, so
        // under lag fewer than 10 game ticks may pass.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (player.f_8924_ != null) {
                    // The timer thread does not touch the player directly. The work is handed to
                    // the server thread.
                    player.f_8924_.execute(() -> {
                        PENDING_INVULNERABILITY_RESET.remove(playerId);
                        // Re-fetch the player by UUID to avoid stale references if they disconnected
                        ServerPlayer currentPlayer = player.f_8924_.m_6846_().m_11259_(playerId);
                        // A player who logged out is not found here. For them the logout handler
                        // has already cleared the flag.
                        if (currentPlayer != null && currentPlayer.m_20147_()) {
                            currentPlayer.m_20331_(false);
                        }
                    });
                }
            }
        }, ticks * 50L); // ticks to milliseconds (20 ticks/sec = 50ms/tick)
    }

    // ==================== Public API ====================

    /**
     * Teleport a player to the sky and initiate falling animation.
     * Spawns alex nearby and tracks player for safe landing.
     *
     * @param player The player to teleport
     * @return Result of teleport attempt
     */
    public static ControllerResult teleportToSky(ServerPlayer player) {
        // Validate: player must be in overworld
        if (!player.m_9236_().m_220362_().equals(BuiltinDimensionTypes.f_223538_)) {
            // SKY_HEIGHT is an overworld height, so activation is refused in any other dimension
            // type.
            return ControllerResult.failure("NOT_OVERWORLD");
        }

        // Check if player is already falling
        if (FALLING_PLAYERS.containsKey(player.m_20148_())) {
            // This stops a second activation from overwriting the stored original position with a
            // sky position.
            return ControllerResult.failure("ALREADY_FALLING");
        }

        // Create tracking data
        FallTrackingData data = new FallTrackingData(player.m_284548_(), player.m_20182_(), new Vec2(player.m_146909_(), player.m_146908_()));

        // Teleport player to sky
        Vec3 skyPosition = new Vec3(player.m_20185_(), SKY_HEIGHT, player.m_20189_());
        // X and Z are kept and only Y changes to SKY_HEIGHT.
        player.m_6021_(skyPosition.f_82479_, skyPosition.f_82480_, skyPosition.f_82481_);
        // The client is told the new position with the current rotation, so the view does not
        // turn.
        player.f_8906_.m_9774_(player.m_20185_(), SKY_HEIGHT, player.m_20189_(), player.m_146908_(), player.m_146909_());
        // Fall distance is cleared so that distance fallen before activation is not carried into
        // the drop.
        player.f_19789_ = 0;

        // Spawn alex at fixed distance from player
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Calculate alex's spawn position (5 blocks in front of player)
            float yaw = player.m_146908_() * ((float)Math.PI / 180F);
            // The direction is horizontal, with Y always 0.
            Vec3 direction = new Vec3(
                -Mth.m_14031_(yaw),  // X component
                0,                   // Y component (horizontal)
                Mth.m_14089_(yaw)    // Z component
            );
            // The offset is the direction scaled by 5 in X and Z. At a facing where the direction
            // is (0, 0, 1), Alex spawns 5 blocks along +Z at the player's sky Y.
            Vec3 alexSpawnPos = skyPosition.m_82520_(
                direction.f_82479_ * ALEX_SPAWN_DISTANCE,
                0,
                direction.f_82481_ * ALEX_SPAWN_DISTANCE
            );

            // Validate spawn position is in valid volume
            // Even if alex can't spawn, continue with teleport
            // (player still gets the falling experience)
            BlockPos alexSpawnBlockPos = BlockPos.m_274561_(alexSpawnPos.f_82479_, SKY_HEIGHT, alexSpawnPos.f_82481_);
            // A failed check still lets the teleport and tracking go ahead. spawnedAlexId then
            // stays null.
            if (SpawnValidation.isSpawnPosValid(serverLevel, alexSpawnBlockPos)) {
                // Spawn alex entity
                AlexEntity alex = ModEntities.ALEX.get().m_20615_(serverLevel);
                if (alex != null) {
                    alex.m_6034_(alexSpawnPos.f_82479_, SKY_HEIGHT, alexSpawnPos.f_82481_);

                    // Make alex face the player
                    Vec3 toPlayer = player.m_20182_().m_82546_(alex.m_20182_());
                    double yaw2 = Math.toDegrees(Mth.m_14136_(toPlayer.f_82481_, toPlayer.f_82479_)) - 90;
                    alex.m_146922_((float) yaw2);
                    alex.m_5616_((float) yaw2);

                    // Mark alex as a sky teleport spawn whose summon laugh has already played
                    alex.getPersistentData().m_128379_("sky_teleport_spawn", true);
                    // Both flags go into persistent data before the entity joins the world, so
                    // they are set from its first tick.
                    alex.getPersistentData().m_128379_("horror_summon_laugh_played", true);

                    // Add to world
                    serverLevel.m_7967_(alex);

                    // Record alex ID for cleanup on landing
                    data.spawnedAlexId = alex.m_20148_();
                }
            }
        }

        // Track player
        FALLING_PLAYERS.put(player.m_20148_(), data);

        return ControllerResult.success();
    }

    /**
     * Cancel a player's falling animation and return them to safety.
     * Called from SkyTeleportCommands when player uses /skyteleport cancel.
     *
     * @param player The player to cancel
     * @return true if player was cancelled, false if they weren't falling
     */
    public static boolean cancelFall(ServerPlayer player) {
        FallTrackingData data = FALLING_PLAYERS.get(player.m_20148_());
        if (data != null) {
            // Cancelling uses the same return path as the automatic triggers, including cleanup of
            // the spawned Alex.
            teleportBackSafely(player, data, "manual_cancel");
            return true;
        }
        return false;
    }

    /**
     * Death cleanup handler.
     * Removes player from tracking upon death.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Removal happens here, so the death path never teleports and never schedules
            // invulnerability.
            FALLING_PLAYERS.remove(player.m_20148_());
        }
    }

    /**
     * Logout handler.
     * Removes temporary invulnerability that has not yet been reset.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // remove() returns true only while a reset is still pending, and the flag is then cleared
        // before the player leaves.
        if (PENDING_INVULNERABILITY_RESET.remove(event.getEntity().m_20148_())) {
            event.getEntity().m_20331_(false);
        }
    }

    /**
     * Server shutdown cleanup handler.
     * Teleports all falling players back before the server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Safely iterate over players and teleport them back
        Map<UUID, FallTrackingData> copy = new HashMap<>(FALLING_PLAYERS);
        for (Map.Entry<UUID, FallTrackingData> entry : copy.entrySet()) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player != null) {
                teleportBackSafely(player, entry.getValue(), "server_shutdown");
            }
        }
        // Pending resets are applied right away because a timer may not fire before shutdown.
        for (UUID id : PENDING_INVULNERABILITY_RESET) {
            ServerPlayer pending = event.getServer().m_6846_().m_11259_(id);
            if (pending != null) {
                pending.m_20331_(false);
            }
        }
        PENDING_INVULNERABILITY_RESET.clear();
        // Entries for players no longer online are dropped without a teleport.
        FALLING_PLAYERS.clear();
    }

    // ==================== Query Methods ====================

    /**
     * Get the number of players currently in falling animation.
     */
    public static int getFallingPlayerCount() {
        return FALLING_PLAYERS.size();
    }

    /**
     * Check if a player is currently falling.
     */
    public static boolean isPlayerFalling(ServerPlayer player) {
        return FALLING_PLAYERS.containsKey(player.m_20148_());
    }
}
