/*
 * Picks spawn points near the player where a figure standing just behind a tree trunk would be
 * partly hidden from the player's eye. A world scan around the player finds connected log groups
 * that have leaves nearby and reduces each group to one base position. The number and spacing of
 * those bases set a distance band for forest, mixed or sparse surroundings. Single and dual
 * placement then go over the bases, push hint points behind each trunk, snap them to standable
 * ground, and keep the best candidate whose rays show the trunk covering part of the body. All
 * state is local, so each entry point rescans the world.
 */
package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class TreePeekPlacementHelper {
    /**
     * Target and width for offCenterPreference: a forward value of 0.25 scores 1.0, and values
     * 0.65 or more away from it, such as 0.9 or -0.4, score 0.
     */
    private static final double GLIMPSE_OFFCENTER_TARGET_DOT = 0.25;
    private static final double GLIMPSE_OFFCENTER_TOLERANCE = 0.65;
    /**
     * Largest allowed height difference, in blocks, between a standing spot and the player's block
     * position.
     */
    private static final int GLIMPSE_MAX_VERTICAL_DELTA = 36;
    private static final int GLIMPSE_MIN_CLEAR_RAYS = 3;
    /**
     * With a value of 1, the size check in the finders only rejects an empty base list.
     */
    private static final int TREE_PEEK_MIN_TREES = 1;
    private static final int TREE_PEEK_TREE_SCAN_RADIUS = 36;
    /**
     * Distance bands, in blocks from the player to a trunk centre, for the forest, mixed and
     * sparse profiles; denser surroundings allow closer trunks.
     */
    private static final int TREE_PEEK_FOREST_MIN_DIST = 5;
    private static final int TREE_PEEK_FOREST_MAX_DIST = 18;
    private static final int TREE_PEEK_MIXED_MIN_DIST = 6;
    private static final int TREE_PEEK_MIXED_MAX_DIST = 22;
    private static final int TREE_PEEK_PLAINS_MIN_DIST = 8;
    private static final int TREE_PEEK_PLAINS_MAX_DIST = 26;
    /**
     * A base counts as clustered when at least two other bases lie within this horizontal radius.
     */
    private static final int TREE_PEEK_CLUSTER_RADIUS = 5;
    private static final int TREE_PEEK_FOREST_MIN_TREES = 6;
    private static final int TREE_PEEK_FOREST_MIN_CLUSTERED = 4;
    private static final int TREE_PEEK_SPARSE_MAX_TREES = 2;
    /**
     * Distance past the trunk centre, along the player-to-trunk direction, where the hint points
     * start.
     */
    private static final double TREE_PEEK_BEHIND_OFFSET = 0.75;
    /**
     * Each scanned column is searched from its heightmap top plus the padding down through this
     * many blocks.
     */
    private static final int TREE_CLUSTER_SCAN_DEPTH = 30;
    private static final int TREE_CLUSTER_SCAN_TOP_PADDING = 6;
    private static final int TREE_CLUSTER_BFS_PADDING = 6;
    /**
     * A log group needs at least this many logs and this many distinct leaf blocks within the leaf
     * radius to count as a tree; at most about this many logs are sampled per group.
     */
    private static final int TREE_CLUSTER_MIN_LOG_BLOCKS = 4;
    private static final int TREE_CLUSTER_MIN_LEAF_BLOCKS = 6;
    private static final int TREE_CLUSTER_LEAF_RADIUS = 3;
    private static final int TREE_CLUSTER_MAX_LEAF_SAMPLES = 96;

    private TreePeekPlacementHelper() {
    }

    /**
     * Runs the full tree scan and only reports whether any base was found, so the cost is the same
     * as a placement search.
     */
    static boolean hasNearbyPeekTrees(ServerLevel level, ServerPlayer player) {
        return !resolveTreePeekProfile(level, player).treeBases.isEmpty();
    }

    @Nullable
    static Vec3 findSinglePeekSpawn(ServerLevel level, ServerPlayer player) {
        Vec3 origin = player.m_20182_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 playerEye = player.m_146892_();
        TreePeekProfile profile = resolveTreePeekProfile(level, player);
        List<BlockPos> treeBases = profile.treeBases;
        // No trees means no hiding spot, so null is returned before any scoring.
        if (treeBases.size() < TREE_PEEK_MIN_TREES) {
            return null;
        }

        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (BlockPos base : treeBases) {
            Vec3 trunkCenter = Vec3.m_82512_(base);
            Vec3 fromPlayerToTrunk = trunkCenter.m_82546_(origin);
            double distToTrunk = fromPlayerToTrunk.m_82553_();
            // Trunks outside the profile's distance band are ignored.
            if (distToTrunk < profile.minDist || distToTrunk > profile.maxDist || distToTrunk < 0.001) {
                continue;
            }

            Vec3 dir = fromPlayerToTrunk.m_82541_();
            double forward = look.m_82526_(dir);
            // A forward value below -0.60 means the trunk is mostly behind where the player is
            // looking, so it is skipped.
            if (forward < -0.60) {
                continue;
            }

            // side is derived from dir and the vertical axis; if that is close to zero length, a
            // fixed x axis is used so the normalising step has something to work with.
            Vec3 side = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (side.m_82556_() < 1.0e-6) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            side = side.m_82541_();

            Vec3 behindCenter = trunkCenter.m_82549_(dir.m_82490_(TREE_PEEK_BEHIND_OFFSET));
            // Five hints: directly behind the trunk, and 0.95 and 1.25 blocks to either side, so a
            // snapped spot can still peek past the trunk edge.
            Vec3[] placementHints = new Vec3[] {
                behindCenter,
                behindCenter.m_82549_(side.m_82490_(0.95)),
                behindCenter.m_82546_(side.m_82490_(0.95)),
                behindCenter.m_82549_(side.m_82490_(1.25)),
                behindCenter.m_82546_(side.m_82490_(1.25))
            };

            for (Vec3 hinted : placementHints) {
                // Snaps each hint to the best standable block within 3 columns, scored against the
                // player's height.
                BlockPos stand = findNearbyStandablePos(level, hinted, 3, player.m_20183_().m_123342_());
                if (stand == null || Math.abs(stand.m_123342_() - player.m_20183_().m_123342_()) > GLIMPSE_MAX_VERTICAL_DELTA) {
                    continue;
                }

                Vec3 candidate = new Vec3(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);
                Vec3 trunkToCandidate = candidate.m_82546_(trunkCenter);
                // Snapping can move a spot in front of the trunk; the spot must stay at least 0.35
                // past the trunk centre along dir.
                if (trunkToCandidate.m_82526_(dir) < 0.35) {
                    continue;
                }

                OcclusionResult occlusion = evaluateTreeOcclusion(level, playerEye, candidate, base, player);
                if (!occlusion.validHalfOcclusion) {
                    continue;
                }

                // Falls from 1 at the preferred distance to 0 one band width away. Example for the
                // forest band 5..18 with 10 preferred: a trunk at 14 gives 1 - 4/13, about 0.69.
                double distPreference = 1.0 - Math.min(
                    1.0,
                    Math.abs(distToTrunk - profile.preferredDist) / Math.max(1.0, profile.maxDist - profile.minDist)
                );
                double sideFrontPreference = offCenterPreference(forward);
                // Half occlusion has the largest weight. Each block the candidate stands above the
                // player adds 0.2, and a lower candidate adds nothing.
                double score = forward * 1.2
                    + sideFrontPreference * 1.4
                    + distPreference * 1.8
                    + occlusion.halfnessScore * 3.0
                    + occlusion.visibilityScore * 1.2
                    + Math.max(0.0, candidate.f_82480_ - player.m_20186_()) * 0.2;
                // The comparison is strict, so on equal scores the first candidate found wins.
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        return best;
    }

    @Nullable
    static DualPeekPlacement findDualPeekSpawn(ServerLevel level, ServerPlayer player) {
        Vec3 origin = player.m_20182_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 playerEye = player.m_146892_();
        TreePeekProfile profile = resolveTreePeekProfile(level, player);
        if (profile.treeBases.size() < TREE_PEEK_MIN_TREES) {
            return null;
        }

        DualPeekPlacement best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (BlockPos base : profile.treeBases) {
            Vec3 trunkCenter = Vec3.m_82512_(base);
            Vec3 fromPlayerToTrunk = trunkCenter.m_82546_(origin);
            double distToTrunk = fromPlayerToTrunk.m_82553_();
            if (distToTrunk < profile.minDist || distToTrunk > profile.maxDist || distToTrunk < 0.001) {
                continue;
            }

            Vec3 dir = fromPlayerToTrunk.m_82541_();
            double forward = look.m_82526_(dir);
            if (forward < -0.60) {
                continue;
            }

            Vec3 side = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (side.m_82556_() < 1.0e-6) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            side = side.m_82541_();

            Vec3 behindCenter = trunkCenter.m_82549_(dir.m_82490_(TREE_PEEK_BEHIND_OFFSET));
            // Looks for one spot on each side of the same trunk; the trunk is skipped unless both
            // sides give a valid spot.
            SideCandidate left = bestSideCandidate(level, player, playerEye, base, trunkCenter, dir, side, behindCenter, -1.0);
            SideCandidate right = bestSideCandidate(level, player, playerEye, base, trunkCenter, dir, side, behindCenter, 1.0);

            if (left == null || right == null) {
                continue;
            }

            double distPreference = 1.0 - Math.min(
                1.0,
                Math.abs(distToTrunk - profile.preferredDist) / Math.max(1.0, profile.maxDist - profile.minDist)
            );
            // Rewards spots that snapping moved by similar amounts. For example, moves of 0.3 and
            // 0.8 give 0.5, and differences of 1 or more give 0.
            double symmetry = 1.0 - Math.min(1.0, Math.abs(left.distanceFromHint - right.distanceFromHint));
            double score = left.score + right.score + distPreference * 1.6 + symmetry;
            if (score > bestScore) {
                bestScore = score;
                best = new DualPeekPlacement(left.position, right.position, base.m_7949_());
            }
        }

        return best;
    }

    /**
     * Tries three offsets on one side of the trunk, picked by sideSign (-1 or +1), and returns the
     * best scoring spot, or null if every offset fails.
     */
    @Nullable
    private static SideCandidate bestSideCandidate(
        ServerLevel level,
        ServerPlayer player,
        Vec3 playerEye,
        BlockPos trunkBase,
        Vec3 trunkCenter,
        Vec3 dir,
        Vec3 side,
        Vec3 behindCenter,
        double sideSign
    ) {
        double[] offsets = new double[] {0.95, 1.25, 1.55};
        SideCandidate best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (double offset : offsets) {
            // The hint moves from the behind-trunk point across by the offset on the chosen side.
            Vec3 hinted = behindCenter.m_82549_(side.m_82490_(offset * sideSign));
            BlockPos stand = findNearbyStandablePos(level, hinted, 3, player.m_20183_().m_123342_());
            if (stand == null || Math.abs(stand.m_123342_() - player.m_20183_().m_123342_()) > GLIMPSE_MAX_VERTICAL_DELTA) {
                continue;
            }

            Vec3 candidate = new Vec3(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);
            Vec3 trunkToCandidate = candidate.m_82546_(trunkCenter);
            if (trunkToCandidate.m_82526_(dir) < 0.35) {
                continue;
            }

            // After snapping, the spot must still sit at least 0.35 toward the requested side;
            // otherwise the left and right results could end up on the same side.
            double sideDot = trunkToCandidate.m_82526_(side);
            if (sideSign < 0.0 && sideDot > -0.35) {
                continue;
            }
            if (sideSign > 0.0 && sideDot < 0.35) {
                continue;
            }

            OcclusionResult occlusion = evaluateTreeOcclusion(level, playerEye, candidate, trunkBase, player);
            if (!occlusion.validHalfOcclusion) {
                continue;
            }

            // The final term peaks at an offset of 1.15: offset 0.95 gives 0.8, 1.25 gives 0.9 and
            // 1.55 gives 0.6. The side term stops growing at 1.45 blocks.
            double score = occlusion.halfnessScore * 2.0
                + occlusion.visibilityScore * 2.0
                + Math.min(1.0, Math.abs(sideDot) / 1.45)
                + Math.max(0.0, candidate.f_82480_ - player.m_20186_()) * 0.2
                + (1.0 - Math.min(1.0, Math.abs(offset - 1.15)));
            if (score > bestScore) {
                bestScore = score;
                // Records how far snapping moved the spot from its hint, which the dual placement
                // uses for symmetry.
                best = new SideCandidate(candidate, score, candidate.m_82554_(hinted));
            }
        }

        return best;
    }

    /**
     * Scans 36 blocks around the player, keeps at most 64 bases, and derives the distance band
     * from how many bases there are and how close together they lie.
     */
    private static TreePeekProfile resolveTreePeekProfile(ServerLevel level, ServerPlayer player) {
        List<BlockPos> treeBases = findNearbyVanillaTreeBases(
            level,
            player.m_20183_(),
            TREE_PEEK_TREE_SCAN_RADIUS,
            64
        );

        // With no trees the sparse band is returned; the empty list makes both finders return
        // null.
        if (treeBases.isEmpty()) {
            return new TreePeekProfile(treeBases, TREE_PEEK_PLAINS_MIN_DIST, TREE_PEEK_PLAINS_MAX_DIST, 17.0);
        }

        int clustered = countClusteredTrees(treeBases, TREE_PEEK_CLUSTER_RADIUS);
        // Forest needs 6 or more trees with at least 4 clustered, and sparse means 2 or fewer. For
        // example, 8 trees with 3 clustered fall through to the mixed band.
        boolean forest = treeBases.size() >= TREE_PEEK_FOREST_MIN_TREES && clustered >= TREE_PEEK_FOREST_MIN_CLUSTERED;
        boolean sparse = treeBases.size() <= TREE_PEEK_SPARSE_MAX_TREES;

        if (forest) {
            return new TreePeekProfile(treeBases, TREE_PEEK_FOREST_MIN_DIST, TREE_PEEK_FOREST_MAX_DIST, 10.0);
        }
        if (sparse) {
            return new TreePeekProfile(treeBases, TREE_PEEK_PLAINS_MIN_DIST, TREE_PEEK_PLAINS_MAX_DIST, 17.0);
        }
        return new TreePeekProfile(treeBases, TREE_PEEK_MIXED_MIN_DIST, TREE_PEEK_MIXED_MAX_DIST, 12.0);
    }

    /**
     * Counts bases with at least two other bases within the radius, measured on x and z only; the
     * inner loop stops at the second neighbour because more change nothing.
     */
    private static int countClusteredTrees(List<BlockPos> treeBases, int radius) {
        int clustered = 0;
        int radiusSqr = radius * radius;

        for (int i = 0; i < treeBases.size(); i++) {
            BlockPos a = treeBases.get(i);
            int neighbors = 0;
            for (int j = 0; j < treeBases.size(); j++) {
                if (i == j) {
                    continue;
                }

                BlockPos b = treeBases.get(j);
                int dx = a.m_123341_() - b.m_123341_();
                int dz = a.m_123343_() - b.m_123343_();
                if (dx * dx + dz * dz <= radiusSqr) {
                    neighbors++;
                    if (neighbors >= 2) {
                        break;
                    }
                }
            }

            if (neighbors >= 2) {
                clustered++;
            }
        }

        return clustered;
    }

    /**
     * Works in two phases. First, every column of the square is scanned for log blocks as seeds.
     * Then each seed not yet visited grows into a connected log group, which is filtered by size
     * and nearby leaves and reduced to one anchor. The list is capped at maxResults.
     */
    private static List<BlockPos> findNearbyVanillaTreeBases(ServerLevel level, BlockPos center, int radius, int maxResults) {
        List<BlockPos> result = new ArrayList<>();
        Set<BlockPos> acceptedAnchors = new HashSet<>();
        Set<BlockPos> visitedLogs = new HashSet<>();
        Set<BlockPos> seedLogs = new HashSet<>();

        int minX = center.m_123341_() - radius;
        int maxX = center.m_123341_() + radius;
        int minZ = center.m_123343_() - radius;
        int maxZ = center.m_123343_() + radius;

        // These record the lowest and highest rows scanned in any column, so the group search can
        // be bounded vertically.
        int scanMinY = Integer.MAX_VALUE;
        int scanMaxY = Integer.MIN_VALUE;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + TREE_CLUSTER_SCAN_TOP_PADDING;
                // The window is kept inside the level's height limits.
                int minY = Math.max(level.m_141937_() + 1, top - TREE_CLUSTER_SCAN_DEPTH);
                int maxY = Math.min(level.m_151558_() - 1, top);

                scanMinY = Math.min(scanMinY, minY);
                scanMaxY = Math.max(scanMaxY, maxY);

                for (int y = maxY; y >= minY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.m_46749_(pos)) {
                        continue;
                    }

                    if (isVanillaLog(level, pos)) {
                        seedLogs.add(pos);
                    }
                }
            }
        }

        if (seedLogs.isEmpty()) {
            return result;
        }

        // The group search may leave the scanned square by 6 blocks on each axis, so trees on its
        // edge are collected whole, while the search stays bounded.
        int boundedMinX = minX - TREE_CLUSTER_BFS_PADDING;
        int boundedMaxX = maxX + TREE_CLUSTER_BFS_PADDING;
        int boundedMinZ = minZ - TREE_CLUSTER_BFS_PADDING;
        int boundedMaxZ = maxZ + TREE_CLUSTER_BFS_PADDING;
        int boundedMinY = Math.max(level.m_141937_() + 1, scanMinY - TREE_CLUSTER_BFS_PADDING);
        int boundedMaxY = Math.min(level.m_151558_() - 1, scanMaxY + TREE_CLUSTER_BFS_PADDING);

        // Seeds come from a hash set, so the order of groups, and which ones make the cap, is not
        // fixed. Because visitedLogs is shared, the other seeds of a group are skipped once the
        // group has been collected.
        for (BlockPos seed : seedLogs) {
            if (visitedLogs.contains(seed)) {
                continue;
            }

            List<BlockPos> component = collectConnectedLogComponent(
                level,
                seed,
                visitedLogs,
                boundedMinX,
                boundedMaxX,
                boundedMinY,
                boundedMaxY,
                boundedMinZ,
                boundedMaxZ
            );

            // Groups under 4 logs are dropped as too small to be a tree.
            if (component.isEmpty() || component.size() < TREE_CLUSTER_MIN_LOG_BLOCKS) {
                continue;
            }

            int nearbyLeaves = countNearbyLeafBlocks(level, component, TREE_CLUSTER_LEAF_RADIUS);
            if (nearbyLeaves < TREE_CLUSTER_MIN_LEAF_BLOCKS) {
                continue;
            }

            // Two groups can pick the same anchor; the set keeps each anchor only once.
            BlockPos anchor = chooseTreeClusterAnchor(component, center);
            if (anchor == null || !acceptedAnchors.add(anchor)) {
                continue;
            }

            result.add(anchor);
            if (result.size() >= maxResults) {
                return result;
            }
        }

        return result;
    }

    /**
     * Breadth-first search over all 26 neighbours, so diagonal branches join the group. Each log
     * is marked visited before it is queued, so no log is queued twice. The marks also stay in the
     * caller's set.
     */
    private static List<BlockPos> collectConnectedLogComponent(
        ServerLevel level,
        BlockPos seed,
        Set<BlockPos> visitedLogs,
        int minX,
        int maxX,
        int minY,
        int maxY,
        int minZ,
        int maxZ
    ) {
        List<BlockPos> component = new ArrayList<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        visitedLogs.add(seed);
        queue.add(seed);

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            component.add(current);

            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }

                        BlockPos next = current.m_7918_(ox, oy, oz);
                        if (next.m_123341_() < minX || next.m_123341_() > maxX
                            || next.m_123342_() < minY || next.m_123342_() > maxY
                            || next.m_123343_() < minZ || next.m_123343_() > maxZ) {
                            continue;
                        }

                        if (visitedLogs.contains(next) || !level.m_46749_(next)) {
                            continue;
                        }

                        if (!isVanillaLog(level, next)) {
                            continue;
                        }

                        visitedLogs.add(next);
                        queue.addLast(next);
                    }
                }
            }
        }

        return component;
    }

    /**
     * Counts distinct leaf-tagged blocks in a 7x7x7 cube around the sampled logs. The hash set
     * makes shared leaves count once.
     */
    private static int countNearbyLeafBlocks(ServerLevel level, List<BlockPos> logs, int radius) {
        if (logs.isEmpty()) {
            return 0;
        }

        Set<BlockPos> leaves = new HashSet<>();
        // Limits the sampling for large groups. For example, 200 logs give a stride of 2, so 100
        // logs are checked, while any group under 192 logs is sampled in full.
        int stride = Math.max(1, logs.size() / TREE_CLUSTER_MAX_LEAF_SAMPLES);
        for (int i = 0; i < logs.size(); i += stride) {
            BlockPos log = logs.get(i);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }

                        BlockPos check = log.m_7918_(dx, dy, dz);
                        if (!level.m_46749_(check)) {
                            continue;
                        }
                        if (level.m_8055_(check).m_204336_(BlockTags.f_13035_)) {
                            leaves.add(check.m_7949_());
                        }
                    }
                }
            }
        }

        return leaves.size();
    }

    /**
     * Picks a log from the bottom two layers of the group that is nearest, horizontally, to the
     * group's mean x and z. This favours the trunk foot over side branches.
     */
    @Nullable
    private static BlockPos chooseTreeClusterAnchor(List<BlockPos> component, BlockPos center) {
        if (component.isEmpty()) {
            return null;
        }

        int minY = Integer.MAX_VALUE;
        double avgX = 0.0;
        double avgZ = 0.0;
        for (BlockPos pos : component) {
            minY = Math.min(minY, pos.m_123342_());
            avgX += pos.m_123341_();
            avgZ += pos.m_123343_();
        }
        avgX /= component.size();
        avgZ /= component.size();

        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (BlockPos pos : component) {
            if (pos.m_123342_() > minY + 1) {
                continue;
            }

            double toComponentCenter = (pos.m_123341_() - avgX) * (pos.m_123341_() - avgX)
                + (pos.m_123343_() - avgZ) * (pos.m_123343_() - avgZ);
            double toScanCenter = pos.m_123331_(center);
            // The squared distance to the scan centre is scaled by 0.08, so it only breaks
            // near-ties toward the player side and does not override the trunk-centre choice.
            double score = toComponentCenter + toScanCenter * 0.08;
            if (score < bestScore) {
                bestScore = score;
                best = pos.m_7949_();
            }
        }

        return best != null ? best : component.get(0).m_7949_();
    }

    /**
     * The same tag test decides what counts as a log for scanning, group growth and occlusion.
     */
    private static boolean isVanillaLog(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_204336_(BlockTags.f_13106_);
    }

    /**
     * Casts five rays from the player's eye to points across the candidate's torso. The candidate
     * is valid only if the trunk blocks some rays but at least two stay clear, and if the torso
     * lies roughly in the trunk's direction.
     */
    private static OcclusionResult evaluateTreeOcclusion(
        ServerLevel level,
        Vec3 playerEye,
        Vec3 candidateFeet,
        BlockPos trunkBase,
        ServerPlayer player
    ) {
        // The torso samples are spread along an axis across the line of sight, so they fan out
        // sideways as seen by the player.
        Vec3 toPlayer = playerEye.m_82546_(candidateFeet).m_82541_();
        Vec3 side = toPlayer.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.m_82541_();

        Vec3 torso = candidateFeet.m_82520_(0.0, 1.0, 0.0);
        Vec3[] samples = new Vec3[] {
            torso,
            torso.m_82549_(side.m_82490_(0.18)),
            torso.m_82549_(side.m_82490_(0.34)),
            torso.m_82546_(side.m_82490_(0.18)),
            torso.m_82546_(side.m_82490_(0.34))
        };

        int blockedByTrunk = 0;
        int clear = 0;
        for (Vec3 sample : samples) {
            ClipContext ctx = new ClipContext(
                playerEye,
                sample,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
            );
            // Rays stop at collision shapes and pass through fluids.
            HitResult hit = level.m_45547_(ctx);
            if (hit.m_6662_() == HitResult.Type.MISS) {
                clear++;
                continue;
            }

            BlockPos bp = ((BlockHitResult) hit).m_82425_();
            // Only hits on a log within one block of the trunk base on x and z count as trunk
            // cover; hits on other blocks count as neither blocked nor clear.
            if (isVanillaLog(level, bp) && Math.abs(bp.m_123341_() - trunkBase.m_123341_()) <= 1 && Math.abs(bp.m_123343_() - trunkBase.m_123343_()) <= 1) {
                blockedByTrunk++;
            }
        }

        boolean halfish = blockedByTrunk <= 3 && clear >= 2;
        // Peaks between one and two blocked rays: 0 gives 0.4, 1 or 2 give 0.8, 3 gives 0.4, and 4
        // or more are clamped to 0.
        double halfness = 1.0 - (Math.abs(blockedByTrunk - 1.5) / 2.5);
        double visibility = (double) clear / samples.length;
        // Compares the direction to a point 0.9 above the trunk base centre with the direction to
        // the torso. A value of 0.58 or less means the trunk is off to the side of the figure, so
        // the candidate is rejected.
        Vec3 trunk = Vec3.m_82512_(trunkBase).m_82520_(0.0, 0.9, 0.0);
        Vec3 toTrunk = trunk.m_82546_(playerEye).m_82541_();
        Vec3 toTarget = torso.m_82546_(playerEye).m_82541_();
        double alignment = toTrunk.m_82526_(toTarget);

        return new OcclusionResult(halfish && alignment > 0.58, Math.max(0.0, halfness), visibility);
    }

    private static double offCenterPreference(double forwardDot) {
        double delta = Math.abs(forwardDot - GLIMPSE_OFFCENTER_TARGET_DOT);
        double normalized = 1.0 - Math.min(1.0, delta / GLIMPSE_OFFCENTER_TOLERANCE);
        return Math.max(0.0, normalized);
    }

    @Nullable
    private static BlockPos findNearbyStandablePos(ServerLevel level, Vec3 hint, int radius, int playerY) {
        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int hintX = Mth.m_14107_(hint.f_82479_);
        int hintZ = Mth.m_14107_(hint.f_82481_);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos stand = findStandablePosAtColumn(level, hintX + dx, hintZ + dz);
                if (stand == null || Math.abs(stand.m_123342_() - playerY) > GLIMPSE_MAX_VERTICAL_DELTA) {
                    continue;
                }

                double score = dx * dx + dz * dz + Math.abs(stand.m_123342_() - playerY) * 0.15;
                if (score < bestScore) {
                    bestScore = score;
                    best = stand;
                }
            }
        }

        return best;
    }

    @Nullable
    private static BlockPos findStandablePosAtColumn(ServerLevel level, int x, int z) {
        // Scans down from two above the heightmap top through at most 48 rows and returns the
        // first, so the highest, standable feet position.
        int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 2;
        int minY = Math.max(level.m_141937_() + 2, topY - 48);

        for (int y = topY; y >= minY; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            if (level.m_46749_(feet) && canStandHere(level, feet)) {
                return feet;
            }
        }

        return null;
    }

    /**
     * The block below must be solid enough to stand on, must carry no leaf or log tag, so nothing
     * spawns on a tree, and must hold no fluid. The feet and head cells must hold no fluid and
     * must each pass one of the two open-space checks.
     */
    private static boolean canStandHere(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }

        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        boolean hasFloor = !belowState.m_60795_()
            && !belowState.m_247087_()
            && !belowState.m_60812_(level, below).m_83281_();
        if (!hasFloor) {
            return false;
        }

        if (belowState.m_204336_(BlockTags.f_13035_) || belowState.m_204336_(BlockTags.f_13106_)) {
            return false;
        }

        if (!belowState.m_60819_().m_76178_()) {
            return false;
        }
        if (belowState.m_60734_() instanceof LiquidBlock) {
            return false;
        }

        BlockState state = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());
        if (!state.m_60819_().m_76178_() || !above.m_60819_().m_76178_()) {
            return false;
        }
        if (state.m_60734_() instanceof LiquidBlock || above.m_60734_() instanceof LiquidBlock) {
            return false;
        }
        return (level.m_46859_(pos) || state.m_247087_()) && (level.m_46859_(pos.m_7494_()) || above.m_247087_());
    }

    /**
     * Tree bases with the distance band (minDist to maxDist) and preferred distance used to score
     * trunks.
     */
    private record TreePeekProfile(List<BlockPos> treeBases, int minDist, int maxDist, double preferredDist) {
    }

    /**
     * validHalfOcclusion gates a candidate; halfnessScore (0 to 0.8) and visibilityScore (0 to 1)
     * weight it.
     */
    private record OcclusionResult(boolean validHalfOcclusion, double halfnessScore, double visibilityScore) {
    }

    private record SideCandidate(Vec3 position, double score, double distanceFromHint) {
    }

    /**
     * Result of dual placement: the two standing positions and the trunk base they flank.
     */
    record DualPeekPlacement(Vec3 left, Vec3 right, BlockPos trunkBase) {
    }
}
