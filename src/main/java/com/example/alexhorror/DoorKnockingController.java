/*
 * Runs a server-side scare that knocks on a closed house door near one overworld player, later
 * plays a pounding sound at that door once it is shut, and may then spawn copies of other players
 * that every client except that listener is told to remove. Everything is driven from the end of
 * each server tick: onServerTick clears expired copies, advances the pending pound through
 * updateDoorInteraction and executePoundingEvent, follows the listener's trips through the door,
 * and every 216000 ticks rolls a chance that falls after each successful knock. Pound and trip
 * state lives in DoorEventState, kept in the level's data storage. Spawned copies are tracked only
 * in the in-memory ACTIVE_DOPPELGANGERS map, keyed by the listener's UUID. The door heuristics
 * (anchoring, enclosure, outside direction, paired leaves) all work on the lower door half
 * produced by normalizeDoorPos.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DoorKnockingController - Alex pounds once after knocking
 * 
 * Tracks door state and spawns pounding events after delay
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DoorKnockingController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DoorKnockingController.class);
    
    // Check interval: 3 hours (216000 ticks)
    private static final int CHECK_INTERVAL_TICKS = 72000 * 3;
    
    // Spawn chance: 70% initially
    private static final float INITIAL_CHANCE = 0.7f;
    
    // Minimum chance floor
    private static final float MIN_CHANCE = 0.00001f;
    
    // Chance decrease after each success: 10%
    private static final float CHANCE_DECREASE = 0.10f;
    
    // Delay before pounding: 60-120 seconds (1200-2400 ticks)
    private static final int MIN_DELAY_TICKS = 1200;
    /**
     * The pound delay is MIN_DELAY_TICKS plus a random draw bounded by the 1200-tick difference.
     * It therefore falls from 1200 up to just under 2400 ticks.
     */
    private static final int MAX_DELAY_TICKS = 2400;

    // Quick-pound timing used after first open/close cycle
    private static final int QUICK_POUND_MIN_TICKS = 40;   // 2s
    /**
     * The quick delay adds a draw bounded by the span plus one, giving 40 to 60 ticks. For
     * example, a draw of 15 at tick 5000 proposes tick 5055, which is used only if it beats the
     * existing schedule.
     */
    private static final int QUICK_POUND_MAX_TICKS = 60;   // 3s

    // How often we re-check door closed state while waiting (20 ticks = 1s)
    private static final int DOOR_RECHECK_INTERVAL = 20;

    // How long we will wait for a door to close before canceling the pound event (10 minutes)
    private static final int MAX_WAIT_FOR_CLOSED_TICKS = 12000; // 10 minutes
    
    // Radius to hear knocking
    private static final double KNOCKING_HEAR_RADIUS = 16.0;
    
    // Doppelganger event config
    private static final int REQUIRED_OUTSIDE_TRIPS = 2;
    /**
     * Copies are removed once more than 400 game ticks (20 seconds at 20 ticks per second) have
     * passed since the DoppelgangerEventState start tick, whatever the players do.
     */
    private static final int DOPPELGANGER_MAX_TICKS = 400;
    /**
     * This is compared with the absolute wrapped yaw difference from each tracked player's
     * recorded yaw, which is at most 180. Only a turn within 15 degrees of fully around counts.
     */
    private static final float DOPPELGANGER_DESPAWN_TURN_DEGREES = 165.0f;
    // Sustained near-180 degree turn required to clear (3s @ 20 TPS).
    private static final int DOPPELGANGER_DESPAWN_TURN_HOLD_TICKS = 60;
    // Keep doppelganger tracking alive while Alex event is pending + afterwards.
    private static final int DOPPELGANGER_WINDOW_TICKS = 2400; // 2 minutes
    /**
     * Side boxes are centred three blocks out from the door. The unit block box inflated by 2.5
     * and 1.5 becomes 6 wide, 4 tall and 6 deep. For example, with the outside to the east and the
     * centre block at x=13, the box spans x 10.5 to 16.5.
     */
    private static final int DOOR_SIDE_OFFSET = 3;
    private static final double DOOR_SIDE_INFLATE_XZ = 2.5; // smaller => narrower
    private static final double DOOR_SIDE_INFLATE_Y = 1.5;  // smaller => shorter

    /**
     * Per-level saved record of the single knock/pound event and its doppelganger window. Only one
     * pending pound exists at a time, so a new knock overwrites every field of an unfinished one.
     */
    private static class DoorEventState extends SavedData {
        /**
         * Probability compared against a random roll at each timed check. It is lowered by
         * CHANCE_DECREASE per successful knock and restored only by resetChance.
         */
        float currentChance = INITIAL_CHANCE;
        
        // Next check time (world game time)
        int nextCheckTick = 0;
        
        // Pending pound event
        boolean hasPendingPound = false;
        /**
         * Stored after normalizeDoorPos at knock time, and renormalized by each reader before use.
         */
        BlockPos pendingDoorPos = null;
        /**
         * Game tick at which executePoundingEvent next runs. While the door stays open it is
         * pushed forward in 20-tick steps, so it doubles as the recheck time.
         */
        int poundingScheduledTick = 0;
        /**
         * The first executePoundingEvent call sets it, and the 12000-tick timeout is measured from
         * it.
         */
        int poundingStartedWaitingTick = 0; // tick when we first attempted to pound while waiting for closed
        // The player who originally heard the knock — used to identify same-player events only.
        UUID originalListenerUUID = null;
        /**
         * Set on the first closed-to-open transition seen by updateDoorInteraction. Together with
         * lastKnownDoorOpen it detects the open-then-close cycle that brings the pound forward.
         */
        boolean sawDoorOpenSinceKnock = false;
        boolean lastKnownDoorOpen = false;
        /**
         * Once set, the quick pound cannot be moved again for this knock.
         */
        boolean quickPoundScheduled = false;
        /**
         * Raised by updateDoppelgangerTracking or updateDoorInteraction each time the listener,
         * having been outside with the door open, comes back with it closed. Two trips are needed
         * before copies may spawn.
         */
        int outsideTripCount = 0;
        boolean playerWentOutside = false;
        /**
         * Tick of the last counted re-entry. A count less than 6 ticks after it is dropped, so one
         * return is not counted twice by the two tracking paths.
         */
        int lastReentryTick = 0;
        /**
         * Set once copies have spawned, which stops further trip tracking for this knock.
         */
        boolean doppelgangerTriggered = false;
        /**
         * Keeps trip tracking alive after the pound, through updateDoppelgangerTrackingFromWindow,
         * until doppelgangerUntilTick, at the door stored in doppelgangerDoorPos.
         */
        boolean doppelgangerActive = false;
        int doppelgangerUntilTick = 0;
        BlockPos doppelgangerDoorPos = null;
        
        /**
         * Writes the chance and next-check tick every time. The pound fields are written only
         * while a pound is pending with a position, and the trip fields again under the
         * doppelganger branch. When both branches run, the shared keys are written twice with the
         * same values.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128350_("currentChance", currentChance);
            tag.m_128405_("nextCheckTick", nextCheckTick);
            tag.m_128379_("hasPendingPound", hasPendingPound);
            
            if (hasPendingPound && pendingDoorPos != null) {
                tag.m_128356_("pendingDoorPos", pendingDoorPos.m_121878_());
                tag.m_128405_("poundingScheduledTick", poundingScheduledTick);
                tag.m_128405_("poundingStartedWaitingTick", poundingStartedWaitingTick);
                if (originalListenerUUID != null) {
                    tag.m_128362_("originalListener", originalListenerUUID);
                }
                tag.m_128379_("sawDoorOpenSinceKnock", sawDoorOpenSinceKnock);
                tag.m_128379_("lastKnownDoorOpen", lastKnownDoorOpen);
                tag.m_128379_("quickPoundScheduled", quickPoundScheduled);
                tag.m_128405_("outsideTripCount", outsideTripCount);
                tag.m_128379_("playerWentOutside", playerWentOutside);
                tag.m_128405_("lastReentryTick", lastReentryTick);
                tag.m_128379_("doppelgangerTriggered", doppelgangerTriggered);
            }

            if (doppelgangerActive && doppelgangerDoorPos != null) {
                tag.m_128379_("doppelgangerActive", true);
                tag.m_128356_("doppelgangerDoorPos", doppelgangerDoorPos.m_121878_());
                tag.m_128405_("doppelgangerUntilTick", doppelgangerUntilTick);
                tag.m_128405_("outsideTripCount", outsideTripCount);
                tag.m_128379_("playerWentOutside", playerWentOutside);
                tag.m_128405_("lastReentryTick", lastReentryTick);
                tag.m_128379_("doppelgangerTriggered", doppelgangerTriggered);
                if (originalListenerUUID != null) {
                    tag.m_128362_("originalListener", originalListenerUUID);
                }
            }
            
            return tag;
        }
        
        /**
         * Rebuilds the state from a tag. The door-position and listener keys are checked for
         * presence before reading; the other keys are read directly.
         */
        static DoorEventState load(CompoundTag tag) {
            DoorEventState state = new DoorEventState();
            state.currentChance = tag.m_128457_("currentChance");
            state.nextCheckTick = tag.m_128451_("nextCheckTick");
            state.hasPendingPound = tag.m_128471_("hasPendingPound");
            
            // A pending flag without a saved door position restores no pound fields, so
            // hasPendingPound stays true with a null position.
            if (state.hasPendingPound && tag.m_128441_("pendingDoorPos")) {
                state.pendingDoorPos = BlockPos.m_122022_(tag.m_128454_("pendingDoorPos"));
                state.poundingScheduledTick = tag.m_128451_("poundingScheduledTick");
                state.poundingStartedWaitingTick = tag.m_128451_("poundingStartedWaitingTick");
                // Load who originally heard the knock (optional)
                if (tag.m_128403_("originalListener")) {
                    state.originalListenerUUID = tag.m_128342_("originalListener");
                }
                state.sawDoorOpenSinceKnock = tag.m_128471_("sawDoorOpenSinceKnock");
                state.lastKnownDoorOpen = tag.m_128471_("lastKnownDoorOpen");
                state.quickPoundScheduled = tag.m_128471_("quickPoundScheduled");
                state.outsideTripCount = tag.m_128451_("outsideTripCount");
                state.playerWentOutside = tag.m_128471_("playerWentOutside");
                state.lastReentryTick = tag.m_128451_("lastReentryTick");
                state.doppelgangerTriggered = tag.m_128471_("doppelgangerTriggered");
            }

            // The doppelganger branch reloads the trip fields too, so they survive a save made
            // after the pound, when only that branch wrote them.
            state.doppelgangerActive = tag.m_128471_("doppelgangerActive");
            if (state.doppelgangerActive && tag.m_128441_("doppelgangerDoorPos")) {
                state.doppelgangerDoorPos = BlockPos.m_122022_(tag.m_128454_("doppelgangerDoorPos"));
                state.doppelgangerUntilTick = tag.m_128451_("doppelgangerUntilTick");
                state.outsideTripCount = tag.m_128451_("outsideTripCount");
                state.playerWentOutside = tag.m_128471_("playerWentOutside");
                state.lastReentryTick = tag.m_128451_("lastReentryTick");
                state.doppelgangerTriggered = tag.m_128471_("doppelgangerTriggered");
                if (tag.m_128403_("originalListener")) {
                    state.originalListenerUUID = tag.m_128342_("originalListener");
                }
            }
            
            return state;
        }
    }
    
    /**
     * Fetches the level's DoorEventState under the fixed storage name. It goes through load when
     * saved data exists and the no-argument constructor (chance INITIAL_CHANCE, check at tick 0)
     * otherwise. Callers change the returned instance directly and then call m_77762_ on it.
     */
    private static DoorEventState getState(ServerLevel level) {
        return level.m_8895_().m_164861_(DoorEventState::load, DoorEventState::new, 
                "alexhorror_door_knocking");
    }

    /**
     * Live copy events keyed by the UUID of the player who triggered them. They are held only in
     * memory, so none survive a restart. Filled by tryTriggerDoppelgangerEvent and emptied by
     * tickDoppelgangerEvents and onPlayerLogout.
     */
    private static final Map<UUID, DoppelgangerEventState> ACTIVE_DOPPELGANGERS =
            new HashMap<>();

    /**
     * Bookkeeping for one spawn: the entity ids to discard later, and, for each other indoor
     * player, the yaw they had at spawn plus a count of consecutive ticks spent turned away from
     * it.
     */
    private static class DoppelgangerEventState {
        final BlockPos doorPos;
        final long startTick;
        final List<Integer> entityIds;
        final Map<UUID, Float> baseYawByPlayer;
        final Map<UUID, Integer> turnHoldTicksByPlayer;

        DoppelgangerEventState(
                BlockPos doorPos,
                long startTick,
                List<Integer> entityIds,
                Map<UUID, Float> baseYawByPlayer
        ) {
            this.doorPos = doorPos;
            this.startTick = startTick;
            this.entityIds = entityIds;
            this.baseYawByPlayer = baseYawByPlayer;
            this.turnHoldTicksByPlayer = new HashMap<>();
        }
    }
    
    /**
     * Works only in the END phase, in a fixed order: copy cleanup, the pending pound, the
     * post-pound window, and last the timed roll. The first three run even when autonomous
     * controllers are disabled, so events already started or forced still finish.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // Run doppelganger timeout/cleanup every server tick, based on game time.
        tickDoppelgangerEvents(server);
        
        // All automatic state lives in the overworld's storage, matching the overworld-only player
        // filter used for listeners.
        ServerLevel overworld = server.m_129783_();
        DoorEventState state = getState(overworld);
        // Game time is narrowed to int, and every tick stored in DoorEventState uses this same int
        // value.
        int currentTick = (int) overworld.m_46467_();
        
        // Check for pending pound event execution every tick if one exists
        if (state.hasPendingPound) {
            // Transitions are recorded every tick, not only when the pound is due, so open/close
            // cycles and trips between rechecks are not missed.
            updateDoorInteraction(overworld, state, currentTick);
            if (currentTick >= state.poundingScheduledTick) {
                LOGGER.info("[DoorKnock] Reached pound execute tick at {} (currentTick={}, scheduledTick={}, quickScheduled={})",
                        state.pendingDoorPos,
                        currentTick,
                        state.poundingScheduledTick,
                        state.quickPoundScheduled);
                executePoundingEvent(overworld, state);
            }
        }
        // After the pound clears hasPendingPound, this path keeps following the listener's trips
        // at the stored door until the window ends. While a pound is still pending, both paths may
        // track the same door in one tick.
        if (state.doppelgangerActive) {
            updateDoppelgangerTrackingFromWindow(overworld, state, currentTick);
        }

        if (!EventDirector.isAutonomousControllersEnabled()) {
            return;
        }
        
        // Check if it's time for next automatic check
        if (currentTick < state.nextCheckTick) {
            return;
        }
        
        // Schedule next check
        state.nextCheckTick = currentTick + CHECK_INTERVAL_TICKS;
        // The next check is set before rolling, so a failed roll and a failed door search both
        // wait a full CHECK_INTERVAL_TICKS. Because nextCheckTick starts at 0, a fresh state rolls
        // on its first tick.
        state.m_77762_();
        
        // Roll for knocking event
        if (overworld.f_46441_.m_188501_() > state.currentChance) {
            // With currentChance at 0.7, a roll of 0.65 proceeds and a roll of 0.8 returns here.
            return; // Failed roll, try again at the next check
        }
        
        // Try to trigger knocking event
        boolean success = tryTriggerKnockingEvent(overworld, state, currentTick);
        
        // Only a knock actually played lowers the chance. From 0.7 it drops to 0.6, 0.5 and so on;
        // after seven knocks the near-zero result is raised to MIN_CHANCE, so the event stays
        // possible but rare.
        if (success) {
            // Decrease chance by 10%
            state.currentChance = Math.max(MIN_CHANCE, state.currentChance - CHANCE_DECREASE);
            state.m_77762_();
        }
    }
    
    /**
     * When a player logs out, clear their active doppelganger event and any other active ones.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        UUID playerId = player.m_20148_();
        // The leaving player's entry is removed before clearing, so the loop below does not
        // discard those copies a second time.
        DoppelgangerEventState removed = ACTIVE_DOPPELGANGERS.remove(playerId);
        if (removed != null) {
            clearActiveDoppelgangerEvent(playerId, removed, server);
        }
        // removeIf discards the copies of each remaining owner and drops the entry, leaving the
        // map empty after any logout.
        if (!ACTIVE_DOPPELGANGERS.isEmpty()) {
            ACTIVE_DOPPELGANGERS.entrySet().removeIf(entry -> {
                DoppelgangerEventState state = entry.getValue();
                clearActiveDoppelgangerEvent(entry.getKey(), state, server);
                return true;
            });
        }
    }
    
    /**
     * Try to trigger a knocking event (delay-pound - doesn't spam)
     */
    private static boolean tryTriggerKnockingEvent(ServerLevel level, DoorEventState state, int currentTick) {
        // Automatic entry point: with no forced listener, every overworld non-spectator player is
        // a candidate, in shuffled order.
        return tryTriggerKnockingEvent(level, state, currentTick, null);
    }

    /**
     * Picks the first candidate with an eligible door within hearing range, plays the knock there
     * at once, and fills DoorEventState with a fresh pending pound and doppelganger window for
     * that player. It returns false without touching state when nobody qualifies, so callers lower
     * the chance or report success only on a real knock.
     */
    private static boolean tryTriggerKnockingEvent(
            ServerLevel level,
            DoorEventState state,
            int currentTick,
            @Nullable ServerPlayer forcedListener
    ) {
        // Solo-targeted event: pick one eligible player and one nearby door for that listener.
        List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
        if (players.isEmpty()) return false;

        // Build list of valid players (non-spectator, in overworld).
        List<ServerPlayer> validPlayers = new ArrayList<>();
        // A forced listener is still filtered. A spectator, or a player outside the overworld,
        // leaves the list empty and the method returns false.
        if (forcedListener != null) {
            if (!forcedListener.m_5833_() && forcedListener.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_)) {
                validPlayers.add(forcedListener);
            }
        } else {
            for (ServerPlayer player : players) {
                if (!player.m_5833_() && player.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_)) {
                    validPlayers.add(player);
                }
            }
        }

        if (validPlayers.isEmpty()) return false;

        // For auto-triggers we shuffle; for forced triggers we keep the requested listener.
        if (forcedListener == null) {
            // The shuffle seed comes from the level's random source, so the player order follows
            // that source.
            Collections.shuffle(validPlayers, new Random(level.f_46441_.m_188505_()));
        }

        // Players without a suitable door are skipped; the first one that has a door gets the
        // event, and the method returns.
        for (ServerPlayer player : validPlayers) {
            BlockPos doorPos = findNearbyEligibleDoor(level, player);
            if (doorPos == null) continue;

            BlockState doorState = level.m_8055_(doorPos);
            doorPos = normalizeDoorPos(doorPos, doorState);

            LOGGER.info("[DoorKnock] Knock scheduled at {} for {} (tick={}, forcedListener={})",
                    doorPos, player.m_7755_().getString(), currentTick, forcedListener != null);
            // Play one-shot knock NOW at the door
            level.m_5594_(null, doorPos, ModSounds.ALEX_KNOCKING.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
            // The observation service gets wall-clock milliseconds, while the schedule below uses
            // game ticks, so a paused or lagging server stretches one but not the other.
            AlexEventObservationService.recordDoorKnockingAudio(player, System.currentTimeMillis());

                // Schedule pounding after 1-2 minutes (in world game time ticks)
                int delay = MIN_DELAY_TICKS + level.f_46441_.m_188503_(MAX_DELAY_TICKS - MIN_DELAY_TICKS);
                // Every event field is overwritten here, so a knock while an older pound is
                // pending replaces it. For example, at tick 10000 with a delay of 1500, the pound
                // is due at 11500 and the window ends at 12400.
                state.hasPendingPound = true;
                state.pendingDoorPos = doorPos;
                state.poundingScheduledTick = currentTick + delay;
                // Reset waiting marker so the MAX_WAIT_FOR_CLOSED_TICKS is measured from the first pound attempt
                state.poundingStartedWaitingTick = 0;
                // Record the player who originally heard this knock — used to match same-player events
                state.originalListenerUUID = player.m_20148_();
                state.sawDoorOpenSinceKnock = false;
                state.lastKnownDoorOpen = false;
                state.quickPoundScheduled = false;
                state.outsideTripCount = 0;
                state.playerWentOutside = false;
                state.lastReentryTick = 0;
                state.doppelgangerTriggered = false;
                // The window opens at the knock, not at the pound, so trips made before the pound
                // are counted. Copies still wait until no pound is pending.
                state.doppelgangerActive = true;
                state.doppelgangerDoorPos = doorPos;
                state.doppelgangerUntilTick = currentTick + DOPPELGANGER_WINDOW_TICKS;
                state.m_77762_();
            LOGGER.info("[DoorKnock] Pending pound scheduled at {} in {} ticks (~{}s), executeTick={}",
                doorPos,
                delay,
                delay / 20,
                state.poundingScheduledTick);
            return true;
        }

        return false; // no valid door found near any player
    }
    
    /**
     * Execute pounding event: play the pounding sound once the door is closed
     */
    private static void executePoundingEvent(ServerLevel level, DoorEventState state) {
            // Runs whenever poundingScheduledTick is reached. Each call either cancels,
            // reschedules itself 20 ticks later, or pounds and clears the pound fields.
            if (state.pendingDoorPos == null) return;

            // Ensure chunk is loaded
            if (!level.m_46749_(state.pendingDoorPos)) {
                // For an unloaded position, m_46865_ is called with it. If that throws, this tick
                // is skipped with poundingScheduledTick unchanged, so the attempt repeats next
                // tick.
                try {
                    level.m_46865_(state.pendingDoorPos);
                } catch (Exception e) {
                    return;
                }
            }

            BlockState doorState = level.m_8055_(state.pendingDoorPos);
            // The door may have been replaced or the position may point at an upper half, so it is
            // normalized and the block reread before the eligibility check.
            state.pendingDoorPos = normalizeDoorPos(state.pendingDoorPos, doorState);
            doorState = level.m_8055_(state.pendingDoorPos);
            // A broken or replaced door ends both the pound and the doppelganger window. The
            // chance and next-check time are kept.
            if (!isEligibleDoor(doorState)) {
                LOGGER.info("[DoorKnock] Canceling pending pound; door missing at {}", state.pendingDoorPos);
                state.hasPendingPound = false;
                state.pendingDoorPos = null;
                state.originalListenerUUID = null;
                state.sawDoorOpenSinceKnock = false;
                state.lastKnownDoorOpen = false;
                state.quickPoundScheduled = false;
                state.outsideTripCount = 0;
                state.playerWentOutside = false;
                state.lastReentryTick = 0;
                state.doppelgangerTriggered = false;
                state.doppelgangerActive = false;
                state.doppelgangerDoorPos = null;
                state.doppelgangerUntilTick = 0;
                state.m_77762_();
                return;
            }

            int currentTick = (int) level.m_46467_();

            // Initialize waiting marker when we first check
            if (state.poundingStartedWaitingTick == 0) {
                // The wait clock starts at the first due attempt, not at the knock, so the
                // 12000-tick limit counts only time spent waiting for the door to close.
                state.poundingStartedWaitingTick = currentTick;
                state.m_77762_();
            }

            int waitedTime = currentTick - state.poundingStartedWaitingTick;

            // If we've waited too long for the door to close, cancel the pounding event
            if (waitedTime > MAX_WAIT_FOR_CLOSED_TICKS) {
                // For example, a first attempt at tick 20000 with the door still open at 32001
                // gives 12001, which exceeds the limit and cancels without a pound.
                LOGGER.info("[DoorKnock] Canceling pending pound; timeout at {} (waited={})", state.pendingDoorPos, waitedTime);
                state.hasPendingPound = false;
                state.pendingDoorPos = null;
                state.originalListenerUUID = null;
                state.poundingStartedWaitingTick = 0;
                state.sawDoorOpenSinceKnock = false;
                state.lastKnownDoorOpen = false;
                state.quickPoundScheduled = false;
                state.outsideTripCount = 0;
                state.playerWentOutside = false;
                state.lastReentryTick = 0;
                state.doppelgangerTriggered = false;
                state.doppelgangerActive = false;
                state.doppelgangerDoorPos = null;
                state.doppelgangerUntilTick = 0;
                state.m_77762_();
                return;
            }

            // If any door in this paired group is open, do not pound yet. Retry soon and wait.
            if (isDoorGroupOpen(level, state.pendingDoorPos, doorState)) {
                // Either leaf of a double door being open defers the pound. The paired lookup here
                // only feeds the log line.
                BlockPos pairedDoor = findPairedDoorPos(level, state.pendingDoorPos, doorState);
                boolean primaryOpen = !isDoorClosed(doorState);
                Boolean pairedOpen = null;
                if (pairedDoor != null && level.m_46749_(pairedDoor)) {
                    pairedOpen = !isDoorClosed(level.m_8055_(pairedDoor));
                }

                // Rechecks come 20 ticks apart starting at a wait of 0, so waitedTime steps 0, 20,
                // 40 and this logs on every tenth recheck (0, 200, 400).
                if (waitedTime % 200 == 0) {
                    LOGGER.info("[DoorKnock] Waiting for door close at {} (waited={}t): primaryOpen={}, pairedDoor={}, pairedOpen={}",
                            state.pendingDoorPos, waitedTime, primaryOpen, pairedDoor, pairedOpen);
                }
                
                // Keep waiting 
                state.poundingScheduledTick = currentTick + DOOR_RECHECK_INTERVAL;
                // Only the execute time moves; the wait marker stays, so the timeout keeps
                // counting across rechecks.
                state.m_77762_();
                return; 
            }

            // Door is closed, play pounding sound
            BlockPos doorPos = state.pendingDoorPos;
            LOGGER.info("[DoorKnock] Pounding at {}", state.pendingDoorPos);
            // The first argument is null, so no nearby player is left out of the sound. Only the
            // original listener gets the observation record.
            level.m_5594_(null, state.pendingDoorPos, ModSounds.ALEX_POUNDING_DOOR.get(), SoundSource.BLOCKS, 1.5f, 0.9f);
            // Record to observation service for the original listener (they heard it earlier)
            if (state.originalListenerUUID != null) {
                // The listener is looked up by UUID at pound time. If they are offline, the record
                // is skipped but the pound still counts as done.
                ServerPlayer listener = level.m_7654_().m_6846_().m_11259_(state.originalListenerUUID);
                if (listener != null) {
                    AlexEventObservationService.recordDoorPoundingAudio(listener, System.currentTimeMillis());
                }
            }

            // Clear event state
            state.hasPendingPound = false;
            // Trip counts and originalListenerUUID are kept, since the window tracking below still
            // needs the listener and any trips counted before the pound.
            state.pendingDoorPos = null;
        state.poundingStartedWaitingTick = 0;
        state.sawDoorOpenSinceKnock = false;
        state.lastKnownDoorOpen = false;
        state.quickPoundScheduled = false;
        // Keep the doppelganger window active for this door.
        state.doppelgangerActive = true;
        // The window restarts from the pound tick. After a pound at 11600, tracking continues
        // until 14000 whatever the knock-time window was.
        state.doppelgangerDoorPos = doorPos;
        state.doppelgangerUntilTick = currentTick + DOPPELGANGER_WINDOW_TICKS;

            state.m_77762_();
        }

    /**
     * Per-tick observer for a pending pound. It records transitions of the door pair, pulls the
     * pound forward after the first open-then-close cycle, counts the listener's return through a
     * closing door, and hands off to updateDoppelgangerTracking. An unloaded chunk or missing door
     * makes it return without changes.
     */
    private static void updateDoorInteraction(ServerLevel level, DoorEventState state, int currentTick) {
        if (state.pendingDoorPos == null) return;
        if (!level.m_46749_(state.pendingDoorPos)) return;

        BlockState doorState = level.m_8055_(state.pendingDoorPos);
        state.pendingDoorPos = normalizeDoorPos(state.pendingDoorPos, doorState);
        doorState = level.m_8055_(state.pendingDoorPos);
        if (!isEligibleDoor(doorState)) return;

        // Open means either leaf of a double door, matching the check used before pounding.
        boolean isOpen = isDoorGroupOpen(level, state.pendingDoorPos, doorState);
        if (isOpen) {
            // Only the closed-to-open edge changes the flags. While the door stays open, tracking
            // still runs each tick, so the listener can be seen stepping outside.
            if (!state.lastKnownDoorOpen) {
                state.lastKnownDoorOpen = true;
                state.sawDoorOpenSinceKnock = true;
                state.m_77762_();
            }
            updateDoppelgangerTracking(level, state, currentTick, state.pendingDoorPos, doorState);
            return;
        }

        // A closed door with lastKnownDoorOpen still set is the open-to-closed edge. A door that
        // stays closed goes straight to the tracking call at the end.
        if (state.lastKnownDoorOpen) {
            state.lastKnownDoorOpen = false;

            // After first open->close transition, accelerate pounding unless already earlier.
            if (state.sawDoorOpenSinceKnock && !state.quickPoundScheduled) {
                // Example: the door closes at tick 9000 with the pound due at 10500. A quick delay
                // of 50 moves it to 9050 and sets quickPoundScheduled. Had the pound already been
                // due at 9030, the proposal is dropped and the flag stays false, so a later cycle
                // may still try.
                int quickDelay = QUICK_POUND_MIN_TICKS + level.f_46441_.m_188503_(QUICK_POUND_MAX_TICKS - QUICK_POUND_MIN_TICKS + 1);
                int proposedTick = currentTick + quickDelay;
                if (proposedTick < state.poundingScheduledTick) {
                    int previousTick = state.poundingScheduledTick;
                    state.poundingScheduledTick = proposedTick;
                    state.quickPoundScheduled = true;
                    LOGGER.info("[DoorKnock] Quick pound scheduled at {} after close transition (delay={}t/~{}s, prevTick={}, newTick={})",
                            state.pendingDoorPos,
                            quickDelay,
                            quickDelay / 20,
                            previousTick,
                            proposedTick);
                } else {
                    LOGGER.info("[DoorKnock] Quick pound request ignored at {} because existing schedule is sooner/equal (proposedTick={}, existingTick={})",
                            state.pendingDoorPos, proposedTick, state.poundingScheduledTick);
                }
            }

                // If the listener was last seen outside with the door open, closing the door
                // counts as coming back in, even before tracking sees them in the inside box. This
                // needs the listener online and a known outside direction, and uses the same
                // 5-tick debounce as updateDoppelgangerTracking.
                if (state.playerWentOutside && !state.doppelgangerTriggered) {
                // Force-trigger doppelganger immediately on closed-door re-entry.
                ServerPlayer listener = state.originalListenerUUID != null ? level.m_7654_().m_6846_().m_11259_(state.originalListenerUUID) : null;
                Direction outsideDir = getOutsideDirection(level, state.pendingDoorPos, doorState);

                if (listener != null && outsideDir != null) {
                    state.playerWentOutside = false;
                    if (state.lastReentryTick == 0 || currentTick - state.lastReentryTick > 5) {
                        state.outsideTripCount++;
                        state.lastReentryTick = currentTick;
                        LOGGER.info("[DoorKnock] {} re-entered on door-close transition (trips={})",
                                listener.m_7755_().getString(), state.outsideTripCount);
                    }

                    // Doppelganger should only trigger if the pounding has already occurred
                    // (i.e., the knocking event has executed and no pending pound remains).
                    boolean poundingHasStarted = !state.hasPendingPound;
                    // Require at least two outside/inside trips and require pounding to have already started.
                    if (state.outsideTripCount >= REQUIRED_OUTSIDE_TRIPS && poundingHasStarted) {
                        // The inside box is built on the side opposite the outside direction, the
                        // same box updateDoppelgangerTracking uses.
                        AABB insideBox = getInsideHouseBox(state.pendingDoorPos, outsideDir.m_122424_());
                        boolean triggered = tryTriggerDoppelgangerEvent(level, state.pendingDoorPos, doorState, listener, insideBox);
                        if (triggered) {
                            state.doppelgangerTriggered = true;
                            state.doppelgangerActive = false;
                            LOGGER.info("[DoorKnock] Doppelganger triggered immediately on door close at {}", state.pendingDoorPos);
                        }
                    }
                }
            }

            // Saved once for the whole close transition, covering the flag, schedule and trip
            // changes above.
            state.m_77762_();
        }

        // Also runs for a door that stays closed, so a listener who steps inside after it is
        // already shut can still be counted.
        updateDoppelgangerTracking(level, state, currentTick, state.pendingDoorPos, doorState);
    }
    
    /**
     * Find a nearby closed door that is anchored to a build, favoring the closest ones
     */
    private static BlockPos findNearbyEligibleDoor(ServerLevel level, ServerPlayer player) {
        // Scans a 65-block cube around the player (274625 positions) but keeps only doors whose
        // lower half is closed, within 16 blocks in straight-line distance, and anchored by
        // isDoorAnchoredToBuild. Returns null when none qualify.
        BlockPos playerPos = player.m_20183_();
        int searchRadius = 32;
        
        // Collect all eligible doors with their distances
        List<BlockPos> eligibleDoors = new ArrayList<>();
        
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int y = -searchRadius; y <= searchRadius; y++) {
                for (int z = -searchRadius; z <= searchRadius; z++) {
                    BlockPos checkPos = playerPos.m_7918_(x, y, z);

                    // Unloaded positions are skipped rather than loaded, so doors in unloaded
                    // chunks are passed over.
                    if (!level.m_46749_(checkPos)) continue;
                    BlockState state = level.m_8055_(checkPos);
                    if (!isEligibleDoor(state)) continue;

                    // Both halves of a door map to the same lower position, and the contains check
                    // then keeps each door once.
                    BlockPos doorBasePos = normalizeDoorPos(checkPos, state);
                    BlockState baseState = level.m_8055_(doorBasePos);
                    if (!isDoorClosed(baseState)) continue;

                    // Distance is measured from the lower half to the player's block position.
                    double dist = Math.sqrt(doorBasePos.m_123331_(playerPos));
                    if (dist <= KNOCKING_HEAR_RADIUS && isDoorAnchoredToBuild(level, doorBasePos)
                            && !eligibleDoors.contains(doorBasePos)) {
                        eligibleDoors.add(doorBasePos.m_7949_());
                    }
                }
            }
        }
        
        if (eligibleDoors.isEmpty()) return null;
        
        // Sort by distance (closest first) - closer doors have higher priority
        eligibleDoors.sort(Comparator.comparingDouble(pos -> pos.m_123331_(playerPos)));
        
        // Pick one near the player (favoring nearby doors)
        int poolSize = Math.max(1, eligibleDoors.size() / 3);
        // Sorted closest first, the draw covers the nearest third of the list, at least one door.
        // Seven doors give a pool of 2, so only the two closest can be chosen; one or two doors
        // give the closest.
        return eligibleDoors.get(level.f_46441_.m_188503_(poolSize));
    }
    
    /**
     * Check if door is part of a structure (house)
     * Requirements:
     * - Solid blocks on at least one side
     * - Some indication of height (roof, walls above)
     */
    private static boolean isDoorPartOfStructure(ServerLevel level, BlockPos doorPos, BlockState doorState) {
        // Reads the facing property and requires both the side-wall test along the door's two
        // sides and the roof test, returning false at the first that fails.
        Direction facing = doorState.m_61143_(DoorBlock.f_52726_);
        Direction left = facing.m_122428_();
        Direction right = facing.m_122427_();
        
        // Check if there are solid blocks around the door
        if (!hasWallsOnSides(level, doorPos, left, right)) {
            return false;
        }
        
        // Check that there's a roof (blocks above within reasonable height)
        if (!hasRoofAbove(level, doorPos)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * More flexible check for walls - allows airspace gaps and varies by structure size
     * Returns true if structure has reasonable wall support
     */
    private static boolean hasWallsOnSides(ServerLevel level, BlockPos doorPos, Direction left, Direction right) {
        // Check immediate left/right (1 block away) at both door heights
        BlockPos bottomLeft = doorPos.m_121945_(left);
        // Both door heights on a side must be solid for that side to count as a wall. Any unloaded
        // neighbour fails the whole check.
        BlockPos bottomRight = doorPos.m_121945_(right);
        BlockPos topLeft = doorPos.m_7494_().m_121945_(left);
        BlockPos topRight = doorPos.m_7494_().m_121945_(right);

        if (!level.m_46749_(bottomLeft) ||  !level.m_46749_(bottomRight)
            || !level.m_46749_(topLeft) || !level.m_46749_(topRight)) {
            return false;
        }
        
        // Check for solid walls on either side (more lenient geometry checks)
        boolean leftWall = isSolidBlock(level, bottomLeft) && isSolidBlock(level, topLeft);
        boolean rightWall = isSolidBlock(level, bottomRight) && isSolidBlock(level, topRight);
        
        // Both sides have walls
        if (leftWall && rightWall) {
            return true;
        }
        
        // Allow if only one side has walls (e.g., entry hall with wall on one side)
        // But require it to be a reasonably sized structure
        if (leftWall && hasExtendedWall(level, doorPos, left)) {
            return true;
        }
        if (rightWall && hasExtendedWall(level, doorPos, right)) {
            return true;
        }

        // Fallback: if we have nearby structure volume but strict side-wall checks failed
        int nearbyStructure = countNearbyStructuralBlocks(level, doorPos, 2);
        // Fallback: one wall plus at least 3 solid blocks among the 75 positions of a 5 by 5 by 3
        // volume starting at the door's level. The door's own blocks never count, since
        // isSolidBlock rejects doors.
        if ((leftWall || rightWall) && nearbyStructure >= 3) {
            return true;
        }
        
        return false;
    }

    /**
     * Counts solid blocks over dx and dz in [-radius, radius] and dy from 0 to 2; radius 2 gives
     * 75 positions. Unloaded positions count as empty.
     */
    private static int countNearbyStructuralBlocks(ServerLevel level, BlockPos center, int radius) {
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos checkPos = center.m_7918_(dx, dy, dz);
                    if (level.m_46749_(checkPos) && isSolidBlock(level, checkPos)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * A door is anchored when its neighbourhood holds at least 6 build-context blocks, or failing
     * that, when any horizontal neighbour of the lower half has one at either door height. Both
     * door halves must be loaded.
     */
    private static boolean isDoorAnchoredToBuild(ServerLevel level, BlockPos doorPos) {
        if (!level.m_46749_(doorPos) || !level.m_46749_(doorPos.m_7494_())) return false;

        // Radius 2 with dy from -1 to 3 gives 125 positions. A door standing on a solid floor has
        // up to 25 blocks in the dy -1 layer alone, enough to pass on its own.
        int contextBlocks = countNearbyBuildContextBlocks(level, doorPos, 2);
        if (contextBlocks >= 6) {
            return true;
        }

        // Fallback for clean interior frames: at least one neighboring support/wall block.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Unloaded sides are skipped, and one qualifying side is enough.
            BlockPos side = doorPos.m_121945_(dir);
            if (!level.m_46749_(side) || !level.m_46749_(side.m_7494_())) continue;
            if (isBuildContextBlock(level, side) || isBuildContextBlock(level, side.m_7494_())) {
                return true;
            }
        }

        return false;
    }

    private static int countNearbyBuildContextBlocks(ServerLevel level, BlockPos center, int radius) {
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= 3; dy++) {
                    BlockPos checkPos = center.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(checkPos)) continue;
                    if (isBuildContextBlock(level, checkPos)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Unlike isSolidBlock, this needs no collision shape and allows carpets. It still rejects
     * states flagged by m_60795_ or m_247087_ and small fixtures such as torches, flowers, ladders
     * and doors.
     */
    private static boolean isBuildContextBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_247087_()) return false;

        Block block = state.m_60734_();
        return !(block instanceof FlowerBlock)
                && !(block instanceof TorchBlock)
                && !(block instanceof ButtonBlock)
                && !(block instanceof LeverBlock)
                && !(block instanceof VineBlock)
                && !(block instanceof LadderBlock)
                && !(block instanceof DoorBlock)
                && !(block instanceof TrapDoorBlock);
    }
    
    /**
     * Check if there's an extended wall in a direction (supports larger structures)
     */
    private static boolean hasExtendedWall(ServerLevel level, BlockPos doorPos, Direction dir) {
        int solidBlocks = 0;
        
        // Check 1-3 blocks away in the given direction
        for (int i = 1; i <= 3; i++) {
            BlockPos checkPos = doorPos.m_5484_(dir, i);
            // A step counts if the block there or the one above it is solid; unloaded steps count
            // as missing.
            if (level.m_46749_(checkPos) && (isSolidBlock(level, checkPos) || isSolidBlock(level, checkPos.m_7494_()))) {
                solidBlocks++;
            }
        }
        
        // If we have at least 2 out of 3 or all 3, consider it a valid wall extension
        return solidBlocks >= 2;
    }
    
    /**
     * Check if there are blocks above the door (indicating roof/second floor)
     * More flexible - checks for any solid block cluster above, not just immediate
     */
    private static boolean hasRoofAbove(ServerLevel level, BlockPos doorPos) {
        // Check up to 16 blocks high (to support various building heights)
        int maxRoofHeight = 16;
        // The column starts one above the given position. For a door's lower half it therefore
        // begins at the door's own upper half, which isSolidBlock rejects, and unloaded heights
        // are skipped.
        int solidBlocksFound = 0;
        
        // Check at multiple heights for any solid blocks
        for (int y = 1; y <= maxRoofHeight; y++) {
            BlockPos checkPos = doorPos.m_6630_(y);
            if (!level.m_46749_(checkPos)) continue;
            
            // If we find a solid block, we consider it roof/building support
            if (isSolidBlock(level, checkPos)) {
                solidBlocksFound++;
            }
        }
        
        // At least one solid block found above is the indicator - this allows for:
        // - Open ceilings with support beams
        // - Multi-story buildings with gaps
        // - Complex roof structures
        return solidBlocksFound >= 1;
    }

    /**
     * Check if space behind the door is reasonably enclosed (not a big open space)
     */
    private static boolean hasEnclosedSpace(ServerLevel level, BlockPos doorPos, Direction facing) {
        // Check the space on both sides of the door (in front and behind)
        boolean frontEnclosed = isSpaceEnclosed(level, doorPos.m_121945_(facing));
        // Probes the blocks directly on both sides of the door through isSpaceEnclosed; either
        // side being enclosed is enough.
        boolean backEnclosed = isSpaceEnclosed(level, doorPos.m_121945_(facing.m_122424_()));
        
        // At least one side should be reasonably enclosed
        return frontEnclosed || backEnclosed;
    }

    /**
     * Check if a space is reasonably enclosed (has significant wall coverage)
     * More lenient - doesn't require all sides
     */
    private static boolean isSpaceEnclosed(ServerLevel level, BlockPos centerPos) {
        // Walks up to 3 blocks in each horizontal direction and counts a direction when a solid
        // block is hit at that height or one above. Walls 2 blocks north and 3 blocks east make 2
        // and pass; a wall only to the north makes 1 and fails. An unloaded centre fails.
        if (!level.m_46749_(centerPos)) return false;

        int wallCount = 0;
        int radius = 3;

        // Count walls in 4 cardinal directions at two heights
        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        
        for (Direction dir : directions) {
            // Check at 1-3 blocks away in this direction
            for (int dist = 1; dist <= radius; dist++) {
                BlockPos checkPos = centerPos.m_5484_(dir, dist);
                // Unloaded steps are skipped, not counted as a wall.
                if (!level.m_46749_(checkPos)) continue;
                
                if (isSolidBlock(level, checkPos) || isSolidBlock(level, checkPos.m_7494_())) {
                    wallCount++;
                    break; // Found a wall in this direction
                }
            }
        }

        // Need at least 2 cardinal direction walls
        return wallCount >= 2;
    }

    /**
     * Used for player positions: needs at least two walled directions and at least one solid block
     * in the 16 positions above.
     */
    private static boolean isLikelyIndoors(ServerLevel level, BlockPos pos) {
        return isSpaceEnclosed(level, pos) && hasRoofAbove(level, pos);
    }

    private static AABB getDoorSideBox(BlockPos doorPos, Direction dir) {
        BlockPos center = doorPos.m_5484_(dir, DOOR_SIDE_OFFSET);
        return new AABB(center).m_82377_(DOOR_SIDE_INFLATE_XZ, DOOR_SIDE_INFLATE_Y, DOOR_SIDE_INFLATE_XZ);
    }

    /**
     * Centred 5 blocks into the house and inflated by 6 and 3, so the box is 13 wide, 7 tall and
     * 13 deep; players in it are checked further by isLikelyIndoors.
     */
    private static AABB getInsideHouseBox(BlockPos doorPos, Direction insideDir) {
        BlockPos center = doorPos.m_5484_(insideDir, DOOR_SIDE_OFFSET + 2);
        return new AABB(center).m_82377_(6.0, 3.0, 6.0);
    }

    /**
     * The box test uses the player's exact position, and the indoor test uses their block
     * position.
     */
    private static boolean isPlayerInsideHouse(ServerLevel level, BlockPos doorPos, BlockState doorState, ServerPlayer player, AABB insideBox) {
        if (!insideBox.m_82390_(player.m_20182_())) return false;
        // Inside the bounds is not enough; the player's position must also look indoors.
        return isLikelyIndoors(level, player.m_20183_());
    }

    /**
     * True when no overworld non-spectator player stands in the outside box. It returns false when
     * the outside direction cannot be decided.
     */
    private static boolean isOutsideClear(ServerLevel level, BlockPos doorPos, BlockState doorState) {
        Direction outsideDir = getOutsideDirection(level, doorPos, doorState);
        if (outsideDir == null) return false;
        AABB outsideBox = getDoorSideBox(doorPos, outsideDir);
        List<ServerPlayer> players = level.m_6443_(ServerPlayer.class, outsideBox, player ->
                !player.m_5833_() && player.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_));
        return players.isEmpty();
    }

    /**
     * The enclosed side is taken as inside and the other side is returned as outside. If only the
     * square on the facing side is enclosed, the outside is the opposite of facing. Both or
     * neither enclosed returns null, which halts trip tracking for that door.
     */
    private static Direction getOutsideDirection(ServerLevel level, BlockPos doorPos, BlockState doorState) {
        Direction facing = doorState.m_61143_(DoorBlock.f_52726_);
        boolean frontEnclosed = isSpaceEnclosed(level, doorPos.m_121945_(facing));
        boolean backEnclosed = isSpaceEnclosed(level, doorPos.m_121945_(facing.m_122424_()));
        if (frontEnclosed && !backEnclosed) {
            return facing.m_122424_();
        }
        if (backEnclosed && !frontEnclosed) {
            return facing;
        }
        return null;
    }

    /**
     * Tracks the original listener only. Being in the outside box while this door leaf is open
     * sets playerWentOutside; being inside the house afterwards with the leaf closed counts one
     * trip. Nothing happens once copies have spawned for this knock.
     */
    private static void updateDoppelgangerTracking(ServerLevel level, DoorEventState state, int currentTick, BlockPos doorPos, BlockState doorState) {
        if (doorPos == null) return;
        // Doppelganger should only trigger for the same player who heard the original knock
        if (state.originalListenerUUID == null) return;
        if (state.doppelgangerTriggered) return;
        ServerPlayer listener = level.m_7654_().m_6846_().m_11259_(state.originalListenerUUID);
        // An offline or spectating listener pauses tracking without clearing any progress.
        if (listener == null || listener.m_5833_()) return;

        Direction outsideDir = getOutsideDirection(level, doorPos, doorState);
        if (outsideDir == null) {
            if (currentTick % 40 == 0) {
                LOGGER.debug("[DoorKnock] Outside direction unknown for door {}", doorPos);
            }
            return;
        }

        Direction insideDir = outsideDir.m_122424_();
        AABB outsideBox = getDoorSideBox(doorPos, outsideDir);
        AABB insideBox = getInsideHouseBox(doorPos, insideDir);

        boolean isOutside = outsideBox.m_82390_(listener.m_20182_());
        // The inside test also needs the spot to look indoors, so a player can be in neither zone;
        // then nothing below changes.
        boolean isInside = isPlayerInsideHouse(level, doorPos, doorState, listener, insideBox);
        if (!isOutside && !isInside) {
            if (currentTick % 40 == 0) {
                LOGGER.debug("[DoorKnock] Listener not in door zones (pos={})", listener.m_20183_());
            }
        }

        // Staying outside with the door open re-marks the flag each tick and returns before the
        // re-entry check.
        if (isOutside && !isDoorClosed(doorState)) {
            state.playerWentOutside = true;
            LOGGER.debug("[DoorKnock] {} went outside (door open, trips={})", listener.m_7755_().getString(), state.outsideTripCount);
            state.m_77762_();
            return;
        }

            // Example: out at tick 100, then back inside with the door shut at tick 140, gives
            // trip 1. A second out-and-in makes 2, which can spawn copies once no pound is
            // pending.
            if (state.playerWentOutside && isInside && isDoorClosed(doorState)) {
            if (state.lastReentryTick == 0 || currentTick - state.lastReentryTick > 5) {
                state.outsideTripCount++;
                state.lastReentryTick = currentTick;
                LOGGER.info("[DoorKnock] {} re-entered and closed door (trips={})",
                        listener.m_7755_().getString(), state.outsideTripCount);
            }
            state.playerWentOutside = false;

            // Doppelganger should only trigger if the pounding already occurred.
            boolean poundingHasStarted = !state.hasPendingPound;
            // Require enough outside/inside trips and that pounding has already started.
            if (state.outsideTripCount >= REQUIRED_OUTSIDE_TRIPS && poundingHasStarted) {
                // A failed attempt has still cleared playerWentOutside, so another full out-and-in
                // is needed before the next try.
                boolean triggered = tryTriggerDoppelgangerEvent(level, doorPos, doorState, listener, insideBox);
                if (triggered) {
                    state.doppelgangerTriggered = true;
                    state.doppelgangerActive = false;
                    LOGGER.info("[DoorKnock] Doppelganger triggered for {} at {}", listener.m_7755_().getString(), doorPos);
                } else {
                    LOGGER.info("[DoorKnock] Doppelganger not triggered for {} (insideBox players insufficient?)", listener.m_7755_().getString());
                }
            }

            state.m_77762_();
        }
    }

    /**
     * Runs only while the window flag is set. Once the tick passes doppelgangerUntilTick, the
     * window closes and the door position is dropped; trip counts are left as they are.
     */
    private static void updateDoppelgangerTrackingFromWindow(ServerLevel level, DoorEventState state, int currentTick) {
        if (!state.doppelgangerActive || state.doppelgangerDoorPos == null) return;
        if (currentTick > state.doppelgangerUntilTick) {
            LOGGER.debug("[DoorKnock] Doppelganger window expired at {}", state.doppelgangerDoorPos);
            state.doppelgangerActive = false;
            state.doppelgangerDoorPos = null;
            state.m_77762_();
            return;
        }
        if (!level.m_46749_(state.doppelgangerDoorPos)) return;
        BlockState doorState = level.m_8055_(state.doppelgangerDoorPos);
        // As in the pound path, the stored door is renormalized. A missing door only skips the
        // tick, leaving the window open until it expires.
        state.doppelgangerDoorPos = normalizeDoorPos(state.doppelgangerDoorPos, doorState);
        doorState = level.m_8055_(state.doppelgangerDoorPos);
        if (!isEligibleDoor(doorState)) return;
        updateDoppelgangerTracking(level, state, currentTick, state.doppelgangerDoorPos, doorState);
    }

    /**
     * For each other indoor player in the inside box, spawns a copy just beyond them as seen from
     * the returning player, tells all other clients to remove it, and registers the event in
     * ACTIVE_DOPPELGANGERS. Returns false with nothing registered when two players are not online,
     * an event already runs for this player, the player is not indoors in the box, nobody else is,
     * or no copy could be placed.
     */
    private static boolean tryTriggerDoppelgangerEvent(ServerLevel level, BlockPos doorPos, BlockState doorState, ServerPlayer returningPlayer, AABB insideBox) {
        // The online count covers all dimensions, so a second player elsewhere passes this check
        // but then fails the inside-box test.
        if (level.m_7654_().m_7416_() <= 1) {
            LOGGER.debug("[DoorKnock] Doppelganger blocked; only one player online");
            return false;
        }
        if (ACTIVE_DOPPELGANGERS.containsKey(returningPlayer.m_20148_())) {
            LOGGER.debug("[DoorKnock] Doppelganger blocked; already active for {}", returningPlayer.m_7755_().getString());
            return false;
        }
        List<ServerPlayer> insidePlayers = level.m_6443_(ServerPlayer.class, insideBox, player ->
                !player.m_5833_() && player.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_));
        List<ServerPlayer> filteredInside = new ArrayList<>();
        for (ServerPlayer player : insidePlayers) {
            if (isLikelyIndoors(level, player.m_20183_())) {
                filteredInside.add(player);
            }
        }
        // The returning player must be in the filtered list, so standing in the box at a spot that
        // fails isLikelyIndoors blocks the event.
        if (filteredInside.stream().noneMatch(p -> p.m_20148_().equals(returningPlayer.m_20148_()))) {
            LOGGER.debug("[DoorKnock] Doppelganger blocked; listener not inside box");
            return false;
        }
        List<ServerPlayer> otherPlayers = new ArrayList<>();
        for (ServerPlayer player : filteredInside) {
            if (!player.m_20148_().equals(returningPlayer.m_20148_())) {
                otherPlayers.add(player);
            }
        }
        if (otherPlayers.isEmpty()) {
            LOGGER.debug("[DoorKnock] Doppelganger blocked; no other players inside");
            return false;
        }

        List<FakePlayerEntity> spawned = new ArrayList<>();
        List<Integer> spawnedIds = new ArrayList<>();
        for (ServerPlayer player : otherPlayers) {
            FakeSpawnData spawn = buildDoppelgangerSpawn(returningPlayer, player);
            if (spawn == null) continue;

            // If the entity type yields null, that player gets no copy and the loop moves on.
            FakePlayerEntity fake = ModEntities.FAKE_PLAYER.get().m_20615_(level);
            if (fake == null) continue;
            // The copy carries the target's name, UUID and skin model rather than the returning
            // player's.
            fake.setPlayerData(
                    player.m_7755_().getString(),
                    player.m_20148_(),
                    PlayerSkinProfile.isSlimModel(player.m_36316_())
            );

            fake.m_20340_(false);
            fake.m_21557_(true);
            fake.m_20242_(false);
            fake.m_20225_(true);
            fake.m_20331_(true);
            fake.m_6842_(false);
            fake.m_146915_(false);
            // Mark entity as a static doppelganger and tie it to the creator's UUID
            fake.getPersistentData().m_128379_("alexhorror_doppelganger_static", true);
            // These persistent tags mark the entity and record the returning player's UUID as text
            // on the entity itself, separate from ACTIVE_DOPPELGANGERS.
            fake.getPersistentData().m_128359_("alexhorror_doppelganger_owner_uuid", returningPlayer.m_20148_().toString());
            MimicEquipment.applyFromPlayer(fake, player);

            // A copy with no passing spot is skipped, but its target still goes into
            // baseYawByPlayer below, so that player's turning can still end the event.
            Vec3 safeSpawn = findSafeDoppelgangerSpawn(level, new Vec3(spawn.x, spawn.y, spawn.z));
            if (safeSpawn == null) {
                    LOGGER.debug("[DoorKnock] Skipping doppelganger spawn for {}; no safe position near ({}, {}, {})",
                        player.m_7755_().getString(),
                        String.format("%.2f", spawn.x),
                        String.format("%.2f", spawn.y),
                        String.format("%.2f", spawn.z));
                continue;
            }

            // The copy takes the target's current yaw with zero pitch.
            fake.m_7678_(safeSpawn.f_82479_, safeSpawn.f_82480_, safeSpawn.f_82481_, spawn.yaw, 0.0f);

            // Only entities the level accepted are recorded, so the id list holds just what was
            // actually added.
            if (level.m_7967_(fake)) {
                spawned.add(fake);
                spawnedIds.add(fake.m_19879_());
                    LOGGER.info("[DoorKnock] Spawned server doppelganger target={} id={} pos=({}, {}, {}) yaw={}",
                        player.m_7755_().getString(),
                        fake.m_19879_(),
                        String.format("%.2f", safeSpawn.f_82479_),
                        String.format("%.2f", safeSpawn.f_82480_),
                        String.format("%.2f", safeSpawn.f_82481_),
                        String.format("%.1f", spawn.yaw));
            }
        }

        if (spawned.isEmpty()) {
            LOGGER.debug("[DoorKnock] Doppelganger blocked; spawn list empty");
            return false;
        }

            // Ensure spawns are only visible to the returning player (filter other clients)
            hideDoppelgangersFromOthers(level, returningPlayer, spawnedIds);

        // Yaws are captured now for every other indoor player, and shouldClearForTrackedPlayerTurn
        // compares later yaws against these.
        Map<UUID, Float> baseYawByPlayer = new HashMap<>();
        for (ServerPlayer player : filteredInside) {
            if (!player.m_20148_().equals(returningPlayer.m_20148_())) {
                baseYawByPlayer.put(player.m_20148_(), player.m_146908_());
            }
        }

        // The start time keeps the full long game time for the 400-tick timeout, unlike the int
        // ticks of DoorEventState.
        long now = level.m_46467_();
        ACTIVE_DOPPELGANGERS.put(returningPlayer.m_20148_(), new DoppelgangerEventState(
                doorPos.m_7949_(),
                now,
                spawnedIds,
                baseYawByPlayer
        ));
        // The null first argument leaves no player out; the sound is placed 10 blocks below the
        // returning player.
        playFromTheFogAmbientCave(level, returningPlayer.m_20185_(), returningPlayer.m_20186_() - 10.0, returningPlayer.m_20189_());

        LOGGER.info("[DoorKnock] Spawned {} server doppelgangers for {} (insideCount={})",
            spawned.size(),
            returningPlayer.m_7755_().getString(),
                filteredInside.size());
        return true;
    }

    private static void playFromTheFogAmbientCave(ServerLevel level, double x, double y, double z) {
        // Low-pitched cave ambience at the given position.
        level.m_6263_(
                null,
                x,
                y,
                z,
                ModSounds.CAVE2_FROM_FOG.get(),
                SoundSource.HOSTILE,
                0.7F,
                0.1F
        );
    }

    /**
     * Places the copy 1.2 blocks beyond the target on the horizontal line from viewer to target,
     * and 0.7 blocks to one side. A viewer at (0, 64, 0) and target at (4, 64, 0) give behind (1,
     * 0, 0) and side (0, 0, ±1), so the copy goes to (5.2, 64, ±0.7) with the target's yaw.
     */
    private static FakeSpawnData buildDoppelgangerSpawn(ServerPlayer viewer, ServerPlayer target) {
        Vec3 viewerPos = viewer.m_20182_();
        Vec3 targetPos = target.m_20182_();
        Vec3 toTarget = targetPos.m_82546_(viewerPos);
        Vec3 behind;
        // When viewer and target stand on almost the same spot, the line has no direction, so the
        // reverse of the target's horizontal look is used instead.
        if (toTarget.m_82556_() < 0.0001) {
            Vec3 look = target.m_20154_().m_82541_();
            behind = new Vec3(-look.f_82479_, 0.0, -look.f_82481_).m_82541_();
        } else {
            behind = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_).m_82541_();
        }
        Vec3 right = new Vec3(-behind.f_82481_, 0.0, behind.f_82479_).m_82541_();
        // The side is chosen by the lowest UUID bit, so a given player's copy always lands on the
        // same side of the viewer-to-target line.
        boolean rightSide = (target.m_20148_().getLeastSignificantBits() & 1L) == 1L;
        Vec3 side = rightSide ? right : right.m_82490_(-1.0);

        Vec3 spawnPos = targetPos.m_82549_(behind.m_82490_(1.2)).m_82549_(side.m_82490_(0.7));
        return new FakeSpawnData(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, target.m_146908_());
    }

    /**
     * Find a nearby safe spawn point for doppelganger entities.
     * Searches preferred location first, then small-radius neighbors to avoid wall/overlap spawns.
     */
    @Nullable
    private static Vec3 findSafeDoppelgangerSpawn(ServerLevel level, Vec3 preferred) {
        // Tries the preferred point, then 8 points on each of four rings from 0.8 to 2.4 blocks
        // (33 columns in all). Each column is tried at heights from 2 below to 2 above, in rising
        // order. The first height that passes wins, so a passing spot 2 blocks under the preferred
        // one is chosen over it. Returns null after all 165 fail.
        List<Vec3> candidates = new ArrayList<>();
        candidates.add(preferred);

        double[] radii = {0.8, 1.2, 1.8, 2.4};
        for (double radius : radii) {
            for (int i = 0; i < 8; i++) {
                double angle = (Math.PI * 2.0 * i) / 8.0;
                double dx = Math.cos(angle) * radius;
                double dz = Math.sin(angle) * radius;
                candidates.add(new Vec3(preferred.f_82479_ + dx, preferred.f_82480_, preferred.f_82481_ + dz));
            }
        }

        for (Vec3 base : candidates) {
            for (int yOffset = -2; yOffset <= 2; yOffset++) {
                Vec3 candidate = new Vec3(base.f_82479_, base.f_82480_ + yOffset, base.f_82481_);
                if (isSafeDoppelgangerSpawn(level, candidate)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Needs empty collision shapes at the feet and head blocks and a non-empty one below. Any
     * unloaded block of the three fails.
     */
    private static boolean isSafeDoppelgangerSpawn(ServerLevel level, Vec3 pos) {
        BlockPos feet = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        BlockPos head = feet.m_7494_();
        BlockPos below = feet.m_7495_();
        if (!level.m_46749_(feet) || !level.m_46749_(head) || !level.m_46749_(below)) {
            return false;
        }

        boolean feetFree = level.m_8055_(feet).m_60812_(level, feet).m_83281_();
        boolean headFree = level.m_8055_(head).m_60812_(level, head).m_83281_();
        boolean hasGround = !level.m_8055_(below).m_60812_(level, below).m_83281_();
        return feetFree && headFree && hasGround;
    }

    /**
     * Position and yaw handed from buildDoppelgangerSpawn to the spawning loop.
     */
    private static class FakeSpawnData {
        final double x;
        final double y;
        final double z;
        final float yaw;

        FakeSpawnData(double x, double y, double z, float yaw) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
        }
    }

    /**
     * Sends one removal packet with all ids to every player in this level except the owner. The
     * entities stay on the server.
     */
    private static void hideDoppelgangersFromOthers(ServerLevel level, ServerPlayer owner, List<Integer> entityIds) {
        if (entityIds.isEmpty()) return;
        int[] ids = entityIds.stream().mapToInt(Integer::intValue).toArray();
        ClientboundRemoveEntitiesPacket packet = new ClientboundRemoveEntitiesPacket(ids);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20148_().equals(owner.m_20148_())) continue;
            player.f_8906_.m_9829_(packet);
        }
    }

    /**
     * Checked in order: owner missing, spectating or failing m_6084_; owner outside the overworld;
     * more than 400 ticks since spawn; then a sustained turn by a tracked player. The first match
     * discards the copies and removes the entry through the iterator, the only way this loop can
     * drop entries while iterating.
     */
    private static void tickDoppelgangerEvents(MinecraftServer server) {
        if (ACTIVE_DOPPELGANGERS.isEmpty()) return;
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        Iterator<Map.Entry<UUID, DoppelgangerEventState>> iterator =
            ACTIVE_DOPPELGANGERS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, DoppelgangerEventState> entry = iterator.next();
            UUID ownerId = entry.getKey();
            DoppelgangerEventState state = entry.getValue();
            ServerPlayer owner = server.m_6846_().m_11259_(ownerId);

            if (owner == null || owner.m_5833_() || !owner.m_6084_()) {
                LOGGER.debug("[DoorKnock] Clearing doppelganger; owner missing/alive=false ({})", ownerId);
                clearActiveDoppelgangerEvent(ownerId, state, server);
                iterator.remove();
                continue;
            }

            if (!owner.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_)) {
                LOGGER.debug("[DoorKnock] Clearing doppelganger; owner left overworld ({})", ownerId);
                clearActiveDoppelgangerEvent(ownerId, state, server);
                iterator.remove();
                continue;
            }

            if (now - state.startTick > DOPPELGANGER_MAX_TICKS) {
                LOGGER.debug("[DoorKnock] Clearing doppelganger; timeout ({}) at door {}", ownerId, state.doorPos);
                clearActiveDoppelgangerEvent(ownerId, state, server);
                iterator.remove();
                continue;
            }

            if (shouldClearForTrackedPlayerTurn(overworld, state)) {
                LOGGER.debug("[DoorKnock] Clearing doppelganger; tracked player sustained near-full turn ({})", ownerId);
                clearActiveDoppelgangerEvent(ownerId, state, server);
                iterator.remove();
            }
        }
    }

    /**
     * Each tracked player's counter rises by one per tick while they face at least 165 degrees
     * away from their spawn-time yaw, and drops to 0 as soon as they don't. The event ends when
     * any counter reaches 60. Offline or spectating players are skipped, and their counters are
     * left untouched.
     */
    private static boolean shouldClearForTrackedPlayerTurn(ServerLevel level, DoppelgangerEventState state) {
        for (Map.Entry<UUID, Float> entry : state.baseYawByPlayer.entrySet()) {
            UUID playerId = entry.getKey();
            float baseYaw = entry.getValue();
            ServerPlayer tracked = level.m_7654_().m_6846_().m_11259_(playerId);
            if (tracked == null || tracked.m_5833_()) {
                continue;
            }
            // Wrapping handles the seam: a base of -170 and a current yaw of 20 give a raw 190,
            // wrapped to -170, absolute 170, which counts as turned; a current of -10 gives 160
            // and resets.
            float yawDelta = Math.abs(Mth.m_14177_(tracked.m_146908_() - baseYaw));
            if (yawDelta >= DOPPELGANGER_DESPAWN_TURN_DEGREES) {
                int hold = state.turnHoldTicksByPlayer.getOrDefault(playerId, 0) + 1;
                state.turnHoldTicksByPlayer.put(playerId, hold);
                if (hold >= DOPPELGANGER_DESPAWN_TURN_HOLD_TICKS) {
                    return true;
                }
            } else {
                state.turnHoldTicksByPlayer.put(playerId, 0);
            }
        }
        return false;
    }

    /**
     * Discards each spawned entity still found in the overworld by id and logs how many; ids whose
     * entity is already gone are skipped. Removing the map entry is left to the caller.
     */
    private static void clearActiveDoppelgangerEvent(UUID ownerId, DoppelgangerEventState state, MinecraftServer server) {
        if (state == null) return;
        ServerLevel level = server.m_129783_();
        int removed = 0;
        for (Integer entityId : state.entityIds) {
            if (entityId == null) continue;
            Entity entity = level.m_6815_(entityId);
            if (entity != null) {
                entity.m_146870_();
                removed++;
            }
        }
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        String ownerName = owner != null ? owner.m_7755_().getString() : ownerId.toString();
        LOGGER.debug("[DoorKnock] Cleared {} server doppelgangers for {}", removed, ownerName);
    }
    
    /**
     * Check if block is solid enough to count as a wall/building component
     */
    private static boolean isSolidBlock(ServerLevel level, BlockPos pos) {
        // Stricter than isBuildContextBlock: besides rejecting states flagged by m_60795_ or
        // m_247087_, it requires a non-empty collision shape and also excludes carpets.
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_247087_()) return false;

        // Blocks without a collision shape don't count
        if (state.m_60812_(level, pos).m_83281_()) return false;
        
        // Avoid infrastructure that is unlikely to represent intentional walls/roof anchors.
        Block block = state.m_60734_();
        return !(block instanceof TorchBlock || block instanceof FlowerBlock || block instanceof CarpetBlock
                || block instanceof VineBlock || block instanceof LadderBlock || block instanceof DoorBlock
            || block instanceof TrapDoorBlock || block instanceof ButtonBlock || block instanceof LeverBlock);
    }
    
    /**
     * Check if block is a door
     */
    private static boolean isEligibleDoor(BlockState state) {
        // Any DoorBlock qualifies regardless of material. This is the only door test for knock
        // targets and for keeping a pending pound alive.
        return state.m_60734_() instanceof DoorBlock;
    }

    private static boolean isDoorClosed(BlockState doorState) {
        // Non-door states return false, so callers treat them as not closed; a door state without
        // the open property counts as closed.
        if (!(doorState.m_60734_() instanceof DoorBlock)) return false;
        if (doorState.m_61138_(DoorBlock.f_52727_)) {
            return !doorState.m_61143_(DoorBlock.f_52727_); // open=false => closed
        }
        return true;
    }

    @Nullable
    private static BlockPos findPairedDoorPos(ServerLevel level, BlockPos doorPos, BlockState doorState) {
        // Looks at the two horizontal neighbours on either side of the door for the other leaf of
        // a double door: the same block, the same facing and, when both have hinges, opposite
        // hinge sides. Returns the first match as a lower half, or null.
        if (!(doorState.m_60734_() instanceof DoorBlock)) return null;
        if (!doorState.m_61138_(DoorBlock.f_52726_)) return null;

        Direction facing = doorState.m_61143_(DoorBlock.f_52726_);
        List<BlockPos> candidates = List.of(
            doorPos.m_121945_(facing.m_122427_()),
            doorPos.m_121945_(facing.m_122428_())
        );

        for (BlockPos candidatePos : candidates) {
            if (!level.m_46749_(candidatePos)) continue;
            BlockState rawState = level.m_8055_(candidatePos);
            candidatePos = normalizeDoorPos(candidatePos, rawState);
            if (!level.m_46749_(candidatePos)) continue;

            BlockState candidateState = level.m_8055_(candidatePos);
            if (!(candidateState.m_60734_() instanceof DoorBlock)) continue;
            if (candidateState.m_60734_() != doorState.m_60734_()) continue;
            if (!candidateState.m_61138_(DoorBlock.f_52726_)) continue;
            if (candidateState.m_61143_(DoorBlock.f_52726_) != facing) continue;

            // Two same-hinge doors side by side are two single doors, not a pair, so the candidate
            // is skipped.
            if (doorState.m_61138_(DoorBlock.f_52728_) && candidateState.m_61138_(DoorBlock.f_52728_)) {
                DoorHingeSide hingeA = doorState.m_61143_(DoorBlock.f_52728_);
                DoorHingeSide hingeB = candidateState.m_61143_(DoorBlock.f_52728_);
                if (hingeA == hingeB) continue;
            }

            return candidatePos;
        }

        return null;
    }

    private static boolean isDoorGroupOpen(ServerLevel level, BlockPos doorPos, BlockState doorState) {
        // One open leaf is enough, and without a pair the result is just the primary door's state.
        // The paired state is read without a load check because findPairedDoorPos returns only
        // loaded positions.
        boolean primaryOpen = !isDoorClosed(doorState);
        BlockPos paired = findPairedDoorPos(level, doorPos, doorState);
        if (paired == null) return primaryOpen;

        BlockState pairedState = level.m_8055_(paired);
        boolean pairedOpen = !isDoorClosed(pairedState);
        return primaryOpen || pairedOpen;
    }

    private static BlockPos normalizeDoorPos(BlockPos pos, BlockState doorState) {
        // Maps an upper door half to the block below. Lower halves and non-door states come back
        // unchanged, so calling it twice has no further effect.
        if (!(doorState.m_60734_() instanceof DoorBlock)) return pos;
        if (doorState.m_61138_(DoorBlock.f_52730_)
                && doorState.m_61143_(DoorBlock.f_52730_) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
            return pos.m_7495_();
        }
        return pos;
    }
    
    /**
     * Reset chance to its initial value
     */
    public static void resetChance(ServerLevel level) {
        // Restores the knock chance only. nextCheckTick is untouched, so the next roll still waits
        // for the scheduled check.
        DoorEventState state = getState(level);
        state.currentChance = INITIAL_CHANCE;
        state.m_77762_();
    }
    
    /**
     * Force trigger event on player - doesn't reset timer
     */
    public static ControllerResult forceTrigger(net.minecraft.server.level.ServerPlayer player) {
        // Uses the saved state of the player's own level and leaves the chance and check time
        // alone. A player outside the overworld is filtered out as listener, so the call ends as
        // NO_VALID_DOOR.
        if (player.m_9236_() instanceof ServerLevel level) {
            DoorEventState state = getState(level);
            int currentTick = (int) level.m_46467_();
            boolean success = tryTriggerKnockingEvent(level, state, currentTick, player);
            return success ? ControllerResult.success() : ControllerResult.failure("NO_VALID_DOOR");
        }
        return ControllerResult.failure("NOT_SERVER_LEVEL");
    }
}
