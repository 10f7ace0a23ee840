/*
 * Every half hour of game time, rolls a small chance to stage a scare for one randomly chosen
 * overworld player standing outdoors. An Alex entity is placed on a distant surface spot that
 * player can see, holding a spawn egg of a randomly picked horror mob, and that mob is spawned a
 * few blocks from the player. onServerTick handles timing and picks the target, while trigger
 * picks the mob type, looks for Alex's spot ahead of the player and then all around, and spawns
 * both. All position searches share canStandHere, and both Alex searches use a ray-cast visibility
 * test; the only mutable state is the static nextCheck tick.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HorrorSummonController {
    // Check every ~30 minutes
    private static final int CHECK_INTERVAL_TICKS = 20 * 60 * 30;
    /**
     * A roll fails when nextFloat() is above 0.02, so about one check in 50 triggers, roughly once
     * per 25 hours of game time at 30 minutes per check.
     */
    private static final float TRIGGER_CHANCE = 0.02F;

    /**
     * Both the player and Alex's surface spot must be at least this high; anything lower is
     * treated as underground.
     */
    private static final int MIN_ABOVE_GROUND_Y = 62;
    /**
     * Minimum sky light on the 0 to 15 scale, required both where the player stands and where Alex
     * is placed.
     */
    private static final int MIN_SKY_LIGHT = 10;
    // Allowlist from INTENSE HORROR (namespace intensehorror).
    private static final List<ResourceLocation> ALLOWED = List.of(
            new ResourceLocation("intensehorror", "chucky"),
            new ResourceLocation("intensehorror", "clown"),
            new ResourceLocation("intensehorror", "jason_voorhees"),
            new ResourceLocation("intensehorror", "ghostface"),
            new ResourceLocation("intensehorror", "michael_myers"),
            new ResourceLocation("intensehorror", "butcher"),
            new ResourceLocation("intensehorror", "werewolf"),
            new ResourceLocation("intensehorror", "mad_professor"),
            new ResourceLocation("intensehorror", "frankenstein"),
            new ResourceLocation("intensehorror", "creature_from_the_deep"),
            new ResourceLocation("intensehorror", "mummy"),
            new ResourceLocation("intensehorror", "cursed_scarecrow"),
            new ResourceLocation("intensehorror", "cursed_pumpkin"),
            new ResourceLocation("intensehorror", "pumpking"),
            new ResourceLocation("intensehorror", "witch")
    );
    /**
     * Game tick after which the next roll is allowed; starting at 0 makes the first check happen
     * at once. As a static field it is not saved with the world.
     */
    private static int nextCheck = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Tick events fire in two phases, so handling only END keeps this to one check per tick.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        if (server == null) return;
        if (!EventDirector.isAutonomousControllersEnabled()) return;
        ServerLevel level = server.overworld();
        // The overworld's game time serves as the clock for every player, whatever dimension they
        // are in.
        int now = (int) level.getGameTime();
        if (now < nextCheck) return;
        // The next check is scheduled before the roll, so a failed roll or an empty server still
        // waits the full interval; for example, now = 1000 gives nextCheck = 37000.
        nextCheck = now + CHECK_INTERVAL_TICKS;
        if (level.random.nextFloat() > TRIGGER_CHANCE) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        // Get players who are above ground and in valid state
        List<ServerPlayer> validPlayers = players.stream()
                .filter(p -> p.level().dimension().equals(Level.OVERWORLD))
                .filter(p -> !p.isSpectator())
                .filter(p -> !p.isCreative())
                .filter(HorrorSummonController::isPlayerAboveGround)
                .toList();
        if (validPlayers.isEmpty()) return;
        // Each valid player has an equal chance of being chosen; the result of trigger is not used
        // here.
        ServerPlayer target = validPlayers.get(level.random.nextInt(validPlayers.size()));
        trigger(level, target);
    }

    /**
     * Check if player is above ground level and in a valid state for spawning.
     */
    private static boolean isPlayerAboveGround(ServerPlayer player) {
        BlockPos pos = player.blockPosition();
        int y = pos.getY();
        if (y < MIN_ABOVE_GROUND_Y) return false;
        ServerLevel level = player.serverLevel();
        // Unloaded chunks are rejected before any light or sky queries are made on them.
        if (!level.hasChunkAt(pos)) return false;
        int skyLight = level.getBrightness(LightLayer.SKY, pos);
        if (skyLight < MIN_SKY_LIGHT) return false;
        // Check if player is not in a cave (has open sky above within reasonable distance)
        boolean hasOpenSky = false;
        // Scans upward from just above the head and succeeds at the first position that sees the
        // sky. The break below runs after the check at y + 21, so y + 1 through y + 21 are tested,
        // and the scan also stops at build height or at an unloaded chunk.
        for (int checkY = y + 1; checkY < level.getMaxBuildHeight(); checkY++) {
            BlockPos checkPos = new BlockPos(pos.getX(), checkY, pos.getZ());
            if (!level.hasChunkAt(checkPos)) break;
            if (level.canSeeSky(checkPos)) {
                hasOpenSky = true;
                break;
            }
            // If there's a solid block above within 20 blocks, player is likely in a cave
            if (checkY > y + 20) break;
        }
        return hasOpenSky;
    }

    public static ControllerResult trigger(ServerLevel level, ServerPlayer target) {
        Optional<EntityType<?>> chosenType = pickEntityType(level);
        if (chosenType.isEmpty()) return ControllerResult.failure("NO_ENTITY_TYPE");
        // Try to find Alex spot at least 18 blocks away
        BlockPos alexSpot = findDistantSpot(level, target, target.blockPosition(), target.getDirection(), 18, 32);
        if (alexSpot == null) {
            // If no spot from facing direction, try to find any visible spot around player
            alexSpot = findVisibleSpotAroundPlayer(level, target, target.blockPosition(), 20, 35);
        }
        if (alexSpot != null) {
            // Always verify spawn position is valid (for both spawn and existing position)
            if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, alexSpot)) {
                // Invalid position: skip Alex spawn (don't place on leaves or in invalid locations)
                alexSpot = null;
            }
            if (alexSpot != null) {
                AlexEntity alex = ModEntities.ALEX.get().create(level);
                if (alex == null) return ControllerResult.failure("ALEX_SPAWN_FAILED");
                // The +0.5 offsets centre Alex on the block, and it gets a random yaw.
                alex.moveTo(alexSpot.getX() + 0.5, alexSpot.getY(), alexSpot.getZ() + 0.5,
                        level.random.nextFloat() * 360F, 0F);
                SpawnEggItem egg = findSpawnEgg(chosenType.get());
                // If no spawn egg item exists for the chosen type, a zombie spawn egg is held
                // instead.
                alex.setItemSlot(EquipmentSlot.MAINHAND, egg != null ? egg.getDefaultInstance() : Items.ZOMBIE_SPAWN_EGG.getDefaultInstance());
                alex.setForcedGazeTarget(target);
                // Mark the summon laugh as handled for this Alex
                alex.getPersistentData().putBoolean("horror_summon_laugh_played", true);
                level.addFreshEntity(alex);
                // Spawn horror mob near player, but never on top of them
                BlockPos targetPos = findSpawnPosNear(level, target.blockPosition(), 4, 10);
                if (targetPos != null && SpawnValidation.isSpawnPosValidWithHeadroom(level, targetPos)) {
                    Entity ent = chosenType.get().create(level);
                    if (ent != null) {
                        ent.setPos(Vec3.atBottomCenterOf(targetPos));
                        level.addFreshEntity(ent);
                    }
                }
                // Delayed laugh for players near the newly spawned Alex
                level.getServer().execute(() -> {
                    if (alex.isAlive() && !alex.isRemoved()) {
                        for (ServerPlayer nearbyPlayer : level.players()) {
                            if (nearbyPlayer.distanceToSqr(alex) <= 64.0D * 64.0D) {
                                nearbyPlayer.playNotifySound(
                                        ModSounds.ALEX_WATCH_LAUGH.get(),
                                        SoundSource.HOSTILE,
                                        1.2F, 1.0F);
                            }
                        }
                    }
                });
            }
            return ControllerResult.success();
        }
        return ControllerResult.failure("ALEX_SPAWN_POSITION_NOT_FOUND");
    }

    /**
     * Find a visible spot around the player within the given radius range.
     * Tries various directions to find a location the player can actually see.
     */
    private static BlockPos findVisibleSpotAroundPlayer(ServerLevel level, ServerPlayer player, BlockPos playerPos, int minDist, int maxDist) {
        // Try different angles around the player
        for (int dist = maxDist; dist >= minDist; dist--) {
            // Eight directions at 45 degree steps; for example, dist 35 at 45 degrees gives dx =
            // dz = round(24.75) = 25.
            for (int angle = 0; angle < 360; angle += 45) {
                double rad = Math.toRadians(angle);
                int dx = (int) Math.round(Math.cos(rad) * dist);
                int dz = (int) Math.round(Math.sin(rad) * dist);
                BlockPos candidate = new BlockPos(playerPos.getX() + dx, playerPos.getY(), playerPos.getZ() + dz);
                if (!level.hasChunkAt(candidate)) continue;
                // This heightmap ignores leaves, so the spot lands on the ground under trees
                // rather than on the canopy.
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate.getX(), candidate.getZ());
                BlockPos surface = new BlockPos(candidate.getX(), surfaceY, candidate.getZ());
                if (surface.getY() < MIN_ABOVE_GROUND_Y) continue;
                if (!canStandHere(level, surface)) continue;
                // Check if the player can see this spot
                if (!isVisibleToPlayer(level, player, surface)) continue;
                // Check if Alex is not in a cave
                int skyLight = level.getBrightness(LightLayer.SKY, surface);
                if (skyLight < MIN_SKY_LIGHT) continue;
                return surface;
            }
        }
        return null;
    }

    private static SpawnEggItem findSpawnEgg(EntityType<?> type) {
        // The direct type-to-egg lookup is tried first. Otherwise the loop walks the whole item
        // registry and matches eggs by their default type, queried without an item tag.
        SpawnEggItem direct = SpawnEggItem.byId(type);
        if (direct != null) return direct;
        for (Item it : BuiltInRegistries.ITEM) {
            if (it instanceof SpawnEggItem s && s.getType(null) == type) return s;
        }
        return null;
    }

    private static Optional<EntityType<?>> pickEntityType(ServerLevel level) {
        if (ALLOWED.isEmpty()) return Optional.empty();
        List<EntityType<?>> opts = ALLOWED.stream()
                .map(BuiltInRegistries.ENTITY_TYPE::getOptional).flatMap(Optional::stream).toList();
        // If none of the listed types is registered, a zombie is used so a trigger still has a mob
        // to spawn.
        if (opts.isEmpty()) return Optional.of(EntityType.ZOMBIE);
        return Optional.of(opts.get(level.random.nextInt(opts.size())));
    }

    private static BlockPos findSpawnPosNear(ServerLevel level, BlockPos base, int minDist, int maxDist) {
        // Try rings between minDist and maxDist blocks away
        for (int dist = minDist; dist <= maxDist; dist++) {
            for (int dx = -dist; dx <= dist; dx++) {
                for (int dz = -dist; dz <= dist; dz++) {
                    // Keeps only cells on the square's edge; for dist 4 that is 9x9 minus 7x7, or
                    // 32 cells.
                    if (Math.abs(dx) != dist && Math.abs(dz) != dist) continue;
                    BlockPos candidate = base.offset(dx, 0, dz);
                    if (!level.hasChunkAt(candidate)) continue;
                    // A cell is taken at the base Y, or one block up to allow a single step of
                    // rising ground.
                    if (canStandHere(level, candidate)) return candidate;
                    if (canStandHere(level, candidate.above())) return candidate.above();
                }
            }
        }
        // Fallback: search the surface in rings up to 8 blocks further out
        for (int dist = maxDist; dist <= maxDist + 8; dist++) {
            for (int dx = -dist; dx <= dist; dx++) {
                for (int dz = -dist; dz <= dist; dz++) {
                    if (Math.abs(dx) != dist && Math.abs(dz) != dist) continue;
                    BlockPos candidate = new BlockPos(base.getX() + dx, base.getY(), base.getZ() + dz);
                    if (!level.hasChunkAt(candidate)) continue;
                    int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX() + dx, base.getZ() + dz);
                    BlockPos surface = new BlockPos(base.getX() + dx, surfaceY, base.getZ() + dz);
                    if (canStandHere(level, surface)) return surface;
                }
            }
        }
        return null;
    }

    private static BlockPos findDistantSpot(ServerLevel level, ServerPlayer viewing, BlockPos base,
                                            Direction facing,
                                            int minForward, int maxForward) {
        for (int forward = maxForward; forward >= minForward; forward--) {
            // getDirection is one of the four horizontal directions, so the candidates run along a
            // single axis.
            BlockPos candidate = base.relative(facing, forward);
            if (!level.hasChunkAt(candidate)) continue;
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate.getX(), candidate.getZ());
            BlockPos surface = new BlockPos(candidate.getX(), surfaceY, candidate.getZ());
            // Unlike findSpawnPosNear, this rejects surfaces below the above-ground Y and those
            // the player cannot see.
            if (surface.getY() < MIN_ABOVE_GROUND_Y) continue;
            if (!canStandHere(level, surface)) continue;
            // Check if Alex will be visible to the player
            if (!isVisibleToPlayer(level, viewing, surface)) continue;
            // Check if Alex is not in a cave
            int skyLight = level.getBrightness(LightLayer.SKY, surface);
            if (skyLight < MIN_SKY_LIGHT) continue;
            return surface;
        }
        return null;
    }

    private static boolean isVisibleToPlayer(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.getEyePosition();
        // Three sample heights are used: near the feet, mid-body and head. The spot counts as
        // visible if any of them can be seen from the eye.
        Vec3 feet = Vec3.atBottomCenterOf(pos).add(0, 0.25, 0);
        Vec3 center = Vec3.atBottomCenterOf(pos).add(0, 1.0, 0);
        Vec3 top = Vec3.atBottomCenterOf(pos).add(0, 1.65, 0);
        return hasLineOfSight(level, eye, feet, player) ||
                hasLineOfSight(level, eye, center, player) ||
                hasLineOfSight(level, eye, top, player);
    }

    private static boolean hasLineOfSight(ServerLevel level, Vec3 from,
                                          Vec3 to, ServerPlayer player) {
        // Uses visual block shapes and ignores fluids, so water between the eye and the spot does
        // not block the view.
        ClipContext ctx = new ClipContext(
                from, to,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                player);
        HitResult rr = level.clip(ctx);
        // A MISS means the ray reached the target without hitting a block.
        return rr.getType() == HitResult.Type.MISS;
    }

    private static boolean canStandHere(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        // The block below must be non-air, not replaceable (which rules out grass or snow layers)
        // and have a collision shape.
        boolean solid = !belowState.isAir() && !belowState.canBeReplaced() &&
                !belowState.getCollisionShape(level, below).isEmpty();
        if (!solid) return false;
        // Requires two blocks of room, at the position and the one above, each either empty or
        // replaceable.
        boolean air = (level.isEmptyBlock(pos) || level.getBlockState(pos).canBeReplaced()) &&
                (level.isEmptyBlock(pos.above()) || level.getBlockState(pos.above()).canBeReplaced());
        return air;
    }
}
