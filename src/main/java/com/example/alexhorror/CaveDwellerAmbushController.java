/*
 * Spawns an entity of a registry-looked-up type at a spot behind a player, then plays a chase
 * sound from it a fixed delay later. triggerAfterCaveFind looks up the type and searches for a
 * grounded spot behind the player's view. It spawns the entity turned toward the player and queues
 * a PendingChaseSound in a static list. onServerTick walks that list at the end of each server
 * tick. It drops entries whose player can no longer be found and plays and removes entries whose
 * tick has come. Both methods share the list, which is an unsynchronized ArrayList.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveDwellerAmbushController {
  /**
   * An id in another namespace; if no type is registered under it, spawning returns null and the
   * trigger only logs the failure.
   */
  private static final ResourceLocation CAVE_DWELLER_ID = new ResourceLocation("cave_dweller", "cave_dweller");
  /**
   * At the standard 20 ticks per second this is three seconds.
   */
  private static final int CHASE_SOUND_DELAY_TICKS = 60;
  /**
   * Each attempt tests 7 heights, so one search checks at most 196 candidates.
   */
  private static final int MAX_SPAWN_ATTEMPTS = 28;
  private static final double MIN_BACK_DISTANCE = 6.0;
  private static final double MAX_BACK_DISTANCE = 12.0;
  private static final double MAX_SIDE_OFFSET = 2.5;
  /**
   * The dot of two unit vectors must be at most -0.7, so the spot lies within about 45.6 degrees
   * of straight behind the view.
   */
  private static final double BEHIND_DOT_MAX = -0.7;

  /**
   * Entries leave only when played or when their player is gone, so each is handled once.
   */
  private static final List<PendingChaseSound> PENDING_SOUNDS = new ArrayList<>();

  private CaveDwellerAmbushController() {
  }

  /**
   * Nothing is queued when the spawn fails, so there is never a sound without an entity having
   * been added.
   */
  public static void triggerAfterCaveFind(ServerPlayer player) {
    if (player == null || !player.m_6084_()) {
      return;
    }
    ServerLevel level = player.m_284548_();
    Entity spawned = spawnCaveDwellerBehindPlayer(level, player);
    if (spawned == null) {
      AlexHorrorMod.LOGGER.info("[CaveDwellerAmbush] spawn failed player={} entityId={}",
          player.m_36316_().getName(),
          CAVE_DWELLER_ID);
      return;
    }
    // The due tick comes from the player's level counter now, and onServerTick compares it with
    // whatever level m_284548_ returns at that later time.
    long playAtTick = level.m_46467_() + CHASE_SOUND_DELAY_TICKS;
    PENDING_SOUNDS.add(new PendingChaseSound(player.m_20148_(), spawned.m_20148_(), playAtTick));
    AlexHorrorMod.LOGGER.info("[CaveDwellerAmbush] spawned player={} entity={} spawn={} soundDelayTicks={}",
        player.m_36316_().getName(),
        CAVE_DWELLER_ID,
        formatPos(spawned.m_20183_()),
        CHASE_SOUND_DELAY_TICKS);
  }

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    // Filtering to END means each entry is checked once per server tick, not twice.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    if (PENDING_SOUNDS.isEmpty()) {
      return;
    }
    MinecraftServer server = event.getServer();
    if (server == null) {
      return;
    }
    // Removal goes through the iterator; removing via the list while looping would throw
    // ConcurrentModificationException.
    Iterator<PendingChaseSound> it = PENDING_SOUNDS.iterator();
    while (it.hasNext()) {
      PendingChaseSound pending = it.next();
      ServerPlayer player = server.m_6846_().m_11259_(pending.playerId);
      // A player who is missing or fails m_6084_ loses the queued sound for good.
      if (player == null || !player.m_6084_()) {
        it.remove();
        continue;
      }
      ServerLevel level = player.m_284548_();
      // Not due yet; the entry stays queued for a later tick.
      if (level.m_46467_() < pending.playAtTick) {
        continue;
      }
      // Play from the spawned entity if it still exists, otherwise at the player
      Entity sourceEntity = level.m_8791_(pending.entityId);
      Vec3 soundPos = sourceEntity != null ? sourceEntity.m_20182_() : player.m_20182_();
      level.m_6263_(null,
          soundPos.f_82479_,
          soundPos.f_82480_,
          soundPos.f_82481_,
          ModSounds.CAVE_DWELLER_CHASE.get(),
          SoundSource.HOSTILE,
          1.8F,
          1.0F);
      AlexHorrorMod.LOGGER.info("[CaveDwellerAmbush] chaseSound played player={} sourcePos={} sourceEntityPresent={}",
          player.m_36316_().getName(),
          formatVec(soundPos),
          sourceEntity != null);
      // Removing right after playing keeps the sound from repeating on the next tick.
      it.remove();
    }
  }

  /**
   * Returns null on a missing type, no spot found, a null created entity or a refused add; only
   * the first two are logged here.
   */
  private static Entity spawnCaveDwellerBehindPlayer(ServerLevel level, ServerPlayer player) {
    EntityType<?> caveDwellerType = ForgeRegistries.ENTITY_TYPES.getValue(CAVE_DWELLER_ID);
    if (caveDwellerType == null) {
      AlexHorrorMod.LOGGER.info("[CaveDwellerAmbush] missing entity type {}", CAVE_DWELLER_ID);
      return null;
    }
    BlockPos spawnPos = findHiddenSpawnPos(level, player);
    if (spawnPos == null) {
      AlexHorrorMod.LOGGER.info("[CaveDwellerAmbush] no hidden spawn player={} pos={}",
          player.m_36316_().getName(),
          formatPos(player.m_20183_()));
      return null;
    }
    Entity caveDweller = caveDwellerType.m_20615_(level);
    if (caveDweller == null) {
      return null;
    }
    // The yaw points from the spot's center toward the player's m_146892_ position, so the entity
    // starts turned toward the player.
    float yaw = yawTo(Vec3.m_82512_(spawnPos), player.m_146892_());
    // X and Z are centered on the block, while Y stays at the block's bottom face.
    caveDweller.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, yaw, 0.0F);
    if (!level.m_7967_(caveDweller)) {
      return null;
    }
    return caveDweller;
  }

  private static BlockPos findHiddenSpawnPos(ServerLevel level, ServerPlayer player) {
    Vec3 look = player.m_20154_();
    // Dropping the vertical part keeps the search on the horizontal plane whatever the pitch.
    Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
    // Looking straight up or down: fall back to the yaw for a horizontal direction
    if (flatLook.m_82556_() < 1.0e-6) {
      float yawRad = (float) Math.toRadians(player.m_146908_());
      flatLook = new Vec3(-Mth.m_14031_(yawRad), 0.0, Mth.m_14089_(yawRad));
    }
    Vec3 behindDir = flatLook.m_82541_().m_82490_(-1.0);
    // A horizontal perpendicular to behindDir; for example, behindDir (0,0,1) gives rightDir
    // (-1,0,0), with a dot product of zero.
    Vec3 rightDir = new Vec3(-behindDir.f_82481_, 0.0, behindDir.f_82479_);
    int baseY = Mth.m_14107_(player.m_20186_());
    for (int i = 0; i < MAX_SPAWN_ATTEMPTS; i++) {
      double distance = ThreadLocalRandom.current().nextDouble(MIN_BACK_DISTANCE, MAX_BACK_DISTANCE);
      double sideOffset = ThreadLocalRandom.current().nextDouble(-MAX_SIDE_OFFSET, MAX_SIDE_OFFSET);
      // A random point 6 to 12 blocks straight back, shifted up to 2.5 blocks sideways.
      Vec3 base = player.m_20182_()
          .m_82549_(behindDir.m_82490_(distance))
          .m_82549_(rightDir.m_82490_(sideOffset));
      int x = Mth.m_14107_(base.f_82479_);
      int z = Mth.m_14107_(base.f_82481_);
      // Heights are tried from 2 below to 4 above baseY, so the lowest valid one wins for each
      // column.
      for (int dy = -2; dy <= 4; dy++) {
        BlockPos candidate = new BlockPos(x, baseY + dy, z);
        // isBehindView uses m_20252_, which is not flattened, so a steep pitch can reject every
        // point of this flat ring and make the search return null.
        if (isSpawnPosValid(level, candidate) && isBehindView(player, candidate)) {
          return candidate;
        }
      }
    }
    return null;
  }

  private static boolean isBehindView(ServerPlayer player, BlockPos pos) {
    Vec3 look = player.m_20252_(1.0F).m_82541_();
    Vec3 toSpawn = Vec3.m_82512_(pos).m_82546_(player.m_146892_());
    // A spot centered on the eye point has no direction to normalize and is rejected.
    if (toSpawn.m_82556_() < 1.0e-6) {
      return false;
    }
    double dot = look.m_82526_(toSpawn.m_82541_());
    return dot <= BEHIND_DOT_MAX;
  }

  /**
   * Applies the same floor, body and head tests as CaveFindController.isGroundedSpawnValid,
   * written with the floor test inverted; keep the two in step.
   */
  private static boolean isSpawnPosValid(ServerLevel level, BlockPos pos) {
    if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, pos)) {
      return false;
    }
    BlockPos below = pos.m_7495_();
    BlockState floor = level.m_8055_(below);
    if (!floor.m_60795_() && !floor.m_60812_(level, below).m_83281_()) {
      BlockState body = level.m_8055_(pos);
      BlockState head = level.m_8055_(pos.m_7494_());
      boolean bodyClear = body.m_60795_() || body.m_247087_();
      boolean headClear = head.m_60795_() || head.m_247087_();
      return bodyClear && headClear;
    }
    return false;
  }

  private static float yawTo(Vec3 from, Vec3 to) {
    double dx = to.f_82479_ - from.f_82479_;
    double dz = to.f_82481_ - from.f_82481_;
    // Converts the m_14136_(-dx, dz) result from radians to degrees.
    return (float) (Mth.m_14136_(-dx, dz) * (180.0 / Math.PI));
  }

  private static String formatPos(BlockPos pos) {
    return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
  }

  private static String formatVec(Vec3 pos) {
    // Two decimals keep the log readable; used only for logging.
    return String.format("%.2f,%.2f,%.2f", pos.f_82479_, pos.f_82480_, pos.f_82481_);
  }

  /**
   * Holds UUIDs, so onServerTick must look up the player and entity again each tick.
   */
  private static final class PendingChaseSound {
    private final UUID playerId;
    private final UUID entityId;
    private final long playAtTick;

    private PendingChaseSound(UUID playerId, UUID entityId, long playAtTick) {
      this.playerId = playerId;
      this.entityId = entityId;
      this.playAtTick = playAtTick;
    }
  }
}
