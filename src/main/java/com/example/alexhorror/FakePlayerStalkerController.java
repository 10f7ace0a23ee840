/*
 * Spawns an entity that takes on some player's name, UUID and skin close to an isolated target
 * player, standing just behind solid cover so it is partly visible and can slide a short distance
 * out of sight. Attempts come from a server-tick countdown, from triggerFreshSpawn, or from
 * forceTrigger, which skips the isolation check; each one runs through spawnForTarget:
 * eligibility, identity choice, cover search, position checks, then spawnStalker. Login events
 * record each player's identity and skin textures in one PlayerDataStorage, held by the overworld,
 * which later supplies the mimicked identity. The static tick counter is the only other shared
 * state.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.FakePlayerStalkerEntity;
import com.example.alexhorror.registry.ModEntities;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fake player stalker controller.
 *
 * Handles both manual activation and infrequent autonomous spawning.
 * Player eligibility uses a strict isolation radius to prevent solo-only triggers
 * from firing while players are together.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FakePlayerStalkerController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FakePlayerStalkerController.class);

    /**
     * Fraction of spawns flagged with setUseAlexSkin, rolled separately from the mimicked
     * identity's own skin data.
     */
    private static final float ALEX_SKIN_CHANCE = 0.30f;

    // 2 hours at 20 ticks per second.
    private static final int CHECK_INTERVAL_TICKS = 144000;

    /**
     * Radius in blocks used both for the isolation check and for the box whose players are
     * excluded from mimic selection.
     */
    private static final double ALONE_RADIUS = 64.0;
    /**
     * Cover blocks are accepted only when their centre lies 10 to 25 blocks (inclusive) from the
     * target's position.
     */
    private static final double MIN_COVER_DISTANCE = 10.0;
    private static final double MAX_COVER_DISTANCE = 25.0;
    /**
     * Full cone angle; a spawn block whose centre falls within half of it (35 degrees) of the look
     * direction is rejected.
     */
    private static final double FOV_ANGLE_DEGREES = 70.0;
    /**
     * Allowed horizontal gap between the spawn's bottom centre and the cover block's centre; this
     * keeps the spawn right next to the cover.
     */
    private static final double MIN_SPAWN_TO_COVER_HORIZONTAL = 0.3;
    private static final double MAX_SPAWN_TO_COVER_HORIZONTAL = 1.0;
    /**
     * Upper bound on the slide chosen by calculateSlideToBreakLOS; longer slides make a cover
     * candidate fail on that side.
     */
    private static final double MAX_SUBTLE_SLIDE_DISTANCE = 1.0;

    /**
     * Advances only on END-phase ticks while autonomous controllers are enabled, so disabled time
     * does not count toward the interval.
     */
    private static int tickCounter = 0;

    /**
     * Immediately attempt a fresh dynamic spawn for a player.
     * Uses strict eligibility so it only starts with a truly isolated player.
     */
    public static void triggerFreshSpawn(ServerLevel level, ServerPlayer player) {
        // With a null argument this returns quietly and logs nothing.
        if (player == null || level == null) {
            return;
        }

        // Passing true applies the isolation check, so a player near others gets INVALID_TARGET
        // and nothing spawns.
        ControllerResult result = spawnForTarget(level, player, true);
        if (result.success) {
            LOGGER.debug("Fresh spawn triggered for player {}", player.m_7755_().getString());
            return;
        }

        LOGGER.debug("Fresh spawn failed for player {} - {}", player.m_7755_().getString(), result.reason);
    }

    /**
     * Runs once per server tick; the START phase is ignored so each tick is counted once.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        // This check sits before the increment, so the countdown pauses rather than resets while
        // disabled.
        if (!EventDirector.isAutonomousControllersEnabled()) {
            return;
        }

        // Only the overworld is searched; trySpawnStalker reads the server's full player list and
        // leaves filtering to the isolation check.
        ServerLevel overworld = server.m_129783_();

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }
        // Reset before the attempt, so a failed spawn still waits a full interval before the next
        // try.
        tickCounter = 0;

        trySpawnStalker(overworld);
    }

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Records identity data for every login, from any dimension, into the shared storage; when
        // the profile has no textures property, the value and signature are stored as null.
        if (event.getEntity().m_9236_() instanceof ServerLevel serverLevel) {
            GameProfile profile = event.getEntity().m_36316_();
            boolean isSlim = PlayerSkinProfile.isSlimModel(profile);
            Property textureProperty = PlayerSkinProfile.extractTexturesProperty(profile);

            // Goes through getSharedPlayerStorage so that login data and later mimic selection use
            // the same storage instance.
            PlayerDataStorage storage = getSharedPlayerStorage(serverLevel);
            storage.trackPlayer(
                event.getEntity().m_20148_(),
                event.getEntity().m_7755_().getString(),
                isSlim,
                textureProperty != null ? textureProperty.getValue() : null,
                textureProperty != null ? textureProperty.getSignature() : null
            );
        }
    }

    /**
     * Makes at most one spawn attempt per interval: it picks one eligible player uniformly at
     * random and does not retry others if that player's attempt fails.
     */
    private static void trySpawnStalker(ServerLevel level) {
        List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
        if (players.isEmpty()) {
            return;
        }

        List<ServerPlayer> validPlayers = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (isValidTargetPlayer(level, player)) {
                validPlayers.add(player);
            }
        }

        if (validPlayers.isEmpty()) {
            return;
        }

        // spawnForTarget checks eligibility again, which it does on every call with true.
        ServerPlayer target = validPlayers.get(level.f_46441_.m_188503_(validPlayers.size()));
        ControllerResult result = spawnForTarget(level, target, true);
        if (!result.success) {
            LOGGER.debug("Natural stalker spawn skipped for {} - {}", target.m_7755_().getString(), result.reason);
        }
    }

    /**
     * Returns a failure reason code instead of throwing; the checks run in order and the first one
     * that fails decides the code, so a missing mimic identity is reported before any cover
     * search.
     */
    private static ControllerResult spawnForTarget(
        ServerLevel level,
        ServerPlayer target,
        boolean requireNaturalEligibility
    ) {
        if (level == null || target == null) {
            return ControllerResult.failure("INVALID_INPUT");
        }

        // forceTrigger passes false here, which lets a spawn happen even when other players are
        // nearby.
        if (requireNaturalEligibility && !isValidTargetPlayer(level, target)) {
            return ControllerResult.failure("INVALID_TARGET");
        }

        PlayerDataStorage.PlayerData mimicData = selectPlayerToMimic(level, target);
        if (mimicData == null) {
            return ControllerResult.failure("NO_MIMIC_DATA");
        }

        // The position from the cover search passes the standability and headroom checks again
        // before spawning.
        StalkerSpawnResult spawnResult = findCoverAndSpawnPosition(level, target);
        if (spawnResult == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        if (!isSpawnPositionValid(level, spawnResult.spawnPos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, spawnResult.spawnPos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        spawnStalker(level, mimicData, spawnResult, target);
        return ControllerResult.success();
    }

    private static boolean isValidTargetPlayer(ServerLevel level, ServerPlayer player) {
        return AlexWorldContext.isEligibleIsolatedOverworldTarget(level, player, ALONE_RADIUS);
    }

    /**
     * Picks whose identity to copy: unless the dedicatedServer flag holds (or there is no server),
     * the target's own identity is used. Otherwise it draws one roll r. Offline players other than
     * the target win when r < 0.55; online players away from the target win when r < 0.90;
     * otherwise offline players, then distant online players, then the target itself. Example: r =
     * 0.7 with both lists non-empty gives an online player; r = 0.95 gives an offline one; r = 0.3
     * with no offline data gives an online one.
     */
    private static PlayerDataStorage.PlayerData selectPlayerToMimic(ServerLevel level, ServerPlayer target) {
        boolean dedicatedServer = level.m_7654_() != null && level.m_7654_().m_6982_();
        if (!dedicatedServer) {
            return PlayerDataStorage.PlayerData.fromPlayerIdentity(target);
        }

        PlayerDataStorage storage = getSharedPlayerStorage(level);

        List<PlayerDataStorage.PlayerData> offlinePlayers = storage.getOfflinePlayers(level).stream()
            .filter(data -> !data.uuid.equals(target.m_20148_()))
            .toList();

        List<PlayerDataStorage.PlayerData> onlinePlayers = storage.getOnlinePlayers(level);

        // A box around the target's block, inflated by ALONE_RADIUS; every player inside it, the
        // target included, is excluded from the online pool.
        AABB nearbyBox = new AABB(target.m_20183_()).m_82400_(ALONE_RADIUS);
        Set<UUID> excludeUUIDs = new HashSet<>();
        excludeUUIDs.add(target.m_20148_());

        level.m_45976_(ServerPlayer.class, nearbyBox).forEach(p -> excludeUUIDs.add(p.m_20148_()));

        List<PlayerDataStorage.PlayerData> validOnline = onlinePlayers.stream()
            .filter(data -> !excludeUUIDs.contains(data.uuid))
            .toList();

        // One roll is shared by both thresholds, so the bands are 55%, 35% and 10% when both lists
        // are non-empty.
        float roll = level.f_46441_.m_188501_();

        if (!offlinePlayers.isEmpty() && roll < 0.55f) {
            return offlinePlayers.get(level.f_46441_.m_188503_(offlinePlayers.size()));
        }

        if (!validOnline.isEmpty() && roll < 0.90f) {
            return validOnline.get(level.f_46441_.m_188503_(validOnline.size()));
        }

        if (!offlinePlayers.isEmpty()) {
            return offlinePlayers.get(level.f_46441_.m_188503_(offlinePlayers.size()));
        }

        if (!validOnline.isEmpty()) {
            return validOnline.get(level.f_46441_.m_188503_(validOnline.size()));
        }

        return PlayerDataStorage.PlayerData.fromPlayerIdentity(target);
    }

    /**
     * Always resolves storage through the overworld so that every dimension shares one instance;
     * the given level is used only when it has no server.
     */
    private static PlayerDataStorage getSharedPlayerStorage(ServerLevel level) {
        ServerLevel storageLevel = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        return PlayerDataStorage.get(storageLevel);
    }

    /**
     * Scans a cube of 51 by 7 by 51 blocks around the target for cover within the distance band
     * and visits candidates nearest first. For each one it derives a spawn spot one block past the
     * cover on the player-to-cover line, drops it to ground, and requires it to be standable,
     * beside the cover, outside the view cone, partly visible and free of the f_13035_ tag along
     * the sight line. It then needs a slide of at most one block, tried right then left. The first
     * candidate that passes wins; null means none did.
     */
    private static StalkerSpawnResult findCoverAndSpawnPosition(ServerLevel level, ServerPlayer player) {
        Vec3 playerPos = player.m_20182_();
        Vec3 playerEye = player.m_146892_();
        Vec3 forward = player.m_20154_().m_82541_();

        int searchRadius = (int) MAX_COVER_DISTANCE;
        BlockPos playerBlockPos = player.m_20183_();

        List<CoverCandidate> coverCandidates = new ArrayList<>();

        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int z = -searchRadius; z <= searchRadius; z++) {
                for (int y = -3; y <= 3; y++) {
                    BlockPos checkPos = playerBlockPos.m_7918_(x, y, z);
                    // Distance is measured from the player's feet position to the block centre,
                    // not from the eyes.
                    double dist = playerPos.m_82554_(Vec3.m_82512_(checkPos));

                    if (dist < MIN_COVER_DISTANCE || dist > MAX_COVER_DISTANCE) {
                        continue;
                    }

                    if (isValidCover(level, checkPos, playerEye)) {
                        coverCandidates.add(new CoverCandidate(checkPos, dist));
                    }
                }
            }
        }

        // Nearest first, so the spawn ends up as close to the player as the rules allow.
        coverCandidates.sort(Comparator.comparingDouble(c -> c.distance));

        for (CoverCandidate cover : coverCandidates) {
            Vec3 coverCenter = Vec3.m_82512_(cover.pos);
            Vec3 playerToCover = coverCenter.m_82546_(playerPos).m_82541_();
            // Spawn one block behind the cover, as seen from the player.
            Vec3 spawnVec = coverCenter.m_82549_(playerToCover.m_82490_(1.0));

            // The stepped-out point is rounded to a block and then moved to ground, which can
            // leave it away from the cover; the horizontal-gap check below catches that.
            BlockPos spawnPos = findGroundLevel(level, BlockPos.m_274446_(spawnVec));
            if (spawnPos == null || !SpawnValidation.isSpawnPosValidWithHeadroom(level, spawnPos)) {
                continue;
            }
            if (!isSpawnPositionValid(level, spawnPos)) {
                continue;
            }

            Vec3 spawnBottomCenter = Vec3.m_82539_(spawnPos);
            double coverHorizontalDistance = horizontalDistanceXZ(spawnBottomCenter, coverCenter);
            // Example: cover centre (10.5, 64.5, 0.5) seen from (0.5, 64, 0.5) steps out to about
            // (11.5, 64.55, 0.5), giving block (11, 64, 0) and a gap of exactly 1.0, which is
            // accepted because the bounds are inclusive.
            if (coverHorizontalDistance < MIN_SPAWN_TO_COVER_HORIZONTAL || coverHorizontalDistance > MAX_SPAWN_TO_COVER_HORIZONTAL) {
                continue;
            }

            // Outside the cone means the player must turn to notice the spawn.
            if (isPositionInPlayerFOV(player, spawnPos, forward)) {
                continue;
            }

            // Three sample heights above the block floor (feet 0.3, centre 1.0, eye 1.6) are
            // tested for sight from the player's eyes.
            Vec3 spawnCenter = spawnBottomCenter.m_82520_(0, 1.0, 0);
            Vec3 spawnEye = spawnBottomCenter.m_82520_(0, 1.6, 0);
            Vec3 spawnFeet = spawnBottomCenter.m_82520_(0, 0.3, 0);

            boolean feetVisible = hasLineOfSight(level, playerEye, spawnFeet);
            boolean centerVisible = hasLineOfSight(level, playerEye, spawnCenter);
            boolean eyeVisible = hasLineOfSight(level, playerEye, spawnEye);

            // Only partially visible positions qualify: peeking out from the cover.
            boolean isVisible = feetVisible || centerVisible || eyeVisible;
            if (!isVisible) {
                continue;
            }

            // All three visible means the cover hides nothing, so the spot is rejected.
            if (feetVisible && centerVisible && eyeVisible) {
                continue;
            }

            // Only the centre sample is walked for the f_13035_ tag; the visibility rays use
            // collision shapes.
            if (hasLeavesInPath(level, playerEye, spawnCenter)) {
                continue;
            }

            // (-z, 0, x) turns the horizontal player-to-cover direction a quarter turn, so right
            // and left run along the cover's face.
            Vec3 right = new Vec3(-playerToCover.f_82481_, 0, playerToCover.f_82479_).m_82541_();
            Vec3 left = right.m_82490_(-1);

            SlideCalculation rightSlide = calculateSlideToBreakLOS(level, playerEye, spawnPos, right, cover.pos);
            if (rightSlide != null && rightSlide.distance <= MAX_SUBTLE_SLIDE_DISTANCE) {
                return new StalkerSpawnResult(spawnPos, right, rightSlide.distance);
            }

            SlideCalculation leftSlide = calculateSlideToBreakLOS(level, playerEye, spawnPos, left, cover.pos);
            if (leftSlide != null && leftSlide.distance <= MAX_SUBTLE_SLIDE_DISTANCE) {
                return new StalkerSpawnResult(spawnPos, left, leftSlide.distance);
            }
        }

        return null;
    }

    /**
     * Walks slide distances from 0.5 to about 2.5 in steps of 0.1. At each distance it casts rays
     * to 15 points (five heights from 0.2 to 1.8, each at -0.3, 0 and +0.3 across the slide), and
     * all of them must be blocked. The end block must be clear and still have qualifying cover in
     * front of it. Returns the first such distance, or that distance plus 0.15 when the padded
     * spot also passes; null if no distance works.
     */
    private static SlideCalculation calculateSlideToBreakLOS(
        ServerLevel level,
        Vec3 playerEye,
        BlockPos spawnPos,
        Vec3 slideDir,
        BlockPos coverPos
    ) {
        // The slide starts from the spawn block's bottom centre, the same anchor that spawnStalker
        // stores.
        Vec3 entityBase = Vec3.m_82539_(spawnPos);
        Vec3 leftOffset = new Vec3(-slideDir.f_82481_, 0, slideDir.f_82479_).m_82541_().m_82490_(0.3);
        Vec3 rightOffset = leftOffset.m_82490_(-1);
        double[] heights = {0.2, 0.6, 1.0, 1.4, 1.8};
        Vec3[] widthOffsets = {leftOffset, Vec3.f_82478_, rightOffset};

        for (double distance = 0.5; distance <= 2.5; distance += 0.1) {
            boolean allPointsHidden = true;
            BlockPos slideEndBlock = null;

            for (double height : heights) {
                for (Vec3 widthOffset : widthOffsets) {
                    Vec3 checkPoint = entityBase.m_82549_(widthOffset).m_82520_(0, height, 0);
                    Vec3 slideEndPos = checkPoint.m_82549_(slideDir.m_82490_(distance));

                    // A single visible point rejects this distance, and the inner loops stop
                    // early.
                    if (hasLineOfSight(level, playerEye, slideEndPos)) {
                        allPointsHidden = false;
                        break;
                    }
                    // After a full pass this holds the block of the last point tested (height 1.8,
                    // offset +0.3), and that block is the one tested for clearance.
                    slideEndBlock = BlockPos.m_274446_(slideEndPos);
                }
                if (!allPointsHidden) {
                    break;
                }
            }

            if (allPointsHidden && slideEndBlock != null && isPositionClear(level, slideEndBlock)) {
                Vec3 entityEndCenter = Vec3.m_82539_(slideEndBlock).m_82520_(0, 1.0, 0);

                if (hasValidCoverBetween(level, playerEye, entityEndCenter, slideEndBlock)) {
                    // Example: first fully hidden at 0.7, so 0.85 is tried; if that block is clear
                    // and covered, 0.85 is returned, otherwise 0.7.
                    double safeDistance = distance + 0.15;
                    Vec3 safePos = entityBase.m_82549_(slideDir.m_82490_(safeDistance));
                    BlockPos safeBlock = BlockPos.m_274446_(safePos);

                    if (isPositionClear(level, safeBlock) && safeDistance <= 2.5) {
                        Vec3 safeEntityCenter = Vec3.m_82539_(safeBlock).m_82520_(0, 1.0, 0);
                        if (hasValidCoverBetween(level, playerEye, safeEntityCenter, safeBlock)) {
                            return new SlideCalculation(safeDistance, safeBlock);
                        }
                    }
                    return new SlideCalculation(distance, slideEndBlock);
                }
            }
        }

        return null;
    }

    /**
     * True only when a ray from the eye to the entity centre hits a block that lacks the f_13035_
     * tag, fails m_60631_, and passes both m_280296_ and m_60815_; a miss means nothing stands in
     * between, so it returns false.
     */
    private static boolean hasValidCoverBetween(
        ServerLevel level,
        Vec3 playerEye,
        Vec3 entityCenter,
        BlockPos entityPos
    ) {
        ClipContext context = new ClipContext(
            playerEye,
            entityCenter,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            null
        );

        HitResult result = level.m_45547_(context);
        if (result.m_6662_() == HitResult.Type.MISS) {
            return false;
        }

        // The cast above asks for blocks and not fluids, so a non-miss result is a block hit and
        // the cast is valid.
        BlockPos coverBlockPos = ((BlockHitResult) result).m_82425_();
        BlockState coverState = level.m_8055_(coverBlockPos);

        if (coverState.m_204336_(BlockTags.f_13035_) || coverState.m_60631_(level, coverBlockPos)) {
            return false;
        }

        if (coverState.m_280296_() && coverState.m_60815_()) {
            return true;
        }

        return false;
    }

    private static int calculateRequiredCoverHeight(Vec3 playerEye, Vec3 entityBase, BlockPos coverPos) {
        Vec3 coverBase = Vec3.m_82539_(coverPos);
        double entityTop = entityBase.f_82480_ + 1.8;
        double playerEyeY = playerEye.f_82480_;
        double coverBaseY = coverBase.f_82480_;

        double heightDiff = Math.abs(playerEyeY - coverBaseY);

        if (heightDiff <= 2.0) {
            return 2;
        } else if (heightDiff <= 4.0) {
            return 3;
        }

        return 3;
    }

    /**
     * Checks requiredHeight blocks upward from coverBase, base included; every one must meet the
     * same rule that hasValidCoverBetween applies to the hit block, and the first block that fails
     * ends the loop.
     */
    private static boolean verifyCoverHeight(ServerLevel level, BlockPos coverBase, int requiredHeight) {
        for (int y = 0; y < requiredHeight; y++) {
            BlockPos checkPos = coverBase.m_6630_(y);
            BlockState state = level.m_8055_(checkPos);

            if (state.m_204336_(BlockTags.f_13035_)) {
                return false;
            }
            if (state.m_60631_(level, checkPos)) {
                return false;
            }
            if (!state.m_280296_() || !state.m_60815_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A cover block needs its base plus the block above to meet the cover rule, which forms a
     * two-tall column.
     */
    private static boolean isValidCover(ServerLevel level, BlockPos pos, Vec3 playerEye) {
        BlockState baseState = level.m_8055_(pos);

        if (baseState.m_204336_(BlockTags.f_13035_) || baseState.m_60631_(level, pos)) {
            return false;
        }

        if (baseState.m_280296_() && baseState.m_60815_()) {
            return verifyCoverHeight(level, pos, 2);
        }

        return false;
    }

    /**
     * Clear means the floor passes m_280296_ without the f_13035_ tag, and both blocks of body
     * space are air or pass m_247087_.
     */
    private static boolean isPositionClear(ServerLevel level, BlockPos pos) {
        BlockState floor = level.m_8055_(pos.m_7495_());
        BlockState space1 = level.m_8055_(pos);
        BlockState space2 = level.m_8055_(pos.m_7494_());

        return floor.m_280296_()
            && !floor.m_204336_(BlockTags.f_13035_)
            && (space1.m_60795_() || space1.m_247087_())
            && (space2.m_60795_() || space2.m_247087_());
    }

    /**
     * Delegates the ground search with fixed arguments 5 and 3 and a floor that must be solid and
     * not leaves.
     */
    private static BlockPos findGroundLevel(ServerLevel level, BlockPos startPos) {
        return SpawnValidation.findGroundLevel(
            level,
            startPos,
            5,
            3,
            SpawnValidation.FloorRule.SOLID_NOT_LEAVES
        );
    }

    /**
     * Compares the unit look vector with the unit vector from the eyes to the block centre; dot >
     * cos 35 degrees (about 0.819) counts as inside the cone.
     */
    private static boolean isPositionInPlayerFOV(ServerPlayer player, BlockPos pos, Vec3 playerLook) {
        Vec3 playerEye = player.m_146892_();
        Vec3 target = Vec3.m_82512_(pos);
        Vec3 toPos = target.m_82546_(playerEye).m_82541_();

        double halfAngleRad = Math.toRadians(FOV_ANGLE_DEGREES / 2.0);
        double cosThreshold = Math.cos(halfAngleRad);

        double dot = playerLook.m_82541_().m_82526_(toPos);

        return dot > cosThreshold;
    }

    /**
     * Ray cast against block collision shapes with fluids ignored; only a miss counts as a clear
     * line.
     */
    private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to) {
        ClipContext context = new ClipContext(
            from,
            to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            null
        );

        HitResult result = level.m_45547_(context);
        return result.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Straight-line distance in the horizontal plane; height is ignored.
     */
    private static double horizontalDistanceXZ(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Samples the block under every 0.25-block step from the start point and returns true on the
     * first tagged block.
     */
    private static boolean hasLeavesInPath(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        double distance = direction.m_82553_();
        Vec3 step = direction.m_82541_().m_82490_(0.25);

        // Rounding up keeps the end covered; example: length 12.3 gives 50 steps and 51 samples,
        // the last at 12.5, so the final sample can lie up to 0.25 past the end point.
        int steps = (int) Math.ceil(distance / 0.25);

        for (int i = 0; i <= steps; i++) {
            Vec3 checkPos = from.m_82549_(step.m_82490_(i));
            BlockPos blockPos = BlockPos.m_274446_(checkPos);
            BlockState state = level.m_8055_(blockPos);

            if (state.m_204336_(BlockTags.f_13035_)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fills the new entity with identity, skin and slide data before it is added to the level; the
     * target player is not used here.
     */
    private static void spawnStalker(
        ServerLevel level,
        PlayerDataStorage.PlayerData mimicData,
        StalkerSpawnResult spawnResult,
        @Nullable ServerPlayer targetPlayer
    ) {
        FakePlayerStalkerEntity stalker = ModEntities.FAKE_PLAYER_STALKER.get().m_20615_(level);
        if (stalker == null) {
            LOGGER.error("Failed to create FakePlayerStalkerEntity");
            return;
        }

        stalker.setPlayerData(mimicData.name, mimicData.uuid, mimicData.isSlim, mimicData.skinTextureValue, mimicData.skinTextureSignature);

        // Rolled apart from the mimicked player's skin data, so any identity can receive this
        // flag.
        boolean useAlexSkin = level.f_46441_.m_188501_() < ALEX_SKIN_CHANCE;
        stalker.setUseAlexSkin(useAlexSkin);

        stalker.setSlideDirection(spawnResult.slideDirection);
        stalker.setSlideDistance(spawnResult.slideDistance);
        // The anchor is the spawn block's bottom centre, matching the base used when measuring the
        // slide.
        stalker.setSlideAnchor(Vec3.m_82539_(spawnResult.spawnPos));

        // Centred on the block horizontally, with a random yaw from 0 to 360 degrees and level
        // pitch.
        stalker.m_7678_(
            spawnResult.spawnPos.m_123341_() + 0.5,
            spawnResult.spawnPos.m_123342_(),
            spawnResult.spawnPos.m_123343_() + 0.5,
            level.m_213780_().m_188501_() * 360.0F,
            0.0F
        );
        stalker.m_21530_();
        level.m_7967_(stalker);

        LOGGER.debug(
            "Spawned FakePlayerStalker at {} sliding {} for {} blocks",
            spawnResult.spawnPos,
            spawnResult.slideDirection,
            spawnResult.slideDistance
        );
    }

    /**
     * Skips the isolation check, but every cover and position rule still applies; a player whose
     * level is not a ServerLevel gets NOT_SERVER_LEVEL.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player.m_9236_() instanceof ServerLevel level) {
            return spawnForTarget(level, player, false);
        }
        return ControllerResult.failure("NOT_SERVER_LEVEL");
    }

    private static boolean isSpawnPositionValid(ServerLevel level, BlockPos pos) {
        return SpawnValidation.isStandableSpawnPos(level, pos);
    }

    /**
     * A cover block with its distance from the player, which is the sort key.
     */
    static class CoverCandidate {
        BlockPos pos;
        double distance;

        CoverCandidate(BlockPos pos, double distance) {
            this.pos = pos;
            this.distance = distance;
        }
    }

    /**
     * A slide result from calculateSlideToBreakLOS: the chosen distance and the block it ends in.
     */
    static class SlideCalculation {
        double distance;
        BlockPos endPos;

        SlideCalculation(double distance, BlockPos endPos) {
            this.distance = distance;
            this.endPos = endPos;
        }
    }

    /**
     * The chosen spawn block, plus the horizontal unit direction and distance the entity should
     * slide to leave the player's sight.
     */
    static class StalkerSpawnResult {
        BlockPos spawnPos;
        Vec3 slideDirection;
        double slideDistance;

        StalkerSpawnResult(BlockPos spawnPos, Vec3 slideDirection, double slideDistance) {
            this.spawnPos = spawnPos;
            this.slideDirection = slideDirection;
            this.slideDistance = slideDistance;
        }
    }
}
