/*
 * Stages a scripted scene in which an Alex entity runs sideways past the far mouth of a cramped
 * tunnel while the player inside looks out at it. A public trigger scans the player's surroundings
 * with findPlan, and if a plan is found it stores a Scene in the shared ACTIVE map keyed by the
 * player's UUID. The server tick handler then advances each Scene: during PENDING it waits a short
 * random delay, rescans and spawns Alex at the plan's start; during RUNNING it moves Alex along
 * the lane each tick and removes it once it has crossed the opening and reached the lane end
 * unseen. All scene state lives in ACTIVE, so at most one scene per player exists at a time.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static onServerTick handler receives server ticks
 * without manual registration.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TunnelPassByController
{
    /**
     * Public key string; nothing in this class reads or writes it.
     */
    public static final String NBT_TUNNEL_PASS_BY = "alexhorror_tunnel_pass_by";

    /**
     * Exit distances are in blocks straight ahead of the player's block and bound the scan loop in
     * findPlan, tried from 6 down to 2.
     */
    private static final int MIN_EXIT_DISTANCE = 2;
    private static final int MAX_EXIT_DISTANCE = 6;
    /**
     * Random spawn delay range in ticks; start draws 5 + nextInt(11), giving 5 to 15 inclusive.
     */
    private static final int MIN_DELAY_TICKS = 5;
    private static final int MAX_DELAY_TICKS = 15;
    /**
     * A pending scene is dropped once its counter passes 30, which lies above the largest possible
     * delay of 15.
     */
    private static final int MAX_PENDING_TICKS = 30;
    /**
     * Alex must have run at least 10 ticks before the unseen cleanup may remove it.
     */
    private static final int MIN_RUN_TICKS = 10;
    private static final int MAX_RUN_TICKS = 240;
    /**
     * Blocks moved per tick along the lane; the 8-block lane (3.25 + 4.75) takes about 37 moves to
     * finish, and the opening is crossed after 15 moves (3.25 / 0.22 = 14.8).
     */
    private static final double RUN_SPEED = 0.22D;
    /**
     * Lane start and end offsets from the lane centre along the run direction, so Alex appears
     * 3.25 blocks to one side of the opening and leaves 4.75 blocks past it on the other.
     */
    private static final double SIDE_START_DISTANCE = 3.25D;
    private static final double SIDE_END_DISTANCE = 4.75D;
    /**
     * How far beyond the opening block, in the forward direction, the lane centre sits; buildPlan
     * and openingProgress must use the same value or the crossing test drifts from the lane.
     */
    private static final double OUTSIDE_FORWARD_OFFSET = 1.15D;
    /**
     * Witness radius and outside-player radius are distances from the target player in blocks.
     */
    private static final double WITNESS_RADIUS = 9.0D;
    private static final double OUTSIDE_PLAYER_RADIUS = 14.0D;
    /**
     * The player's flattened look vector may differ from the cardinal forward by at most 45
     * degrees; 78 degrees is the wider cone used when testing whether a witness sees Alex.
     */
    private static final double MAX_LOOK_ANGLE = 45.0D;
    private static final double VISIBLE_ANGLE = 78.0D;

    /**
     * One Scene per player UUID; entries are added only by start and removed only through the tick
     * handler's iterator.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    /**
     * Static utility class; the private constructor prevents instances.
     */
    private TunnelPassByController()
    {
    }

    /**
     * Runs the same scan as a trigger without tracing and without queueing anything, so it cannot
     * fail with ALREADY_ACTIVE.
     */
    public static boolean canTrigger(ServerPlayer player)
    {
        return findPlan(player).success();
    }

    public static ControllerResult trigger(ServerPlayer player)
    {
        return start(player, false);
    }

    public static ControllerResult forceTrigger(ServerPlayer player)
    {
        return start(player, false);
    }

    /**
     * Debug mode spawns on the first tick instead of after a random delay, collects a scan trace
     * for the log and sends progress messages to the player.
     */
    public static ControllerResult forceTriggerDebug(ServerPlayer player)
    {
        return start(player, true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        // Only the END phase is handled, so each scene advances once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }

        MinecraftServer server = event.getServer();

        if (server == null)
        {
            return;
        }

        // An explicit iterator is used so finished scenes can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry<UUID, Scene> entry = iterator.next();
            ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();

            // A player who is gone or fails m_6084_ ends the scene; because the player cannot be
            // used to find the level, discardAlex searches every level for the spawned entity.
            if (target == null || !target.m_6084_())
            {
                discardAlex(server, scene);
                iterator.remove();
                continue;
            }

            // tickScene returns false when the scene is over, whether Alex finished, vanished or
            // was never spawned.
            if (!tickScene(target, scene))
            {
                iterator.remove();
            }
        }
    }

    /**
     * Validates the player, refuses a second scene for the same UUID and runs a full scan before
     * anything is queued; every failure is reported as a reason string and nothing is stored.
     */
    private static ControllerResult start(ServerPlayer player, boolean debug)
    {
        if (player == null)
        {
            return ControllerResult.failure("NO_PLAYER");
        }

        if (ACTIVE.containsKey(player.m_20148_()))
        {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }

        ScanResult scan = findPlan(player, debug);

        if (!scan.success())
        {
            logScanFailure(player, "start", scan);
            return ControllerResult.failure(scan.reason());
        }

        ServerLevel level = player.m_284548_();
        // Example: nextInt(15 - 5 + 1) yields 0..10, so the delay is 5..15 ticks; debug overrides
        // it with 1, so the first tick's counter of 1 already satisfies the delay.
        int delay = MIN_DELAY_TICKS + level.f_46441_.m_188503_(MAX_DELAY_TICKS - MIN_DELAY_TICKS + 1);
        Scene scene = new Scene(scan.plan(), debug ? 1 : delay, debug);

        ACTIVE.put(player.m_20148_(), scene);
        AlexHorrorMod.LOGGER.info("[TunnelPassBy] queued player={} debug={} delay={} opening={} start={} end={} witnesses={}", player.m_6302_(), debug, scene.delayTicks, scan.plan().opening(), formatVec(scan.plan().start()), formatVec(scan.plan().end()), scan.plan().witnesses().size());

        if (debug)
        {
            player.m_213846_(Component.m_237113_("Tunnel Pass-By queued: delay=" + scene.delayTicks + " opening=" + scan.plan().opening() + " witnesses=" + scan.plan().witnesses().size()));
        }

        return ControllerResult.success();
    }

    /**
     * Drives one scene for one tick; true keeps the scene in ACTIVE and false removes it.
     */
    private static boolean tickScene(ServerPlayer target, Scene scene)
    {
        scene.ticks++;

        // In PENDING the counter runs from 1 upward; once it reaches delayTicks the spawn attempt
        // happens on that same tick.
        if (scene.phase == Phase.PENDING)
        {
            if (scene.ticks > MAX_PENDING_TICKS)
            {
                return false;
            }

            if (scene.ticks < scene.delayTicks)
            {
                return true;
            }

            // The world and the player may have changed during the delay, so the scan is repeated
            // and the fresh plan replaces the queued one before spawning.
            ScanResult scan = findPlan(target, scene.debug);

            if (!scan.success())
            {
                logScanFailure(target, "pending_revalidate", scan);

                if (scene.debug)
                {
                    target.m_213846_(Component.m_237113_("Tunnel Pass-By aborted before spawn: " + scan.reason()));
                }

                return false;
            }

            scene.plan = scan.plan();

            // A successful spawn switches the scene to RUNNING, so later ticks take the
            // tickRunning path.
            return spawnAlex(target, scene);
        }

        return tickRunning(target, scene);
    }

    /**
     * Creates Alex at the plan's start facing along the run direction, applies the run-mode
     * settings that tickRunning reapplies every tick, adds it to the level and records its UUID so
     * later ticks can look it up.
     */
    private static boolean spawnAlex(ServerPlayer target, Scene scene)
    {
        ServerLevel level = target.m_284548_();
        PassPlan plan = scene.plan;
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);

        if (alex == null)
        {
            AlexHorrorMod.LOGGER.warn("[TunnelPassBy] spawn_failed player={} reason=CREATE_FAILED", target.m_6302_());
            return false;
        }

        Vec3 start = plan.start();
        float yaw = yawFor(plan.runDir());

        alex.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, yaw, 0.0F);
        lockFacing(alex, yaw);
        alex.m_20242_(true);
        alex.f_19794_ = true;
        alex.setTunnelPassByMode(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        level.m_7967_(alex);

        scene.alexId = alex.m_20148_();
        scene.phase = Phase.RUNNING;
        // The counter restarts so MIN_RUN_TICKS and the log tick numbers measure time since spawn.
        scene.ticks = 0;

        AlexHorrorMod.LOGGER.info("[TunnelPassBy] spawn player={} alex={} pos={} runDir={} opening={} witnesses={}", target.m_6302_(), alex.m_20148_(), formatVec(alex.m_20182_()), formatVec(plan.runDir()), plan.opening(), plan.witnesses().size());

        if (scene.debug)
        {
            target.m_213846_(Component.m_237113_("Tunnel Pass-By spawned Alex at " + formatVec(alex.m_20182_())));
        }

        return true;
    }

    /**
     * Moves Alex one step along the lane, reapplies its forced facing and mode, then decides
     * whether the scene is over; Alex is only removed when no witness can see it, so it keeps
     * running past the lane end while anyone is watching.
     */
    private static boolean tickRunning(ServerPlayer target, Scene scene)
    {
        if (!(target.m_9236_() instanceof ServerLevel level))
        {
            return false;
        }

        if (scene.alexId == null)
        {
            return false;
        }

        // The entity is looked up by UUID each tick; if it is gone or is no longer an AlexEntity,
        // the scene simply ends.
        Entity entity = level.m_8791_(scene.alexId);

        if (!(entity instanceof AlexEntity alex))
        {
            return false;
        }

        scene.ticks++;

        // Position is set directly, run direction times 0.22, instead of through movement, so
        // terrain and collision do not slow or deflect the run.
        Vec3 next = alex.m_20182_().m_82549_(scene.plan.runDir().m_82490_(RUN_SPEED));
        alex.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);

        float yaw = yawFor(scene.plan.runDir());
        lockFacing(alex, yaw);
        alex.m_20242_(true);
        alex.f_19794_ = true;
        alex.setTunnelPassByMode(true);

        int visibleWitnesses = countVisibleWitnesses(level, scene.plan, alex);
        // progress is the signed distance along the run direction from the lane centre: it starts
        // at -3.25 and becomes zero or positive once Alex is level with the opening.
        double progress = openingProgress(scene.plan, alex.m_20182_());

        // The crossing is handled only once per scene, so the heartbeat is sent to the witnesses a
        // single time.
        if (!scene.crossedOpening && progress >= 0.0D)
        {
            scene.crossedOpening = true;
            AlexHorrorMod.LOGGER.info("[TunnelPassBy] crossed_opening player={} tick={} alexPos={} visibleWitnesses={}", target.m_6302_(), scene.ticks, formatVec(alex.m_20182_()), visibleWitnesses);
            playHeartbeat(level, scene.plan);

            if (scene.debug)
            {
                target.m_213846_(Component.m_237113_("Tunnel Pass-By crossed opening at " + formatVec(alex.m_20182_())));
            }
        }

        // Logs every tenth tick, plus every tick on which no witness can see Alex.
        if (scene.ticks % 10 == 0 || visibleWitnesses == 0)
        {
            AlexHorrorMod.LOGGER.info("[TunnelPassBy] running player={} tick={} alexPos={} progress={} crossed={} visibleWitnesses={}", target.m_6302_(), scene.ticks, formatVec(alex.m_20182_()), String.format("%.2f", progress), scene.crossedOpening, visibleWitnesses);
        }

        boolean reachedEnd = reachedEnd(scene.plan, alex.m_20182_());

        // Removal needs all four conditions at once: crossed the opening, past the lane end, at
        // least 10 ticks run, and unseen by every witness.
        if (scene.crossedOpening && reachedEnd && scene.ticks >= MIN_RUN_TICKS && visibleWitnesses == 0)
        {
            AlexHorrorMod.LOGGER.info("[TunnelPassBy] cleanup player={} reason=REACHED_END_UNSEEN tick={} alexPos={} progress={}", target.m_6302_(), scene.ticks, formatVec(alex.m_20182_()), String.format("%.2f", progress));
            finishAlex(alex);
            return false;
        }

        if (scene.crossedOpening && reachedEnd && scene.ticks >= MAX_RUN_TICKS && visibleWitnesses == 0)
        {
            AlexHorrorMod.LOGGER.info("[TunnelPassBy] cleanup player={} reason=TIMEOUT_REACHED_END_UNSEEN tick={} alexPos={} progress={}", target.m_6302_(), scene.ticks, formatVec(alex.m_20182_()), String.format("%.2f", progress));
            finishAlex(alex);
            return false;
        }

        return true;
    }

    /**
     * Non-tracing scan used by canTrigger.
     */
    private static ScanResult findPlan(ServerPlayer player)
    {
        return findPlan(player, false);
    }

    /**
     * Checks run from cheapest to most specific, and the first failure returns its reason: server
     * level, overworld, stable player state, solid floor, low ceiling, walls on both sides, and a
     * look direction close to the cardinal forward. Only then are exit distances tried; a null
     * trace means addTrace does nothing.
     */
    private static ScanResult findPlan(ServerPlayer player, boolean traceEnabled)
    {
        ScanTrace trace = traceEnabled ? new ScanTrace() : null;

        if (player == null || !(player.m_9236_() instanceof ServerLevel level))
        {
            return ScanResult.failure("NOT_SERVER_LEVEL", trace);
        }

        if (level.m_46472_() != Level.f_46428_)
        {
            return ScanResult.failure("NOT_OVERWORLD", trace);
        }

        if (!isStableTarget(player))
        {
            return ScanResult.failure("INVALID_PLAYER_STATE", trace);
        }

        BlockPos playerPos = player.m_20183_();

        if (!hasFloor(level, playerPos.m_7495_()))
        {
            return ScanResult.failure("NO_FLOOR", trace);
        }

        if (!hasCeiling(level, playerPos))
        {
            return ScanResult.failure("NO_CRAMPED_CEILING", trace);
        }

        // forward is the horizontal cardinal direction derived from the player's yaw; left and
        // right are the two perpendicular directions, used for wall checks and as possible run
        // directions.
        Direction forward = Direction.m_122364_(player.m_146908_());
        Direction left = forward.m_122428_();
        Direction right = forward.m_122427_();

        if (!hasBoundary(level, playerPos, left) || !hasBoundary(level, playerPos, right))
        {
            return ScanResult.failure("NO_CRAMPED_SIDES", trace);
        }

        Vec3 look = flat(player.m_20154_());
        Vec3 forwardVec = directionVec(forward);

        // A nearly vertical look flattens to a near-zero vector; this is rejected here, and
        // angleBetween would also report 180 degrees for it.
        if (look.m_82556_() < 0.0001D || angleBetween(look, forwardVec) > MAX_LOOK_ANGLE)
        {
            return ScanResult.failure("NOT_LOOKING_AT_EXIT", trace);
        }

        // Prefer the farthest exit in view, then move closer.
        for (int distance = MAX_EXIT_DISTANCE; distance >= MIN_EXIT_DISTANCE; distance--)
        {
            // The candidate opening is the block distance steps straight ahead of the player's
            // block.
            BlockPos opening = playerPos.m_5484_(forward, distance);

            if (!isForwardPathOpen(level, playerPos, forward, distance))
            {
                addTrace(trace, "distance=" + distance + " opening=" + opening + " rejected=FORWARD_PATH_BLOCKED");
                continue;
            }

            if (!isExitMouth(level, playerPos, forward, left, right, distance))
            {
                addTrace(trace, "distance=" + distance + " opening=" + opening + " rejected=NOT_EXIT_MOUTH");
                continue;
            }

            if (!isOpenForBody(level, opening))
            {
                addTrace(trace, "distance=" + distance + " opening=" + opening + " rejected=OPENING_NOT_BODY_OPEN");
                continue;
            }

            // The sight line ends 0.2 blocks above the opening block's centre, from the player's
            // eye position.
            if (!hasLineOfSight(level, player.m_146892_(), Vec3.m_82512_(opening).m_82520_(0.0D, 0.2D, 0.0D), player))
            {
                addTrace(trace, "distance=" + distance + " opening=" + opening + " rejected=NO_OPENING_LOS");
                continue;
            }

            // A random coin flip picks which side Alex runs from first; the other side is tried
            // only if the first yields no plan.
            Direction first = level.f_46441_.m_188499_() ? right : left;
            Direction second = first == right ? left : right;
            PassPlan firstPlan = buildPlan(level, player, opening, forward, first, trace);

            if (firstPlan != null)
            {
                return ScanResult.success(firstPlan, trace);
            }

            PassPlan secondPlan = buildPlan(level, player, opening, forward, second, trace);

            if (secondPlan != null)
            {
                return ScanResult.success(secondPlan, trace);
            }
        }

        // Reached when no distance from 6 down to 2 produced a plan on either side.
        return ScanResult.failure("NO_VALID_EXIT", trace);
    }

    /**
     * The lane start and end must be safe to pass over, both lane ends must be out of the target's
     * view, and at least one witness, including the target, must exist; any failure returns null
     * and adds a trace entry.
     */
    private static PassPlan buildPlan(ServerLevel level, ServerPlayer target, BlockPos opening, Direction forward, Direction runDirection, ScanTrace trace)
    {
        // The run lane crosses just outside the tunnel mouth, sideways to the player's view.
        Vec3 center = Vec3.m_82539_(opening).m_82549_(directionVec(forward).m_82490_(OUTSIDE_FORWARD_OFFSET)).m_82520_(0.0D, 0.05D, 0.0D);
        Vec3 run = directionVec(runDirection);
        Vec3 start = center.m_82546_(run.m_82490_(SIDE_START_DISTANCE));
        Vec3 end = center.m_82549_(run.m_82490_(SIDE_END_DISTANCE));

        if (!isLaneSafe(level, start, end))
        {
            addTrace(trace, "opening=" + opening + " run=" + runDirection + " rejected=LANE_UNSAFE start=" + formatVec(start) + " end=" + formatVec(end));
            return null;
        }

        // Both ends are tested with the narrow 55-degree cone, so Alex can appear and vanish at
        // the edge of the target's view without being seen.
        if (isVisibleTo(target, start, false))
        {
            addTrace(trace, "opening=" + opening + " run=" + runDirection + " rejected=START_VISIBLE start=" + formatVec(start));
            return null;
        }

        if (isVisibleTo(target, end, false))
        {
            addTrace(trace, "opening=" + opening + " run=" + runDirection + " rejected=END_VISIBLE end=" + formatVec(end));
            return null;
        }

        List<UUID> witnesses = findWitnesses(level, target, opening, forward, start, end);

        if (witnesses.isEmpty())
        {
            addTrace(trace, "opening=" + opening + " run=" + runDirection + " rejected=NO_VALID_WITNESSES");
            return null;
        }

        return new PassPlan(opening, start, end, run, directionVec(forward), witnesses);
    }

    /**
     * Walks every player in the level and returns an empty list as soon as a disqualifying
     * outsider is found. Witnesses are players inside, near the target, facing the opening with a
     * clear sight line; the result is also empty if the target itself does not qualify.
     */
    private static List<UUID> findWitnesses(ServerLevel level, ServerPlayer target, BlockPos opening, Direction forward, Vec3 start, Vec3 end)
    {
        List<UUID> witnesses = new ArrayList<>();
        Vec3 openingCenter = Vec3.m_82512_(opening);
        Vec3 forwardVec = directionVec(forward);

        for (ServerPlayer player : level.m_6907_())
        {
            if (!player.m_6084_() || player.m_5833_())
            {
                continue;
            }

            if (player.m_20270_(target) > OUTSIDE_PLAYER_RADIUS)
            {
                continue;
            }

            // toPlayer is not normalised, so outsideDot is how far in blocks the player stands
            // beyond the opening along the forward axis, measured on the horizontal plane.
            Vec3 toPlayer = player.m_20182_().m_82546_(openingCenter);
            double outsideDot = flat(toPlayer).m_82526_(forwardVec);
            boolean outsideSide = outsideDot > 0.60D;

            // A player outside the tunnel who could see the lane spoils the scene.
            if (outsideSide)
            {
                // An outsider is tolerated only if it is at least 14 blocks (compared squared,
                // 196) from both lane ends and has no line of sight to the opening; any other
                // outsider empties the whole result.
                if (player.m_20238_(start) >= 14.0D * 14.0D
                        && player.m_20238_(end) >= 14.0D * 14.0D
                        && !hasLineOfSight(level, player.m_146892_(), openingCenter, player))
                {
                    continue;
                }

                return List.of();
            }

            if (player.m_20270_(target) > WITNESS_RADIUS)
            {
                continue;
            }

            // Players between 0.40 and 0.60 blocks past the opening count neither as outsiders nor
            // as witnesses.
            if (outsideDot > 0.40D)
            {
                continue;
            }

            if (!isLookingToward(player, openingCenter, 55.0D))
            {
                continue;
            }

            if (!hasLineOfSight(level, player.m_146892_(), openingCenter, player))
            {
                continue;
            }

            witnesses.add(player.m_20148_());
        }

        // The target must be one of the witnesses; otherwise the plan is rejected even if other
        // players qualify.
        if (!witnesses.contains(target.m_20148_()))
        {
            return List.of();
        }

        return witnesses;
    }

    /**
     * Rejects the player on any of several state flags, including riding, in-water and
     * not-on-ground checks, as well as an active hurt timer.
     */
    private static boolean isStableTarget(ServerPlayer player)
    {
        if (player.m_5833_() || !player.m_6084_())
        {
            return false;
        }

        if (player.m_20159_() || player.m_5803_())
        {
            return false;
        }

        if (player.m_21255_() || player.m_6069_() || player.m_20143_())
        {
            return false;
        }

        if (player.m_20072_())
        {
            return false;
        }

        if (!player.m_20096_())
        {
            return false;
        }

        if (player.f_20916_ > 0)
        {
            return false;
        }

        // A last-hurt value of zero or less passes; otherwise the gap between f_19797_ and that
        // value must be at least 200.
        int lastHurt = player.m_21213_();

        return lastHurt <= 0 || player.f_19797_ - lastHurt >= 200;
    }

    /**
     * Every block from 1 to distance ahead must have room at both foot and head height, so a
     * single blocked cell rejects that distance.
     */
    private static boolean isForwardPathOpen(ServerLevel level, BlockPos playerPos, Direction forward, int distance)
    {
        for (int i = 1; i <= distance; i++)
        {
            if (!isOpenForBody(level, playerPos.m_5484_(forward, i)))
            {
                return false;
            }
        }

        return true;
    }

    private static boolean isExitMouth(ServerLevel level, BlockPos playerPos, Direction forward, Direction left, Direction right, int distance)
    {
        // Distance 2 is always rejected here, so findPlan can only accept openings 3 to 6 blocks
        // ahead.
        if (distance <= MIN_EXIT_DISTANCE)
        {
            return false;
        }

        BlockPos beforeMouth = playerPos.m_5484_(forward, distance - 1);
        BlockPos mouth = playerPos.m_5484_(forward, distance);
        BlockPos outside = mouth.m_121945_(forward);
        // The block just before the mouth must still have walls on both sides and a ceiling; the
        // mouth or the block beyond it must lose at least one of those.
        boolean tunnelStillCrampedBeforeMouth = hasBoundary(level, beforeMouth, left) && hasBoundary(level, beforeMouth, right) && hasCeiling(level, beforeMouth);

        if (!tunnelStillCrampedBeforeMouth)
        {
            return false;
        }

        if (!isOpenForBody(level, outside))
        {
            return false;
        }

        boolean opensAtMouth = !hasBoundary(level, mouth, left) || !hasBoundary(level, mouth, right) || !hasCeiling(level, mouth);
        boolean opensOutside = !hasBoundary(level, outside, left) || !hasBoundary(level, outside, right) || !hasCeiling(level, outside);

        return opensAtMouth || opensOutside;
    }

    /**
     * Two blocks tall: the position and the block above it must both be passable.
     */
    private static boolean isOpenForBody(ServerLevel level, BlockPos pos)
    {
        return isPassageOpen(level, pos) && isPassageOpen(level, pos.m_7494_());
    }

    /**
     * Unloaded positions count as blocked. Air-like states pass, doors, fence gates and trapdoors
     * pass only when their open property is true, and any other block passes only if its collision
     * shape is empty.
     */
    private static boolean isPassageOpen(ServerLevel level, BlockPos pos)
    {
        if (!level.m_46749_(pos))
        {
            return false;
        }

        BlockState state = level.m_8055_(pos);

        if (state.m_60795_() || state.m_247087_())
        {
            return true;
        }

        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52727_))
        {
            return state.m_61143_(DoorBlock.f_52727_);
        }

        if (state.m_60734_() instanceof FenceGateBlock && state.m_61138_(FenceGateBlock.f_53341_))
        {
            return state.m_61143_(FenceGateBlock.f_53341_);
        }

        if (state.m_60734_() instanceof TrapDoorBlock && state.m_61138_(TrapDoorBlock.f_57514_))
        {
            return state.m_61143_(TrapDoorBlock.f_57514_);
        }

        return state.m_60812_(level, pos).m_83281_();
    }

    /**
     * A floor is a loaded, non-air-like block with a non-empty collision shape; unloaded positions
     * never count.
     */
    private static boolean hasFloor(ServerLevel level, BlockPos pos)
    {
        if (!level.m_46749_(pos))
        {
            return false;
        }

        BlockState state = level.m_8055_(pos);

        return !state.m_60795_() && !state.m_247087_() && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Takes the player's feet position and looks 2 and 3 blocks up; example: feet at y=64 checks
     * y=66 and y=67, so at most three blocks of headroom counts as cramped.
     */
    private static boolean hasCeiling(ServerLevel level, BlockPos playerPos)
    {
        return visuallyBlocks(level, playerPos.m_6630_(2)) || visuallyBlocks(level, playerPos.m_6630_(3));
    }

    /**
     * A side counts as walled if any of four blocks blocks view: 1 or 2 steps sideways, at foot or
     * head height.
     */
    private static boolean hasBoundary(ServerLevel level, BlockPos origin, Direction side)
    {
        for (int distance = 1; distance <= 2; distance++)
        {
            BlockPos base = origin.m_5484_(side, distance);

            if (visuallyBlocks(level, base) || visuallyBlocks(level, base.m_7494_()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Differs from isPassageOpen: solid blocks and closed doors, gates and trapdoors block, while
     * open ones and air-like states do not. Collision shape is not consulted, so non-solid blocks
     * also block view.
     */
    private static boolean visuallyBlocks(ServerLevel level, BlockPos pos)
    {
        if (!level.m_46749_(pos))
        {
            return false;
        }

        BlockState state = level.m_8055_(pos);

        if (state.m_60795_() || state.m_247087_())
        {
            return false;
        }

        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52727_) && state.m_61143_(DoorBlock.f_52727_))
        {
            return false;
        }

        if (state.m_60734_() instanceof FenceGateBlock && state.m_61138_(FenceGateBlock.f_53341_) && state.m_61143_(FenceGateBlock.f_53341_))
        {
            return false;
        }

        if (state.m_60734_() instanceof TrapDoorBlock && state.m_61138_(TrapDoorBlock.f_57514_) && state.m_61143_(TrapDoorBlock.f_57514_))
        {
            return false;
        }

        return true;
    }

    /**
     * Samples 11 evenly spaced points, at t = 0, 0.1 … 1.0, along the start-to-end segment; each
     * sample must be loaded, free of hazards at foot and head height, and have a floor within 4
     * blocks below.
     */
    private static boolean isLaneSafe(ServerLevel level, Vec3 start, Vec3 end)
    {
        int samples = 10;

        for (int i = 0; i <= samples; i++)
        {
            double t = (double) i / samples;
            Vec3 point = start.m_165921_(end, t);
            BlockPos pos = BlockPos.m_274446_(point);

            if (!level.m_46749_(pos))
            {
                return false;
            }

            if (isHazard(level, pos) || isHazard(level, pos.m_7494_()))
            {
                return false;
            }

            if (!hasSupportWithin(level, pos, 4))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True for any of the seven listed blocks, or for a state whose fluid is in the tested fluid
     * tag.
     */
    private static boolean isHazard(ServerLevel level, BlockPos pos)
    {
        BlockState state = level.m_8055_(pos);

        return state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50142_)
                || state.m_60713_(Blocks.f_50257_)
                || state.m_60713_(Blocks.f_50446_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    /**
     * Checks 1 to maxDrop blocks straight down; an unloaded block ends the search with false
     * before any lower block is examined.
     */
    private static boolean hasSupportWithin(ServerLevel level, BlockPos pos, int maxDrop)
    {
        for (int dy = 1; dy <= maxDrop; dy++)
        {
            BlockPos check = pos.m_6625_(dy);

            if (!level.m_46749_(check))
            {
                return false;
            }

            if (hasFloor(level, check))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Witnesses who have left the level, fail the m_6084_ check, or satisfy m_5833_ are skipped
     * rather than counted.
     */
    private static int countVisibleWitnesses(ServerLevel level, PassPlan plan, AlexEntity alex)
    {
        int visible = 0;

        for (UUID witnessId : plan.witnesses())
        {
            Entity entity = level.m_8791_(witnessId);

            if (!(entity instanceof ServerPlayer player) || !player.m_6084_() || player.m_5833_())
            {
                continue;
            }

            if (canSeeAnyAlexSample(player, alex))
            {
                visible++;
            }
        }

        return visible;
    }

    /**
     * Three sample heights, at 20%, 55% and 90% of Alex's height, each tested with the wide
     * 78-degree cone, so seeing any part of the body counts as seen.
     */
    private static boolean canSeeAnyAlexSample(ServerPlayer player, AlexEntity alex)
    {
        double height = alex.m_20206_();
        Vec3 base = alex.m_20182_();

        return isVisibleTo(player, base.m_82520_(0.0D, height * 0.20D, 0.0D), true)
                || isVisibleTo(player, base.m_82520_(0.0D, height * 0.55D, 0.0D), true)
                || isVisibleTo(player, base.m_82520_(0.0D, height * 0.90D, 0.0D), true);
    }

    /**
     * Rebuilds the lane centre exactly as buildPlan did and projects Alex's offset from it onto
     * the run direction.
     */
    private static double openingProgress(PassPlan plan, Vec3 alexPos)
    {
        Vec3 openingCenter = Vec3.m_82539_(plan.opening()).m_82549_(plan.outsideForwardDir().m_82490_(OUTSIDE_FORWARD_OFFSET)).m_82520_(0.0D, 0.05D, 0.0D);

        return alexPos.m_82546_(openingCenter).m_82526_(plan.runDir());
    }

    /**
     * Becomes true once Alex's projection along the run direction passes the end point, even if
     * Alex is off the lane sideways.
     */
    private static boolean reachedEnd(PassPlan plan, Vec3 alexPos)
    {
        return alexPos.m_82546_(plan.end()).m_82526_(plan.runDir()) >= 0.0D;
    }

    /**
     * Forces every yaw field written here to the same value and the pitch to zero; tickRunning
     * calls it after each move so Alex keeps facing along the lane.
     */
    private static void lockFacing(AlexEntity alex, float yaw)
    {
        alex.m_146922_(yaw);
        alex.f_19859_ = yaw;
        alex.m_5616_(yaw);
        alex.f_20886_ = yaw;
        alex.f_20883_ = yaw;
        alex.f_20884_ = yaw;
        alex.m_146926_(0.0F);
        alex.f_19860_ = 0.0F;
    }

    /**
     * Requires both that the point lies within the cone around the player's look direction and
     * that a visual ray from the eyes reaches it unblocked.
     */
    private static boolean isVisibleTo(ServerPlayer player, Vec3 point, boolean allowWideAngle)
    {
        double maxAngle = allowWideAngle ? VISIBLE_ANGLE : 55.0D;

        if (!isLookingToward(player, point, maxAngle))
        {
            return false;
        }

        return hasLineOfSight(player.m_284548_(), player.m_146892_(), point, player);
    }

    private static boolean isLookingToward(ServerPlayer player, Vec3 point, double maxAngle)
    {
        Vec3 toPoint = point.m_82546_(player.m_146892_());

        // A point at the eye position counts as in view without computing an angle.
        if (toPoint.m_82556_() < 0.000001D)
        {
            return true;
        }

        double angle = angleBetween(player.m_20154_().m_82541_(), toPoint.m_82541_());

        return angle <= maxAngle;
    }

    /**
     * Uses the visual block shapes and ignores fluids; only a ray that hits nothing counts as a
     * clear line of sight.
     */
    private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to, Entity source)
    {
        ClipContext context = new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, source);

        return level.m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Unit vector on the horizontal plane for a cardinal direction; example: east gives (1, 0, 0).
     */
    private static Vec3 directionVec(Direction direction)
    {
        return new Vec3(direction.m_122429_(), 0.0D, direction.m_122431_()).m_82541_();
    }

    private static Vec3 flat(Vec3 vec)
    {
        return new Vec3(vec.f_82479_, 0.0D, vec.f_82481_);
    }

    /**
     * Returns 180 for near-zero vectors so they fail every angle limit; the dot product is clamped
     * to [-1, 1] so rounding cannot push acos to NaN.
     */
    private static double angleBetween(Vec3 a, Vec3 b)
    {
        if (a.m_82556_() < 1.0E-8D || b.m_82556_() < 1.0E-8D)
        {
            return 180.0D;
        }

        double dot = a.m_82541_().m_82526_(b.m_82541_());

        return Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0D, 1.0D)));
    }

    /**
     * Converts the horizontal direction from radians to degrees via the arctangent of (-x, z);
     * example: east (1, 0, 0) gives -90.
     */
    private static float yawFor(Vec3 direction)
    {
        return (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * (180.0F / Math.PI));
    }

    /**
     * Sends the heartbeat straight to each witness's connection at that witness's own position, at
     * volume 2 and pitch 1 with a random seed, so only witnesses hear it.
     */
    private static void playHeartbeat(ServerLevel level, PassPlan plan)
    {
        for (UUID witnessId : plan.witnesses())
        {
            Entity entity = level.m_8791_(witnessId);

            if (entity instanceof ServerPlayer player)
            {
                player.f_8906_.m_9829_(
                        new ClientboundSoundPacket(
                                BuiltInRegistries.f_256894_.m_263177_(ModSounds.HEARTBEAT.get()),
                                SoundSource.MASTER,
                                player.m_20185_(),
                                player.m_20186_(),
                                player.m_20189_(),
                                2.0F,
                                1.0F,
                                level.f_46441_.m_188505_()
                        )
                );
                AlexHorrorMod.LOGGER.info("[TunnelPassBy] heartbeat_sent player={} sound=heartbeat source=MASTER volume=2.0", player.m_6302_());
            }
        }
    }

    /**
     * Searches every level because the missing player gives no level to search; it stops at the
     * first match and does nothing if Alex was never spawned.
     */
    private static void discardAlex(MinecraftServer server, Scene scene)
    {
        if (scene == null || scene.alexId == null)
        {
            return;
        }

        for (ServerLevel level : server.m_129785_())
        {
            Entity entity = level.m_8791_(scene.alexId);

            if (entity instanceof AlexEntity alex)
            {
                finishAlex(alex);
                return;
            }
        }
    }

    /**
     * Reverses the no-gravity and f_19794_ settings forced while running, then calls m_146870_;
     * used both for unseen cleanup and for scenes whose player is gone.
     */
    private static void finishAlex(AlexEntity alex)
    {
        alex.m_20242_(false);
        alex.f_19794_ = false;
        alex.m_146870_();
    }

    /**
     * PENDING covers the spawn delay; RUNNING starts once Alex has been added to the level.
     */
    private enum Phase
    {
        PENDING,
        RUNNING
    }

    /**
     * Mutable per-player state owned by ACTIVE; plan is replaced at spawn time, and alexId stays
     * null until spawnAlex succeeds.
     */
    private static final class Scene
    {
        private PassPlan plan;
        private final int delayTicks;
        private int ticks;
        private Phase phase = Phase.PENDING;
        private UUID alexId;
        private final boolean debug;
        private boolean crossedOpening;

        private Scene(PassPlan plan, int delayTicks, boolean debug)
        {
            this.plan = plan;
            this.delayTicks = delayTicks;
            this.debug = debug;
        }
    }

    /**
     * opening and the two direction vectors let openingProgress rebuild the lane centre; witnesses
     * are UUIDs looked up again each tick, so players who leave are skipped.
     */
    private record PassPlan(BlockPos opening, Vec3 start, Vec3 end, Vec3 runDir, Vec3 outsideForwardDir, List<UUID> witnesses)
    {
    }

    /**
     * trace is the live entry list of the ScanTrace, or an empty list when tracing is off.
     */
    private record ScanResult(boolean success, String reason, PassPlan plan, List<String> trace)
    {
        private static ScanResult success(PassPlan plan, ScanTrace trace)
        {
            return new ScanResult(true, "", plan, trace == null ? List.of() : trace.entries());
        }

        private static ScanResult failure(String reason, ScanTrace trace)
        {
            return new ScanResult(false, reason, null, trace == null ? List.of() : trace.entries());
        }
    }

    private static final class ScanTrace
    {
        private final List<String> entries = new ArrayList<>();

        private List<String> entries()
        {
            return entries;
        }
    }

    /**
     * No-op when tracing is off, which lets findPlan and buildPlan log rejections without null
     * checks.
     */
    private static void addTrace(ScanTrace trace, String entry)
    {
        if (trace != null)
        {
            trace.entries.add(entry);
        }
    }

    private static void logScanFailure(ServerPlayer player, String phase, ScanResult scan)
    {
        String playerName = player == null ? "unknown" : player.m_6302_();
        AlexHorrorMod.LOGGER.info("[TunnelPassBy] scan_failed player={} phase={} reason={} trace={}", playerName, phase, scan.reason(), scan.trace());
    }

    /**
     * Two decimals per axis, comma separated; a null vector prints as "null".
     */
    private static String formatVec(Vec3 vec)
    {
        if (vec == null)
        {
            return "null";
        }

        return String.format("%.2f,%.2f,%.2f", vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }
}
