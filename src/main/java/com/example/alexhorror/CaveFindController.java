/*
 * Spawns a CaveFindAlexEntity either 4.5 blocks ahead along the player's yaw (trigger) or at a
 * given anchor (spawnAtAnchor). The result is a ControllerResult that carries a reason code on
 * failure. Both entry points first scan the target column for a grounded spot with a clear body
 * and head. trigger then falls back to the single heightmap top, and spawnAtAnchor to square rings
 * around the anchor. Both then share spawnAtBlock, which turns the entity away from the player,
 * locks that yaw, sets a fixed group of flags and a crouching pose, then adds it. Failures are
 * logged and returned as codes, not thrown.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.CaveFindAlexEntity;
import com.example.alexhorror.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class CaveFindController {
  private static final double SPAWN_DISTANCE = 4.5;
  private static final int ANCHOR_FALLBACK_RADIUS = 4;

  private CaveFindController() {
  }

  /**
   * Only yaw sets the direction, so pitch has no effect, and the column scan centers on the
   * player's own height.
   */
  public static ControllerResult trigger(ServerPlayer player) {
    if (player == null || !player.m_6084_()) {
      return ControllerResult.failure("INVALID_PLAYER");
    }
    ServerLevel level = player.m_284548_();
    Vec3 forward = getFlatFacing(player.m_146908_());
    Vec3 spawnPos = player.m_20182_().m_82549_(forward.m_82490_(SPAWN_DISTANCE));
    BlockPos targetXZ = BlockPos.m_274561_(spawnPos.f_82479_, player.m_20186_(), spawnPos.f_82481_);
    BlockPos spawnBlock = findGroundedSpawn(level, targetXZ);
    if (spawnBlock == null) {
      // The fallback tests just one spot, at the MOTION_BLOCKING_NO_LEAVES top of the same column.
      spawnBlock = findSurfaceGroundedSpawn(level, targetXZ);
    }
    if (spawnBlock == null) {
      AlexHorrorMod.LOGGER.info("[CaveFind] trigger failed player={} reason=INVALID_SPAWN target={}",
          player.m_36316_().getName(), formatPos(targetXZ));
      return ControllerResult.failure("INVALID_SPAWN");
    }
    return spawnAtBlock(level, player, spawnBlock);
  }

  public static ControllerResult spawnAtAnchor(ServerPlayer player, BlockPos anchor) {
    if (player == null || !player.m_6084_()) {
      return ControllerResult.failure("INVALID_PLAYER");
    }
    if (anchor == null) {
      return ControllerResult.failure("INVALID_ANCHOR");
    }
    ServerLevel level = player.m_284548_();
    BlockPos spawnBlock = findGroundedSpawn(level, anchor);
    if (spawnBlock == null) {
      // Tries rings up to ANCHOR_FALLBACK_RADIUS blocks out before giving up with INVALID_SPAWN.
      spawnBlock = findNearbyGroundedSpawn(level, anchor, ANCHOR_FALLBACK_RADIUS);
    }
    if (spawnBlock == null) {
      AlexHorrorMod.LOGGER.info("[CaveFind] spawnAtAnchor failed player={} reason=INVALID_SPAWN anchor={}",
          player.m_36316_().getName(), formatPos(anchor));
      return ControllerResult.failure("INVALID_SPAWN");
    }
    return spawnAtBlock(level, player, spawnBlock);
  }

  private static ControllerResult spawnAtBlock(ServerLevel level, ServerPlayer player, BlockPos spawnBlock) {
    // A null result is reported as CREATE_FAILED, without a log line.
    CaveFindAlexEntity alex = ModEntities.CAVE_FIND_ALEX.get().m_20615_(level);
    if (alex == null) {
      return ControllerResult.failure("CREATE_FAILED");
    }

    // Face away from the player
    float lockedYaw = wrapYaw(yawTo(Vec3.m_82512_(spawnBlock), player.m_146892_()) + 180.0F);

    alex.m_7678_(spawnBlock.m_123341_() + 0.5D, spawnBlock.m_123342_(), spawnBlock.m_123343_() + 0.5D, lockedYaw, 0.0F);
    // The same yaw goes to both the position and setLockedYaw, so the two agree from the start.
    alex.setLockedYaw(lockedYaw);
    // These flags and the pose are all set before the add, so the entity is already set up when it
    // enters the level.
    alex.m_20331_(true);
    alex.m_21557_(true);
    alex.m_20242_(false);
    alex.m_20225_(true);
    alex.m_146915_(false);
    alex.m_20260_(true);

    alex.m_20124_(Pose.CROUCHING);

    // A refused entity is not retried; the caller gets ADD_FAILED.
    if (!level.m_7967_(alex)) {
      AlexHorrorMod.LOGGER.info("[CaveFind] addFreshEntity failed player={} spawn={} yaw={}",
          player.m_36316_().getName(),
          formatPos(spawnBlock),
          String.format("%.2f", lockedYaw));
      return ControllerResult.failure("ADD_FAILED");
    }

    AlexHorrorMod.LOGGER.info("[CaveFind] spawned player={} spawn={} yaw={}",
        player.m_36316_().getName(),
        formatPos(spawnBlock),
        String.format("%.2f", lockedYaw));
    return ControllerResult.success();
  }

  private static float yawTo(Vec3 from, Vec3 to) {
    double dx = to.f_82479_ - from.f_82479_;
    double dz = to.f_82481_ - from.f_82481_;
    return (float) (Mth.m_14136_(-dx, dz) * (180.0D / Math.PI));
  }

  /**
   * The same horizontal direction formula as the pitch fallback in CaveDwellerAmbushController,
   * normalized here.
   */
  private static Vec3 getFlatFacing(float yawDegrees) {
    float yawRad = (float) Math.toRadians(yawDegrees);
    return new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)).m_82541_();
  }

  private static float wrapYaw(float yaw) {
    // Java's % keeps the sign; for example, 170+180=350 becomes -10, and -350 stays -350 after %
    // and then becomes 10.
    float wrapped = yaw % 360.0F;
    if (wrapped < -180.0F) {
      wrapped += 360.0F;
    }
    if (wrapped > 180.0F) {
      wrapped -= 360.0F;
    }
    return wrapped;
  }

  private static BlockPos findGroundedSpawn(ServerLevel level, BlockPos targetXZ) {
    int x = targetXZ.m_123341_();
    int z = targetXZ.m_123343_();
    // The window runs from 8 above to 12 below the target and is clamped against m_151558_ and
    // m_141937_ with margins of 2 and 1. For a target at y=40 this is 48 down to 28, or 21
    // heights.
    int maxY = Math.min(level.m_151558_() - 2, targetXZ.m_123342_() + 8);
    int minY = Math.max(level.m_141937_() + 1, targetXZ.m_123342_() - 12);
    // Scanning top-down means the highest valid spot in the window wins, not the one nearest the
    // target height.
    for (int y = maxY; y >= minY; y--) {
      BlockPos candidate = new BlockPos(x, y, z);
      if (isGroundedSpawnValid(level, candidate)) {
        return candidate;
      }
    }
    return null;
  }

  private static BlockPos findSurfaceGroundedSpawn(ServerLevel level, BlockPos targetXZ) {
    int x = targetXZ.m_123341_();
    int z = targetXZ.m_123343_();
    int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    BlockPos candidate = new BlockPos(x, topY, z);
    return isGroundedSpawnValid(level, candidate) ? candidate : null;
  }

  private static BlockPos findNearbyGroundedSpawn(ServerLevel level, BlockPos center, int radius) {
    // Search square rings of growing radius around the center
    for (int r = 1; r <= radius; r++) {
      for (int dx = -r; dx <= r; dx++) {
        for (int dz = -r; dz <= r; dz++) {
          // Cells inside the ring were already tried at a smaller r, so they are skipped.
          if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
            continue;
          }
          BlockPos candidateXZ = center.m_7918_(dx, 0, dz);
          BlockPos grounded = findGroundedSpawn(level, candidateXZ);
          if (grounded != null) {
            return grounded;
          }
        }
      }
    }
    return null;
  }

  /**
   * The floor must not pass m_60795_ and its shape must not be m_83281_, and both the body and
   * head blocks must pass m_60795_ or m_247087_.
   */
  private static boolean isGroundedSpawnValid(ServerLevel level, BlockPos pos) {
    if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, pos)) {
      return false;
    }
    BlockState floor = level.m_8055_(pos.m_7495_());
    if (floor.m_60795_() || floor.m_60812_(level, pos.m_7495_()).m_83281_()) {
      return false;
    }
    BlockState body = level.m_8055_(pos);
    BlockState head = level.m_8055_(pos.m_7494_());
    boolean bodyClear = body.m_60795_() || body.m_247087_();
    boolean headClear = head.m_60795_() || head.m_247087_();
    return bodyClear && headClear;
  }

  private static String formatPos(BlockPos pos) {
    return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
  }
}
