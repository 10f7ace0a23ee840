package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror")
public class AlexBoltController {

    private static final int MINING_HISTORY_SIZE = 8;
    private static final double STRIP_MINE_LINEARITY_THRESHOLD = 0.75; // higher = stricter straight-line requirement
    private static final double TURN_ANGLE_THRESHOLD = 110.0; // degrees (strong U-turn)
    private static final int MIN_UNDERGROUND_Y = 60;
    private static final double SPAWN_DISTANCE_MIN = 7.0;
    private static final double SPAWN_DISTANCE_MAX = 11.0;
    private static final int COOLDOWN_TICKS = 6000; // 5 minute cooldown (server ticks)
    private static final long TURN_AFTER_MINING_WINDOW_TICKS = 8 * 20; // must turn within 8s after mining

    private static final Map<UUID, PlayerMiningData> playerData = new HashMap<>();

    /**
     * Forces Alex spawning for the given player if validation passes.
     * Bypasses strip mining and turn detection requirements but respects cooldown.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }

        // Creates the entry if missing, so the cooldown can be stored even for a player who never
        // mined.
        PlayerMiningData data = playerData.computeIfAbsent(player.m_20148_(), k -> new PlayerMiningData());
        long now = level.m_46467_();
        if (now - data.lastTriggerTime < COOLDOWN_TICKS) {
            return ControllerResult.failure("COOLDOWN");
        }

        // Test mode makes the current yaw the reference, so the search runs behind where the
        // player faces now.
        data.enableTestMode(player.m_146908_());
        boolean success = triggerBoltingAlexInternal(player, data);
        if (!success) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }
        data.lastTriggerTime = now;
        data.disableTestMode();
        // Clears history and baseline so the old strip-mine state cannot fire again once the
        // cooldown ends.
        data.reset();
        return ControllerResult.success();
    }

    /**
     * Checks if Alex can currently be triggered for the player.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) {
            return false;
        }
        // Same height limit as mining: above y 60 never triggers.
        if (player.m_20183_().m_123342_() > MIN_UNDERGROUND_Y) {
            return false;
        }
        PlayerMiningData data = playerData.get(player.m_20148_());
        long now = level.m_46467_();
        if (data != null && (now - data.lastTriggerTime) < COOLDOWN_TICKS) {
            return false;
        }
        // Only spawn room behind the current facing is checked; strip-mining and turn state are
        // ignored.
        return findValidSpawnPositionBehind(player, level, player.m_146908_()) != null;
    }

    /**
     * True if the player mined recently (within {@code maxAgeTicks}) — mining history is updated on block
     * break, independent of strip-mine / turn gates above.
     */
    public static boolean hasRecentUndergroundMining(ServerPlayer player, long now, long maxAgeTicks) {
        if (player == null) {
            return false;
        }
        PlayerMiningData data = playerData.get(player.m_20148_());
        if (data == null || data.lastMineTime <= 0) {
            return false;
        }
        return now - data.lastMineTime <= maxAgeTicks;
    }

    /**
     * Enable test mode for a player to allow initial spawning without mining triggers.
     */
    public static void enableTestMode(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        PlayerMiningData data = playerData.computeIfAbsent(playerId, k -> new PlayerMiningData());
        data.enableTestMode(player.m_146908_());
    }

