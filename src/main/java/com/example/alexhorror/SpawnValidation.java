/*
 * Static checks that decide whether a block position can host a spawn: a vertical range test and a
 * loaded test against the ServerLevel, combined into stricter checks that also examine
 * neighbouring positions, plus a bounded vertical scan for a floor. Floor acceptance is chosen by
 * FloorRule, which findGroundLevel passes through isAirGapWithFloor to isValidFloor. Every public
 * method returns false or null for a null level or position rather than throwing.
 */
package com.example.alexhorror;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class SpawnValidation {

    private SpawnValidation() {
    }

    public enum FloorRule {
        NON_REPLACEABLE,
        SOLID_NOT_LEAVES
    }

    public static boolean isWithinWorldBounds(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        int min = level.m_141937_();
        int max = level.m_151558_();
        // The lower bound is inclusive and the upper exclusive, so with bounds 0 and 256 a y of
        // 255 passes and 256 fails.
        return pos.m_123342_() >= min && pos.m_123342_() < max;
    }

    public static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        return level.m_46749_(pos);
    }

    public static boolean isSpawnPosValid(ServerLevel level, BlockPos pos) {
        return isWithinWorldBounds(level, pos) && isChunkLoaded(level, pos);
    }

    public static boolean isSpawnPosValidWithHeadroom(ServerLevel level, BlockPos pos) {
        if (!isSpawnPosValid(level, pos)) return false;
        return isSpawnPosValid(level, pos.m_7494_());
    }

    public static boolean isStandableSpawnPos(ServerLevel level, BlockPos pos) {
        if (!isSpawnPosValidWithHeadroom(level, pos)) return false;
        // All three positions are range- and load-checked before any m_8055_ read, so no state is
        // read from a position that failed these tests.
        if (!isSpawnPosValid(level, pos.m_7495_())) return false;
        BlockState belowState = level.m_8055_(pos.m_7495_());
        BlockState state = level.m_8055_(pos);
        BlockState aboveState = level.m_8055_(pos.m_7494_());
        boolean hasFloor = !belowState.m_60795_()
            && !belowState.m_247087_()
            && !belowState.m_60812_(level, pos.m_7495_()).m_83281_();
        if (!hasFloor) return false;
        if (!belowState.m_60819_().m_76178_()) return false;
        if (!state.m_60819_().m_76178_() || !aboveState.m_60819_().m_76178_()) return false;
        // The position itself and the one stored as aboveState must each pass m_60795_ or
        // m_247087_, the same test isAirGapWithFloor applies to its two spaces.
        return (state.m_60795_() || state.m_247087_())
            && (aboveState.m_60795_() || aboveState.m_247087_());
    }

    public static BlockPos findGroundLevel(ServerLevel level, BlockPos startPos,
                                          int downwardChecks, int upwardChecksExclusive,
                                          FloorRule floorRule) {
        if (level == null || startPos == null) return null;
        if (!level.m_46749_(startPos)) return null;

        // Downward offsets 0 through downwardChecks-1 are tried before upward offsets 1 through
        // upwardChecksExclusive-1, so any downward match wins; with 3 and 3 it tests 0, 1, 2 down,
        // then 1, 2 up. A count of zero or less skips that direction.
        for (int i = 0; i < downwardChecks; i++) {
            BlockPos checkPos = startPos.m_6625_(i);
            // An unloaded probe ends the whole search with null instead of moving on to the next
            // offset.
            if (!level.m_46749_(checkPos)) return null;
            if (isAirGapWithFloor(level, checkPos, floorRule)) {
                // The returned position is the first of the two spaces checked over the floor, not
                // the floor itself.
                return checkPos.m_7494_();
            }
        }
        for (int i = 1; i < upwardChecksExclusive; i++) {
            BlockPos checkPos = startPos.m_6630_(i);
            if (!level.m_46749_(checkPos)) return null;
            if (isAirGapWithFloor(level, checkPos, floorRule)) {
                return checkPos.m_7494_();
            }
        }
        return null;
    }

    private static boolean isAirGapWithFloor(ServerLevel level, BlockPos floorPos, FloorRule floorRule) {
        BlockState floor = level.m_8055_(floorPos);
        if (!isValidFloor(floor, floorRule)) return false;
        BlockState space1 = level.m_8055_(floorPos.m_7494_());
        BlockState space2 = level.m_8055_(floorPos.m_6630_(2));
        return (space1.m_60795_() || space1.m_247087_())
            && (space2.m_60795_() || space2.m_247087_());
    }

    /**
     * The switch covers both FloorRule constants; a null rule makes it throw NullPointerException.
     */
    private static boolean isValidFloor(BlockState state, FloorRule floorRule) {
        return switch (floorRule) {
            case NON_REPLACEABLE -> !state.m_60795_() && !state.m_247087_();
            case SOLID_NOT_LEAVES -> state.m_280296_() && !state.m_204336_(BlockTags.f_13035_);
        };
    }
}
