/*
 * Keeps nearby vanilla animals, villagers and neutral mobs frozen and turned toward a player for a
 * random number of ticks. A trigger checks the player, optionally checks for night, picks the
 * closest eligible entities and stores each UUID in ACTIVE, grouped by dimension, with one shared
 * expiry tick. On each server tick, onServerTick walks every dimension's map. It drops entries
 * that expired, vanished, became ineligible, were hurt or have no valid player nearby, and
 * re-applies the stare to the rest. canTrigger runs the same checks as a trigger without storing
 * anything.
 */
package com.example.alexhorror;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration on the Forge bus is what makes onServerTick run; without it stored entries would
 * never be applied or pruned.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TheyAreWatchingController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TheyAreWatchingController.class);
    /**
     * Gates only the per-tick summary; trigger and failure logs are written regardless.
     */
    private static final boolean VERBOSE_LOGGING = true;

    /**
     * Inclusive tick ranges; tier 2 picks 400 to 600, tier 3 picks 500 to 700.
     */
    private static final int TIER2_MIN_DURATION_TICKS = 400;
    private static final int TIER2_MAX_DURATION_TICKS = 600;
    private static final int TIER3_MIN_DURATION_TICKS = 500;
    private static final int TIER3_MAX_DURATION_TICKS = 700;

    private static final double TIER2_RADIUS = 64.0D;
    private static final double TIER3_RADIUS = 96.0D;
    /**
     * Caps are applied after sorting by distance, so the closest entities are the ones kept.
     */
    private static final int TIER2_MAX_AFFECTED = 80;
    private static final int TIER3_MAX_AFFECTED = 140;
    /**
     * Larger than either trigger radius, so an affected mob keeps watching a player who walks up
     * to 128 blocks away before it is released.
     */
    private static final double RETARGET_PLAYER_RADIUS = 128.0D;

    /**
     * A second trigger overwrites an entity's entry, so its expiry becomes the new value even if
     * that is earlier.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, WatchState>> ACTIVE = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_SUMMARY_TICK = new HashMap<>();

    private TheyAreWatchingController() {
    }

    /**
     * Holds an absolute game tick; the entry is still applied on the tick equal to expiresTick and
     * removed on the next.
     */
    private static class WatchState {
        final long expiresTick;

        WatchState(long expiresTick) {
            this.expiresTick = expiresTick;
        }
    }

    public static ControllerResult forceTriggerTier2(ServerPlayer player) {
        return triggerForPlayer(player, 2);
    }

    public static ControllerResult forceTriggerTier3(ServerPlayer player) {
        return triggerForPlayer(player, 3);
    }

    /**
     * Uses the same guards in the same order as triggerForPlayer but asks collectCandidates for at
     * most one entity, so true means a trigger made now would affect something.
     */
    public static boolean canTrigger(ServerPlayer player, int tier) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!isValidWatchTargetPlayer(player)) {
            return false;
        }
        if (requiresNight(tier) && !isNight(level)) {
            return false;
        }

        // Any tier of 3 or more uses tier-3 settings; every lower tier, including 0 or 1, uses
        // tier-2 settings.
        double radius = tier >= 3 ? TIER3_RADIUS : TIER2_RADIUS;
        return !collectCandidates(level, player, radius, 1).isEmpty();
    }

    private static ControllerResult triggerForPlayer(ServerPlayer player, int tier) {
        String playerName = player == null ? "null" : player.m_36316_().getName();
        LOGGER.info("[TheyAreWatching] trigger requested player={} tier={}", playerName, tier);

        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            logFailure("NOT_SERVER_LEVEL", playerName, tier);
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!isValidWatchTargetPlayer(player)) {
            logFailure("INVALID_PLAYER_STATE", playerName, tier);
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }
        if (requiresNight(tier) && !isNight(level)) {
            logFailure("NOT_NIGHT", playerName, tier);
            return ControllerResult.failure("NOT_NIGHT");
        }

        int maxAffected = tier >= 3 ? TIER3_MAX_AFFECTED : TIER2_MAX_AFFECTED;
        double radius = tier >= 3 ? TIER3_RADIUS : TIER2_RADIUS;
        // Diagnostic only: this count uses the box alone, so it also includes the player,
        // ineligible entities and entities in the box corners beyond the radius.
        int totalLiving = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), e -> e != null && e.m_6084_()).size();
        int validPlayersNearby = countValidPlayersNearby(level, player.m_20182_(), RETARGET_PLAYER_RADIUS);
        LOGGER.info("[TheyAreWatching] pre-scan player={} dim={} radius={} tier={} totalLivingInRadius={} validPlayersNearby={} time={}",
            playerName,
            level.m_46472_().m_135782_(),
            radius,
            tier,
            totalLiving,
            validPlayersNearby,
            level.m_46468_() % 24000L);

        List<LivingEntity> candidates = collectCandidates(level, player, radius, maxAffected);

        if (candidates.isEmpty()) {
            logFailure("NO_ELIGIBLE_ENTITIES", playerName, tier);
            return ControllerResult.failure("NO_ELIGIBLE_ENTITIES");
        }

        long now = level.m_46467_();
        int min = tier >= 3 ? TIER3_MIN_DURATION_TICKS : TIER2_MIN_DURATION_TICKS;
        int max = tier >= 3 ? TIER3_MAX_DURATION_TICKS : TIER2_MAX_DURATION_TICKS;
        // The random bound is max - min + 1, 201 for tier 2, and Math.max keeps it at least 1
        // should the constants be set with max below min.
        long duration = min + level.f_46441_.m_188503_(Math.max(1, max - min + 1));
        long until = now + duration;

        // Every entity from one trigger shares the same until value, so they all expire on the
        // same tick.
        Map<UUID, WatchState> levelMap = ACTIVE.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        for (LivingEntity living : candidates) {
            levelMap.put(living.m_20148_(), new WatchState(until));
        }

        LOGGER.info("[TheyAreWatching] activated player={} tier={} affected={} durationTicks={} until={} dim={}",
            playerName,
            tier,
            candidates.size(),
            duration,
            until,
            level.m_46472_().m_135782_());

        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each server tick runs the body once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        // The ACTIVE.isEmpty check skips all level iteration whenever nothing is being watched.
        if (server == null || ACTIVE.isEmpty()) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            Map<UUID, WatchState> watching = ACTIVE.get(level.m_46472_());
            if (watching == null || watching.isEmpty()) {
                continue;
            }

            long now = level.m_46467_();
            int removedExpired = 0;
            int removedDead = 0;
            int removedIneligible = 0;
            int removedHurt = 0;
            int removedNoPlayer = 0;
            int applied = 0;

            // An explicit iterator lets entries be removed during the walk without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<UUID, WatchState>> iterator = watching.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, WatchState> entry = iterator.next();
                WatchState state = entry.getValue();
                // Expiry is checked first so expired entries need no entity lookup; a null state
                // is counted as expired.
                if (state == null || now > state.expiresTick) {
                    removedExpired++;
                    iterator.remove();
                    continue;
                }

                // If the UUID resolves to nothing in this level, the instanceof test fails and the
                // entry is counted as dead.
                Entity entity = level.m_8791_(entry.getKey());
                if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                    removedDead++;
                    iterator.remove();
                    continue;
                }

                if (!isEligibleTarget(living)) {
                    removedIneligible++;
                    iterator.remove();
                    continue;
                }

                // An entity that has just been hurt drops out of the watching state.
                if (living.f_20916_ > 0) {
                    removedHurt++;
                    iterator.remove();
                    continue;
                }

                // The target is recomputed every tick, so the mob turns to whichever valid player
                // is currently closest.
                ServerPlayer nearest = findNearestValidPlayer(level, living, RETARGET_PLAYER_RADIUS);
                if (nearest == null) {
                    removedNoPlayer++;
                    iterator.remove();
                    continue;
                }

                applyWatchingState(living, nearest);
                applied++;
            }

            // A summary is logged when anything was removed, or when at least 20 ticks have passed
            // since the summary last recorded for this dimension.
            boolean hasRemovals = (removedExpired + removedDead + removedIneligible + removedHurt + removedNoPlayer) > 0;
            long last = LAST_SUMMARY_TICK.getOrDefault(level.m_46472_(), Long.MIN_VALUE);
            boolean periodic = (now - last) >= 20L;

            if (VERBOSE_LOGGING && (hasRemovals || periodic)) {
                LAST_SUMMARY_TICK.put(level.m_46472_(), now);
                LOGGER.info("[TheyAreWatching] tick dim={} active={} applied={} removed(expired={},dead={},ineligible={},hurt={},noPlayer={})",
                    level.m_46472_().m_135782_(),
                    watching.size(),
                    applied,
                    removedExpired,
                    removedDead,
                    removedIneligible,
                    removedHurt,
                    removedNoPlayer);
            }

            // Removing the empty map and its summary tick together lets the ACTIVE.isEmpty
            // shortcut take effect once every dimension has cleared.
            if (watching.isEmpty()) {
                ACTIVE.remove(level.m_46472_());
                LAST_SUMMARY_TICK.remove(level.m_46472_());
                LOGGER.info("[TheyAreWatching] all active watch states cleared for dim={}", level.m_46472_().m_135782_());
            }
        }
    }

    /**
     * Grows the player's bounding box by radius, then filters by squared distance so only a sphere
     * of that radius qualifies, excluding the player itself. Sorts nearest first and truncates to
     * limit.
     */
    private static List<LivingEntity> collectCandidates(ServerLevel level, ServerPlayer center, double radius, int limit) {
        AABB box = center.m_20191_().m_82400_(radius);
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, box, entity ->
            entity != null
                && entity.m_6084_()
                && entity != center
                && isEligibleTarget(entity)
                && entity.m_20280_(center) <= radius * radius
        );

        nearby.sort((first, second) -> Double.compare(first.m_20280_(center), second.m_20280_(center)));

        if (nearby.size() > limit) {
            // Copies the first limit entries into a new list instead of returning a subList view
            // of the full list.
            return new ArrayList<>(nearby.subList(0, limit));
        }
        return nearby;
    }

    private static boolean isEligibleTarget(LivingEntity entity) {
        // Players are rejected before the registry lookup.
        if (entity instanceof ServerPlayer) {
            return false;
        }

        String namespace = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_();
        // Keep the effect focused on vanilla mobs and pass over custom/modded entities entirely.
        if (!"minecraft".equals(namespace)) {
            return false;
        }

        // Only these five categories pass, so vanilla hostile mobs that are not NeutralMob
        // instances are never affected.
        return entity instanceof Animal
            || entity instanceof WaterAnimal
            || entity instanceof AmbientCreature
            || entity instanceof AbstractVillager
            || entity instanceof NeutralMob;
    }

    private static boolean isValidWatchTargetPlayer(ServerPlayer player) {
        return player != null && player.m_6084_() && !player.m_5833_() && !player.m_7500_();
    }

    /**
     * Compares squared distances; with the 128 radius the threshold is 16384.
     */
    private static int countValidPlayersNearby(ServerLevel level, Vec3 pos, double radius) {
        int count = 0;
        double maxDistSqr = radius * radius;
        for (ServerPlayer p : level.m_6907_()) {
            if (!isValidWatchTargetPlayer(p)) {
                continue;
            }
            if (p.m_20182_().m_82557_(pos) <= maxDistSqr) {
                count++;
            }
        }
        return count;
    }

    private static void logFailure(String reason, String playerName, int tier) {
        LOGGER.warn("[TheyAreWatching] trigger failed player={} tier={} reason={}", playerName, tier, reason);
    }

    /**
     * Starting bestDist at radius squared rejects anyone farther away. Because the comparison uses
     * <=, a tie goes to the later player in m_6907_ order. The player filter repeats
     * isValidWatchTargetPlayer inline.
     */
    private static ServerPlayer findNearestValidPlayer(ServerLevel level, LivingEntity entity, double radius) {
        double maxDistSqr = radius * radius;
        ServerPlayer nearest = null;
        double bestDist = maxDistSqr;

        for (ServerPlayer player : level.m_6907_()) {
            if (player == null || !player.m_6084_() || player.m_5833_() || player.m_7500_()) {
                continue;
            }

            double dist = entity.m_20280_(player);
            if (dist <= bestDist) {
                bestDist = dist;
                nearest = player;
            }
        }

        return nearest;
    }

    private static void applyWatchingState(LivingEntity entity, ServerPlayer target) {
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
        }

        // Velocity is set to the zero vector each tick, which is what holds the entity in place
        // while watched.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;

        Vec3 targetEyes = target.m_146892_();
        entity.m_7618_(EntityAnchorArgument.Anchor.EYES, targetEyes);

        // atan2(dz, dx) minus 90 degrees gives the yaw. For a target 5 blocks along +z, atan2(5,
        // 0) is 90, so yaw is 0; for a target along +x, atan2(0, 5) is 0, so yaw is -90. The same
        // value goes to all three setters so they agree.
        double dx = target.m_20185_() - entity.m_20185_();
        double dz = target.m_20189_() - entity.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * Values 13000 through 23999 after the modulo count as night; for example, 37000 reduces to
     * 13000 and counts as night.
     */
    private static boolean isNight(ServerLevel level) {
        long timeOfDay = level.m_46468_() % 24000L;
        return timeOfDay >= 13000L;
    }

    /**
     * Tier 3 and above may fire only at night; tier 2 may fire at any time.
     */
    private static boolean requiresNight(int tier) {
        return tier >= 3;
    }
}