    /**
     * Get the current turn angle for a player in test mode, or -1 if not in test mode.
     */
    public static float getCurrentTurnAngle(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        PlayerMiningData data = playerData.get(playerId);
        if (data == null || !data.isInTestMode()) {
            // -1 marks "not in test mode", since real angles are 0 to 180.
            return -1.0f;
        }
        
        float currentYaw = player.m_146908_();
        float diff = Math.abs(currentYaw - data.testModeYaw);
        if (diff > 180.0f) {
            diff = 360.0f - diff;
        }
        return diff;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase and only on the server side.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        if (!(event.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = event.player.m_20148_();
        PlayerMiningData data = playerData.get(playerId);
        if (data == null) {
            // No mining data recorded yet
            return;
        }

        float currentYaw = event.player.m_146908_();

        // Test mode: if enabled, trigger on a strong turn
        if (data.isInTestMode()) {
            // A test-mode turn is measured against the yaw stored when test mode began, not the
            // mining baseline.
            if (data.checkTestModeTurn(currentYaw)) {
                triggerBoltingAlex(serverPlayer, data);
                data.lastTriggerTime = serverPlayer.m_9236_().m_46467_();
                data.disableTestMode();
                serverPlayer.m_213846_(Component.m_237113_("✓ Alex spawned behind you!")
                        .m_130940_(ChatFormatting.RED));
            }
            // In test mode: don't run normal validation, just handle test trigger
            if (data.isInTestMode()) {
                // Reached only while test mode is still on. On the tick the turn ends it, the
                // normal checks below still run.
                return; // wait for test mode turn only
            }
        }

        // Normal mode: check cooldown
        long now = serverPlayer.m_9236_().m_46467_();
        if (now - data.lastTriggerTime < COOLDOWN_TICKS) {
            // Global cooldown active
            return;
        }

        // Trigger condition: must have mined within the recent window
        if (!data.hasRecentMining(now, TURN_AFTER_MINING_WINDOW_TICKS)) {
            // The turn must come within 160 ticks (8 s) of the last underground break. Each break
            // renews the window.
            return; // no recent mining events
        }
        if (!data.isStripMining()) {
            return; // not strip mining
        }

        // Check if player has turned around
        if (data.checkTurnAround(currentYaw)) {
            // Cooldown and history reset only when a spawn actually happened; otherwise the next
            // tick tries again.
            boolean spawned = triggerBoltingAlexInternal(serverPlayer, data);
            if (spawned) {
                data.lastTriggerTime = now;
                data.reset();
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (player.m_9236_().f_46443_) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Blocks above y 60 are never recorded, so digging higher up never builds history.
        BlockPos pos = event.getPos();
        
        // Only count underground mining
        if (pos.m_123342_() > MIN_UNDERGROUND_Y) return;

        UUID playerId = player.m_20148_();
        PlayerMiningData data = playerData.computeIfAbsent(playerId, k -> new PlayerMiningData());

        // Check if on cooldown
        if (serverPlayer.m_9236_().m_46467_() - data.lastTriggerTime < COOLDOWN_TICKS) {
            // Breaks during cooldown are dropped, so a new history starts only after the cooldown
            // ends.
            return; // on cooldown, don't track new mining
        }

        // Record the mined block
        data.addMinedBlock(pos, serverPlayer.m_9236_().m_46467_());

        // Check if still strip mining
        if (!data.isStripMining()) {
            return; // not a strip mine
        }

        // Check if player has turned around
        float currentYaw = player.m_146908_();
        // Checked on the break too, so the break that first makes the history linear also sets the
        // baseline yaw.
        if (data.checkTurnAround(currentYaw)) {
            if (triggerBoltingAlexInternal(serverPlayer, data)) {
                data.lastTriggerTime = serverPlayer.m_9236_().m_46467_();
                data.reset();
            }
        }
    }

    private static void triggerBoltingAlex(ServerPlayer player, PlayerMiningData data) {
        triggerBoltingAlexInternal(player, data);
    }

    /** Testing: spawn Bolt straight behind the player, ignoring side and height offsets. */
    public static boolean tryTriggerBoltingForRightBehindYou(ServerPlayer player, float referenceYaw) {
        PlayerMiningData data = new PlayerMiningData();
        data.enableTestMode(referenceYaw);
        return triggerBoltingAlexInternal(player, data, true);
    }

    /** Spawn foot position for {@link #tryTriggerBoltingForRightBehindYou} (testing / debug). */
    @Nullable
    public static BlockPos getBoltSpawnPositionForRightBehindYou(ServerPlayer player, float referenceYaw) {
        return findValidSpawnPositionBehindRightBehindYou(player, player.m_284548_(), referenceYaw);
    }

    /** Same space checks used when placing Bolt at a one-block-back candidate position. */
    public static boolean isValidSpawnSpaceForRightBehindYou(ServerLevel level, BlockPos floorPos) {
        // floorPos is the floor block; the feet go one block above it.
        BlockPos feetPos = floorPos.m_7494_();
        return isValidSpawnPos(level, feetPos);
    }

    /**
     * Spawns Bolt with feet at the given position (same rules as automatic spawn validation).
     */
    public static ControllerResult triggerBoltingAtPosition(ServerPlayer player, BlockPos feetPos) {
        if (player == null || feetPos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (!isValidSpawnPos(level, feetPos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        // Centre of the block horizontally, with the feet on its bottom face.
        double sx = feetPos.m_123341_() + 0.5;
        double sy = feetPos.m_123342_();
        double sz = feetPos.m_123343_() + 0.5;
        alex.m_6034_(sx, sy, sz);

        Vec3 toPlayer = player.m_146892_().m_82546_(new Vec3(sx, sy + 1.0, sz));
        // Yaw points from one block above Bolt's feet toward the player's eye. A player due +z
        // gives 0 degrees; a player due -x gives 90.
        float yaw = (float) (Math.atan2(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0 / Math.PI));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;

        alex.getPersistentData().m_128379_("bolting_mode", true);
        alex.getPersistentData().m_128362_("bolt_target", player.m_20148_());
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.f_21345_.m_25352_(0, new BoltGoal(alex, player));

        level.m_7967_(alex);
        return ControllerResult.success();
    }
    
    private static boolean triggerBoltingAlexInternal(ServerPlayer player, PlayerMiningData data) {
        return triggerBoltingAlexInternal(player, data, false);
    }

    private static boolean triggerBoltingAlexInternal(ServerPlayer player, PlayerMiningData data,
            boolean rightBehindYouMode) {
        ServerLevel level = player.m_284548_();
        
        // Determine reference yaw for spawning behind the player
        float referenceYaw = data.getReferenceYaw(player.m_146908_());
        
        // rightBehindYouMode searches straight back only; otherwise side and height offsets are
        // tried too.
        BlockPos spawnBlock = rightBehindYouMode
                ? findValidSpawnPositionBehindRightBehindYou(player, level, referenceYaw)
                : findValidSpawnPositionBehind(player, level, referenceYaw);
        if (spawnBlock == null) {
            // Could not find a valid spawn location
            return false;
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return false;
        }

        // Position Alex behind the player (probe is already validated as free space)
        alex.m_6034_(spawnBlock.m_123341_() + 0.5, spawnBlock.m_123342_(), spawnBlock.m_123343_() + 0.5);

        // Face the player
        alex.m_146922_(player.m_146908_() + 180.0f);

        // Mark as bolting/attacking
        alex.getPersistentData().m_128379_("bolting_mode", true);
        alex.getPersistentData().m_128362_("bolt_target", player.m_20148_());
        alex.getPersistentData().m_128379_("suppress_laugh", true);

        // Add custom AI goal that makes them run at player
        alex.f_21345_.m_25352_(0, new BoltGoal(alex, player));

        level.m_7967_(alex);
        return true;
    }

    /**
     * Searches straight behind the player, from the minimum to the maximum spawn distance.
     */
    @Nullable
    private static BlockPos findValidSpawnPositionBehindRightBehindYou(ServerPlayer player, ServerLevel level, float referenceYaw) {
        BlockPos playerPos = player.m_20183_();
        Direction forward = Direction.m_122364_(referenceYaw);
        Direction behind = forward.m_122424_();
        int minDist = (int) Math.round(SPAWN_DISTANCE_MIN);
        int maxDist = (int) Math.round(SPAWN_DISTANCE_MAX);
        for (int dist = minDist; dist <= maxDist; dist++) {
            BlockPos candidate = playerPos.m_5484_(behind, dist);
            // The candidate and the blocks directly above and below must be loaded before they are
            // read. Only five candidates are tried, straight back, with no side or height offsets.
            if (!level.m_46749_(candidate) || !level.m_46749_(candidate.m_7494_()) || !level.m_46749_(candidate.m_7495_())) {
                continue;
            }
            if (isValidSpawnPos(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }
    
    @Nullable
    private static BlockPos findValidSpawnPositionBehind(ServerPlayer player, ServerLevel level, float referenceYaw) {
        BlockPos playerPos = player.m_20183_();
        Direction forward = Direction.m_122364_(referenceYaw);
        Direction behind = forward.m_122424_();
        Direction left = forward.m_122428_();
        Direction right = forward.m_122427_();

        // 7.0 and 11.0 round to 7 and 11, both inclusive.
        int minDist = (int) Math.round(SPAWN_DISTANCE_MIN);
        int maxDist = (int) Math.round(SPAWN_DISTANCE_MAX);

        // Nearest distance first. Within each distance the heights go -1, 0, +1, and each height
        // tries centre, left, then right. That is up to 5 x 3 x 3 = 45 candidates, and the first
        // fit wins.
        for (int dist = minDist; dist <= maxDist; dist++) {
            BlockPos base = playerPos.m_5484_(behind, dist);
            for (int yOff = -1; yOff <= 1; yOff++) {
                BlockPos baseY = base.m_7918_(0, yOff, 0);
                BlockPos[] candidates = new BlockPos[] {
                        baseY,
                        baseY.m_121945_(left),
                        baseY.m_121945_(right)
                };
                for (BlockPos candidate : candidates) {
                    if (!level.m_46749_(candidate)) {
                        continue;
                    }
                    if (isValidSpawnPos(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }

        return null; // No valid spawn location found
    }
    
    private static boolean isValidSpawnPos(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }

        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        // The floor must fail the same two checks that the feet block and the block above must
        // each pass one of, plus the third check. This gives a floor under a two-block-tall gap.
        boolean hasFloor = !belowState.m_60795_()
                && !belowState.m_247087_()
                && !belowState.m_60812_(level, below).m_83281_();
        if (!hasFloor) {
            return false;
        }

        BlockState state = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());
        boolean space = (state.m_60795_() || state.m_247087_()) && (above.m_60795_() || above.m_247087_());
        return space;
    }

    private static class PlayerMiningData {
        private final ArrayDeque<MiningRecord> minedBlocks = new ArrayDeque<>();
        private float lastRecordedYaw = 0.0f;
        private boolean yawRecorded = false;
        private long lastMineTime = 0; // Track the last time this player mined underground
        private long lastTriggerTime = 0; // Track when Alex was last triggered for this player
        private boolean testMode = false; // Test mode bypasses mining requirement
        private float testModeYaw = 0.0f;

        void addMinedBlock(BlockPos pos, long gameTime) {
            minedBlocks.addLast(new MiningRecord(pos, gameTime));
            // Keeps the newest 8 breaks; older ones fall off the front.
            while (minedBlocks.size() > MINING_HISTORY_SIZE) {
                minedBlocks.removeFirst();
            }
            if (minedBlocks.size() >= 3 && !yawRecorded) {
                // After mining a few blocks, mark that we're in a mine
                // and wait for the player to turn
                yawRecorded = false; // Will be set when they first turn after mining starts
            }
            lastMineTime = gameTime;
        }

        boolean isStripMining() {
            // Fewer than 3 breaks never count as strip mining.
            if (minedBlocks.size() < 3) {
                return false;
            }

            // Check if mined blocks form a roughly linear pattern
            double linearity = calculateLinearity();
            return linearity >= STRIP_MINE_LINEARITY_THRESHOLD;
        }

        private double calculateLinearity() {
            if (minedBlocks.size() < 3) return 0.0;

            MiningRecord first = minedBlocks.getFirst();
            MiningRecord last = minedBlocks.getLast();

            // Block centres are flattened to y 0, so a tunnel that steps up or down still counts
            // as straight.
            Vec3 start = Vec3.m_82512_(first.pos).m_82542_(1, 0, 1); // Ignore Y
            Vec3 end = Vec3.m_82512_(last.pos).m_82542_(1, 0, 1); // Ignore Y

            Vec3 lineDir = end.m_82546_(start).m_82541_();

            double totalDeviation = 0.0;
            int count = 0;

            for (MiningRecord record : minedBlocks) {
                Vec3 point = Vec3.m_82512_(record.pos).m_82542_(1, 0, 1); // Ignore Y
                Vec3 toPoint = point.m_82546_(start);
                double projection = toPoint.m_82526_(lineDir);
                Vec3 projectedPoint = start.m_82549_(lineDir.m_82490_(projection));
                double deviation = point.m_82554_(projectedPoint);

                totalDeviation += deviation;
                count++;
            }

            if (count == 0) return 0.0;
            // Linearity is 1 minus half the mean sideways distance from the first-to-last line, so
            // the 0.75 threshold allows a mean of at most 0.5 blocks. For example, eight blocks
            // with a total deviation of 4.0 give a mean of 0.5 and a score of exactly 0.75. The
            // first and last records always lie on the line and add 0.
            double avgDeviation = totalDeviation / count;
            // Convert deviation to linearity score (lower deviation = higher linearity)
            return Math.max(0.0, 1.0 - (avgDeviation / 2.0));
        }

        boolean checkTurnAround(float currentYaw) {
            // The first call after strip mining is detected only stores the baseline yaw, so a
            // trigger always needs a later call. The baseline then stays fixed until reset(), even
            // while mining continues.
            if (!yawRecorded) {
                // First time checking - if we're mining, record this as the mining direction
                if (isStripMining()) {
                    lastRecordedYaw = currentYaw;
                    yawRecorded = true;
                    return false; // We're just now starting to track
                }
                return false;
            }

            // Shortest angle between the two yaws: 170 and -170 give 340, which folds to 20. A
            // result of 110 or more counts as a U-turn.
            float diff = Math.abs(currentYaw - lastRecordedYaw);
            if (diff > 180.0f) {
                diff = 360.0f - diff;
            }

            return diff >= TURN_ANGLE_THRESHOLD;
        }
        
        boolean hasRecentMining(long now, long maxAgeTicks) {
            // A lastMineTime of 0 means nothing has been mined yet.
            return lastMineTime > 0 && (now - lastMineTime) <= maxAgeTicks;
        }

        void reset() {
            // Clears history and baseline only. lastMineTime, lastTriggerTime and test mode are
            // kept.
            minedBlocks.clear();
            yawRecorded = false;
        }

        void enableTestMode(float currentYaw) {
            testMode = true;
            testModeYaw = currentYaw;
        }

        boolean isInTestMode() {
            return testMode;
        }
        
        /**
         * Test mode wins, then the yaw captured when strip mining was first seen, then the current
         * yaw. Using the captured yaw means "behind" is back along the tunnel, which after a
         * U-turn is the way the player now faces.
         */
        float getReferenceYaw(float fallbackYaw) {
            if (testMode) {
                return testModeYaw;
            }
            if (yawRecorded) {
                return lastRecordedYaw;
            }
            return fallbackYaw;
        }

        boolean checkTestModeTurn(float currentYaw) {
            if (!testMode) return false;

            float diff = Math.abs(currentYaw - testModeYaw);
            if (diff > 180.0f) {
                diff = 360.0f - diff;
            }

            return diff >= TURN_ANGLE_THRESHOLD;
        }
        
        float getTestModeTurnAngle(float currentYaw) {
            if (!testMode) return 0.0f;
            
            float diff = Math.abs(currentYaw - testModeYaw);
            if (diff > 180.0f) {
                diff = 360.0f - diff;
            }
            return diff;
        }

        void disableTestMode() {
            testMode = false;
            // Mining data stays preserved until spawn is confirmed
        }

        private static class MiningRecord {
            final BlockPos pos;
            final long time;

            MiningRecord(BlockPos pos, long time) {
                this.pos = pos;
                this.time = time;
            }
        }
    }
}
