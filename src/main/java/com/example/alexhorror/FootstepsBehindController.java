/*
 * Plays a short run of footstep sounds to one player, each at a point behind the direction they
 * faced when it began, one block closer each step. Trigger checks the player and the floor, picks
 * a sound from the floor block and plays the first step at once. It then stores per-player state
 * in ACTIVE, keyed by UUID. The end-phase server tick plays the remaining steps every
 * STEP_INTERVAL_TICKS and drops entries that finish or whose player is gone. Logout also drops the
 * entry, so each player has at most one sequence at a time.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FootstepsBehindController {
    // In multiplayer, the player must be alone within this box radius.
    private static final double ISOLATION_RADIUS = 24.0D;

    // 3 footsteps total at [3.0, 2.0, 1.0] blocks behind
    private static final int STEP_INTERVAL_TICKS = 5;
    /**
     * A sequence ends once stepIndex reaches this. Distance is FIRST_STEP_DISTANCE minus
     * stepIndex, so values above 3 would place steps at or in front of the player.
     */
    private static final int STEP_COUNT = 3;
    private static final double FIRST_STEP_DISTANCE = 3.0D;

    private static final float STEP_VOLUME = 0.45F;
    private static final float STEP_PITCH = 1.0F;

    /**
     * An entry's presence makes canTrigger and trigger refuse the player. Entries leave on
     * completion, a failed step, a missing or inactive player, or logout.
     */
    private static final Map<UUID, ActiveFootsteps> ACTIVE = new HashMap<>();

    private FootstepsBehindController() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting in one phase only advances each sequence once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        // An explicit iterator lets finished or stale entries be removed while looping.
        Iterator<Map.Entry<UUID, ActiveFootsteps>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveFootsteps> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            ActiveFootsteps active = entry.getValue();

            // Eligibility is not checked again here; isolation, vehicle and similar conditions
            // apply only when the sequence starts.
            if (player == null || !player.m_6084_() || player.m_213877_()) {
                iterator.remove();
                continue;
            }

            if (now < active.nextStepTick) {
                continue;
            }

            // playStep returns false only when stepIndex is outside 0 to STEP_COUNT - 1.
            if (!playStep(player, active)) {
                iterator.remove();
                continue;
            }

            // Example: trigger leaves stepIndex 1 and nextStepTick T+5. At T+5 the 2-block step
            // plays and the next is set for T+10. There the 1-block step plays, stepIndex becomes
            // 3 and the entry is removed.
            active.stepIndex++;
            if (active.stepIndex >= STEP_COUNT) {
                iterator.remove();
            } else {
                active.nextStepTick = now + STEP_INTERVAL_TICKS;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.m_20148_());
        }
    }

    /**
     * A side-effect-free preview of trigger. It omits the server-level and look-direction checks,
     * so true does not guarantee trigger succeeds.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (!isEligibleTarget(player)) {
            return false;
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return false;
        }
        return selectStepSound(player.m_284548_(), player.m_20183_().m_7495_()) != null;
    }

    /**
     * Skips only isEligibleTarget; the active, floor and look checks still apply.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return trigger(player, true);
    }

    public static ControllerResult trigger(ServerPlayer player) {
        return trigger(player, false);
    }

    private static ControllerResult trigger(ServerPlayer player, boolean debugBypass) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        if (!debugBypass && !isEligibleTarget(player)) {
            return ControllerResult.failure("INVALID_TARGET");
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }

        // The sound found here becomes fallbackSound for later steps whose floor has no match.
        BlockPos floorPos = player.m_20183_().m_7495_();
        SoundEvent sound = selectStepSound(level, floorPos);
        if (sound == null) {
            return ControllerResult.failure("UNSUPPORTED_FLOOR");
        }

        Vec3 look = player.m_20154_();
        // Dropping the vertical part keeps the steps level. A look nearly straight up or down
        // leaves almost nothing, so there is no usable behind direction.
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flatLook.m_82556_() < 1.0E-4D) {
            return ControllerResult.failure("NO_LOOK_DIRECTION");
        }
        // The direction is fixed now, so later steps do not follow the player turning.
        Vec3 behindDir = flatLook.m_82541_().m_82490_(-1.0D);

        long now = level.m_46467_();
        ActiveFootsteps active = new ActiveFootsteps(behindDir, sound, now);
        // Stored before playStep because playStep reads stepIndex 0 from this object. It is
        // removed on failure so the player is not left blocked.
        ACTIVE.put(player.m_20148_(), active);

        if (!playStep(player, active)) {
            ACTIVE.remove(player.m_20148_());
            return ControllerResult.failure("PLAY_FAILED");
        }

        // Record audio cue event for observation service
        AlexEventObservationService.recordFootstepsBehindAudio(player, System.currentTimeMillis());

        // Step 0 is already played, so the tick loop continues with the 2-block step.
        active.stepIndex = 1;
        active.nextStepTick = now + STEP_INTERVAL_TICKS;
        return ControllerResult.success();
    }

    private static boolean isEligibleTarget(ServerPlayer player) {
        if (!AlexWorldContext.isOverworldSurvivalPlayer(player)) {
            return false;
        }
        if (!player.m_6084_()) {
            return false;
        }
        if (player.m_20159_() || player.m_21255_() || player.m_20072_()) {
            return false;
        }
        if (AlexWorldContext.isMultiplayerSession(player)
                && !AlexWorldContext.isPlayerIsolatedInBox(player.m_284548_(), player, ISOLATION_RADIUS)) {
            return false;
        }
        return true;
    }

    private static boolean playStep(ServerPlayer player, ActiveFootsteps active) {
        if (active.stepIndex < 0 || active.stepIndex >= STEP_COUNT) {
            return false;
        }

        // stepIndex 0, 1 and 2 give 3.0, 2.0 and 1.0 blocks along behindDirection from the
        // player's current position.
        double distance = FIRST_STEP_DISTANCE - active.stepIndex;
        Vec3 soundPos = player.m_20182_().m_82549_(active.behindDirection.m_82490_(distance));

        // Uses the player's height minus one as the floor level, since the sound is also placed at
        // the player's height.
        BlockPos soundFloor = BlockPos.m_274561_(
                soundPos.f_82479_,
                player.m_20186_() - 1.0D,
                soundPos.f_82481_
        );

        // Each step re-reads its own floor. A block with no match uses the trigger-time sound
        // instead of stopping the sequence.
        SoundEvent sound = selectStepSound(player.m_284548_(), soundFloor);
        if (sound == null) {
            sound = active.fallbackSound;
        }

        sendTargetedSound(player, sound, soundPos.f_82479_, player.m_20186_(), soundPos.f_82481_);
        return true;
    }

    private static void sendTargetedSound(ServerPlayer player, SoundEvent sound, double x, double y, double z) {
        Holder<SoundEvent> holder = BuiltInRegistries.f_256894_.m_263177_(sound);
        // The packet goes only to this player's connection, so no one else hears the steps.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                holder,
                SoundSource.HOSTILE,
                x,
                y,
                z,
                STEP_VOLUME,
                STEP_PITCH,
                player.m_9236_().f_46441_.m_188505_()
        ));
    }

    private static SoundEvent selectStepSound(ServerLevel level, BlockPos floorPos) {
        // Returns null before reading any block state when the m_46749_ check fails for the
        // position.
        if (!level.m_46749_(floorPos)) {
            return null;
        }

        BlockState state = level.m_8055_(floorPos);

        // Checks run in order and the first match wins. A floor with no match blocks a new trigger
        // but not later steps.
        if (state.m_60713_(Blocks.f_50440_)) {
            return SoundEvents.f_11992_;
        }
        if (state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_49994_)) {
            return SoundEvents.f_11997_;
        }
        if (state.m_204336_(BlockTags.f_13061_)) {
            return SoundEvents.f_12450_;
        }
        if (state.m_204336_(BlockTags.f_13090_)) {
            return SoundEvents.f_12638_;
        }

        // Unsupported floor: no footstep sound
        return null;
    }

    /**
     * behindDirection and fallbackSound never change. trigger and onServerTick advance stepIndex,
     * which starts at 0, and nextStepTick, which starts at the trigger tick.
     */
    private static final class ActiveFootsteps {
        private final Vec3 behindDirection;
        private final SoundEvent fallbackSound;
        private int stepIndex;
        private long nextStepTick;

        private ActiveFootsteps(Vec3 behindDirection, SoundEvent fallbackSound, long nextStepTick) {
            this.behindDirection = behindDirection;
            this.fallbackSound = fallbackSound;
            this.nextStepTick = nextStepTick;
        }
    }
}
