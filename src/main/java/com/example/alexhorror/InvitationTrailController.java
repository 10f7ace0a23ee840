/*
 * Runs a per-player invitation event that leads one target through three far-off overworld points,
 * kept across restarts in a SavedData object stored in the overworld's data storage. startTrail
 * picks the three points, gives the target a marked book with the first coordinate and stores a
 * Trail keyed by the target's UUID, and the server tick handler then advances every trail once per
 * 20 ticks. Near each point a sign naming the next point appears, and at the last point a shaft is
 * opened down to the world floor and its rim decorated. When the target stands near the open
 * shaft, nearby players are pushed through InvisiblePushController and a crouching AlexEntity is
 * spawned where the target stood; the trail then ends on a dimension change, a timeout or
 * inactivity, leaving a cooldown. Without the deep-void level, pushed players who drop near the
 * bottom of the overworld are moved to a platform in the level the code calls the End.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.SignTextWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InvitationTrailController {
    /**
     * SAVE_DATA_NAME names the saved-data entry; BOOK_TAG is the compound key written into each
     * invitation book, and both finding and removing books depend on it.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_invitation_trail";
    private static final String BOOK_TAG = "alexhorror_invitation_trail";
    private static final String BOOK_ROUTE_ID = "route_id";
    private static final String BOOK_TITLE = "Why don't we meet?";
    private static final String BOOK_AUTHOR = "Alex";

    /**
     * Server ticks between trail updates; with 20, onServerTick does its work on every twentieth
     * END phase.
     */
    private static final int TICK_INTERVAL = 20;
    /**
     * Horizontal distance in blocks at which the current route point is revealed; it is compared
     * squared, so 30 becomes 900.
     */
    private static final int REVEAL_RADIUS = 30;
    /**
     * Arrival box: within 4 blocks horizontally (16 when squared) and 3 blocks vertically of the
     * route point.
     */
    private static final int ARRIVAL_HORIZONTAL_RADIUS = 4;
    private static final int ARRIVAL_VERTICAL_RADIUS = 3;
    /**
     * Players within this horizontal radius of the hole center are candidates for the push, and
     * the target must be inside it for tickTrail to fire the push.
     */
    private static final int GROUP_PUSH_RADIUS = 10;
    /**
     * Hole footprint offsets: x runs from -5 to +4 and z from -2 to +2 around the center, giving
     * the 10 by 5 opening that revealHole logs.
     */
    private static final int HOLE_HALF_X_NEGATIVE = 5;
    private static final int HOLE_HALF_X_POSITIVE = 4;
    private static final int HOLE_HALF_Z = 2;
    /**
     * Extra ring around the footprint, used for rim decoration and added to the chunk-loading
     * radius.
     */
    private static final int HOLE_DECORATION_MARGIN = 1;
    /**
     * 24,000 * 5 = 120,000 ticks without progress before a trail expires.
     */
    private static final int EXPIRY_TICKS = 24_000 * 5;
    /**
     * Cooldown set by setCooldown when a trail ends: 216,000 ticks from that moment.
     */
    private static final int LOCAL_COOLDOWN_TICKS = 24_000 * 9;
    /**
     * canTrigger refuses until game time reaches 72,000 ticks.
     */
    private static final int MIN_WORLD_AGE_TICKS = 24_000 * 3;
    /**
     * 30 * 20 = 600 ticks after the push before a pushed trail completes on timeout.
     */
    private static final int PUSH_COMPLETION_TIMEOUT_TICKS = 30 * 20;
    /**
     * Route points within 96 blocks horizontally of any stored sleep location are rejected.
     */
    private static final int BASE_AVOID_RADIUS = 96;
    /**
     * Per-leg distance bounds indexed by leg; leg i draws a length from LEG_MIN[i] to LEG_MAX[i]
     * inclusive, so legs grow from 220–300 to 420–560 blocks.
     */
    private static final int[] LEG_MIN = { 220, 300, 420 };
    private static final int[] LEG_MAX = { 300, 420, 560 };
    /**
     * Key of an optional level; hasDeepVoid only checks whether the server has a level for it, and
     * that answer switches between the deep-void path and the End fallback.
     */
    private static final ResourceKey<Level> DEEP_VOID_DIM = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("the_deep_void", "deep_void")
    );

    /**
     * Throttle counter for onServerTick; it is static and not saved, so it starts again at zero
     * with the class.
     */
    private static int tickCounter = 0;

    private InvitationTrailController() {
    }

    /**
     * Only every TICK_INTERVAL-th END-phase call does work: calls 1 to 19 return early, call 20
     * resets the counter to 0 and ticks all trails.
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

        tickCounter++;
        if (tickCounter < TICK_INTERVAL) {
            return;
        }
        tickCounter = 0;

        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            return;
        }

        // getState is handed the overworld here so this handler shares one State instance with the
        // other entry points.
        State state = getState(overworld);
        long now = overworld.m_46467_();
        boolean dirty = false;

        // Iterates over an array copy because tickTrail may remove the trail from state.trails,
        // which would break iteration over the live map.
        for (Trail trail : state.trails.values().toArray(Trail[]::new)) {
            dirty |= tickTrail(server, overworld, state, trail, now);
        }

        // The saved data is marked for writing only when some trail actually changed.
        if (dirty) {
            state.m_77762_();
        }
    }

    /**
     * On login, strips leftover marked books of any route when the player has no active trail, for
     * example after their trail expired while they were offline.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }

        State state = getState(player.m_20194_().m_129783_());
        if (!state.trails.containsKey(player.m_20148_())) {
            removeTaggedBooks(player);
        }
    }

    /**
     * Acts only in fallback mode (no deep-void level) and only for a player in the overworld: for
     * each pushed trail listing this player, it moves them to the End platform once they are
     * within 8 blocks of the level's minimum height.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (!(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)
                || player.m_20194_() == null
                || hasDeepVoid(player.m_20194_())) {
            return;
        }

        State state = getState(player.m_20194_().m_129783_());
        UUID playerId = player.m_20148_();
        boolean dirty = false;
        for (Trail trail : state.trails.values()) {
            if (!trail.pushed || !trail.endFallbackPlayerIds.contains(playerId)) {
                continue;
            }
            // The height test runs first, so teleportToEndFallback is only tried near the bottom;
            // a failed teleport keeps the id and the next tick tries again.
            if (player.m_20186_() > level.m_141937_() + 8.0 || !teleportToEndFallback(player.m_20194_(), player)) {
                continue;
            }
            // Removing the id stops repeat teleports, and refreshing lastProgressTick holds off
            // expiry.
            trail.endFallbackPlayerIds.remove(playerId);
            trail.lastProgressTick = level.m_46467_();
            dirty = true;
        }
        if (dirty) {
            state.m_77762_();
        }
    }

    /**
     * Gate for a natural start: false for a null player or server, outside the overworld, when any
     * of the three player-state checks or isSurfacePlayer fails, before game time 72,000, while a
     * trail is active or a cooldown runs, with no empty stack in f_35974_, or while another menu
     * is open.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!level.m_46472_().equals(Level.f_46428_)
                || player.m_7500_()
                || player.m_5833_()
                || !player.m_6084_()
                || !isSurfacePlayer(player)
                || level.m_46467_() < MIN_WORLD_AGE_TICKS) {
            return false;
        }

        State state = getState(player.m_20194_().m_129783_());
        if (state.trails.containsKey(player.m_20148_())) {
            return false;
        }

        // A cooldown entry stays in the map after it lapses; it only blocks while game time is
        // below the stored tick.
        Long cooldownUntil = state.cooldowns.get(player.m_20148_());
        if (cooldownUntil != null && level.m_46467_() < cooldownUntil) {
            return false;
        }

        return hasFreeInventorySlot(player) && !isManagingInventory(player);
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        return startTrail(player, false);
    }

    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        return startTrail(player, true);
    }

    /**
     * Shared by forceTrigger and forceTriggerDebug and returns a failure code at the first failed
     * check. The debug flag skips canTrigger but not the overworld, player-state and active-trail
     * checks.
     */
    private static ControllerResult startTrail(ServerPlayer player, boolean debugBypassNaturalGates) {
        if (player == null || player.m_20194_() == null) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }
        if (!debugBypassNaturalGates && !canTrigger(player)) {
            return ControllerResult.failure("CONDITIONS_NOT_MET");
        }
        if (player.m_5833_() || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }

        ServerLevel level = player.m_284548_();
        State state = getState(level);
        if (state.trails.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }

        // The route is built before the book is given, and the trail is stored only after both
        // succeed, so ROUTE_FAILED or BOOK_FAILED leaves no trail and sets no cooldown.
        Trail trail = createTrail(player, level);
        if (trail == null) {
            return ControllerResult.failure("ROUTE_FAILED");
        }
        if (!giveInvitationBook(player, trail)) {
            return ControllerResult.failure("BOOK_FAILED");
        }

        state.trails.put(player.m_20148_(), trail);
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[InvitationTrail] started target={} route={} -> {} -> {}",
                player.m_36316_().getName(), formatPos(trail.route[0]), formatPos(trail.route[1]), formatPos(trail.route[2]));
        return ControllerResult.success();
    }

    /**
     * Forces the reveal for whatever index the trail is at; force=true marks the step done even
     * when the sign or hole could not be placed. REVEAL_FAILED means the current index had nothing
     * left to reveal.
     */
    public static ControllerResult forceRevealCurrent(ServerPlayer player) {
        Trail trail = getTrail(player);
        if (trail == null) {
            return ControllerResult.failure("NO_ACTIVE_TRAIL");
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }

        boolean changed = revealCurrent(player.m_284548_(), trail, player.m_284548_().m_46467_(), true);
        if (!changed) {
            return ControllerResult.failure("REVEAL_FAILED");
        }
        getState(player.m_284548_()).m_77762_();
        return ControllerResult.success();
    }

    /**
     * Jumps straight to the last index, opens the hole if needed and fires the push with this
     * player as target, skipping the walk and the distance test tickTrail applies first;
     * triggerPush still filters players by its own checks.
     */
    public static ControllerResult forceFinalPayoff(ServerPlayer player) {
        Trail trail = getTrail(player);
        if (trail == null) {
            return ControllerResult.failure("NO_ACTIVE_TRAIL");
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }

        trail.currentIndex = 2;
        if (!trail.holeRevealed && !revealHole(player.m_284548_(), trail, player)) {
            return ControllerResult.failure("HOLE_REVEAL_FAILED");
        }
        // Setting holeRevealed here keeps later ticks from opening the shaft again.
        trail.holeRevealed = true;
        triggerPush(player.m_284548_(), trail, player);
        getState(player.m_284548_()).m_77762_();
        return ControllerResult.success();
    }

    /**
     * Ends the player's trail on demand: removes every marked book, starts the cooldown from now
     * and removes the tracked Alex if there is one.
     */
    public static ControllerResult expire(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(player.m_20194_().m_129783_());
        Trail trail = state.trails.remove(player.m_20148_());
        if (trail == null) {
            return ControllerResult.failure("NO_ACTIVE_TRAIL");
        }
        removeTaggedBooks(player);
        setCooldown(state, player.m_20148_(), player.m_20194_().m_129783_().m_46467_());
        discardAlex(player.m_20194_(), trail);
        state.m_77762_();
        return ControllerResult.success();
    }

    /**
     * Text summary: the remaining cooldown, clamped at zero, when no trail exists, otherwise the
     * phase, reveal flags and route.
     */
    public static String status(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return "no player";
        }
        State state = getState(player.m_20194_().m_129783_());
        Trail trail = state.trails.get(player.m_20148_());
        if (trail == null) {
            Long cooldownUntil = state.cooldowns.get(player.m_20148_());
            if (cooldownUntil != null) {
                long remaining = Math.max(0L, cooldownUntil - player.m_20194_().m_129783_().m_46467_());
                return "no active trail cooldownTicks=" + remaining;
            }
            return "no active trail";
        }
        return "phase=" + trail.currentIndex
                + " sign1=" + trail.sign1Revealed
                + " sign2=" + trail.sign2Revealed
                + " hole=" + trail.holeRevealed
                + " pushed=" + trail.pushed
                + " route=" + formatPos(trail.route[0]) + " -> " + formatPos(trail.route[1]) + " -> " + formatPos(trail.route[2]);
    }

    @Nullable
    private static Trail getTrail(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return null;
        }
        return getState(player.m_20194_().m_129783_()).trails.get(player.m_20148_());
    }

    /**
     * Advances one trail and returns true when saved state changed. Expiry is checked before the
     * online check so trails of offline targets still time out; a pushed trail only waits for
     * completion; otherwise the target must be in the overworld to get a missing book, a reveal,
     * an advance or the push.
     */
    private static boolean tickTrail(MinecraftServer server, ServerLevel overworld, State state, Trail trail, long now) {
        ServerPlayer target = server.m_6846_().m_11259_(trail.targetId);
        // Example: lastProgressTick 10,000 and now 130,000 gives 120,000, which meets EXPIRY_TICKS
        // and ends the trail with a cooldown until 346,000.
        if (now - trail.lastProgressTick >= EXPIRY_TICKS) {
            if (target != null) {
                removeTaggedBooks(target);
            }
            discardAlex(server, trail);
            state.trails.remove(trail.targetId);
            setCooldown(state, trail.targetId, now);
            AlexHorrorMod.LOGGER.info("[InvitationTrail] expired target={}", trail.targetId);
            return true;
        }

        if (target == null) {
            return false;
        }

        if (trail.pushed) {
            if (!hasDeepVoid(server)) {
                // In fallback mode, drops pushed players who are online and already outside the
                // overworld; offline players stay listed so onPlayerTick can still catch them.
                trail.endFallbackPlayerIds.removeIf(playerId -> {
                    ServerPlayer pushedPlayer = server.m_6846_().m_11259_(playerId);
                    return pushedPlayer != null && !pushedPlayer.m_9236_().m_46472_().equals(Level.f_46428_);
                });
            }
            // The target leaving the overworld counts as completion; otherwise the trail ends once
            // more than 600 ticks have passed since the push.
            if (!target.m_9236_().m_46472_().equals(Level.f_46428_)) {
                complete(server, state, trail, now, "dimension_changed");
                return true;
            }
            if (now - trail.pushTick > PUSH_COMPLETION_TIMEOUT_TICKS) {
                complete(server, state, trail, now, "timeout");
                return true;
            }
            return false;
        }

        if (!target.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return false;
        }

        // While still heading for the first point, a lost book is given again when a slot is free;
        // returning right after a successful give skips the reveal for this pass. hasTaggedBook
        // matches only this trail's route id.
        if (trail.currentIndex == 0
                && !hasTaggedBook(target, trail.routeId)
                && !isManagingInventory(target)
                && hasFreeInventorySlot(target)) {
            if (giveInvitationBook(target, trail)) {
                return true;
            }
        }

        boolean changed = false;
        BlockPos current = trail.route[trail.currentIndex];
        // Reveal distance ignores y, unlike the arrival test below.
        if (horizontalDistanceSqr(target.m_20183_(), current) <= REVEAL_RADIUS * REVEAL_RADIUS) {
            changed |= revealCurrent(overworld, trail, now, false);
        }

        // Reaching point 0 or 1 advances the index, so the next sign is revealed on a later pass;
        // at the last point the push needs the hole open, the target within 10 blocks of its
        // center and InvisiblePushController to allow it.
        if (trail.currentIndex < 2 && isAtArrival(target, current)) {
            trail.currentIndex++;
            trail.lastProgressTick = now;
            changed = true;
        } else if (trail.currentIndex == 2 && trail.holeRevealed
                && horizontalDistanceSqr(target.m_20183_(), current) <= GROUP_PUSH_RADIUS * GROUP_PUSH_RADIUS
                && InvisiblePushController.canTrigger(target)) {
            triggerPush(overworld, trail, target);
            changed = true;
        }

        return changed;
    }

    /**
     * Reveals at most one step per call, chosen by currentIndex: a sign at point 0 naming point 1,
     * a sign at point 1 naming point 2, or the hole at point 2. A failed placement returns false
     * unless force is set, in which case the step is still marked done; each reveal refreshes
     * lastProgressTick.
     */
    private static boolean revealCurrent(ServerLevel level, Trail trail, long now, boolean force) {
        if (trail.currentIndex == 0 && !trail.sign1Revealed) {
            boolean placed = placeSign(level, trail.route[0], trail.route[1], "Good job.");
            if (!placed && !force) {
                return false;
            }
            trail.sign1Revealed = true;
            trail.lastProgressTick = now;
            return true;
        }
        if (trail.currentIndex == 1 && !trail.sign2Revealed) {
            boolean placed = placeSign(level, trail.route[1], trail.route[2], "Almost there.");
            if (!placed && !force) {
                return false;
            }
            trail.sign2Revealed = true;
            trail.lastProgressTick = now;
            return true;
        }
        if (trail.currentIndex == 2 && !trail.holeRevealed) {
            // The target may be offline; revealHole accepts null and passes it on to head
            // placement.
            ServerPlayer target = level.m_7654_() != null ? level.m_7654_().m_6846_().m_11259_(trail.targetId) : null;
            boolean revealed = revealHole(level, trail, target);
            if (!revealed && !force) {
                return false;
            }
            trail.holeRevealed = true;
            trail.lastProgressTick = now;
            return true;
        }
        return false;
    }

    /**
     * Sets every loaded position in the 10 by 5 footprint, from the start height down to the
     * level's minimum height, to the default state of f_50016_, then decorates the rim.
     */
    private static boolean revealHole(ServerLevel level, Trail trail, @Nullable ServerPlayer target) {
        BlockPos center = trail.route[2];
        // Loads chunks within 5 + 1 + 1 = 7 blocks of the center so both the shaft and its
        // one-block rim are loaded.
        forceLoadAround(level, center, Math.max(HOLE_HALF_X_NEGATIVE, HOLE_HALF_Z) + 1 + HOLE_DECORATION_MARGIN);
        int minY = level.m_141937_();
        // topY is two above the route point, capped one below the build height; fromY then takes
        // the higher of that and one above the column's heightmap, so columns taller than the
        // route point are handled from their top.
        int topY = Math.min(level.m_151558_() - 1, center.m_123342_() + 2);

        for (int dx = -HOLE_HALF_X_NEGATIVE; dx <= HOLE_HALF_X_POSITIVE; dx++) {
            for (int dz = -HOLE_HALF_Z; dz <= HOLE_HALF_Z; dz++) {
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                int surfaceY = Math.max(minY, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
                int fromY = Math.max(surfaceY + 1, topY);
                for (int y = fromY; y >= minY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Unloaded positions are skipped rather than loaded.
                    if (level.m_46749_(pos)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }

        decorateHoleRim(level, center, target);

        AlexHorrorMod.LOGGER.info("[InvitationTrail] revealed final shaft at {} size={}x{}",
                formatPos(center), HOLE_HALF_X_NEGATIVE + HOLE_HALF_X_POSITIVE + 1, HOLE_HALF_Z * 2 + 1);
        return true;
    }

    /**
     * Runs after the shaft is opened, so rim positions are measured against the new terrain; with
     * no usable rim position nothing is placed.
     */
    private static void decorateHoleRim(ServerLevel level, BlockPos center, @Nullable ServerPlayer target) {
        List<BlockPos> rimPositions = collectHoleRimPositions(level, center);
        if (rimPositions.isEmpty()) {
            return;
        }

        placeRedstoneBlood(level, rimPositions);
        placeTrackedPlayerHeads(level, center, rimPositions, target);
    }

    /**
     * Scans dx -6 to 5 and dz -3 to 3, the 12 * 7 - 10 * 5 = 34 cells around the footprint, and
     * keeps the heightmap position of each that passes isDecorationSurface, stored as an immutable
     * copy.
     */
    private static List<BlockPos> collectHoleRimPositions(ServerLevel level, BlockPos center) {
        List<BlockPos> positions = new ArrayList<>();
        int minDx = -HOLE_HALF_X_NEGATIVE - HOLE_DECORATION_MARGIN;
        int maxDx = HOLE_HALF_X_POSITIVE + HOLE_DECORATION_MARGIN;
        int minDz = -HOLE_HALF_Z - HOLE_DECORATION_MARGIN;
        int maxDz = HOLE_HALF_Z + HOLE_DECORATION_MARGIN;

        for (int dx = minDx; dx <= maxDx; dx++) {
            for (int dz = minDz; dz <= maxDz; dz++) {
                // touchesHole keeps only cells with a hole cell among their eight neighbours; with
                // a margin of one that is every cell of the ring.
                if (isInsideHole(dx, dz) || !touchesHole(dx, dz)) {
                    continue;
                }
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                if (isDecorationSurface(level, pos)) {
                    positions.add(pos.m_7949_());
                }
            }
        }

        return positions;
    }

    /**
     * Same asymmetric bounds as the shaft loop: -5..4 on x and -2..2 on z.
     */
    private static boolean isInsideHole(int dx, int dz) {
        return dx >= -HOLE_HALF_X_NEGATIVE
                && dx <= HOLE_HALF_X_POSITIVE
                && Math.abs(dz) <= HOLE_HALF_Z;
    }

    /**
     * Checks the eight neighbours; e.g. (-6, -3) touches through (-5, -2), while (-7, 0) touches
     * nothing.
     */
    private static boolean touchesHole(int dx, int dz) {
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if ((ox != 0 || oz != 0) && isInsideHole(dx + ox, dz + oz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both this block and the one below must be loaded; the block here must pass m_60795_ or
     * m_247087_, and the block below must fail m_60795_ and pass the other two state checks.
     */
    private static boolean isDecorationSurface(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7495_())) {
            return false;
        }
        BlockState here = level.m_8055_(pos);
        BlockState below = level.m_8055_(pos.m_7495_());
        return (here.m_60795_() || here.m_247087_())
                && !below.m_60795_()
                && below.m_60804_(level, pos.m_7495_())
                && below.m_60819_().m_76178_();
    }

    /**
     * Re-tests each position with the same pair of checks and places the default state of f_50088_
     * only where they still pass.
     */
    private static void placeRedstoneBlood(ServerLevel level, List<BlockPos> rimPositions) {
        for (BlockPos pos : rimPositions) {
            BlockState here = level.m_8055_(pos);
            if (!here.m_60795_() && !here.m_247087_()) {
                continue;
            }
            level.m_7731_(pos, Blocks.f_50088_.m_49966_(), 3);
        }
    }

    /**
     * Asks PlayerHeadPlacement which players get heads (passing the possibly null target) and
     * places one head per player on distinct rim positions, stopping once positions run out so
     * later players get none.
     */
    private static void placeTrackedPlayerHeads(
            ServerLevel level,
            BlockPos center,
            List<BlockPos> rimPositions,
            @Nullable ServerPlayer target
    ) {
        List<PlayerDataStorage.PlayerData> players = PlayerHeadPlacement.playersForHeads(level, target);
        if (players.isEmpty()) {
            return;
        }

        // Seeding with game time XOR the packed center means the same tick and center reproduce
        // the same layout and rotations.
        Random random = new Random(level.m_46467_() ^ center.m_121878_());
        List<BlockPos> candidates = new ArrayList<>(rimPositions);
        Set<BlockPos> used = new HashSet<>();
        for (PlayerDataStorage.PlayerData player : players) {
            BlockPos pos = takeHeadPosition(candidates, used, random);
            if (pos == null) {
                return;
            }
            placePlayerHead(level, pos, player, random);
        }
    }

    /**
     * Each attempt removes a random entry, so no candidate is offered twice, and the used set also
     * rejects equal positions; returns null when the loop ends without a pick.
     */
    @Nullable
    private static BlockPos takeHeadPosition(List<BlockPos> candidates, Set<BlockPos> used, Random random) {
        for (int attempt = 0; attempt < candidates.size(); attempt++) {
            BlockPos pos = candidates.remove(random.nextInt(candidates.size()));
            if (used.add(pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * The rotation handed on is drawn from 0 to 15.
     */
    private static void placePlayerHead(ServerLevel level, BlockPos pos, PlayerDataStorage.PlayerData player, Random random) {
        PlayerHeadPlacement.placePlayerHead(level, pos, player, random.nextInt(16));
    }

    /**
     * Pushes each player in the level who passes the three state checks, is within 10 blocks
     * horizontally of the hole center and is allowed by InvisiblePushController, counting
     * successes. The trail is marked pushed even when nobody was pushed, which starts the 600-tick
     * completion timer.
     */
    private static void triggerPush(ServerLevel level, Trail trail, ServerPlayer target) {
        int pushed = 0;
        boolean targetPushed = false;
        BlockPos center = trail.route[2];
        // Captured before any push, because the push may move the target; Alex is later placed at
        // this spot.
        Vec3 targetEdgePosition = target.m_20182_();
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_7500_()
                    && !player.m_5833_()
                    && player.m_6084_()
                    && horizontalDistanceSqr(player.m_20183_(), center) <= GROUP_PUSH_RADIUS * GROUP_PUSH_RADIUS
                    && InvisiblePushController.canTrigger(player)) {
                ControllerResult result = InvisiblePushController.forceTrigger(player);
                if (result.success) {
                    pushed++;
                    if (player.m_20148_().equals(target.m_20148_())) {
                        targetPushed = true;
                    }
                    // Players are recorded for the End fallback only when the deep-void level is
                    // absent.
                    if (!hasDeepVoid(level.m_7654_())) {
                        trail.endFallbackPlayerIds.add(player.m_20148_());
                    }
                }
            }
        }

        // Alex appears only when the target itself was pushed.
        if (targetPushed) {
            spawnCrouchingAlexAtEdge(level, trail, target, targetEdgePosition);
        }

        trail.pushed = true;
        trail.pushTick = level.m_46467_();
        trail.lastProgressTick = level.m_46467_();
        AlexHorrorMod.LOGGER.info("[InvitationTrail] push fired target={} pushed={}", target.m_36316_().getName(), pushed);
    }

    /**
     * Replaces any Alex this trail tracks with a new one at the captured position, or at a
     * standable block within two blocks on the same y; it gives up silently if the block is
     * unloaded, no fallback exists or creation returns null.
     */
    private static void spawnCrouchingAlexAtEdge(ServerLevel level, Trail trail, ServerPlayer target, Vec3 edgePosition) {
        discardAlex(level.m_7654_(), trail);

        Vec3 spawnPosition = edgePosition;
        BlockPos spawnBlock = BlockPos.m_274446_(spawnPosition);
        if (!level.m_46749_(spawnBlock)) {
            return;
        }
        if (!SpawnValidation.isStandableSpawnPos(level, spawnBlock)) {
            BlockPos fallback = findNearbyStandable(level, spawnBlock);
            if (fallback == null) {
                return;
            }
            // Fallback blocks are centered by adding 0.5 on x and z.
            spawnPosition = new Vec3(fallback.m_123341_() + 0.5, fallback.m_123342_(), fallback.m_123343_() + 0.5);
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return;
        }

        alex.m_7678_(spawnPosition.f_82479_, spawnPosition.f_82480_, spawnPosition.f_82481_, 0.0F, 0.0F);
        // Alex is turned toward a point 8 blocks below the target's m_146892_ position, then given
        // the target as forced gaze target, three flags and the crouching pose before being added
        // to the level.
        faceAlexAt(alex, target.m_146892_().m_82520_(0.0, -8.0, 0.0));
        alex.setForcedGazeTarget(target);
        alex.m_20225_(true);
        alex.m_21557_(true);
        alex.m_20260_(true);
        alex.m_20124_(Pose.CROUCHING);
        // Persistent tags on the entity: one named for suppressing the laugh and one marking it as
        // this controller's Alex.
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.getPersistentData().m_128379_("invitation_trail_alex", true);
        level.m_7967_(alex);
        // Storing the UUID lets discardAlex find and remove this entity later in any level.
        trail.alexId = alex.m_20148_();
    }

    /**
     * Scans squares of radius 0, 1 and 2 at the same height and returns the first standable block
     * in scan order; inner cells are checked again on each larger ring.
     */
    @Nullable
    private static BlockPos findNearbyStandable(ServerLevel level, BlockPos preferred) {
        for (int radius = 0; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = preferred.m_7918_(dx, 0, dz);
                    if (SpawnValidation.isStandableSpawnPos(level, pos)) {
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shared end of a pushed trail: removes Alex and the trail and starts the cooldown; unlike
     * expiry and expire it leaves books in place.
     */
    private static void complete(MinecraftServer server, State state, Trail trail, long now, String reason) {
        discardAlex(server, trail);
        state.trails.remove(trail.targetId);
        setCooldown(state, trail.targetId, now);
        AlexHorrorMod.LOGGER.info("[InvitationTrail] completed target={} reason={}", trail.targetId, reason);
    }

    /**
     * Overwrites any earlier cooldown; e.g. now 50,000 stores 266,000.
     */
    private static void setCooldown(State state, UUID playerId, long now) {
        state.cooldowns.put(playerId, now + LOCAL_COOLDOWN_TICKS);
    }

    /**
     * Places a standing sign at or near pos, turned toward next, and returns false only when no
     * valid spot exists within three blocks.
     */
    private static boolean placeSign(ServerLevel level, BlockPos pos, BlockPos next, String firstLine) {
        forceLoadAround(level, pos, 1);

        BlockPos signPos = findSignPos(level, pos);
        if (signPos == null) {
            return false;
        }

        // The sign faces along the dominant axis toward the next point. The rotation rounds the
        // facing's angle to the nearest of 16 steps and masks it into 0..15: an angle of 90 gives
        // (int)(4 + 0.5) = 4, and 360 would give 16 & 15 = 0.
        Direction facing = directionToward(signPos, next);
        // Standing signs use 16 rotation steps of 22.5 degrees.
        int rotation = (int) (facing.m_122435_() / 22.5F + 0.5F) & 15;
        BlockState signState = invitationSignBlock(level).m_49966_()
                .m_61124_(StandingSignBlock.f_56987_, rotation);
        level.m_7731_(signPos, signState, 3);
        // Text is written by a task scheduled for the next server tick; writeSign does nothing if
        // no sign block entity is at the spot by then.
        level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + 1,
                () -> writeSign(level, signPos, signState, firstLine, next)));
        return true;
    }

    /**
     * Looks up an optional sign block by registry id and uses it only if it is a
     * StandingSignBlock; any other result, including the orElse fallback, leads to the cast of
     * f_50095_.
     */
    private static StandingSignBlock invitationSignBlock(ServerLevel level) {
        Registry<Block> blockRegistry = level.m_9598_().m_175515_(Registries.f_256747_);
        Block signBlock = blockRegistry.m_6612_(ResourceLocation.fromNamespaceAndPath("ecologics", "flowering_azalea_sign"))
                .orElse(Blocks.f_50016_);
        if (signBlock instanceof StandingSignBlock standingSign) {
            return standingSign;
        }
        return (StandingSignBlock) Blocks.f_50095_;
    }

    /**
     * Line one holds the message and lines two to four the next point's X, Y and Z, e.g. "X 120".
     */
    private static void writeSign(ServerLevel level, BlockPos pos, BlockState state, String firstLine, BlockPos next) {
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) {
            return;
        }
        SignTextWriter.setLinesAndSync(level, pos, state, sign,
                Component.m_237113_(firstLine),
                Component.m_237113_("X " + next.m_123341_()),
                Component.m_237113_("Y " + next.m_123342_()),
                Component.m_237113_("Z " + next.m_123343_()));
    }

    /**
     * Tries the preferred block, then squares of radius 1 to 3 on the same y, returning the first
     * valid block in dx-then-dz order.
     */
    @Nullable
    private static BlockPos findSignPos(ServerLevel level, BlockPos preferred) {
        if (isValidSignPos(level, preferred)) {
            return preferred;
        }
        for (int radius = 1; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos candidate = preferred.m_7918_(dx, 0, dz);
                    if (isValidSignPos(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same test as isDecorationSurface: both blocks loaded, the block here passes m_60795_ or
     * m_247087_, and the block below passes the three checks shown.
     */
    private static boolean isValidSignPos(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7495_())) {
            return false;
        }
        BlockState here = level.m_8055_(pos);
        BlockState below = level.m_8055_(pos.m_7495_());
        return (here.m_60795_() || here.m_247087_())
                && !below.m_60795_()
                && below.m_60804_(level, pos.m_7495_())
                && below.m_60819_().m_76178_();
    }

    /**
     * Builds three consecutive legs from the player's position along their yaw. Each leg tries up
     * to 80 random lengths with a drift of -35 to +35 degrees and takes the first candidate
     * findSurfaceTarget accepts that is not near a base; the accepted angle becomes the next
     * heading, so the route bends gradually. A leg with no accepted candidate fails the whole
     * route with null.
     */
    @Nullable
    private static Trail createTrail(ServerPlayer player, ServerLevel level) {
        BlockPos[] route = new BlockPos[3];
        BlockPos cursor = player.m_20183_();
        double angle = Math.toRadians(player.m_146908_());

        for (int i = 0; i < route.length; i++) {
            BlockPos next = null;
            for (int attempt = 0; attempt < 80; attempt++) {
                int distance = LEG_MIN[i] + level.f_46441_.m_188503_(LEG_MAX[i] - LEG_MIN[i] + 1);
                double drift = Math.toRadians((level.f_46441_.m_188500_() * 70.0) - 35.0);
                double candidateAngle = angle + drift;
                // x uses -sin and z uses cos of the angle, so yaw 0 with no drift and length 220
                // moves 0 on x and +220 on z; results are floored to block coordinates.
                int x = cursor.m_123341_() + Mth.m_14107_(-Math.sin(candidateAngle) * distance);
                int z = cursor.m_123343_() + Mth.m_14107_(Math.cos(candidateAngle) * distance);
                BlockPos candidate = findSurfaceTarget(level, x, z);
                if (candidate == null || isNearKnownBase(level, candidate)) {
                    continue;
                }
                next = candidate;
                angle = candidateAngle;
                break;
            }
            if (next == null) {
                return null;
            }
            route[i] = next;
            cursor = next;
        }

        // The fresh route id separates this trail's book from books of other trails.
        return new Trail(player.m_20148_(), UUID.randomUUID(), route, level.m_46467_());
    }

    /**
     * Loads the column's chunk, takes the heightmap position and returns an immutable copy only if
     * it is standable and passes every fluid, block and m_45527_ check on it and the block below;
     * any failure returns null so createTrail retries.
     */
    @Nullable
    private static BlockPos findSurfaceTarget(ServerLevel level, int x, int z) {
        forceLoadColumn(level, x, z);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        if (!SpawnValidation.isStandableSpawnPos(level, pos)) {
            return null;
        }
        if (level.m_6425_(pos).m_76170_() || level.m_6425_(pos.m_7495_()).m_76170_()) {
            return null;
        }
        if (level.m_8055_(pos).m_60819_().m_76170_() || level.m_8055_(pos.m_7495_()).m_60819_().m_76170_()) {
            return null;
        }
        if (level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_49991_) || level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_49990_)) {
            return null;
        }
        if (!level.m_45527_(pos)) {
            return null;
        }
        return pos.m_7949_();
    }

    /**
     * True when pos is within 96 blocks horizontally of any sleep location in PlayerDataStorage;
     * e.g. 70 east and 70 south is 9,800 squared, above 9,216, so not near. Any exception counts
     * as not near, so route building goes on.
     */
    private static boolean isNearKnownBase(ServerLevel level, BlockPos pos) {
        try {
            for (PlayerDataStorage.PlayerData data : PlayerDataStorage.get(level).getAllPlayers()) {
                for (BlockPos sleep : data.sleepLocations) {
                    if (horizontalDistanceSqr(pos, sleep) <= BASE_AVOID_RADIUS * BASE_AVOID_RADIUS) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Refuses when another menu is open or no slot in f_35974_ is empty, then builds the book and
     * returns whether the inventory accepted it.
     */
    private static boolean giveInvitationBook(ServerPlayer player, Trail trail) {
        if (isManagingInventory(player) || !hasFreeInventorySlot(player)) {
            return false;
        }

        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("title", BOOK_TITLE);
        tag.m_128359_("author", BOOK_AUTHOR);
        tag.m_128379_("resolved", true);
        // The marker compound under BOOK_TAG carries the route id; isAnyTaggedBook only looks for
        // the compound, while isTaggedBook also compares the id.
        CompoundTag marker = new CompoundTag();
        marker.m_128362_(BOOK_ROUTE_ID, trail.routeId);
        tag.m_128365_(BOOK_TAG, marker);

        // A single page greets the player by profile name and gives the first route point as "x y
        // z".
        ListTag pages = new ListTag();
        String text = "Why don't we meet, " + player.m_36316_().getName() + "?\n\n"
                + formatCoordinate(trail.route[0]);
        // The page is stored as serialized text of a literal component.
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(text))));
        tag.m_128365_("pages", pages);

        return player.m_150109_().m_36054_(book);
    }

    /**
     * Searches every slot the inventory reports, not just f_35974_, for a book of this route.
     */
    private static boolean hasTaggedBook(ServerPlayer player, UUID routeId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isTaggedBook(stack, routeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every book carrying the marker, whatever its route id, and marks the inventory
     * changed once if anything was removed.
     */
    private static void removeTaggedBooks(ServerPlayer player) {
        boolean changed = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isAnyTaggedBook(stack)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                changed = true;
            }
        }
        if (changed) {
            player.m_150109_().m_6596_();
        }
    }

    private static boolean isTaggedBook(ItemStack stack, UUID routeId) {
        if (!isAnyTaggedBook(stack)) {
            return false;
        }
        CompoundTag marker = stack.m_41783_().m_128469_(BOOK_TAG);
        return marker.m_128403_(BOOK_ROUTE_ID) && marker.m_128342_(BOOK_ROUTE_ID).equals(routeId);
    }

    /**
     * Handles a null stack; otherwise requires the book item, a tag, and the BOOK_TAG entry.
     */
    private static boolean isAnyTaggedBook(ItemStack stack) {
        return stack != null
                && stack.m_150930_(Items.f_42615_)
                && stack.m_41782_()
                && stack.m_41783_().m_128425_(BOOK_TAG, 10);
    }

    /**
     * Only the list f_35974_ is checked for an empty stack.
     */
    private static boolean hasFreeInventorySlot(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            if (player.m_150109_().f_35974_.get(i).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the player's two menu references differ.
     */
    private static boolean isManagingInventory(ServerPlayer player) {
        return player.f_36096_ != player.f_36095_;
    }

    private static boolean hasDeepVoid(MinecraftServer server) {
        return server.m_129880_(DEEP_VOID_DIM) != null;
    }

    /**
     * Builds the platform, zeroes motion and f_19789_, then moves the player to one block above
     * the platform center keeping their rotation; returns false and logs a warning when the server
     * has no such level.
     */
    private static boolean teleportToEndFallback(MinecraftServer server, ServerPlayer player) {
        ServerLevel end = server.m_129880_(Level.f_46430_);
        if (end == null) {
            AlexHorrorMod.LOGGER.warn("[InvitationTrail] End fallback failed for player={} reason=NO_END_DIMENSION",
                    player.m_36316_().getName());
            return false;
        }

        // Fixed platform center at 100, 50, 0; the player lands at 100.5, 51, 0.5.
        BlockPos platformCenter = new BlockPos(100, 50, 0);
        prepareEndFallbackPlatform(end, platformCenter);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_8999_(end,
                platformCenter.m_123341_() + 0.5,
                platformCenter.m_123342_() + 1.0,
                platformCenter.m_123343_() + 0.5,
                player.m_146908_(),
                player.m_146909_());
        AlexHorrorMod.LOGGER.info("[InvitationTrail] End fallback teleported player={} to {}",
                player.m_36316_().getName(), formatPos(platformCenter));
        return true;
    }

    /**
     * Loads chunks within 3 blocks, then over a 5 by 5 square sets f_50080_ at floor level and
     * f_50016_ in the two cells above each floor block.
     */
    private static void prepareEndFallbackPlatform(ServerLevel end, BlockPos center) {
        forceLoadAround(end, center, 3);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos floor = center.m_7918_(dx, 0, dz);
                end.m_7731_(floor, Blocks.f_50080_.m_49966_(), 3);
                end.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                end.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * Surface test for canTrigger: in the overworld, passing m_45527_ at the block position, and
     * failing both environment checks.
     */
    private static boolean isSurfacePlayer(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        return player.m_9236_().m_46472_().equals(Level.f_46428_)
                && player.m_9236_().m_45527_(pos)
                && !player.m_20072_()
                && !player.m_20077_();
    }

    /**
     * Example: a player 3 east, 2 north and 2 higher gives 13 ≤ 16 and 2 ≤ 3, so they have
     * arrived.
     */
    private static boolean isAtArrival(ServerPlayer player, BlockPos target) {
        BlockPos pos = player.m_20183_();
        return horizontalDistanceSqr(pos, target) <= ARRIVAL_HORIZONTAL_RADIUS * ARRIVAL_HORIZONTAL_RADIUS
                && Math.abs(pos.m_123342_() - target.m_123342_()) <= ARRIVAL_VERTICAL_RADIUS;
    }

    /**
     * Long arithmetic keeps the squared distance from overflowing for far-apart coordinates.
     */
    private static long horizontalDistanceSqr(BlockPos a, BlockPos b) {
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Yaw comes from the horizontal offset and pitch from the vertical angle, both turned into
     * degrees by 180/π, and head and body get the same yaw; a target straight along +z gives yaw
     * 0, one straight along -x gives 90.
     */
    private static void faceAlexAt(AlexEntity alex, Vec3 target) {
        Vec3 delta = target.m_82546_(alex.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180 / Math.PI));
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * (180 / Math.PI));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
        alex.m_146926_(pitch);
    }

    /**
     * Picks the axis with the larger offset and sends ties to z, e.g. (3, 3) gives SOUTH and (-5,
     * 2) gives WEST.
     */
    private static Direction directionToward(BlockPos from, BlockPos to) {
        int dx = to.m_123341_() - from.m_123341_();
        int dz = to.m_123343_() - from.m_123343_();
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Looks the tracked UUID up level by level and removes the first match; the id is cleared even
     * when nothing was found, so the trail drops a stale id.
     */
    private static void discardAlex(MinecraftServer server, Trail trail) {
        if (server == null || trail.alexId == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(trail.alexId);
            if (entity != null) {
                entity.m_146870_();
                break;
            }
        }
        trail.alexId = null;
    }

    /**
     * Shifting right by 4 turns block coordinates into chunk coordinates; subtraction binds
     * tighter than the shift, so x 100 with radius 7 covers chunks 93 >> 4 = 5 to 107 >> 4 = 6,
     * and negatives floor, e.g. -1 >> 4 = -1.
     */
    private static void forceLoadAround(ServerLevel level, BlockPos center, int radius) {
        int minX = center.m_123341_() - radius >> 4;
        int maxX = center.m_123341_() + radius >> 4;
        int minZ = center.m_123343_() - radius >> 4;
        int maxZ = center.m_123343_() + radius >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                level.m_6325_(cx, cz);
            }
        }
    }

    /**
     * Single-chunk form for one column.
     */
    private static void forceLoadColumn(ServerLevel level, int x, int z) {
        level.m_6325_(x >> 4, z >> 4);
    }

    /**
     * Space-separated form used on the book page.
     */
    private static String formatCoordinate(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /**
     * Parenthesised form used in logs and status text.
     */
    private static String formatPos(BlockPos pos) {
        return "(" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_() + ")";
    }

    /**
     * Loads or creates the entry under SAVE_DATA_NAME in the given level's data storage; callers
     * hand it the overworld so all handlers share one instance.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    /**
     * Persistent record of active trails keyed by target UUID and cooldown end ticks keyed by
     * player UUID.
     */
    private static final class State extends SavedData {
        private final Map<UUID, Trail> trails = new HashMap<>();
        private final Map<UUID, Long> cooldowns = new HashMap<>();

        /**
         * Rebuilds both maps, skipping trails Trail.load rejects and cooldown entries without a
         * player id; two saved trails for the same target leave the last one read.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            ListTag trailList = tag.m_128437_("trails", 10);
            for (int i = 0; i < trailList.size(); i++) {
                Trail trail = Trail.load(trailList.m_128728_(i));
                if (trail != null) {
                    state.trails.put(trail.targetId, trail);
                }
            }

            ListTag cooldownList = tag.m_128437_("cooldowns", 10);
            for (int i = 0; i < cooldownList.size(); i++) {
                CompoundTag entry = cooldownList.m_128728_(i);
                if (entry.m_128403_("player")) {
                    state.cooldowns.put(entry.m_128342_("player"), entry.m_128454_("until"));
                }
            }
            return state;
        }

        /**
         * Writes both maps as lists of compounds, the inverse of load.
         */
        @Override
        @NotNull
        public CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag trailList = new ListTag();
            for (Trail trail : trails.values()) {
                trailList.add(trail.save());
            }
            tag.m_128365_("trails", trailList);

            ListTag cooldownList = new ListTag();
            for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
                CompoundTag cooldown = new CompoundTag();
                cooldown.m_128362_("player", entry.getKey());
                cooldown.m_128356_("until", entry.getValue());
                cooldownList.add(cooldown);
            }
            tag.m_128365_("cooldowns", cooldownList);
            return tag;
        }
    }

    /**
     * Mutable progress of one target's invitation. route holds exactly three points and
     * currentIndex stays in 0..2 to index it; the reveal flags and pushed are only ever set to
     * true by this class's code.
     */
    private static final class Trail {
        private final UUID targetId;
        private final UUID routeId;
        private final BlockPos[] route;
        private final long startedTick;
        private int currentIndex = 0;
        private boolean sign1Revealed = false;
        private boolean sign2Revealed = false;
        private boolean holeRevealed = false;
        private boolean pushed = false;
        /**
         * Tick of the last start, reveal, advance, push or End teleport; expiry is measured from
         * here.
         */
        private long lastProgressTick;
        /**
         * Game time of the push; the completion timeout counts from here.
         */
        private long pushTick = 0L;
        /**
         * Players pushed while the deep-void level was absent, waiting for the End teleport.
         */
        private final Set<UUID> endFallbackPlayerIds = new HashSet<>();
        @Nullable
        private UUID alexId = null;

        private Trail(UUID targetId, UUID routeId, BlockPos[] route, long now) {
            this.targetId = targetId;
            this.routeId = routeId;
            this.route = route;
            this.startedTick = now;
            this.lastProgressTick = now;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("target", targetId);
            tag.m_128362_("routeId", routeId);
            tag.m_128356_("startedTick", startedTick);
            tag.m_128356_("lastProgressTick", lastProgressTick);
            tag.m_128405_("currentIndex", currentIndex);
            tag.m_128379_("sign1Revealed", sign1Revealed);
            tag.m_128379_("sign2Revealed", sign2Revealed);
            tag.m_128379_("holeRevealed", holeRevealed);
            tag.m_128379_("pushed", pushed);
            tag.m_128356_("pushTick", pushTick);
            if (alexId != null) {
                tag.m_128362_("alexId", alexId);
            }

            ListTag endFallbackList = new ListTag();
            for (UUID playerId : endFallbackPlayerIds) {
                CompoundTag playerTag = new CompoundTag();
                playerTag.m_128362_("player", playerId);
                endFallbackList.add(playerTag);
            }
            tag.m_128365_("endFallbackPlayers", endFallbackList);

            ListTag routeList = new ListTag();
            for (BlockPos pos : route) {
                CompoundTag posTag = new CompoundTag();
                posTag.m_128405_("x", pos.m_123341_());
                posTag.m_128405_("y", pos.m_123342_());
                posTag.m_128405_("z", pos.m_123343_());
                routeList.add(posTag);
            }
            tag.m_128365_("route", routeList);
            return tag;
        }

        /**
         * Returns null when the target or route id is missing or the route list does not hold
         * exactly three entries, so State.load drops such trails.
         */
        @Nullable
        private static Trail load(CompoundTag tag) {
            if (!tag.m_128403_("target") || !tag.m_128403_("routeId")) {
                return null;
            }
            ListTag routeList = tag.m_128437_("route", 10);
            if (routeList.size() != 3) {
                return null;
            }
            BlockPos[] route = new BlockPos[3];
            for (int i = 0; i < route.length; i++) {
                CompoundTag posTag = routeList.m_128728_(i);
                route[i] = new BlockPos(
                        posTag.m_128451_("x"),
                        posTag.m_128451_("y"),
                        posTag.m_128451_("z")
                );
            }

            // The constructor sets lastProgressTick to startedTick; the saved value overwrites it
            // right after.
            Trail trail = new Trail(
                    tag.m_128342_("target"),
                    tag.m_128342_("routeId"),
                    route,
                    tag.m_128454_("startedTick")
            );
            trail.lastProgressTick = tag.m_128454_("lastProgressTick");
            // Clamping keeps a damaged saved index from pointing outside the route array.
            trail.currentIndex = Mth.m_14045_(tag.m_128451_("currentIndex"), 0, 2);
            trail.sign1Revealed = tag.m_128471_("sign1Revealed");
            trail.sign2Revealed = tag.m_128471_("sign2Revealed");
            trail.holeRevealed = tag.m_128471_("holeRevealed");
            trail.pushed = tag.m_128471_("pushed");
            trail.pushTick = tag.m_128454_("pushTick");

            ListTag endFallbackList = tag.m_128437_("endFallbackPlayers", 10);
            for (int i = 0; i < endFallbackList.size(); i++) {
                CompoundTag playerTag = endFallbackList.m_128728_(i);
                if (playerTag.m_128403_("player")) {
                    trail.endFallbackPlayerIds.add(playerTag.m_128342_("player"));
                }
            }

            if (tag.m_128403_("alexId")) {
                trail.alexId = tag.m_128342_("alexId");
            }
            return trail;
        }
    }
}
