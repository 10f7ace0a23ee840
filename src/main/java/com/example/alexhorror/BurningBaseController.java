/*
 * Runs a timed server event: from a set in-game day on, once every player with a bed position is
 * far from it, fire is set around one of those beds and a tagged Alex is spawned there.
 * onServerTick drives it all and keeps its flags and timers in a BurnState stored in the data of
 * one level, so progress survives restarts. On the day before, one item is dropped near a random
 * bed as a hint, after a delay. From the trigger day on, checks run every 200 ticks, pick a bed
 * with pickRandomBedBase, then call igniteArea and spawnAlexOnce, which walks a chain of spawn
 * position searches.
 */
package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BurningBaseController {
    /**
     * Minimum distance in blocks between each bed player and their own bed; it is compared
     * squared, so 150 becomes 22500.
     */
    private static final int REQUIRED_DISTANCE_FROM_BASE = 150;
    /**
     * The trigger day, counted as game time divided by 24000; the hint falls on the day before,
     * day 29.
     */
    private static final long TRIGGER_DAY = 30L;

    /**
     * Ticks between trigger checks once the trigger day is reached.
     */
    private static final int CHECK_INTERVAL_TICKS = 200;
    /**
     * Delay before the hint is dropped on the hint day: 20 times 60 is 1200 ticks.
     */
    private static final int TRIGGER_DELAY_TICKS = 20 * 60;
    /**
     * Hint drop offsets must be at least this far from the bed on the larger of the two axes and
     * at most HINT_MAX_OFFSET on each.
     */
    private static final int HINT_MIN_OFFSET = 2;
    private static final int HINT_MAX_OFFSET = 6;
    private static final int HINT_ATTEMPTS = 48;
    private static final boolean FORCE_ALWAYS_TRIGGER = false;
    /**
     * Blocks added above the surface height for the hovering spawn search in findElevatedSpawnPos.
     */
    private static final int ELEVATED_SPAWN_OFFSET = 4;
    /**
     * If the surface height at the bed column is more than this many blocks above the bed, the
     * search first looks for a spot beside the building.
     */
    private static final int MAX_TALL_BUILDING_HEIGHT = 24;
    private static final int ELEVATED_SEARCH_RADIUS = 6;

    /**
     * The spawned Alex gets both this tag and the NBT flag below; hasActiveBurningBaseAlex accepts
     * either one.
     */
    public static final String TAG_BURNING_BASE_SPAWN = "burning_base_spawn";
    public static final String NBT_BURNING_BASE_SPAWN = "alexhorror_burning_base_spawn";

    /**
     * Persistent progress of the event; every change to a field in onServerTick is followed by a
     * call to m_77762_ on the state.
     */
    private static class BurnState extends SavedData {
        boolean triggered = false;
        boolean hintPlaced = false;
        int nextCheck = 0;
        /**
         * Tick at which the hint delay began, or -1 while no delay is running.
         */
        long hintDelayStartTick = -1L;

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("triggered", this.triggered);
            tag.m_128379_("hintPlaced", this.hintPlaced);
            tag.m_128405_("nextCheck", this.nextCheck);
            tag.m_128356_("hintDelayStartTick", this.hintDelayStartTick);
            return tag;
        }

        static BurnState load(CompoundTag tag) {
            BurnState state = new BurnState();
            state.triggered = tag.m_128471_("triggered");
            state.hintPlaced = tag.m_128471_("hintPlaced");
            state.nextCheck = tag.m_128451_("nextCheck");
            // An older tag without this key leaves the -1 sentinel in place, so no delay counts as
            // started.
            if (tag.m_128441_("hintDelayStartTick")) {
                state.hintDelayStartTick = tag.m_128454_("hintDelayStartTick");
            }
            return state;
        }
    }

    private static BurnState getState(ServerLevel level) {
        // The state is read from this level's data under "alexhorror_burning_base", or a new
        // default BurnState is made when none exists yet.
        return level.m_8895_()
                .m_164861_(BurnState::load, BurnState::new, "alexhorror_burning_base");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!DiscLootConfig.burningBaseEventEnabled()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        ServerLevel level = server.m_129783_();
        BurnState state = getState(level);
        boolean oncePerWorld = DiscLootConfig.burningBaseOncePerWorld();
        // With once-per-world on, a world that has already triggered does nothing more, including
        // the hint.
        if (oncePerWorld && state.triggered) {
            return;
        }

        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) {
            return;
        }

        // Whole days since the start of game time; for example, time 708000 gives day 29.
        long day = level.m_46468_() / 24000L;
        // The day before the event, drop a flint and steel near a base after a short delay
        if (!state.hintPlaced) {
            long hintDay = TRIGGER_DAY - 1L;
            if (day < hintDay) {
                // Before the hint day, any delay left over is cleared, so the timer can only start
                // on day 29 itself.
                if (state.hintDelayStartTick != -1L) {
                    state.hintDelayStartTick = -1L;
                    state.m_77762_();
                }
            } else if (day == hintDay) {
                // The first tick of day 29 records the start; the drop is tried from 1200 ticks
                // later on. A failed try, or a try with no bed found, is repeated on every
                // following tick of that day. If day 29 ends first, neither branch runs again and
                // no hint is dropped.
                if (state.hintDelayStartTick == -1L) {
                    state.hintDelayStartTick = level.m_46467_();
                    state.m_77762_();
                } else if (level.m_46467_() - state.hintDelayStartTick >= TRIGGER_DELAY_TICKS) {
                    Optional<BlockPos> hintBase = pickRandomBedBase(level, players);
                    if (hintBase.isPresent() && placeFlintHint(level, hintBase.get())) {
                        state.hintPlaced = true;
                        state.hintDelayStartTick = -1L;
                        state.m_77762_();
                    }
                }
            }
        }
        if (day < TRIGGER_DAY) {
            return;
        }

        // Game time is cut to int here and compared with the stored int nextCheck.
        int gameTime = (int) level.m_46467_();
        if (gameTime < state.nextCheck) {
            return;
        }
        // The next check is set before the conditions are tested, so a failed check still waits
        // another 200 ticks.
        state.nextCheck = gameTime + CHECK_INTERVAL_TICKS;
        state.m_77762_();

        if (!areAllBedPlayersFarFromBase(level, players)) {
            return;
        }
        // Without once-per-world, this stops a new burn while an Alex from an earlier burn is
        // still present.
        if (hasActiveBurningBaseAlex(level)) {
            return;
        }

        Optional<BlockPos> basePosOpt = pickRandomBedBase(level, players);
        if (basePosOpt.isEmpty()) {
            return;
        }
        BlockPos basePos = basePosOpt.get();
        if (!level.m_46749_(basePos)) {
            level.m_46865_(basePos);
        }
        // The flag is set before the burn and spawn run, so the event is not retried even if
        // spawning returns early.
        if (oncePerWorld) {
            state.triggered = true;
            state.m_77762_();
        }

        igniteArea(level, basePos);
        spawnAlexOnce(level, basePos);
    }

    /**
     * Returns true only when an item entity was built and the final add call reports success; the
     * caller uses this to decide whether to mark the hint as placed.
     */
    private static boolean placeFlintHint(ServerLevel level, BlockPos bedPos) {
        level.m_46865_(bedPos);
        BlockPos dropPos = findHintDropPos(level, bedPos);
        if (dropPos == null) {
            return false;
        }
        level.m_46865_(dropPos);
        // The item sits at the centre of the column, 0.2 above the chosen block.
        ItemEntity hint = new ItemEntity(level,
                dropPos.m_123341_() + 0.5,
                dropPos.m_123342_() + 0.2,
                dropPos.m_123343_() + 0.5,
                new ItemStack(Items.f_42409_));
        hint.m_149678_();
        return level.m_7967_(hint);
    }

    /**
     * Tries up to 48 random columns around the bed at their surface height. A column is kept if it
     * passes the loaded check, the shape check on the block below does not fail it, and the target
     * block passes the empty or replaceable test. After all attempts fail, it returns the block
     * above the bed.
     */
    private static BlockPos findHintDropPos(ServerLevel level, BlockPos bedPos) {
        for (int i = 0; i < HINT_ATTEMPTS; i++) {
            // The bound of 13 minus 6 spreads offsets over -6 to 6 when the draw returns 0 to 12.
            int dx = level.f_46441_.m_188503_((HINT_MAX_OFFSET * 2) + 1) - HINT_MAX_OFFSET;
            int dz = level.f_46441_.m_188503_((HINT_MAX_OFFSET * 2) + 1) - HINT_MAX_OFFSET;
            // Columns too close to the bed are skipped: dx 1, dz -1 has a larger axis of 1 and is
            // skipped, while dx 2, dz 0 is kept.
            if (Math.max(Math.abs(dx), Math.abs(dz)) < HINT_MIN_OFFSET) {
                continue;
            }
            int x = bedPos.m_123341_() + dx;
            int z = bedPos.m_123343_() + dz;
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, surfaceY, z);
            BlockPos below = pos.m_7495_();
            if (!level.m_46749_(pos)) {
                continue;
            }
            if (level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                continue;
            }
            if (!level.m_46859_(pos) && !level.m_8055_(pos).m_247087_()) {
                continue;
            }
            return pos;
        }
        return bedPos.m_7494_();
    }

    private static boolean hasActiveBurningBaseAlex(ServerLevel level) {
        // Searches this level for Alex entities that carry the tag or the persistent flag set in
        // spawnAlexOnce.
        return !level.m_143280_(
                ModEntities.ALEX.get(),
                alex -> alex.m_19880_().contains(TAG_BURNING_BASE_SPAWN)
                        || alex.getPersistentData().m_128471_(NBT_BURNING_BASE_SPAWN))
                .isEmpty();
    }

    /**
     * Returns false if any counted player in the level key Level.f_46428_ is closer than 150
     * blocks to their own bed, and also when no player has a bed. Players in other levels still
     * count as having a bed but are not measured. For example, a player 100 blocks away gives
     * 10000, which is below 22500, so the event waits.
     */
    private static boolean areAllBedPlayersFarFromBase(ServerLevel overworld, List<ServerPlayer> players) {
        boolean anyBedPlayers = false;
        for (ServerPlayer player : players) {
            // Players for which m_5833_ is true are left out of every count here and in
            // pickRandomBedBase.
            if (player.m_5833_()) {
                continue;
            }
            BlockPos bedPos = getBedPosIfAny(player);
            if (bedPos == null) {
                continue;
            }
            anyBedPlayers = true;
            if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
                continue;
            }
            double distSqr = player.m_20183_().m_123331_(bedPos);
            double requiredDistSqr = REQUIRED_DISTANCE_FROM_BASE * (double) REQUIRED_DISTANCE_FROM_BASE;
            if (distSqr < requiredDistSqr) {
                return false;
            }
        }
        return anyBedPlayers;
    }

    /**
     * Collects the bed position of each counted player and picks one by a random index from 0 up
     * to the list size, so players sharing a bed make it more likely.
     */
    private static Optional<BlockPos> pickRandomBedBase(ServerLevel overworld, List<ServerPlayer> players) {
        List<BlockPos> beds = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (player.m_5833_()) {
                continue;
            }
            BlockPos bedPos = getBedPosIfAny(player);
            if (bedPos != null) {
                beds.add(bedPos);
            }
        }
        if (beds.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(beds.get(overworld.f_46441_.m_188503_(beds.size())));
    }

    /**
     * Returns null when the player has no stored position or when its level key is not
     * Level.f_46428_; otherwise it returns the stored position.
     */
    private static BlockPos getBedPosIfAny(ServerPlayer player) {
        BlockPos bedPos = player.m_8961_();
        if (bedPos == null) {
            return null;
        }
        if (!player.m_8963_().equals(Level.f_46428_)) {
            return null;
        }
        ServerLevel overworld = player.m_20194_().m_129783_();
        if (overworld != null && overworld.m_46749_(bedPos)) {
            BlockState state = overworld.m_8055_(bedPos);
            if (state.m_60734_() instanceof BedBlock) {
                return bedPos;
            }
        }
        return bedPos;
    }

    /**
     * Puts fire on empty spots in a 3 by 3 area one to three blocks above the bed. It then tries
     * each of the 12 spots just outside the diamond of the 5 by 5 ring, one block up, with a 0.45
     * chance each.
     */
    private static void igniteArea(ServerLevel level, BlockPos bedPos) {
        level.m_46865_(bedPos);
        BlockPos aboveBed = bedPos.m_7494_();
        placeFireIfAir(level, aboveBed);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = bedPos.m_7918_(dx, 0, dz).m_7494_();
                placeFireIfAir(level, p);
            }
        }

        for (int dy = 2; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = bedPos.m_7918_(dx, 0, dz).m_6630_(dy);
                    placeFireIfAir(level, p);
                }
            }
        }

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Sums above 2 keep only the outer spots, such as (2,1) or (2,2); the 13 spots
                // with a sum of 2 or less are skipped.
                if (Math.abs(dx) + Math.abs(dz) > 2) {
                    BlockPos p = bedPos.m_7918_(dx, 0, dz).m_7494_();
                    if (level.f_46441_.m_188501_() < 0.45f) {
                        placeFireIfAir(level, p);
                    }
                }
            }
        }
    }

    /**
     * Changes only loaded, empty positions, so blocks already at the base are never replaced.
     */
    private static void placeFireIfAir(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return;
        }
        if (level.m_46859_(pos)) {
            level.m_7731_(pos, Blocks.f_50083_.m_49966_(), 3);
        }
    }

    /**
     * Removes every Alex near the bed before spawning, so only the new one is left there. The new
     * one carries both markers, is facing a random way, is given the hint item in its main hand,
     * and gazes at the nearest player when there is one.
     */
    private static void spawnAlexOnce(ServerLevel level, BlockPos bedPos) {
        clearNearbyAlex(level, bedPos, 48);
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return;
        }

        BlockPos chosen = findSpawnPos(level, bedPos);
        alex.m_7678_(chosen.m_123341_() + 0.5, chosen.m_123342_(), chosen.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0f, 0.0f);
        alex.m_21008_(InteractionHand.MAIN_HAND, Items.f_42409_.m_7968_());
        alex.m_20049_(TAG_BURNING_BASE_SPAWN);
        alex.m_20242_(true);
        alex.getPersistentData().m_128379_(NBT_BURNING_BASE_SPAWN, true);
        Player nearest = findClosestPlayerForBurningBase(level, bedPos);
        if (nearest != null) {
            alex.setForcedGazeTarget(nearest);
        }
        level.m_7967_(alex);
    }

    private static void clearNearbyAlex(ServerLevel level, BlockPos center, double radius) {
        List<? extends AlexEntity> existing = level.m_143280_(
                ModEntities.ALEX.get(),
                alex -> alex.m_20183_().m_123314_(center, radius));
        for (AlexEntity e : existing) {
            e.m_146870_();
        }
    }

    /**
     * Picks the counted player in this level with the smallest squared distance to the centre of
     * the origin block; returns null when the level has none.
     */
    private static Player findClosestPlayerForBurningBase(ServerLevel level, BlockPos origin) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            double d = player.m_20275_(origin.m_123341_() + 0.5, origin.m_123342_() + 0.5, origin.m_123343_() + 0.5);
            if (d < bestDist) {
                bestDist = d;
                best = player;
            }
        }
        return best;
    }

    /**
     * Tries each step in turn and returns the first spot found: the elevated search, fixed
     * candidates near the bed, a surface ring search, a forced surface clearing, a built platform,
     * and last the block above the bed.
     */
    private static BlockPos findSpawnPos(ServerLevel level, BlockPos bedPos) {
        BlockPos elevated = findElevatedSpawnPos(level, bedPos);
        if (elevated != null) {
            return elevated;
        }

        Direction facing = getBedFacing(level, bedPos);
        List<BlockPos> candidates = new ArrayList<>();

        // Candidates run 6 blocks along the bed facing, then 3 to each side, then square rings of
        // radius 0 to 8 around the bed, which adds 289 positions.
        for (int i = 1; i <= 6; i++) {
            candidates.add(bedPos.m_5484_(facing, i));
        }

        Direction left = facing.m_122427_();
        Direction right = facing.m_122428_();
        for (int i = 1; i <= 3; i++) {
            candidates.add(bedPos.m_5484_(left, i));
            candidates.add(bedPos.m_5484_(right, i));
        }

        for (int r = 0; r <= 8; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r == 0 || Math.abs(dx) == r || Math.abs(dz) == r) {
                        candidates.add(bedPos.m_7918_(dx, 0, dz));
                    }
                }
            }
        }

        // Each candidate is tested at its own height and then one block higher, to cope with a
        // step or a slab.
        for (BlockPos c : candidates) {
            if (canStandHere(level, c)) {
                return c;
            }
            if (canStandHere(level, c.m_7494_())) {
                return c.m_7494_();
            }
        }

        BlockPos surface = findSurfaceSpawnNear(level, bedPos, 3, 12);
        if (surface != null) {
            return surface;
        }
        BlockPos forcedSurface = forceSurfaceSpawn(level, bedPos, 8, 32);
        if (forcedSurface != null) {
            return forcedSurface;
        }
        BlockPos platform = forcePlatformAbove(level, bedPos, 2);
        if (platform != null) {
            return platform;
        }
        BlockPos fallback = bedPos.m_7494_();
        level.m_7731_(fallback, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(fallback.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        return fallback;
    }

    // Prefers a spot beside tall buildings, otherwise a position hovering above the surface near the bed
    private static BlockPos findElevatedSpawnPos(ServerLevel level, BlockPos bedPos) {
        int roofYAtBed = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bedPos.m_123341_(),
                bedPos.m_123343_());
        int bedY = bedPos.m_123342_();
        // For example, a bed at y 64 with the surface at 100 gives 36, which is over 24, so the
        // side search runs first.
        if (roofYAtBed - bedY > MAX_TALL_BUILDING_HEIGHT) {
            BlockPos sideSurface = findSurfaceSpawnNear(level, bedPos, 3, 8);
            if (sideSurface != null) {
                return sideSurface;
            }
        }

        for (int r = 0; r <= ELEVATED_SEARCH_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r == 0 || Math.abs(dx) == r || Math.abs(dz) == r) {
                        int x = bedPos.m_123341_() + dx;
                        int z = bedPos.m_123343_() + dz;
                        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        BlockPos elevatedPos = new BlockPos(x, surfaceY + ELEVATED_SPAWN_OFFSET, z);
                        if (canFloatHere(level, elevatedPos)) {
                            return elevatedPos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The same two-block space test as in canStandHere, but with no floor needed.
     */
    private static boolean canFloatHere(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }
        return (level.m_46859_(pos) || level.m_8055_(pos).m_247087_())
                && (level.m_46859_(pos.m_7494_()) || level.m_8055_(pos.m_7494_()).m_247087_());
    }

    /**
     * Walks only the outline of each square from minRadius out to maxRadius; for radius 3 that is
     * 24 columns, and the first standable surface wins.
     */
    private static BlockPos findSurfaceSpawnNear(ServerLevel level, BlockPos center, int minRadius, int maxRadius) {
        for (int r = minRadius; r <= maxRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    int x = center.m_123341_() + dx;
                    int z = center.m_123343_() + dz;
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos surfacePos = new BlockPos(x, y, z);
                    if (canStandHere(level, surfacePos)) {
                        return surfacePos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes to the first outline column at minRadius with no check, which is offset (-8, -8) for
     * the radius 8 used here. It sets the surface block and the one above it to Blocks.f_50016_,
     * and fills the block below with Blocks.f_50493_ when that block passes either check.
     */
    private static BlockPos forceSurfaceSpawn(ServerLevel level, BlockPos center, int minRadius, int maxRadius) {
        for (int r = minRadius; r <= maxRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    int x = center.m_123341_() + dx;
                    int z = center.m_123343_() + dz;
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos surfacePos = new BlockPos(x, y, z);
                    level.m_7731_(surfacePos, Blocks.f_50016_.m_49966_(), 3);
                    level.m_7731_(surfacePos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                    BlockPos below = surfacePos.m_7495_();
                    if (level.m_8055_(below).m_60795_() || level.m_8055_(below).m_247087_()) {
                        level.m_7731_(below, Blocks.f_50493_.m_49966_(), 3);
                    }
                    return surfacePos;
                }
            }
        }
        return null;
    }

    /**
     * Sets a 3 by 3 floor of Blocks.f_50069_ one block below the chosen height and fills the three
     * blocks from that height up with Blocks.f_50016_, then returns the height.
     */
    private static BlockPos forcePlatformAbove(ServerLevel level, BlockPos center, int verticalOffset) {
        BlockPos base = center.m_7918_(0, verticalOffset, 0);
        BlockPos floor = base.m_7495_();

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos floorPos = floor.m_7918_(dx, 0, dz);
                level.m_7731_(floorPos, Blocks.f_50069_.m_49966_(), 3);
            }
        }
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos airPos = base.m_7918_(0, dy, 0);
            level.m_7731_(airPos, Blocks.f_50016_.m_49966_(), 3);
        }
        return base;
    }

    /**
     * Requires a loaded spot whose block below fails the first two checks and whose shape is not
     * empty, plus two blocks that are empty or replaceable.
     */
    private static boolean canStandHere(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        boolean hasFloor = !belowState.m_60795_() && !belowState.m_247087_() && !belowState.m_60812_(level, below)
                .m_83281_();
        if (!hasFloor) {
            return false;
        }

        boolean space = (level.m_46859_(pos) || level.m_8055_(pos).m_247087_())
                && (level.m_46859_(pos.m_7494_()) || level.m_8055_(pos.m_7494_()).m_247087_());
        return space;
    }

    /**
     * Reads the facing property from the bed block; returns NORTH when the block is not loaded or
     * no facing is found.
     */
    private static Direction getBedFacing(ServerLevel level, BlockPos bedPos) {
        if (!level.m_46749_(bedPos)) {
            return Direction.NORTH;
        }
        BlockState state = level.m_8055_(bedPos);
        if (state.m_61138_(BedBlock.f_54117_)) {
            return state.m_61143_(BedBlock.f_54117_);
        }
        BlockPos headPos = bedPos;
        if (state.m_61138_(BedBlock.f_49440_) && state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT) {
            headPos = bedPos.m_121945_(state.m_61143_(BedBlock.f_54117_));
            BlockState headState = level.m_8055_(headPos);
            if (headState.m_61138_(BedBlock.f_54117_)) {
                return headState.m_61143_(BedBlock.f_54117_);
            }
        }
        return Direction.NORTH;
    }

}
