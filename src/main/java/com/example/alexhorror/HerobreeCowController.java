package com.example.alexhorror;

import com.example.alexhorror.entity.HerobreeCowEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HerobreeCowController {

    private static final Logger LOGGER = LoggerFactory.getLogger(HerobreeCowController.class);
    
    // Config constants
    private static final int CHECK_INTERVAL_TICKS = 72000; // Check every 60 minutes
    private static final double MAX_PLAYER_DISTANCE = 50.0; // Must be within 50 blocks of player
    private static final int SMALL_FARM_MIN_COWS = 10; // Small farm: 10+ cows
    private static final int LARGE_FARM_MIN_COWS = 20; // Large farm: 20+ cows
    private static final double SMALL_FARM_MAX_RADIUS = 10.0; // Small farm: up to 10 block radius
    private static final double LARGE_FARM_MIN_RADIUS = 11.0; // Large farm: 11+ block radius
    private static final double MAX_SEARCH_RADIUS = 20.0; // Cluster distance and maximum farm radius
    private static final double MIN_SEARCH_RADIUS = 4.0;
    private static final int SPAWN_COOLDOWN_TICKS = 144000; // 120 minute cooldown per area
    
    // Cooldown tracking: position -> last spawn time
    private static final Map<BlockPos, Long> spawnCooldowns = new HashMap<>();
    
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only END-phase ticks are counted, so the interval is 72000 server ticks (60 minutes at
        // 20 ticks per second), not 144000 event calls.
        if (event.phase != TickEvent.Phase.END) return;
        
        MinecraftServer server = event.getServer();
        if (server == null) return;
        
        // This returns before the counter is incremented, so time spent disabled does not count
        // toward the next check.
        if (!EventDirector.isAutonomousControllersEnabled()) {
            return;
        }
        
        ServerLevel overworld = server.m_129783_();
        // The counter is static and shared by the whole server, and it is reset only when a check
        // runs. One check happens per interval, however many players are online.
        tickCounter++;
        
        // Only check every 60 minutes
        if (tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }
        
        tickCounter = 0;
        
        // Clean up old cooldowns
        cleanupCooldowns(overworld.m_46467_());
        
        // Try to spawn Herobrine Cow near a valid cow farm
        trySpawnHerobreeCow(overworld);
    }

    /**
     * Attempts to spawn a Herobrine Cow near a valid cow farm.
     */
    private static void trySpawnHerobreeCow(ServerLevel level) {
        // Get all online players
        List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
        if (players.isEmpty()) return;
        
        // Find valid cow farms near players
        List<CowFarm> validFarms = new ArrayList<>();
        
        for (ServerPlayer player : players) {
            // Must be in overworld
            if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) continue;
            if (player.m_5833_()) continue;
            
            // Find cow farms near this player
            List<CowFarm> farmsNearPlayer = findCowFarmsNearPlayer(level, player);
            validFarms.addAll(farmsNearPlayer);
        }
        
        if (validFarms.isEmpty()) {
            LOGGER.debug("No valid cow farms found for Herobrine Cow spawn");
            return;
        }
        
        // Pick a random farm
        CowFarm selectedFarm = validFarms.get(level.f_46441_.m_188503_(validFarms.size()));
        
        // Check cooldown for this farm
        if (isOnCooldown(selectedFarm.center, level.m_46467_())) {
            // A cooldown is not tied to one exact BlockPos. Any recorded center within 20 blocks
            // (squared distance 400) blocks the spawn, so a farm whose centroid drifts a few
            // blocks still counts as the same area.
            LOGGER.debug("Selected farm is on cooldown, skipping spawn");
            return;
        }
        
        // Spawn Herobrine Cow near the farm
        spawnHerobreeCow(level, selectedFarm);
        
        // Start cooldown for this farm
        spawnCooldowns.put(selectedFarm.center, level.m_46467_());
    }

    /**
     * Finds cow farms near a player by searching for cow clusters in a wide radius.
     * Searches from player position in a radius, then finds cow clusters that represent farms.
     * A farm is a cluster of cows with a center point and radius.
     * Small farm: 10+ cows within 10 block average radius
     * Large farm: 20+ cows within 11 to 20 block average radius
     */
    private static List<CowFarm> findCowFarmsNearPlayer(ServerLevel level, ServerPlayer player) {
        List<CowFarm> farms = new ArrayList<>();
        
        // Search for cows in a wide radius around the player
        AABB searchBox = new AABB(player.m_20183_()).m_82400_(MAX_PLAYER_DISTANCE);
        // The search box is a cube, not a sphere. Cows up to 50 blocks away on every axis,
        // including vertically, are included, so corner cows can be about 86 blocks from the
        // player.
        List<net.minecraft.world.entity.animal.Cow> nearbyCows = level.m_45976_(
                net.minecraft.world.entity.animal.Cow.class, searchBox);
        
        if (nearbyCows.isEmpty()) {
            return farms;
        }
        
        // Group cows into clusters (potential farms)
        List<CowCluster> clusters = findCowClusters(nearbyCows);
        
        // Evaluate each cluster to see if it's a valid farm
        for (CowCluster cluster : clusters) {
            CowFarm farm = evaluateCowFarm(cluster);
            if (farm != null) {
                farms.add(farm);
            }
        }
        
        return farms;
    }
    
    /**
     * Finds clusters of cows that could be farms.
     * Uses a simple clustering algorithm: every unprocessed cow within 20 blocks of a seed cow joins its cluster.
     */
    private static List<CowCluster> findCowClusters(List<net.minecraft.world.entity.animal.Cow> cows) {
        List<CowCluster> clusters = new ArrayList<>();
        List<net.minecraft.world.entity.animal.Cow> processed = new ArrayList<>();
        
        for (net.minecraft.world.entity.animal.Cow cow : cows) {
            // Clustering is greedy and depends on order. A cluster holds only cows within 20
            // blocks of its seed, with no chaining through neighbours. Cows in a dropped cluster
            // of fewer than 10 stay marked as processed and cannot join a later cluster.
            if (processed.contains(cow)) continue;
            
            CowCluster cluster = new CowCluster();
            cluster.cows.add(cow);
            cluster.center = cow.m_20183_();
            processed.add(cow);
            
            // Find all cows within MAX_SEARCH_RADIUS of this cow
            for (net.minecraft.world.entity.animal.Cow other : cows) {
                if (processed.contains(other)) continue;
                
                double dist = cow.m_20270_(other);
                if (dist <= MAX_SEARCH_RADIUS) {
                    cluster.cows.add(other);
                    processed.add(other);
                }
            }
            
            // Only consider clusters with at least SMALL_FARM_MIN_COWS
            if (cluster.cows.size() >= SMALL_FARM_MIN_COWS) {
                clusters.add(cluster);
            }
        }
        
        return clusters;
    }
    
    /**
     * Evaluates a cow cluster to determine if it's a valid farm.
     * Returns null if invalid, or a CowFarm if valid.
     */
    private static CowFarm evaluateCowFarm(CowCluster cluster) {
        if (cluster.cows.isEmpty()) return null;
        
        // Calculate center point of the cluster
        Vec3 centerVec = Vec3.f_82478_;
        for (net.minecraft.world.entity.animal.Cow cow : cluster.cows) {
            centerVec = centerVec.m_82549_(cow.m_20182_());
        }
        centerVec = centerVec.m_82490_(1.0 / cluster.cows.size());
        // A cast to int rounds toward zero, not down. For example, a centroid x of -3.7 becomes
        // -3, while 3.7 becomes 3, so on negative coordinates the center shifts one block toward
        // the origin.
        BlockPos center = new BlockPos((int) centerVec.f_82479_, (int) centerVec.f_82480_, (int) centerVec.f_82481_);
        
        // Calculate average distance from center to cows (farm radius)
        double totalDist = 0.0;
        for (net.minecraft.world.entity.animal.Cow cow : cluster.cows) {
            totalDist += cow.m_20182_().m_82554_(centerVec);
        }
        // The radius is the mean distance to the centroid, not the maximum, so outlying cows can
        // sit well beyond it.
        double avgRadius = totalDist / cluster.cows.size();
        
        int cowCount = cluster.cows.size();
        
        // Validate farm: small farm (10+ cows, up to 10 block radius) OR large farm (20+ cows, 11-20 block radius)
        if (avgRadius <= SMALL_FARM_MAX_RADIUS) {
            // Small farm: 10+ cows within 10 block radius
            if (cowCount >= SMALL_FARM_MIN_COWS) {
                LOGGER.debug("Found small cow farm: {} cows in {} block radius", cowCount, String.format("%.1f", avgRadius));
                return new CowFarm(center, cluster.cows, avgRadius);
            }
        } else if (avgRadius >= LARGE_FARM_MIN_RADIUS && avgRadius <= MAX_SEARCH_RADIUS) {
            // Large farm: 20+ cows within 20 block radius (accepts radius up to 20 blocks)
            if (cowCount >= LARGE_FARM_MIN_COWS) {
                LOGGER.debug("Found large cow farm: {} cows in {} block radius", cowCount, String.format("%.1f", avgRadius));
                return new CowFarm(center, cluster.cows, avgRadius);
            }
        }
        
        return null;
    }
    
    /**
     * Represents a cluster of cows (potential farm).
     */
    private static class CowCluster {
        List<net.minecraft.world.entity.animal.Cow> cows = new ArrayList<>();
        BlockPos center;
    }
    
    /**
     * Represents a valid cow farm.
     */
    private static class CowFarm {
        BlockPos center;
        /**
         * This list is the same list as the cluster's, not a copy.
         */
        List<net.minecraft.world.entity.animal.Cow> cows;
        double radius;
        
        CowFarm(BlockPos center, List<net.minecraft.world.entity.animal.Cow> cows, double radius) {
            this.center = center;
            this.cows = cows;
            this.radius = radius;
        }
    }

    /**
     * Spawns a Herobrine Cow inside a cow farm, at ground level.
     */
    private static void spawnHerobreeCow(ServerLevel level, CowFarm farm) {
        // Try to find a spawn position inside the farm bounds
        BlockPos groundPos = findSpawnPositionInFarm(level, farm);
        
        if (groundPos == null) {
            LOGGER.warn("Could not find valid ground for Herobrine Cow spawn inside farm bounds");
            return;
        }
        
        // Double-check the position is valid
        if (!isSpawnPositionValid(level, groundPos) ||
                !SpawnValidation.isSpawnPosValidWithHeadroom(level, groundPos)) {
            LOGGER.warn("Invalid Herobrine Cow spawn position: {}", groundPos);
            return;
        }
        
        // Create and spawn the Herobrine Cow
        HerobreeCowEntity cow = ModEntities.HEROBREE_COW.get().m_20615_(level);
        if (cow == null) {
            LOGGER.error("Failed to create HerobreeCowEntity - create() returned null");
            return;
        }
        
        // The +0.5 places the entity in the middle of the block. The yaw is random in the range 0
        // to 360 degrees.
        cow.m_7678_(
            groundPos.m_123341_() + 0.5,
            groundPos.m_123342_(),
            groundPos.m_123343_() + 0.5,
            level.f_46441_.m_188501_() * 360.0f,
            0.0f
        );
        
        boolean added = level.m_7967_(cow);
        if (added) {
            LOGGER.info("Successfully spawned HerobreeCowEntity at {} in cow farm with {} cows", groundPos, farm.cows.size());
        } else {
            LOGGER.error("Failed to add HerobreeCowEntity to level");
        }
    }

    /**
     * Finds a valid ground-level spawn position in the column around the start position.
     * Searches a few blocks down, then a few blocks up.
     */
    private static BlockPos findGroundLevel(ServerLevel level, BlockPos startPos) {
        // Start from the given position and search for valid ground
        if (!level.m_46749_(startPos)) {
            return null;
        }
        
        // Check if start position itself is valid
        if (isValidSpawnPosition(level, startPos)) {
            // The position returned is one above the ground block that was checked, so callers get
            // the first headroom block, not the ground itself.
            return startPos.m_7494_();
        }
        
        // Search downward for ground (up to 5 blocks)
        for (int y = 1; y <= 5; y++) {
            BlockPos checkPos = startPos.m_6625_(y);
            // A failed check here ends the whole search with null rather than skipping this step.
            if (!level.m_46749_(checkPos)) {
                return null;
            }
            
            if (isValidSpawnPosition(level, checkPos)) {
                return checkPos.m_7494_();
            }
        }
        
        // Search upward if nothing found below (up to 3 blocks)
        for (int y = 1; y <= 3; y++) {
            BlockPos checkPos = startPos.m_6630_(y);
            if (!level.m_46749_(checkPos)) {
                return null;
            }
            
            if (isValidSpawnPosition(level, checkPos)) {
                return checkPos.m_7494_();
            }
        }
        
        return null;
    }
    
    /**
     * Checks if a position is valid for spawning (solid ground, air above).
     */
    private static boolean isValidSpawnPosition(ServerLevel level, BlockPos pos) {
        BlockState blockState = level.m_8055_(pos);
        BlockState aboveState = level.m_8055_(pos.m_7494_());
        BlockState above2State = level.m_8055_(pos.m_6630_(2));
        
        // Must be solid ground (not air)
        boolean hasSolidGround = !blockState.m_60795_() && blockState.m_280296_();
        
        // Must have air/passable blocks above for spawn (2 blocks headroom)
        boolean hasAirAbove = (aboveState.m_60795_() || aboveState.m_247087_()) &&
                             (above2State.m_60795_() || above2State.m_247087_());
        
        return hasSolidGround && hasAirAbove;
    }
    
    /**
     * Checks if a spawn position is valid.
     */
    private static boolean isSpawnPositionValid(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        int minY = level.m_141937_();
        // The top two build heights are excluded so that a two-block-tall entity still fits.
        int maxY = level.m_151558_() - 2; // 2 blocks headroom
        if (pos.m_123342_() < minY || pos.m_123342_() > maxY) return false;
        
        BlockState state = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());
        
        // Neither the position nor the block above may contain fluid
        if (!state.m_60819_().m_76178_() || !above.m_60819_().m_76178_()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Tries to find a spawn position inside the farm bounds.
     */
    private static BlockPos findSpawnPositionInFarm(ServerLevel level, CowFarm farm) {
        BlockPos center = farm.center;
        // The radius is clamped to the range 3 to 20. For example, a farm radius of 1.5 searches 3
        // blocks, while 25 would search 20.
        double radius = Math.max(3.0, Math.min(farm.radius, MAX_SEARCH_RADIUS));
        
        // Try several random positions within the farm radius
        for (int attempt = 0; attempt < 30; attempt++) {
            // Pick a random angle and distance within the farm radius
            double angle = level.f_46441_.m_188500_() * 2.0 * Math.PI;
            // The distance is uniform in radius, not area, so candidates cluster toward the
            // center.
            double dist = level.f_46441_.m_188500_() * radius;
            
            int offsetX = (int) Math.round(dist * Math.cos(angle));
            int offsetZ = (int) Math.round(dist * Math.sin(angle));
            
            BlockPos candidate = center.m_7918_(offsetX, 0, offsetZ);
            
            // Find ground at this position
            BlockPos groundPos = findGroundLevel(level, candidate);
            if (groundPos != null) {
                // Check if it's still within farm bounds
                if (groundPos.m_123331_(center) <= radius * radius) {
                    return groundPos;
                }
            }
        }
        
        // Last resort: try near any cow position
        for (net.minecraft.world.entity.animal.Cow cow : farm.cows) {
            // The fallback checks no farm bounds. The first cow with findable ground wins, and it
            // follows the list order.
            BlockPos cowPos = cow.m_20183_();
            BlockPos groundPos = findGroundLevel(level, cowPos);
            if (groundPos != null) return groundPos;
        }
        
        return null;
    }
    
    /**
     * Checks if a position is on cooldown.
     */
    private static boolean isOnCooldown(BlockPos pos, long currentTime) {
        for (Map.Entry<BlockPos, Long> entry : spawnCooldowns.entrySet()) {
            if (entry.getKey().m_123331_(pos) <= MAX_SEARCH_RADIUS * MAX_SEARCH_RADIUS
                    && (currentTime - entry.getValue()) < SPAWN_COOLDOWN_TICKS) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes expired cooldowns.
     */
    private static void cleanupCooldowns(long currentTime) {
        // This runs only once per check interval, so expired entries can stay in the map for up to
        // 60 minutes. isOnCooldown compares times itself, so such entries have no effect.
        spawnCooldowns.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue()) >= SPAWN_COOLDOWN_TICKS);
    }

    /**
     * Force triggers Herobrine Cow spawn.
     * Returns success or failure with a reason.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        // Unlike the timed path, this uses whatever level the player is in, and it ignores both
        // the autonomous-controller switch and the cooldowns. It also records no cooldown.
        ServerLevel level = player.m_9236_() instanceof ServerLevel sl ? sl : null;
        if (level == null) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        
        // Find cow farms near player (bypasses cooldown)
        List<CowFarm> farms = findCowFarmsNearPlayer(level, player);
        
        if (farms.isEmpty()) {
            LOGGER.info("No valid cow farms found near player for force trigger");
            return ControllerResult.failure("NO_COW_FARM");
        }
        
        // Spawn near the first farm found
        CowFarm farm = farms.get(0);
        // Success is returned even when spawnHerobreeCow found no ground or failed to add the
        // entity, because those failures are only logged.
        spawnHerobreeCow(level, farm);
        return ControllerResult.success();
    }
}
