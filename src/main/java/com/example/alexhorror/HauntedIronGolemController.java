/*
 * Drives a server-side stalking behavior for iron golems marked as a haunted variant, using Forge
 * entity join and tick events. The mark is kept three ways: a persistent-data flag, an entity tag
 * and a hidden custom name. Per-golem timers and a two-state machine (approach, stare) are stored
 * as ints in persistent data, so they survive saving and reloading. Each tick the golem either
 * stands and stares, or moves toward the nearest player in one of three ways: a fast pathing
 * burst, a silent direct glide when close, or slow pathing when far. forceSpawn and
 * canNaturalSpawn share one search for a nearby spot with a solid floor.
 */
package com.example.alexhorror;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HauntedIronGolemController {
    /**
     * Same string as TAG_HAUNTED; isHauntedVariant accepts either the flag or the tag.
     */
    public static final String NBT_HAUNTED = "alexhorror_haunted_golem";
    public static final String TAG_HAUNTED = "alexhorror_haunted_golem";

    /**
     * Set as a hidden custom name and compared after trimming and lower-casing.
     */
    public static final String MARKER_NAME = "alexhorror_haunted_golem_marker";
    private static final String NBT_BURST_TICKS = "alexhorror_haunted_burst_ticks";
    private static final String NBT_COOLDOWN_TICKS = "alexhorror_haunted_cooldown_ticks";
    private static final String NBT_BEHAVIOR_STATE = "alexhorror_haunted_state";
    private static final String NBT_STATE_TICKS = "alexhorror_haunted_state_ticks";
    /**
     * Any stored value other than STATE_STARE is read back as approach.
     */
    private static final int STATE_APPROACH = 0;
    private static final int STATE_STARE = 1;

    private static final double FOLLOW_RANGE = 48.0D;
    // Slow, deliberate movement when far away.
    private static final double FOLLOW_SPEED = 0.30D;
    private static final double BURST_SPEED = 3.0D;
    /**
     * The golem halts inside this range, and the glide never closes the gap below it.
     */
    private static final double STOP_DISTANCE = 1.1D;
    private static final double STARE_TRIGGER_DISTANCE = 8.0D;
    // Within this range the golem glides directly instead of pathfinding.
    private static final double SILENT_GLIDE_DISTANCE = 14.0D;
    /**
     * Blocks moved per tick while gliding, which is about 1.1 blocks per second at 20 ticks per
     * second.
     */
    private static final double SILENT_GLIDE_STEP = 0.055D;

    private static final int BURST_MIN_TICKS = 60;
    private static final int BURST_MAX_TICKS = 140;
    /**
     * Once the cooldown is zero, a burst starts with a 1-in-220 chance each tick.
     */
    private static final int BURST_ROLL_TICKS = 220;

    private static final int COOLDOWN_MIN_TICKS = 110;
    private static final int COOLDOWN_MAX_TICKS = 220;

    private static final int APPROACH_MIN_TICKS = 70;
    private static final int APPROACH_MAX_TICKS = 180;
    private static final int STARE_MIN_TICKS = 70;
    private static final int STARE_MAX_TICKS = 150;

    private HauntedIronGolemController() {
    }

    /**
     * Join fires for golems loaded from saves as well as new spawns, so older marked golems get
     * their missing timers here.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof IronGolem golem)) {
            return;
        }

        if (!isHauntedVariant(golem)) {
            return;
        }

        initializeVariantData(golem);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem)) {
            return;
        }

        if (golem.level().isClientSide()) {
            return;
        }

        if (!(golem.level() instanceof ServerLevel level)) {
            return;
        }

        if (!isHauntedVariant(golem)) {
            return;
        }

        tickHauntedBehavior(level, golem);
    }

    /**
     * The golem is marked before addFreshEntity, so its data already exists when the join event
     * runs. The returned failure codes name the step that failed.
     */
    public static ControllerResult forceSpawn(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        BlockPos spawnPos = findSpawnPosNearPlayer(level, player);
        if (spawnPos == null) {
            return ControllerResult.failure("NO_VALID_SPAWN_POS");
        }

        IronGolem golem = EntityType.IRON_GOLEM.create(level);
        if (golem == null) {
            return ControllerResult.failure("SPAWN_CREATE_FAILED");
        }

        // Centers the golem on the block and gives it the player's yaw.
        golem.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, player.getYRot(), 0.0F);
        markHauntedVariant(golem);

        if (!level.addFreshEntity(golem)) {
            return ControllerResult.failure("SPAWN_ADD_FAILED");
        }

        return ControllerResult.success();
    }

    /**
     * Only checks that a spawn spot exists. It spawns nothing.
     */
    public static boolean canNaturalSpawn(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }

        return findSpawnPosNearPlayer(level, player) != null;
    }

    public static void markHauntedVariant(IronGolem golem) {
        if (golem == null) {
            return;
        }

        golem.getPersistentData().putBoolean(NBT_HAUNTED, true);
        golem.addTag(TAG_HAUNTED);
        applySyncedMarkerName(golem);
        // Keeps the marked golem from despawning like an ordinary mob.
        golem.setPersistenceRequired();
        initializeVariantData(golem);
    }

    public static boolean isHauntedVariant(IronGolem golem) {
        if (golem == null) {
            return false;
        }

        if (golem.getPersistentData().getBoolean(NBT_HAUNTED)) {
            return true;
        }

        if (golem.getTags().contains(TAG_HAUNTED)) {
            return true;
        }

        // Backwards compatibility for already-spawned markers by name.
        return hasLegacyMarkerName(golem);
    }

    /**
     * Fills in only keys that are missing, so timers loaded from a save are kept. The first
     * cooldown is 110–220 ticks, so a fresh golem cannot burst at once.
     */
    private static void initializeVariantData(IronGolem golem) {
        net.minecraft.nbt.CompoundTag data = golem.getPersistentData();
        if (!data.contains(NBT_COOLDOWN_TICKS)) {
            data.putInt(NBT_COOLDOWN_TICKS, COOLDOWN_MIN_TICKS + golem.getRandom().nextInt(COOLDOWN_MAX_TICKS - COOLDOWN_MIN_TICKS + 1));
        }

        if (!data.contains(NBT_BURST_TICKS)) {
            data.putInt(NBT_BURST_TICKS, 0);
        }

        if (!data.contains(NBT_BEHAVIOR_STATE)) {
            data.putInt(NBT_BEHAVIOR_STATE, STATE_APPROACH);
        }

        if (!data.contains(NBT_STATE_TICKS)) {
            data.putInt(NBT_STATE_TICKS, rollRange(golem, APPROACH_MIN_TICKS, APPROACH_MAX_TICKS));
        }

        // Migrate old marker entities to persistent variant marker.
        if (hasLegacyMarkerName(golem)) {
            data.putBoolean(NBT_HAUNTED, true);
            golem.addTag(TAG_HAUNTED);
            applySyncedMarkerName(golem);
        } else if (data.getBoolean(NBT_HAUNTED) && !hasSyncedMarkerName(golem)) {
            applySyncedMarkerName(golem);
        }
    }

    /**
     * Runs once per server tick for each haunted golem. It re-initializes first, so missing keys
     * never read as zero-state defaults.
     */
    private static void tickHauntedBehavior(ServerLevel level, IronGolem golem) {
        initializeVariantData(golem);

        net.minecraft.nbt.CompoundTag data = golem.getPersistentData();

        // Clamps negative stored values to zero and maps unknown state values to approach.
        int burstTicks = Math.max(0, data.getInt(NBT_BURST_TICKS));
        int cooldownTicks = Math.max(0, data.getInt(NBT_COOLDOWN_TICKS));
        int state = data.getInt(NBT_BEHAVIOR_STATE) == STATE_STARE ? STATE_STARE : STATE_APPROACH;
        int stateTicks = Math.max(0, data.getInt(NBT_STATE_TICKS));

        // Clears any target the golem's own AI picked, so it never holds an attack target.
        if (golem.getTarget() != null) {
            golem.setTarget(null);
        }

        // With no player within 48 blocks, or only spectators or creative players, the golem idles
        // where it stands.
        Player nearest = level.getNearestPlayer(golem, FOLLOW_RANGE);
        if (!(nearest instanceof ServerPlayer target)) {
            golem.getNavigation().stop();
            golem.setSprinting(false);
            return;
        }

        if (target.isSpectator() || target.isCreative()) {
            golem.getNavigation().stop();
            golem.setSprinting(false);
            return;
        }

        double distance = golem.distanceTo(target);

        // While staring, the burst and cooldown timers are frozen, because this branch returns
        // before they are updated.
        if (state == STATE_STARE) {
            // Stand still and stare at the player until the state timer runs out.
            golem.getNavigation().stop();
            golem.setSprinting(false);
            golem.getLookControl().setLookAt(target, 26.0F, 26.0F);

            // The state switches on the tick after the counter reaches 0. A stare rolled at 70
            // therefore lasts 71 ticks.
            if (stateTicks > 0) {
                data.putInt(NBT_STATE_TICKS, stateTicks - 1);
            } else {
                data.putInt(NBT_BEHAVIOR_STATE, STATE_APPROACH);
                data.putInt(NBT_STATE_TICKS, rollRange(level, APPROACH_MIN_TICKS, APPROACH_MAX_TICKS));
            }
            return;
        }

        // When a burst ends, a fresh cooldown is rolled in the same tick.
        if (burstTicks > 0) {
            burstTicks--;
            data.putInt(NBT_BURST_TICKS, burstTicks);
            if (burstTicks == 0) {
                data.putInt(NBT_COOLDOWN_TICKS, rollRange(level, COOLDOWN_MIN_TICKS, COOLDOWN_MAX_TICKS));
            }
        } else {
            if (cooldownTicks > 0) {
                data.putInt(NBT_COOLDOWN_TICKS, cooldownTicks - 1);
            } else if (level.random.nextInt(BURST_ROLL_TICKS) == 0) {
                burstTicks = rollRange(level, BURST_MIN_TICKS, BURST_MAX_TICKS);
                data.putInt(NBT_BURST_TICKS, burstTicks);
            }
        }

        // The stare check below uses stateTicks as read before this decrement. With stateTicks at
        // 1, the counter drops to 0 now and the stare can start next tick.
        if (stateTicks > 0) {
            data.putInt(NBT_STATE_TICKS, stateTicks - 1);
        }

        // A stare starts only when the player is within 8 blocks, the approach timer has run out,
        // and the golem can see the player.
        if (distance <= STARE_TRIGGER_DISTANCE && stateTicks <= 0 && golem.hasLineOfSight(target)) {
            data.putInt(NBT_BEHAVIOR_STATE, STATE_STARE);
            data.putInt(NBT_STATE_TICKS, rollRange(level, STARE_MIN_TICKS, STARE_MAX_TICKS));

            golem.getNavigation().stop();
            golem.setSprinting(false);
            golem.getLookControl().setLookAt(target, 26.0F, 26.0F);
            return;
        }

        // Re-reads the stored value, so a burst rolled this tick already counts and one that ended
        // this tick does not.
        boolean isBursting = data.getInt(NBT_BURST_TICKS) > 0;

        // A burst paths at speed 3 at any distance beyond STOP_DISTANCE, even inside glide range.
        // Without a burst, the golem glides within 14 blocks and paths at 0.30 beyond that.
        if (distance > STOP_DISTANCE) {
            if (isBursting) {
                golem.setSprinting(false);
                golem.getNavigation().moveTo(target, BURST_SPEED);
            } else if (distance <= SILENT_GLIDE_DISTANCE) {
                // Near the player, slide directly towards them without pathfinding.
                golem.getNavigation().stop();
                golem.setSprinting(true);
                silentGlideTowards(golem, target);
            } else {
                golem.setSprinting(true);
                golem.getNavigation().moveTo(target, FOLLOW_SPEED);
            }
        } else {
            golem.getNavigation().stop();
            golem.setSprinting(false);
        }

        golem.getLookControl().setLookAt(target, 20.0F, 20.0F);
        // Door opening is re-enabled every tick on ground navigation.
        if (golem.getNavigation() instanceof GroundPathNavigation groundNav) {
            groundNav.setCanOpenDoors(true);
        }
    }

    /**
     * Moves only horizontally. Step = min(0.055, distance − 1.1), so at 5 blocks it moves 0.055,
     * at 1.13 blocks it moves 0.03, and at 1.1 blocks or less it does not move.
     */
    private static void silentGlideTowards(IronGolem golem, ServerPlayer target) {
        Vec3 from = golem.position();
        Vec3 to = target.position();

        Vec3 dir = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        double len = dir.length();
        // Guards against dividing by zero when the golem stands straight above or below the
        // player.
        if (len < 0.0001D) {
            return;
        }

        double step = Math.min(SILENT_GLIDE_STEP, Math.max(0.0D, len - STOP_DISTANCE));
        if (step <= 0.0D) {
            return;
        }

        Vec3 n = dir.scale(1.0D / len);
        double nx = from.x + n.x * step;
        double nz = from.z + n.z * step;
        // Converts the direction to yaw, where 0 faces +z. For example, n = (0, 1) gives atan2 =
        // 90° and a yaw of 0.
        float yaw = (float) (Mth.atan2(n.z, n.x) * (180.0F / Math.PI)) - 90.0F;

        // Clears horizontal velocity but keeps vertical velocity, so gravity still acts and the
        // manual step does not stack with leftover momentum.
        golem.setDeltaMovement(new Vec3(0.0D, golem.getDeltaMovement().y, 0.0D));
        boolean wasSilent = golem.isSilent();
        golem.setSilent(true); // move() would play the golem's steps; the glide stays silent
        // MoverType.SELF makes the step collide with blocks, so the glide cannot pass through
        // walls.
        golem.move(MoverType.SELF, new Vec3(nx - from.x, 0.0D, nz - from.z));
        golem.setSilent(wasSilent);
        golem.setYRot(yaw);
        golem.setYBodyRot(yaw);
        golem.setYHeadRot(yaw);
    }

    /**
     * Exact match against MARKER_NAME only, ignoring surrounding spaces and case.
     */
    private static boolean hasSyncedMarkerName(IronGolem golem) {
        if (golem == null || !golem.hasCustomName()) {
            return false;
        }

        String raw = golem.getCustomName().getString();
        if (raw == null) {
            return false;
        }

        String normalized = raw.trim().toLowerCase();
        return MARKER_NAME.equals(normalized);
    }

    private static void applySyncedMarkerName(IronGolem golem) {
        if (golem == null) {
            return;
        }

        golem.setCustomName(Component.literal(MARKER_NAME));
        golem.setCustomNameVisible(false);
    }

    /**
     * Also accepts any name containing all three words. For example, "Haunted Golem Marker 2"
     * matches.
     */
    private static boolean hasLegacyMarkerName(IronGolem golem) {
        if (golem == null || !golem.hasCustomName()) {
            return false;
        }

        String raw = golem.getCustomName().getString();
        if (raw == null) {
            return false;
        }

        String normalized = raw.trim().toLowerCase();
        return MARKER_NAME.equals(normalized)
                || (normalized.contains("haunted") && normalized.contains("golem") && normalized.contains("marker"));
    }

    /**
     * Inclusive range: for 70..180, nextInt(111) yields 0..110, giving 70..180.
     */
    private static int rollRange(ServerLevel level, int min, int max) {
        return min + level.random.nextInt(max - min + 1);
    }

    /**
     * Same as the overload above, but draws from the golem's own random source.
     */
    private static int rollRange(IronGolem golem, int min, int max) {
        return min + golem.getRandom().nextInt(max - min + 1);
    }

    /**
     * Scans square rings of radius 2 to 8 around the player, checking only the perimeter cells
     * (8·radius per ring), and returns the first standable spot. Nearer rings are therefore always
     * tried first.
     */
    private static BlockPos findSpawnPosNearPlayer(ServerLevel level, ServerPlayer player) {
        BlockPos base = player.blockPosition();

        for (int radius = 2; radius <= 8; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }

                    BlockPos pos = base.offset(dx, 0, dz);
                    BlockPos stand = findStandableY(level, pos);
                    if (stand != null) {
                        return stand;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Scans from 3 blocks above down to 8 below, so the highest standable height in that column
     * wins.
     */
    private static BlockPos findStandableY(Level level, BlockPos start) {
        for (int dy = 3; dy >= -8; dy--) {
            BlockPos pos = start.offset(0, dy, 0);
            if (canStandHere(level, pos)) {
                return pos;
            }
        }

        return null;
    }

    /**
     * Unloaded positions are rejected. The floor must be non-air, non-liquid and have a collision
     * shape, with three clear blocks above it.
     */
    private static boolean canStandHere(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }

        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        boolean solidFloor = !belowState.isAir()
                && !belowState.liquid()
                && !belowState.getCollisionShape(level, below).isEmpty();
        if (!solidFloor) {
            return false;
        }

        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getBlockState(pos.above(2)).getCollisionShape(level, pos.above(2)).isEmpty();
    }
}
