/*
 * Runs a server-side scare: a sound plays, the player is watched as they turn away and then back,
 * and either an Alex entity is shown standing where they first looked or a bolting sequence is
 * handed to AlexBoltController. On the END phase of each server tick it sometimes rolls a start
 * for each online player, then advances every active per-player EventState through
 * WAIT_FIRST_TURN, WAIT_SECOND_TURN and RESOLVE. Three static maps keyed by player UUID are shared
 * by the tick handler and the public methods: active events, the last reported camera type, and
 * the game time of the last trigger for the cooldown. An event is dropped when its player is
 * missing or dead, when its conditions stop holding, or when a phase times out or resolves.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RightBehindYouController {

    /**
     * Server ticks between chance rolls for all players, two minutes at 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 2400;
    /**
     * A roll scaled to 0..100 must be below this, so 2 rolls in 100 pass.
     */
    private static final double BASE_CHANCE_PERCENT = 2.0;
    /**
     * After the base roll passes, a second roll above this hands off to BehindYouController
     * instead, so this variant takes about 60% of passing rolls.
     */
    private static final double NEW_VARIANT_CHANCE = 0.60;

    /**
     * The player's block Y must be strictly below this for isInCave to pass.
     */
    private static final int MIN_UNDERGROUND_Y = 60;
    /**
     * Inclusive bound: light 7 passes, 8 fails.
     */
    private static final int MAX_LIGHT = 7;
    private static final double ISOLATION_RADIUS = 32.0;

    /**
     * Horizontal blocks from the eye, along the original facing, to the spawn target.
     */
    private static final double FRONT_OFFSET = 1.0;

    /**
     * ticksInPhase is incremented before the > test, so the first-turn wait ends on the 201st tick
     * of the phase.
     */
    private static final int MAX_WAIT_FIRST_TURN_TICKS = 200;
    private static final int MAX_WAIT_SECOND_TURN_TICKS = 160;
    private static final int STAND_DURATION_TICKS = 40;
    private static final int COOLDOWN_TICKS = 3600;
    private static final float PRE_REVEAL_ANGLE = 40.0f;
    /**
     * Degrees from originalYaw at or under which the second turn counts as done.
     */
    private static final float RETURN_ANGLE = 25.0f;
    /**
     * Compared against the value stored by updateCameraType.
     */
    private static final int FIRST_PERSON_ORDINAL = 0;

    private static final boolean DEBUG_LOG = false;

    private enum Phase {
        WAIT_FIRST_TURN, WAIT_SECOND_TURN, RESOLVE
    }

    /**
     * STAND means a visible Alex was placed or revealed; BOLT means AlexBoltController took over.
     */
    private enum Outcome {
        NONE, STAND, BOLT
    }

    private static class EventState {
        Phase phase = Phase.WAIT_FIRST_TURN;
        /**
         * Yaw at trigger time; both turns are measured against it.
         */
        float originalYaw;
        int ticksInPhase = 0;
        /**
         * Null when no Alex exists for this event; despawnAlex clears it.
         */
        UUID spawnedAlexId;
        boolean debugBypass;
        Outcome outcome = Outcome.NONE;
        /**
         * Decided 50/50 at trigger. When false, a hidden Alex is placed at the first turn and
         * revealed on the way back.
         */
        boolean boltPreferred;
        boolean revealed;
        /**
         * Angle from originalYaw on the previous tick; a drop of more than one degree marks the
         * start of turning back.
         */
        float lastAngleDiff;
        /**
         * Keeps the cave sound and the observation record to once per event.
         */
        boolean revealSoundPlayed;

        EventState(boolean debugBypass) {
            this.debugBypass = debugBypass;
        }
    }

    /**
     * At most one event per player; a forced trigger replaces any existing entry.
     */
    private static final Map<UUID, EventState> activeEvents = new HashMap<>();
    private static final Map<UUID, Integer> cameraTypeByPlayer = new HashMap<>();
    /**
     * Game time of the last start, kept across events for the cooldown.
     */
    private static final Map<UUID, Long> lastTriggerTime = new HashMap<>();
    private static int tickCounter = 0;

    /**
     * Until a player has an entry here, isFirstPerson is false, so no natural event starts and no
     * non-debug event survives a tick.
     */
    public static void updateCameraType(ServerPlayer player, int cameraType) {
        cameraTypeByPlayer.put(player.m_20148_(), cameraType);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only END keeps this to once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // Resetting while disabled makes the next enabled period wait a full interval; active
        // events below keep running either way.
        if (EventDirector.isAutonomousControllersEnabled()) {
            tickCounter++;
            if (tickCounter >= CHECK_INTERVAL_TICKS) {
                tickCounter = 0;
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    if (player.m_9236_().f_46443_) continue;
                    checkPlayer(player);
                }
            }
        } else {
            tickCounter = 0;
        }

        // An explicit iterator lets finished events be removed while looping.
        Iterator<Map.Entry<UUID, EventState>> iterator = activeEvents.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, EventState> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // A missing player has no level to ask, so every server level is searched for the
            // spawned Alex.
            if (player == null || !player.m_6084_()) {
                UUID alexId = entry.getValue().spawnedAlexId;
                if (alexId != null) {
                    for (ServerLevel level : server.m_129785_()) {
                        Entity alex = level.m_8791_(alexId);
                        if (alex != null) alex.m_146870_();
                    }
                    entry.getValue().spawnedAlexId = null;
                }
                iterator.remove();
                continue;
            }

            // tickEvent returns false when the event has ended.
            boolean keep = tickEvent(player, entry.getValue());
            if (!keep) iterator.remove();
        }
    }

    /**
     * Checks run in order and any failure returns: no event already running, first person, cave,
     * low light, isolation, cooldown, then the chance rolls.
     */
    private static void checkPlayer(ServerPlayer player) {
        if (player.m_5833_() || player.m_7500_()) return;
        if (activeEvents.containsKey(player.m_20148_())) return;

        if (!isFirstPerson(player)) return;
        if (!isInCave(player)) return;
        if (!isLowLight(player)) return;
        if (!BehindYouController.debugIsPlayerIsolated(player)) return;

        long now = player.m_9236_().m_46467_();
        Long last = lastTriggerTime.get(player.m_20148_());
        // With a last trigger at 10000, a check at 13000 gives 3000 < 3600 and is skipped; at
        // 13600 it goes ahead.
        if (last != null && now - last < COOLDOWN_TICKS) return;

        ServerLevel level = player.m_284548_();
        // Scaled by 100 to compare against the percent constant; a draw of 0.015 becomes 1.5 and
        // passes.
        double roll = level.f_46441_.m_188500_() * 100;
        if (roll >= BASE_CHANCE_PERCENT) return;

        // The hand-off returns before any state or trigger time is recorded here.
        if (level.f_46441_.m_188500_() > NEW_VARIANT_CHANCE) {
            BehindYouController.triggerBehindYou(player);
            return;
        }

        // debugBypass is false, so tickEvent rechecks camera, cave, light and isolation every
        // tick.
        EventState state = new EventState(false);
        state.boltPreferred = player.m_284548_().f_46441_.m_188501_() < 0.5f;
        state.originalYaw = player.m_146908_();
        activeEvents.put(player.m_20148_(), state);
        lastTriggerTime.put(player.m_20148_(), now);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.ALEX_BEHIND_YOU.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
    }

    /**
     * Skips the chance rolls, cooldown and environment gates but keeps the same player check as
     * checkPlayer; the per-tick checks still apply, so the event ends on the next tick if they
     * fail.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player.m_5833_() || player.m_7500_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        EventState state = new EventState(false);
        state.boltPreferred = player.m_284548_().f_46441_.m_188501_() < 0.5f;
        state.originalYaw = player.m_146908_();
        activeEvents.put(player.m_20148_(), state);
        lastTriggerTime.put(player.m_20148_(), player.m_9236_().m_46467_());
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.ALEX_BEHIND_YOU.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
        return ControllerResult.success();
    }

    /**
     * No player check, and debugBypass is true, so tickEvent skips every environment check for
     * this event; it always returns true.
     */
    public static boolean forceTriggerDebug(ServerPlayer player) {
        EventState state = new EventState(true);
        state.boltPreferred = player.m_284548_().f_46441_.m_188501_() < 0.5f;
        state.originalYaw = player.m_146908_();
        activeEvents.put(player.m_20148_(), state);
        lastTriggerTime.put(player.m_20148_(), player.m_9236_().m_46467_());
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.ALEX_BEHIND_YOU.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
        return true;
    }

    /**
     * Returns whether the event continues; the caller removes the entry on false.
     */
    private static boolean tickEvent(ServerPlayer player, EventState state) {
        if (!state.debugBypass) {
            if (!isFirstPerson(player)) {
                despawnAlex(player.m_284548_(), state);
                return false;
            }
            if (!isInCave(player) || !isLowLight(player)
                || !BehindYouController.debugIsPlayerIsolated(player)) {
                despawnAlex(player.m_284548_(), state);
                return false;
            }
        }

        // Incremented before the switch, so the first tick of a phase counts as 1.
        state.ticksInPhase++;
        switch (state.phase) {
            case WAIT_FIRST_TURN -> {
                if (state.ticksInPhase > MAX_WAIT_FIRST_TURN_TICKS) {
                    return false;
                }
                // A turn counts once the yaw is at least 120 degrees from originalYaw.
                if (hasTurnedAround(player.m_146908_(), state.originalYaw)) {
                    // Place a hidden Alex where the player was originally looking
                    if (!state.boltPreferred && state.spawnedAlexId == null) {
                        boolean spawned = spawnAlexRevealInFrontForYaw(
                            player, state, state.originalYaw, true);
                        if (spawned) {
                            state.outcome = Outcome.STAND;
                        }
                    }
                    state.phase = Phase.WAIT_SECOND_TURN;
                    state.ticksInPhase = 0;
                    // Seeding with the turned angle makes the next tick's returnStarted compare
                    // against where the player ended up.
                    state.lastAngleDiff = angleDiff(player.m_146908_(), state.originalYaw);
                }
            }
            case WAIT_SECOND_TURN -> {
                if (state.ticksInPhase > MAX_WAIT_SECOND_TURN_TICKS) {
                    despawnAlex(player.m_284548_(), state);
                    return false;
                }

                float diff = angleDiff(player.m_146908_(), state.originalYaw);
                // With lastAngleDiff 150, a diff of 148.5 is below 149 and counts as turning back;
                // 149.5 does not.
                boolean returnStarted = diff < state.lastAngleDiff - 1.0f;
                state.lastAngleDiff = diff;

                // Unhide the pre-spawned Alex as soon as the player begins turning back
                if (!state.boltPreferred && state.spawnedAlexId != null && !state.revealed && returnStarted) {
                    boolean revealed = revealPreSpawnedAlex(player.m_284548_(), state);
                    if (revealed) {
                        state.revealed = true;
                    }
                }

                // NONE or BOLT ends the event here; only STAND moves on to hold the Alex in
                // RESOLVE.
                if (diff <= RETURN_ANGLE) {
                    Outcome outcome = resolveOutcome(player, state);
                    if (outcome == Outcome.NONE) return false;
                    if (outcome == Outcome.BOLT) {
                        return false;
                    }
                    state.phase = Phase.RESOLVE;
                    state.ticksInPhase = 0;
                }
            }
            case RESOLVE -> {
                // The revealed Alex stays 40 ticks and is then removed.
                if (state.ticksInPhase >= STAND_DURATION_TICKS) {
                    despawnAlex(player.m_284548_(), state);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A non-bolt event with a pre-spawned Alex only reveals it, giving STAND or NONE. Otherwise a
     * bolt is tried only when preferred and a bolt spawn position exists. Any other case,
     * including a failed bolt, falls back to a visible Alex at originalYaw.
     */
    private static Outcome resolveOutcome(ServerPlayer player, EventState state) {
        ServerLevel level = player.m_284548_();
        boolean boltPreferred = state.boltPreferred;

        if (!boltPreferred && state.spawnedAlexId != null) {
            boolean revealed = state.revealed
                || revealPreSpawnedAlex(level, state);
            state.revealed = revealed;
            return revealed ? Outcome.STAND : Outcome.NONE;
        }

        // Opposite the player's current facing: a yaw of 10 gives 190.
        float referenceYaw = player.m_146908_() + 180.0f;
        BlockPos boltSpawn = AlexBoltController.getBoltSpawnPositionForRightBehindYou(player, referenceYaw);
        if (boltSpawn != null && boltPreferred) {
            boolean bolted = AlexBoltController.tryTriggerBoltingForRightBehindYou(player, referenceYaw);
            if (bolted) {
                state.outcome = Outcome.BOLT;
                return Outcome.BOLT;
            }
        }
        Outcome stand = spawnAlexRevealInFrontForYaw(player, state, state.originalYaw, false)
            ? Outcome.STAND : Outcome.NONE;
        state.outcome = stand;
        return stand;
    }

    /**
     * Any earlier Alex of this event is removed first, so each event owns at most one. The target
     * is the eye position plus FRONT_OFFSET along the flat facing for yawDegrees, and ground is
     * searched near the player's block Y. Only a visible spawn plays the cave sound and records
     * the observation; a hidden one waits for revealPreSpawnedAlex.
     */
    private static boolean spawnAlexRevealInFrontForYaw(ServerPlayer player, EventState state,
                                                        float yawDegrees, boolean hidden) {
        ServerLevel level = player.m_284548_();
        despawnAlex(level, state);

        Vec3 forward = getFlatFacing(yawDegrees);
        Vec3 eye = player.m_146892_();
        double targetX = eye.f_82479_ + forward.f_82479_ * FRONT_OFFSET;
        double targetZ = eye.f_82481_ + forward.f_82481_ * FRONT_OFFSET;

        int baseY = player.m_20183_().m_123342_();
        BlockPos ground = findGroundAtXZ(level, targetX, targetZ, baseY);
        // The spawn block must also pass the headroom check, beyond what findGroundAtXZ tested.
        if (ground == null
            || !SpawnValidation.isSpawnPosValidWithHeadroom(level, ground) || !canStandHere(level, ground)) {
            return false;
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return false;
        // Centred on the block above the ground block; the initial yaw is then replaced by
        // faceAlexAtPlayer.
        alex.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_() + 1, ground.m_123343_() + 0.5,
            yawDegrees + 180.0f, 0.0f);
        faceAlexAtPlayer(alex, player);
        alex.setForcedGazeTarget(player);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        if (hidden) {
            alex.m_6842_(true);
            alex.m_20225_(true);
        }
        level.m_7967_(alex);
        // Stored so later ticks can reveal or remove this exact entity.
        state.spawnedAlexId = alex.m_20148_();
        if (!hidden && !state.revealSoundPlayed) {
            playFromTheFogAmbientCave(level, alex.m_20185_(), alex.m_20186_(), alex.m_20189_());
            state.revealSoundPlayed = true;
            AlexEventObservationService.recordRightBehindYouVisual(player, System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Looks the id up only in the given level and returns false if no AlexEntity is found there.
     * It undoes the two flags set by a hidden spawn and turns the Alex toward the nearest player
     * within 64 blocks, who may not be the event's player; that player gets the observation
     * record.
     */
    private static boolean revealPreSpawnedAlex(ServerLevel level, EventState state) {
        if (state.spawnedAlexId == null) return false;
        Entity entity = level.m_8791_(state.spawnedAlexId);
        if (entity instanceof AlexEntity alex) {
            alex.m_20145_();
            alex.m_6842_(false);
            alex.m_20225_(false);
            Player nearest = level.m_45930_(alex, 64.0);
            faceAlexAtPlayer(alex, nearest);
            if (!state.revealSoundPlayed) {
                playFromTheFogAmbientCave(level, alex.m_20185_(), alex.m_20186_(), alex.m_20189_());
                state.revealSoundPlayed = true;
            }
            if (nearest instanceof ServerPlayer player) {
                AlexEventObservationService.recordRightBehindYouVisual(player, System.currentTimeMillis());
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null when ambient.cave is absent from the registry, and the caller then plays
     * nothing.
     */
    private static SoundEvent getFromTheFogAmbientCave() {
        return BuiltInRegistries.f_256894_.m_6612_(ResourceLocation.fromNamespaceAndPath(
            "minecraft", "ambient.cave")).orElse(null);
    }

    private static void playFromTheFogAmbientCave(ServerLevel level, double x, double y, double z) {
        SoundEvent caveSound = getFromTheFogAmbientCave();
        if (caveSound == null) return;
        // Low pitch 0.1 at volume 0.7, in the HOSTILE category.
        level.m_6263_(null, x, y, z, caveSound, SoundSource.HOSTILE, 0.7f, 0.1f);
    }

    /**
     * Yaw comes from the vector between the two eye positions, converted from radians to degrees,
     * and is written through two setters and f_20883_ so all three hold the same value.
     */
    private static void faceAlexAtPlayer(AlexEntity alex, Entity target) {
        if (alex == null || target == null) return;
        Vec3 toPlayer = target.m_146892_().m_82546_(alex.m_146892_());
        float yaw = (float) (Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0 / Math.PI));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
    }

    /**
     * Only the given level is searched; the id is cleared whether or not the entity was found.
     */
    private static void despawnAlex(ServerLevel level, EventState state) {
        if (state.spawnedAlexId == null) return;
        Entity entity = level.m_8791_(state.spawnedAlexId);
        if (entity != null) {
            entity.m_146870_();
        }
        state.spawnedAlexId = null;
    }

    /**
     * No recorded camera type counts as not first person.
     */
    private static boolean isFirstPerson(ServerPlayer player) {
        Integer cam = cameraTypeByPlayer.get(player.m_20148_());
        if (cam == null) return false;
        return cam == FIRST_PERSON_ORDINAL;
    }

    private static boolean isMovingForwardOrMining(ServerPlayer player) {
        if (player.f_20902_ > 0.05f) return true;
        return player.m_20184_().m_165924_() > 0.02;
    }

    private static boolean hasTurnedAround(float currentYaw, float originalYaw) {
        float diff = angleDiff(currentYaw, originalYaw);
        return diff >= 120.0f;
    }

    private static boolean hasReturnedToOriginal(float currentYaw, float originalYaw) {
        float diff = angleDiff(currentYaw, originalYaw);
        return diff <= RETURN_ANGLE;
    }

    /**
     * Wraps into -180..180 and returns the absolute value: 350 and 10 give 340, which wraps to 20;
     * 10 and 350 give -340, which also becomes 20.
     */
    private static float angleDiff(float a, float b) {
        float diff = (a - b) % 360.0f;
        if (diff < -180.0f) diff += 360.0f;
        if (diff > 180.0f) diff -= 360.0f;
        return Math.abs(diff);
    }

    /**
     * Needs Y below 60 and a loaded position, then scans the column from Y+3 to Y+10; the first
     * loaded block that fails both state checks counts as cover overhead. With none found, the
     * player is not in a cave.
     */
    private static boolean isInCave(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        int y = pos.m_123342_();
        Level level = player.m_9236_();
        if (y >= MIN_UNDERGROUND_Y) return false;
        if (!level.m_46749_(pos)) return false;
        for (int checkY = y + 3; checkY <= y + 10; checkY++) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), checkY, pos.m_123343_());
            if (level.m_46749_(checkPos)) {
                BlockState state = level.m_8055_(checkPos);
                if (!state.m_60795_() && !state.m_247087_()) return true;
            }
        }
        return false;
    }

    private static boolean isLowLight(ServerPlayer player) {
        // Measured at the player's block position.
        return player.m_9236_().m_46803_(player.m_20183_()) <= MAX_LIGHT;
    }

    /**
     * Y is zero and the vector is normalised, so the offset along it is exactly FRONT_OFFSET
     * blocks.
     */
    private static Vec3 getFlatFacing(float yawDegrees) {
        float yawRad = (float) Math.toRadians(yawDegrees);
        double x = -Mth.m_14031_(yawRad);
        double z = Mth.m_14089_(yawRad);
        return new Vec3(x, 0.0, z).m_82541_();
    }

    private static BlockPos findGroundNear(ServerLevel level, BlockPos pos) {
        for (int i = 0; i <= 3; i++) {
            BlockPos check = pos.m_6625_(i);
            if (SpawnValidation.isSpawnPosValid(level, check) && canStandHere(level, check)) {
                return check.m_7494_();
            }
        }
        for (int i = 1; i <= 3; i++) {
            BlockPos check = pos.m_6630_(i);
            if (SpawnValidation.isSpawnPosValid(level, check) && canStandHere(level, check)) {
                return check.m_7494_();
            }
        }
        return null;
    }

    /**
     * Uses AlexBoltController's spawn-space rule so both outcomes judge space the same way.
     */
    private static boolean canStandHere(ServerLevel level, BlockPos floorPos) {
        return AlexBoltController.isValidSpawnSpaceForRightBehindYou(level, floorPos);
    }

    /**
     * Tries floor blocks from baseY-3 up to baseY+1 (baseY 40 gives 37 through 41) and returns the
     * lowest that passes both checks. The result is the floor block itself; callers spawn one
     * block above it.
     */
    private static BlockPos findGroundAtXZ(ServerLevel level, double x, double z, int baseY) {
        for (int dy = -2; dy <= 2; dy++) {
            BlockPos ground = BlockPos.m_274561_(x, baseY + dy - 1, z);
            if (SpawnValidation.isSpawnPosValid(level, ground) && canStandHere(level, ground)) {
                return ground;
            }
        }
        return null;
    }
}
