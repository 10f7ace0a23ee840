/*
 * Stages a brief scene in which a LogPlayerEntity appears standing beside a nearby log block,
 * facing a player, and later removes it and starts a cooldown. canTrigger and the two
 * force-trigger entry points share one path: eligibility, active-scene and cooldown checks, then a
 * scan of nearby logs that scores standable, visible spots and picks one at random from the best.
 * A successful trigger spawns the entity and records an ActiveScene keyed by player UUID. Server
 * ticks then re-anchor each live scene's entity, end scenes whose conditions fail, and
 * periodically discard log-player entities no scene tracks. All state lives in static maps shared
 * across the whole server.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.LogPlayerEntity;
import com.example.alexhorror.entity.LogVariant;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LogPlayerSightingController {
   private static final Logger LOGGER = LoggerFactory.getLogger(LogPlayerSightingController.class);
   /**
    * Spawn distances are compared squared in collectSpawnPlans (49 and 625); the scan and the
    * removal checks use literal values equal to these constants.
    */
   private static final double MIN_LOG_DISTANCE = 7.0D;
   private static final double MAX_LOG_DISTANCE = 25.0D;
   private static final double DESPAWN_NEAR_DISTANCE = 2.0D;
   private static final double DESPAWN_FAR_DISTANCE = 70.0D;
   /**
    * A removed scene blocks the player for this many level ticks; tickActiveScenes writes the
    * literal 42000 instead of this constant.
    */
   private static final long LOCAL_COOLDOWN_TICKS = 42000L;
   private static final int MAX_TRIGGER_CANDIDATES = 80;
   private static final int ORPHAN_CLEANUP_INTERVAL_TICKS = 80;
   /**
    * Equal to 0.2 squared, so the player must have moved at least 0.2 blocks horizontally between
    * checks.
    */
   private static final double MIN_MOVED_SINCE_SAMPLE_SQR = 0.04000000000000001;
   /**
    * Holds at most one scene per player UUID; trigger refuses a second scene while an entry
    * exists.
    */
   private static final Map<UUID, ActiveScene> ACTIVE = new HashMap<>();
   /**
    * Maps player UUID to the level time before which no new non-debug scene may start; entries are
    * written but never removed.
    */
   private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
   private static final Map<UUID, Vec3> LAST_CHECK_POS = new HashMap<>();
   private static int orphanCleanupTicks;

   private LogPlayerSightingController() {
   }

   /**
    * Only reports whether a scene could start; the chosen plan is thrown away, and a later trigger
    * rescans and may pick a different spot.
    */
   public static boolean canTrigger(ServerPlayer player) {
      if (!isEligiblePlayer(player)) {
         return false;
      } else if (!(player.m_9236_() instanceof ServerLevel level)) {
         return false;
      } else {
         UUID playerId = player.m_20148_();
         if (ACTIVE.containsKey(playerId)) {
            return false;
         } else if (COOLDOWNS.getOrDefault(playerId, 0L) > level.m_46467_()) {
            return false;
         } else if (!hasMovedSinceLastCheck(player)) {
            return false;
         } else {
            return findSpawnPlan(level, player) != null;
         }
      }
   }

   public static ControllerResult forceTrigger(ServerPlayer player) {
      return trigger(player, false);
   }

   public static ControllerResult forceTriggerDebug(ServerPlayer player) {
      return trigger(player, true);
   }

   /**
    * Returns a failure code for the first failed check; the cooldown check is skipped only when
    * bypassCooldown is true.
    */
   private static ControllerResult trigger(ServerPlayer player, boolean bypassCooldown) {
      if (!isEligiblePlayer(player)) {
         return ControllerResult.failure("INVALID_PLAYER");
      } else {
         ServerLevel level = player.m_284548_();
         UUID playerId = player.m_20148_();
         long now = level.m_46467_();
         if (ACTIVE.containsKey(playerId)) {
            return ControllerResult.failure("ALREADY_ACTIVE");
         } else if (!bypassCooldown && COOLDOWNS.getOrDefault(playerId, 0L) > now) {
            return ControllerResult.failure("LOCAL_COOLDOWN");
         } else {
            LogPlayerSightingController.SpawnPlan plan = findSpawnPlan(level, player);
            if (plan == null) {
               return ControllerResult.failure("NO_MATCHING_LOG_PLACEMENT");
            } else {
               // Creating the entity can return null, which is reported as CREATE_FAILED instead
               // of spawning.
               LogPlayerEntity entity = ModEntities.LOG_PLAYER.get().m_20615_(level);
               if (entity == null) {
                  return ControllerResult.failure("CREATE_FAILED");
               } else {
                  Vec3 spawn = Vec3.m_82539_(plan.feetPos);
                  // Yaw is computed from one block above the feet toward the player's eye point,
                  // so the entity faces the player at spawn.
                  float yaw = yawFacing(spawn.m_82520_(0.0D, 1.0D, 0.0D), player.m_146892_());
                  entity.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, yaw, 0.0F);
                  entity.configure(plan.variant, playerId, spawn, yaw);
                  // The scene is recorded only after the level accepts the entity, so ACTIVE never
                  // refers to an entity that was not added.
                  if (!level.m_7967_(entity)) {
                     return ControllerResult.failure("ADD_ENTITY_FAILED");
                  } else {
                     ACTIVE.put(
                        playerId,
                        new LogPlayerSightingController.ActiveScene(
                           playerId,
                           entity.m_20148_(),
                           level.m_46472_(),
                           plan.logPos.m_7949_(),
                           plan.feetPos.m_7949_(),
                           plan.variant
                        )
                     );
                     LOGGER.info("[LogPlayerSighting] activated player={} variant={} log={} feet={}", player.m_36316_().getName(), plan.variant, plan.logPos, plan.feetPos);
                     return ControllerResult.success();
                  }
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // Runs once per server tick, on the END phase only.
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = event.getServer();
         if (server != null) {
            tickActiveScenes(server);
            tickOrphanCleanup(server);
         }
      }
   }

   /**
    * A logout removes the scene and its entity at once without starting a cooldown, and clears the
    * movement sample so the next check after login returns false.
    */
   @SubscribeEvent
   public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         LAST_CHECK_POS.remove(player.m_20148_());
         LogPlayerSightingController.ActiveScene scene = ACTIVE.remove(player.m_20148_());
         if (scene != null && player.m_9236_() instanceof ServerLevel level) {
            discardSceneEntity(level, scene);
         }
      }
   }

   private static void tickActiveScenes(MinecraftServer server) {
      if (!ACTIVE.isEmpty()) {
         Iterator<Map.Entry<UUID, LogPlayerSightingController.ActiveScene>> iterator = ACTIVE.entrySet().iterator();

         while (iterator.hasNext()) {
            Map.Entry<UUID, LogPlayerSightingController.ActiveScene> entry = iterator.next();
            LogPlayerSightingController.ActiveScene scene = entry.getValue();
            ServerLevel level = server.m_129880_(scene.dimension);
            // A scene whose dimension no longer resolves, or whose entity is missing or dead, is
            // dropped without setting a cooldown.
            if (level == null) {
               iterator.remove();
            } else {
               Entity rawEntity = level.m_8791_(scene.entityId);
               if (!(rawEntity instanceof LogPlayerEntity entity) || !entity.m_6084_() || entity.m_213877_()) {
                  iterator.remove();
               } else {
                  ServerPlayer player = server.m_6846_().m_11259_(scene.playerId);
                  String removalReason = removalReason(level, player, entity, scene);
                  // Only a rule-based removal, such as the player moving too far, discards the
                  // entity and starts the cooldown.
                  if (removalReason != null) {
                     entity.m_146870_();
                     COOLDOWNS.put(scene.playerId, level.m_46467_() + 42000L);
                     iterator.remove();
                     LOGGER.debug("[LogPlayerSighting] removed player={} reason={}", scene.playerId, removalReason);
                  } else {
                     // Reaching here means removalReason returned null, which requires a non-null
                     // player, so the head-turn call has a player to use.
                     entity.setAnchor(Vec3.m_82539_(scene.feetPos));
                     entity.turnHeadToward(player.m_146892_());
                  }
               }
            }
         }
      }
   }

   /**
    * Returns null while the scene may continue; otherwise returns the first failing reason in the
    * order checked.
    */
   @Nullable
   private static String removalReason(
      ServerLevel level, @Nullable ServerPlayer player, LogPlayerEntity entity, LogPlayerSightingController.ActiveScene scene
   ) {
      if (player == null) {
         return "PLAYER_LOGGED_OUT";
      } else if (!isEligiblePlayer(player)) {
         return "PLAYER_INVALID";
      } else if (!player.m_9236_().m_46472_().equals(scene.dimension)) {
         return "DIMENSION_CHANGED";
      } else if (level.m_46749_(scene.logPos) && level.m_46749_(scene.feetPos) && level.m_46749_(scene.feetPos.m_7494_())) {
         if (!scene.variant.matches(level.m_8055_(scene.logPos))) {
            return "ANCHOR_LOG_CHANGED";
         } else if (!isExactPlacementClear(level, scene.feetPos)) {
            return "PLACEMENT_BLOCKED";
         } else {
            // Distance is measured to the entity's current position, not to feetPos; the scene
            // survives only while it is above 2 and at most 70 blocks.
            double dist = player.m_20182_().m_82554_(entity.m_20182_());
            if (dist <= 2.0D) {
               return "PLAYER_TOO_CLOSE";
            } else {
               return dist > 70.0D ? "PLAYER_TOO_FAR" : null;
            }
         }
      } else {
         return "CHUNK_UNLOADED";
      }
   }

   // Periodically discards log-player entities that no active scene refers to.
   private static void tickOrphanCleanup(MinecraftServer server) {
      ++orphanCleanupTicks;
      // Cleanup runs every 80th call, so once every 80 server ticks.
      if (orphanCleanupTicks >= 80) {
         orphanCleanupTicks = 0;
         Set<UUID> tracked = new HashSet<>();

         for (LogPlayerSightingController.ActiveScene scene : ACTIVE.values()) {
            tracked.add(scene.entityId);
         }

         for (ServerLevel level : server.m_129785_()) {
            // The box covers ±30,000,000 horizontally and the level's full height, so it reaches
            // every loaded log-player entity in that level.
            for (LogPlayerEntity entity : level.m_6443_(
               LogPlayerEntity.class, new AABB(-30000000.0, (double)level.m_141937_(), -30000000.0, 30000000.0, (double)level.m_151558_(), 30000000.0), LogPlayerSightingController::isLogPlayerEntity
            )) {
               if (!tracked.contains(entity.m_20148_())) {
                  entity.m_146870_();
               }
            }
         }
      }
   }

   /**
    * Filter for the cleanup query: keeps only entities that are non-null and pass the same two
    * liveness checks used in tickActiveScenes.
    */
   private static boolean isLogPlayerEntity(LogPlayerEntity entity) {
      return entity != null && entity.m_6084_() && !entity.m_213877_();
   }

   private static void discardSceneEntity(ServerLevel level, LogPlayerSightingController.ActiveScene scene) {
      Entity entity = level.m_8791_(scene.entityId);
      if (entity != null) {
         entity.m_146870_();
      }
   }

   /**
    * Null is rejected first, so callers such as removalReason may pass a player that was not
    * found.
    */
   private static boolean isEligiblePlayer(@Nullable ServerPlayer player) {
      return player != null && player.m_6084_() && !player.m_5833_() && !player.m_7500_();
   }

   // Records the current position and reports whether the player moved horizontally since the previous check.
   private static boolean hasMovedSinceLastCheck(ServerPlayer player) {
      UUID id = player.m_20148_();
      Vec3 current = player.m_20182_();
      Vec3 previous = LAST_CHECK_POS.put(id, current);
      if (previous == null) {
         return false;
      } else {
         double dx = current.f_82479_ - previous.f_82479_;
         double dz = current.f_82481_ - previous.f_82481_;
         // Only x and z count, so moving vertically alone never passes; for example, a step of
         // 0.15 on both axes gives 0.045 and passes.
         return dx * dx + dz * dz >= 0.04000000000000001;
      }
   }

   // Picks randomly among the best-scored candidates.
   @Nullable
   private static LogPlayerSightingController.SpawnPlan findSpawnPlan(ServerLevel level, ServerPlayer player) {
      List<LogPlayerSightingController.SpawnPlan> candidates = collectSpawnPlans(level, player);
      if (candidates.isEmpty()) {
         return null;
      } else {
         // Sorting descending by score, then drawing an index below min(size, 10), picks uniformly
         // from the top ten; with three candidates the draw is among those three.
         candidates.sort((a, b) -> Double.compare(b.score, a.score));
         int bound = Math.min(candidates.size(), Math.max(1, 10));
         return candidates.get(level.f_46441_.m_188503_(bound));
      }
   }

   /**
    * Walks a 51 by 51 block square around the player, from 8 below to 16 above, clamped to one
    * above the level's lower limit and two below its upper limit.
    */
   private static List<LogPlayerSightingController.SpawnPlan> collectSpawnPlans(ServerLevel level, ServerPlayer player) {
      List<LogPlayerSightingController.SpawnPlan> candidates = new ArrayList<>();
      BlockPos center = player.m_20183_();
      int radius = (int)Math.ceil(25.0D);
      int minY = Math.max(level.m_141937_() + 1, center.m_123342_() - 8);
      int maxY = Math.min(level.m_151558_() - 2, center.m_123342_() + 16);
      double minSqr = 49.0D;
      double maxSqr = 625.0D;

      for (int x = center.m_123341_() - radius; x <= center.m_123341_() + radius; x++) {
         for (int z = center.m_123343_() - radius; z <= center.m_123343_() + radius; z++) {
            for (int y = minY; y <= maxY; y++) {
               BlockPos logPos = new BlockPos(x, y, z);
               if (level.m_46749_(logPos)) {
                  Vec3 logCenter = Vec3.m_82512_(logPos);
                  double distSqr = player.m_20182_().m_82557_(logCenter);
                  // Keeps logs whose centres lie between 7 and 25 blocks from the player's
                  // position in three dimensions; the square corners beyond 25 are skipped.
                  if (!(distSqr < minSqr) && !(distSqr > maxSqr)) {
                     LogVariant variant = LogVariant.fromBlockState(level.m_8055_(logPos));
                     if (variant != null) {
                        LogPlayerSightingController.SpawnPlan plan = planForLog(level, player, logPos, variant, distSqr);
                        if (plan != null) {
                           candidates.add(plan);
                           // Stops at 80 plans, so in a log-rich area the early x values of the
                           // scan supply all candidates.
                           if (candidates.size() >= 80) {
                              return candidates;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      return candidates;
   }

   /**
    * Builds a plan only when the block on the log's side facing the player is loaded, clear and
    * visible from the player's eye point.
    */
   @Nullable
   private static LogPlayerSightingController.SpawnPlan planForLog(
      ServerLevel level, ServerPlayer player, BlockPos logPos, LogVariant variant, double distSqr
   ) {
      // The direction nearest to the horizontal vector from the log centre to the player picks the
      // face of the log that the entity stands against.
      Direction outward = Direction.m_122366_(player.m_20185_() - (logPos.m_123341_() + 0.5D), 0.0D, player.m_20189_() - (logPos.m_123343_() + 0.5D));
      if (outward.m_122434_().m_122478_()) {
         return null;
      } else {
         BlockPos feetPos = logPos.m_121945_(outward);
         // The feet block and the blocks above and below it must be loaded before placement is
         // tested.
         if (level.m_46749_(feetPos) && level.m_46749_(feetPos.m_7494_()) && level.m_46749_(feetPos.m_7495_())) {
            if (!isExactPlacementClear(level, feetPos)) {
               return null;
            } else {
               Vec3 entityTorso = Vec3.m_82539_(feetPos).m_82520_(0.0D, 1.0D, 0.0D);
               if (!hasReasonableSight(level, player, entityTorso)) {
                  return null;
               } else {
                  Vec3 playerLook = player.m_20154_();
                  Vec3 toEntity = entityTorso.m_82546_(player.m_146892_()).m_82541_();
                  // A zero look vector counts as neither ahead nor behind; otherwise forward is
                  // the cosine between look and the direction to the entity's torso.
                  double forward = playerLook.m_82556_() < 1.0E-6 ? 0.0D : playerLook.m_82541_().m_82526_(toEntity);
                  double distance = Math.sqrt(distSqr);
                  // Prefers spots about 18 blocks away and in front of the player, with a little randomness.
                  double score = (1.0D - Math.min(1.0D, Math.abs(distance - 18.0D) / 18.0D)) * 3.0D + Mth.m_14008_(forward, -0.5D, 1.0D) + level.f_46441_.m_188500_() * 0.35D;
                  return new LogPlayerSightingController.SpawnPlan(logPos, feetPos, variant, score);
               }
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Requires SpawnValidation to accept the position, then a collision-free box centred in the
    * block, plus state checks on the feet and head blocks.
    */
   private static boolean isExactPlacementClear(ServerLevel level, BlockPos feetPos) {
      if (!SpawnValidation.isStandableSpawnPos(level, feetPos)) {
         return false;
      } else {
         BlockState feet = level.m_8055_(feetPos);
         BlockState head = level.m_8055_(feetPos.m_7494_());
         // The box is 0.6 wide and 1.95 tall, inset 0.2 from each side of the block, so nearby
         // blocks may touch the column as long as they do not intrude on it.
         return level.m_45772_(
               new AABB(
                  (double)feetPos.m_123341_() + 0.2,
                  (double)feetPos.m_123342_(),
                  (double)feetPos.m_123343_() + 0.2,
                  (double)feetPos.m_123341_() + 0.8,
                  (double)feetPos.m_123342_() + 1.95,
                  (double)feetPos.m_123343_() + 0.8
               )
            )
            && (feet.m_60795_() || feet.m_247087_())
            && (head.m_60795_() || head.m_247087_());
      }
   }

   /**
    * Casts from the player's eye point to the torso against block collision shapes, ignoring
    * fluids; any block hit rejects the spot.
    */
   private static boolean hasReasonableSight(ServerLevel level, ServerPlayer player, Vec3 entityTorso) {
      ClipContext context = new ClipContext(player.m_146892_(), entityTorso, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
      return level.m_45547_(context).m_6662_() == HitResult.Type.MISS;
   }

   /**
    * Uses atan2(-dx, dz), so a target directly toward positive z gives 0 and one toward negative x
    * gives 90 degrees.
    */
   private static float yawFacing(Vec3 from, Vec3 to) {
      Vec3 dir = to.m_82546_(from);
      return (float)Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
   }

   /**
    * Records where the scene was placed, in which dimension and with which log variant, so each
    * tick can recheck the anchor log and placement.
    */
   private record ActiveScene(UUID playerId, UUID entityId, ResourceKey<Level> dimension, BlockPos logPos, BlockPos feetPos, LogVariant variant) {
   }

   /**
    * One candidate placement; higher scores are preferred by findSpawnPlan.
    */
   private record SpawnPlan(BlockPos logPos, BlockPos feetPos, LogVariant variant, double score) {
   }
}
