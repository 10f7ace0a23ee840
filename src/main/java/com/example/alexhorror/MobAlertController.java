/*
 * Selects up to two hostile mobs standing 32 to 72 blocks from a player and keeps steering them
 * toward that player for a limited time. forceTrigger runs three player checks, ranks mobs through
 * collectCandidates and Candidate.score, stamps each chosen mob with a cooldown tag and records an
 * AlertState in the shared ACTIVE map. canTrigger runs the same checks without recording anything.
 * onServerTick then walks ACTIVE at the end of each server tick, drops alerts that expired or no
 * longer hold, and reapplies the target and path every RETARGET_INTERVAL_TICKS.
 */
package com.example.alexhorror;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered on the Forge event bus so onServerTick receives server ticks; the private constructor
 * leaves the class as a holder of static methods and state.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobAlertController {
    private static final Logger LOGGER = LoggerFactory.getLogger(MobAlertController.class);
    /**
     * Mobs are chosen only from the shell between the minimum and maximum distance, and
     * Candidate.score peaks at the ideal distance.
     */
    private static final double MIN_ALERT_DISTANCE = 32.0D;
    private static final double MAX_ALERT_DISTANCE = 72.0D;
    private static final double IDEAL_ALERT_DISTANCE = 54.0D;
    /**
     * The player's box is expanded by this radius on each side, and reaching CLOSE_DANGER_LIMIT
     * qualifying mobs inside it blocks a trigger.
     */
    private static final double CLOSE_DANGER_RADIUS = 12.0D;
    private static final int CLOSE_DANGER_LIMIT = 2;
    private static final int MAX_ALERTED_MOBS = 2;
    private static final float SECOND_MOB_CHANCE = 0.25F;
    /**
     * Alert length is 600 to 900 ticks, which is 30 to 45 seconds at 20 ticks per second.
     */
    private static final int MIN_ALERT_TICKS = 20 * 30;
    private static final int MAX_ALERT_TICKS = 20 * 45;
    private static final int RETARGET_INTERVAL_TICKS = 10;
    private static final double ALERT_MOVE_SPEED = 1.15D;
    private static final float LOW_HEALTH_WITH_ABSORPTION = 6.0F;
    /**
     * Per-mob tag holding the tick before which the mob cannot be chosen again; it is set to now
     * plus 24000 on each alert and each retarget.
     */
    private static final String MOB_COOLDOWN_NBT = "alexhorror_mob_alert_cooldown_until";
    private static final int MOB_COOLDOWN_TICKS = 24000;

    /**
     * Alerts are grouped by level key, then by mob UUID; forceTrigger adds entries, and only
     * onServerTick removes them, dropping a level's map once it is empty.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, AlertState>> ACTIVE = new HashMap<>();

    private MobAlertController() {
    }

    /**
     * A mob's distance score is 100 minus its gap from 54 blocks, plus 30 when it lacks sight of
     * the player and 20 when reachable. A hidden mob at 40 blocks scores 100 - 14 + 30 + 20 = 136,
     * beating a visible one at 54 with 120. Inside the 32 to 72 shell the distance term varies by
     * at most 22, so a hidden mob always outranks a visible one.
     */
    private record Candidate(Mob mob, boolean canReach, boolean hasLineOfSight, double distanceSqr) {
        double score() {
            double distance = Math.sqrt(distanceSqr);
            double distanceScore = 100.0D - Math.abs(distance - IDEAL_ALERT_DISTANCE);
            double hiddenScore = hasLineOfSight ? 0.0D : 30.0D;
            double pathScore = canReach ? 20.0D : 0.0D;
            return distanceScore + hiddenScore + pathScore;
        }
    }

    /**
     * Only nextRetargetTick changes after creation; expiresTick is the last tick on which the
     * alert is kept.
     */
    private static final class AlertState {
        final UUID targetPlayerId;
        final long expiresTick;
        long nextRetargetTick;

        AlertState(UUID targetPlayerId, long expiresTick, long nextRetargetTick) {
            this.targetPlayerId = targetPlayerId;
            this.expiresTick = expiresTick;
            this.nextRetargetTick = nextRetargetTick;
        }
    }

    /**
     * Returns true when the player passes all three checks and at least one mob qualifies; it
     * records no alert, sets no cooldown and draws no random values.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (!isEligiblePlayer(player)) {
            return false;
        }
        if (isPlayerTooVulnerable(player)) {
            return false;
        }
        if (isPlayerAlreadyInHeavyDanger(player)) {
            return false;
        }
        return !collectCandidates(player, 1).isEmpty();
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        // This name is used only for logging, so a null player is logged as "null" before
        // isEligiblePlayer rejects it.
        String playerName = player == null ? "null" : player.m_36316_().getName();
        if (!isEligiblePlayer(player)) {
            LOGGER.info("[MobAlert] trigger failed player={} reason=INVALID_PLAYER_OR_DIMENSION", playerName);
            return ControllerResult.failure("INVALID_PLAYER_OR_DIMENSION");
        }
        if (isPlayerTooVulnerable(player)) {
            LOGGER.info("[MobAlert] trigger failed player={} reason=PLAYER_TOO_VULNERABLE", playerName);
            return ControllerResult.failure("PLAYER_TOO_VULNERABLE");
        }
        if (isPlayerAlreadyInHeavyDanger(player)) {
            LOGGER.info("[MobAlert] trigger failed player={} reason=PLAYER_ALREADY_IN_DANGER", playerName);
            return ControllerResult.failure("PLAYER_ALREADY_IN_DANGER");
        }

        List<Candidate> candidates = collectCandidates(player, MAX_ALERTED_MOBS);
        if (candidates.isEmpty()) {
            LOGGER.info("[MobAlert] trigger failed player={} reason=NO_ELIGIBLE_MOBS", playerName);
            return ControllerResult.failure("NO_ELIGIBLE_MOBS");
        }

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Two mobs are chosen when the draw from level.f_46441_ is under 0.25, otherwise one. The
        // min below caps this at the candidate count, so a single candidate gives one alert either
        // way.
        int desiredCount = level.f_46441_.m_188501_() < SECOND_MOB_CHANCE ? 2 : 1;
        int alertCount = Math.min(desiredCount, candidates.size());
        // Duration is 600 plus a draw from level.f_46441_ with bound 301 (900 - 600 + 1); Math.max
        // keeps the bound at least 1 if the constants are made equal or reversed.
        long duration = MIN_ALERT_TICKS + level.f_46441_.m_188503_(Math.max(1, (MAX_ALERT_TICKS - MIN_ALERT_TICKS) + 1));
        long expires = now + duration;

        Map<UUID, AlertState> levelAlerts = ACTIVE.computeIfAbsent(level.m_46472_(), key -> new HashMap<>());
        for (int i = 0; i < alertCount; i++) {
            Mob mob = candidates.get(i).mob();
            // The cooldown makes isEligibleMob reject this mob for later triggers and for the
            // danger count.
            mob.getPersistentData().m_128356_(MOB_COOLDOWN_NBT, now + MOB_COOLDOWN_TICKS);
            // nextRetargetTick starts at now, so the next onServerTick pass reapplies the alert at
            // once and then every 10 ticks.
            levelAlerts.put(mob.m_20148_(), new AlertState(player.m_20148_(), expires, now));
            applyAlert(mob, player, now);
        }

        LOGGER.info("[MobAlert] activated player={} alerted={} durationTicks={} dim={}",
                playerName, alertCount, duration, level.m_46472_().m_135782_());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase processes each tick once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The level walk is skipped entirely while no alert is pending.
        if (server == null || ACTIVE.isEmpty()) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            Map<UUID, AlertState> levelAlerts = ACTIVE.get(level.m_46472_());
            if (levelAlerts == null || levelAlerts.isEmpty()) {
                continue;
            }

            long now = level.m_46467_();
            Iterator<Map.Entry<UUID, AlertState>> iterator = levelAlerts.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, AlertState> entry = iterator.next();
                AlertState state = entry.getValue();
                // An alert survives through its expiresTick. Removal here and in most checks below
                // only forgets the alert and leaves the mob's current target in place.
                if (state == null || now > state.expiresTick) {
                    iterator.remove();
                    continue;
                }

                // The mob is looked up by UUID in this level only. If it is missing, is not a Mob,
                // or fails m_6084_, the alert ends.
                Entity entity = level.m_8791_(entry.getKey());
                if (!(entity instanceof Mob mob) || !mob.m_6084_()) {
                    iterator.remove();
                    continue;
                }

                // The target is looked up in the server's player list. clearForcedTarget does
                // nothing when the player is no longer found, so the mob keeps its target in that
                // case.
                ServerPlayer target = level.m_7654_().m_6846_().m_11259_(state.targetPlayerId);
                if (!isEligiblePlayer(target) || isPlayerTooVulnerable(target)) {
                    clearForcedTarget(mob, target);
                    iterator.remove();
                    continue;
                }

                LivingEntity currentTarget = mob.m_5448_();
                // A mob that has switched to a different player is no longer steered.
                if (currentTarget instanceof Player otherPlayer && otherPlayer != target) {
                    iterator.remove();
                    continue;
                }

                double distanceSqr = mob.m_20280_(target);
                // Within 12 blocks with m_142582_ true, steering stops and the alert is dropped,
                // leaving the mob's own target as it is.
                if (distanceSqr <= 12.0D * 12.0D && mob.m_142582_(target)) {
                    iterator.remove();
                    continue;
                }

                // Each reapply also pushes the mob's cooldown to 24000 ticks past now, so the
                // cooldown counts from the last steering pass.
                if (now >= state.nextRetargetTick) {
                    state.nextRetargetTick = now + RETARGET_INTERVAL_TICKS;
                    applyAlert(mob, target, now);
                }
            }

            if (levelAlerts.isEmpty()) {
                ACTIVE.remove(level.m_46472_());
            }
        }
    }

    /**
     * The box expanded by 72 on each side is a cube, and the squared-distance test trims it to the
     * 32 to 72 block shell without a square root per mob. Mobs that already hold a target or get
     * no path are dropped, so canReach is always true in the result. The list is sorted by
     * descending score and cut to limit as a new list.
     */
    private static List<Candidate> collectCandidates(ServerPlayer player, int limit) {
        if (player == null) {
            return List.of();
        }
        ServerLevel level = player.m_284548_();
        AABB box = player.m_20191_().m_82400_(MAX_ALERT_DISTANCE);
        double minDistanceSqr = MIN_ALERT_DISTANCE * MIN_ALERT_DISTANCE;
        double maxDistanceSqr = MAX_ALERT_DISTANCE * MAX_ALERT_DISTANCE;
        long now = level.m_46467_();

        List<Candidate> candidates = new ArrayList<>();
        for (Mob mob : level.m_6443_(Mob.class, box, mob -> isEligibleMob(mob, now))) {
            double distanceSqr = mob.m_20280_(player);
            if (distanceSqr < minDistanceSqr || distanceSqr > maxDistanceSqr) {
                continue;
            }
            if (mob.m_5448_() != null) {
                continue;
            }
            boolean hasLineOfSight = mob.m_142582_(player);
            boolean canReach = canReachTarget(mob, player);
            if (!canReach) {
                continue;
            }
            candidates.add(new Candidate(mob, canReach, hasLineOfSight, distanceSqr));
        }

        candidates.sort(Comparator.comparingDouble(Candidate::score).reversed());
        if (candidates.size() > limit) {
            return new ArrayList<>(candidates.subList(0, limit));
        }
        return candidates;
    }

    /**
     * This check also runs on every tick pass, so a player who leaves the level keyed
     * Level.f_46428_ ends all alerts aimed at them.
     */
    private static boolean isEligiblePlayer(ServerPlayer player) {
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_()
                && player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    private static boolean isPlayerTooVulnerable(ServerPlayer player) {
        if (player == null) {
            return true;
        }
        // The sum of m_21223_ and m_6103_ must exceed 6. For example, 4 plus 2 gives 6 and blocks
        // the trigger, while 5 plus 2 allows it. A null player counts as vulnerable.
        return player.m_21223_() + player.m_6103_() <= LOW_HEALTH_WITH_ABSORPTION;
    }

    /**
     * Counts mobs in the box that either already target the player or pass m_142582_ toward them,
     * and returns true as soon as the second is found. Mobs rejected by isEligibleMob, including
     * those still on alert cooldown, are not counted.
     */
    private static boolean isPlayerAlreadyInHeavyDanger(ServerPlayer player) {
        if (player == null) {
            return true;
        }
        ServerLevel level = player.m_284548_();
        AABB box = player.m_20191_().m_82400_(CLOSE_DANGER_RADIUS);
        int nearbyDanger = 0;
        long now = level.m_46467_();
        for (Mob mob : level.m_6443_(Mob.class, box, mob -> isEligibleMob(mob, now))) {
            if (mob.m_5448_() == player || mob.m_142582_(player)) {
                nearbyDanger++;
            }
            if (nearbyDanger >= CLOSE_DANGER_LIMIT) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cooldown test uses <= now, so a mob alerted at tick 1000 with no later retarget becomes
     * eligible again exactly at tick 25000.
     */
    private static boolean isEligibleMob(Mob mob, long now) {
        if (mob == null || !mob.m_6084_()) {
            return false;
        }
        if (!(mob instanceof Enemy)) {
            return false;
        }
        if (mob instanceof NeutralMob) {
            return false;
        }
        if (mob.m_8077_()) {
            return false;
        }
        ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        if (!"minecraft".equals(entityId.m_135827_())) {
            return false;
        }
        return mob.getPersistentData().m_128454_(MOB_COOLDOWN_NBT) <= now;
    }

    /**
     * A null navigation or null path counts as unreachable; otherwise m_77403_ on the path to
     * player.m_20183_() decides.
     */
    private static boolean canReachTarget(Mob mob, ServerPlayer player) {
        PathNavigation navigation = mob.m_21573_();
        if (navigation == null) {
            return false;
        }
        Path path = navigation.m_7864_(player.m_20183_(), 0);
        return path != null && path.m_77403_();
    }

    /**
     * This runs once per mob on trigger and again on each retarget pass, renewing the cooldown
     * before setting the target and moving at 1.15 speed.
     */
    private static void applyAlert(Mob mob, ServerPlayer target, long now) {
        mob.getPersistentData().m_128356_(MOB_COOLDOWN_NBT, now + MOB_COOLDOWN_TICKS);
        mob.m_6710_(target);
        mob.m_21573_().m_5624_(target, ALERT_MOVE_SPEED);
    }

    /**
     * The target is cleared and navigation stopped only while the mob is still aimed at this
     * player, so a target the mob picked on its own is kept.
     */
    private static void clearForcedTarget(Mob mob, ServerPlayer target) {
        if (mob == null || target == null) {
            return;
        }
        if (mob.m_5448_() == target) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }
}
