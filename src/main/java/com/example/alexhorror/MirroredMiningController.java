/*
 * Replays a player's own mining sounds back to them after a short delay, so digging in an isolated
 * cave seems echoed nearby. Per-player state lives in STATES. forceTrigger starts a session at
 * once, while armTrigger and armTriggerDebug only arm it until the next block break. onBlockBreak
 * records the broken block and schedules a sound, and onPlayerTick keeps activity fresh and
 * schedules on the f_20911_ flag. onServerTick plays due sounds, counts down remaining and winds
 * the session down through a short tail before endSession resets it.
 */
package com.example.alexhorror;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MirroredMiningController {
    private static final boolean DEBUG = true;
    /**
     * Bounds for the random number of mirrored sounds drawn for each new session.
     */
    private static final int MIN_ACTIONS = 2;
    private static final int MAX_ACTIONS = 6;
    /**
     * Clamp range for computeMirroredDelay: a 15-tick gap between breaks becomes 6, and a 1-tick
     * gap becomes 2.
     */
    private static final int MIN_DELAY_TICKS = 2;
    private static final int MAX_DELAY_TICKS = 6;
    /**
     * Once more than this many ticks pass since lastMiningTick, onServerTick starts the tail; it
     * also gates rescheduling after a sound.
     */
    private static final int STOP_TIMEOUT_TICKS = 20;
    private static final int TAIL_MIN_TICKS = 4;
    private static final int TAIL_MAX_TICKS = 10;
    /**
     * Pending arming expires once the tick exceeds arm time plus 40, so a break exactly 40 ticks
     * later still starts the session.
     */
    private static final int COMMAND_ARM_TICKS = 40;
    /**
     * 36000 ticks that must pass before another event may start in the same chunk key.
     */
    private static final int CONTEXT_COOLDOWN_TICKS = 1200 * 30;
    /**
     * Entries are created on first trigger or arm and removed only by onServerTick when the player
     * lookup fails or m_6084_ is false.
     */
    private static final Map<UUID, MirrorState> STATES = new HashMap<>();

    /**
     * active means sounds may play, pending means armed and waiting for a break, and ending means
     * the tail is running toward tailStopTick. A nextSoundTick of 0 means nothing is queued.
     */
    private static class MirrorState {
        boolean active;
        boolean ending;
        boolean pending;
        boolean debugBypass;
        int remaining;
        long lastMiningTick;
        long nextSoundTick;
        long tailStopTick;
        long pendingUntilTick;
        BlockState lastBlockState;
        BlockPos lastBlockPos;
        /**
         * lastEventTick and lastCaveKey are deliberately left alone by endSession so the cooldown
         * outlives the session.
         */
        long lastEventTick;
        long lastCaveKey;
        /**
         * prevBreakTick is the previous break's tick; lastBreakInterval is the gap between the
         * last two breaks, at least 1, and 0 means not yet measured.
         */
        long prevBreakTick;
        long lastBreakInterval;
    }

    private static class PendingSound {
        final long playTick;
        final BlockState blockState;
        final BlockPos blockPos;

        private PendingSound(long playTick, BlockState blockState, BlockPos blockPos) {
            this.playTick = playTick;
            this.blockState = blockState;
            this.blockPos = blockPos;
        }
    }
    /**
     * With no state, no recorded event, or a different chunk key, the answer is true. Otherwise,
     * for an event at tick 1000, tick 20000 gives false and tick 37000 gives true.
     */
    public static boolean canTrigger(ServerPlayer player, long now) {
        MirrorState state = STATES.get(player.m_20148_());
        if (state == null) return true;
        long caveKey = caveContextKey(player.m_20183_());
        if (state.lastEventTick <= 0L || state.lastCaveKey != caveKey) return true;
        return now - state.lastEventTick >= CONTEXT_COOLDOWN_TICKS;
    }

    /**
     * Gates run in order and the first failure returns its reason. Only this variant also requires
     * EventDirector.isMining. The session starts with no block recorded, so nothing is audible
     * until a break fills lastBlockState.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        long now = player.m_9236_().m_46467_();
        if (!EventDirector.isMining(player)) {
            return ControllerResult.failure("NOT_MINING");
        }
        if (!AlexWorldContext.isInCave(player)) {
            return ControllerResult.failure("NOT_IN_CAVE");
        }
        if (!AlexWorldContext.isPlayerIsolated(player, 32.0)) {
            return ControllerResult.failure("NOT_ISOLATED");
        }
        if (EventDirector.isPlayerSilent(player)) {
            return ControllerResult.failure("SILENT");
        }
        if (!canTrigger(player, now)) {
            return ControllerResult.failure("CONTEXT_COOLDOWN");
        }

        MirrorState state = STATES.computeIfAbsent(player.m_20148_(), id -> new MirrorState());
        if (state.active) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }

        state.active = true;
        state.ending = false;
        // remaining is MIN_ACTIONS plus a random draw bounded by MAX_ACTIONS - MIN_ACTIONS + 1.
        state.remaining = MIN_ACTIONS + player.m_9236_().f_46441_.m_188503_(MAX_ACTIONS - MIN_ACTIONS + 1);
        state.lastMiningTick = now;
        state.nextSoundTick = 0;
        state.tailStopTick = 0;
        state.lastBlockState = null;
        state.lastBlockPos = null;
        // The cooldown context is recorded immediately, unlike the armed paths, which record it
        // when the session starts.
        state.lastEventTick = now;
        state.lastCaveKey = caveContextKey(player.m_20183_());
        return ControllerResult.success();
    }

    /**
     * Same gates as forceTrigger except the mining check. It only marks the state pending, so a
     * break within COMMAND_ARM_TICKS is needed to start a session.
     */
    public static ControllerResult armTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        long now = player.m_9236_().m_46467_();
        if (!AlexWorldContext.isInCave(player)) {
            return ControllerResult.failure("NOT_IN_CAVE");
        }
        if (!AlexWorldContext.isPlayerIsolated(player, 32.0)) {
            return ControllerResult.failure("NOT_ISOLATED");
        }
        if (EventDirector.isPlayerSilent(player)) {
            return ControllerResult.failure("SILENT");
        }
        if (!canTrigger(player, now)) {
            return ControllerResult.failure("CONTEXT_COOLDOWN");
        }

        MirrorState state = STATES.computeIfAbsent(player.m_20148_(), id -> new MirrorState());
        if (state.active) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }

        state.pending = true;
        state.debugBypass = false;
        state.pendingUntilTick = now + COMMAND_ARM_TICKS;
        return ControllerResult.success();
    }

    /**
     * Skips canTrigger entirely, and debugBypass keeps startSessionFromPending from recording the
     * cooldown context.
     */
    public static ControllerResult armTriggerDebug(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        long now = player.m_9236_().m_46467_();
        if (!AlexWorldContext.isInCave(player)) {
            return ControllerResult.failure("NOT_IN_CAVE");
        }
        if (!AlexWorldContext.isPlayerIsolated(player, 32.0)) {
            return ControllerResult.failure("NOT_ISOLATED");
        }
        if (EventDirector.isPlayerSilent(player)) {
            return ControllerResult.failure("SILENT");
        }

        MirrorState state = STATES.computeIfAbsent(player.m_20148_(), id -> new MirrorState());
        if (state.active) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }

        state.pending = true;
        state.debugBypass = true;
        state.pendingUntilTick = now + COMMAND_ARM_TICKS;
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;

        MirrorState state = STATES.get(player.m_20148_());
        // Breaks are ignored unless a session is running or armed.
        if (state == null || (!state.active && !state.pending)) return;

        long now = player.m_9236_().m_46467_();
        // Any failed gate calls endSession, which clears a pending arm as well as an active
        // session.
        if (!AlexWorldContext.isInCave(player)) {
            endSession(state);
            return;
        }
        if (!AlexWorldContext.isPlayerIsolated(player, 32.0)) {
            endSession(state);
            return;
        }
        if (EventDirector.isPlayerSilent(player)) {
            endSession(state);
            return;
        }
        if (isInCombat(player)) {
            endSession(state);
            return;
        }

        BlockPos pos = event.getPos();
        BlockState blockState = event.getState();
        // States for which m_60795_ is true are ignored before anything is started or recorded.
        if (blockState.m_60795_()) return;
        // A pending arm becomes a session here, so this break is already the first one mirrored.
        if (state.pending) {
            startSessionFromPending(state, player, now);
        }
        // A break during the tail cancels the wind-down and the session continues.
        if (state.ending) {
            state.ending = false;
            state.tailStopTick = 0;
        }
        state.lastMiningTick = now;
        state.lastBlockState = blockState;
        state.lastBlockPos = pos;
        // The first break after a start leaves the interval at 0, so the delay is random. Breaks
        // at ticks 100 and 112 give an interval of 12, which is clamped to a 6-tick delay.
        if (state.prevBreakTick > 0) {
            state.lastBreakInterval = Math.max(1L, now - state.prevBreakTick);
        }
        state.prevBreakTick = now;
        // After the count ran out, a new break allows exactly one more sound.
        if (state.remaining == 0) {
            state.remaining = 1;
        }
        long playTick = now + computeMirroredDelay(player, state);
        // An already queued sound keeps its tick, so rapid breaks do not push it later.
        if (state.nextSoundTick == 0) {
            state.nextSoundTick = playTick;
            AlexHorrorMod.LOGGER.info("[MirroredMining] breakTick={} interval={} nextSoundTick={}",
                    now, state.lastBreakInterval, state.nextSoundTick);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;

        MirrorState state = STATES.get(player.m_20148_());
        if (state == null || (!state.active && !state.pending)) return;

        long now = player.m_9236_().m_46467_();
        // Expired arming is dropped; onServerTick does the same for players whose tick event does
        // not arrive.
        if (state.pending && now > state.pendingUntilTick) {
            clearPending(state);
            return;
        }
        if (!state.active) return;
        if (!AlexWorldContext.isInCave(player) || !AlexWorldContext.isPlayerIsolated(player, 32.0)
                || EventDirector.isPlayerSilent(player) || isInCombat(player)) {
            endSession(state);
            return;
        }

        // Either signal keeps the session from timing out through STOP_TIMEOUT_TICKS.
        if (EventDirector.isMining(player) || player.f_20911_) {
            state.lastMiningTick = now;
        }
        // A swing flag can queue a sound before any new break, but only when none is queued and
        // sounds remain.
        if (player.f_20911_ && state.nextSoundTick == 0 && state.remaining > 0) {
            state.nextSoundTick = now + computeMirroredDelay(player, state);
            AlexHorrorMod.LOGGER.info("[MirroredMining] swingTick={} interval={} nextSoundTick={}",
                    now, state.lastBreakInterval, state.nextSoundTick);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // One tick value, read from m_129783_, is used for every player's state.
        long now = server.m_129783_().m_46467_();

        // The explicit iterator lets entries be removed safely during the loop.
        Iterator<Map.Entry<UUID, MirrorState>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MirrorState> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            MirrorState state = entry.getValue();
            if (player == null || !player.m_6084_()) {
                it.remove();
                continue;
            }

            if (state.pending && now > state.pendingUntilTick) {
                clearPending(state);
            }
            if (!state.active) continue;

            if (state.nextSoundTick > 0 && now >= state.nextSoundTick) {
                // The last sound uses the other SoundType sound, chosen in playMirroredSound.
                boolean finalHit = state.remaining <= 1;
                playMirroredSound(player, state, finalHit);
                state.nextSoundTick = 0;
                state.remaining = Math.max(0, state.remaining - 1);

                // Reaching zero starts the tail. Otherwise the next sound is queued only while
                // mining was seen within STOP_TIMEOUT_TICKS: remaining 3 plays, drops to 2, and
                // the next sound is queued at now plus the delay.
                if (state.remaining == 0 && !state.ending) {
                    state.ending = true;
                    state.tailStopTick = now + randomDelayTicks(player.m_9236_().f_46441_, TAIL_MIN_TICKS, TAIL_MAX_TICKS);
                } else if (state.remaining > 0 && EventDirector.isMining(player)
                        && (now - state.lastMiningTick) <= STOP_TIMEOUT_TICKS
                        && state.nextSoundTick == 0L) {
                    state.nextSoundTick = now + computeMirroredDelay(player, state);
                }
                AlexHorrorMod.LOGGER.info("[MirroredMining] playTick={} remaining={} finalHit={}",
                        now, state.remaining, finalHit);
            }

            // Inactivity starts the tail even when sounds remain, so a session never waits forever
            // for more breaks.
            if (!state.ending && (now - state.lastMiningTick) > STOP_TIMEOUT_TICKS) {
                state.ending = true;
                state.tailStopTick = now + randomDelayTicks(player.m_9236_().f_46441_, TAIL_MIN_TICKS, TAIL_MAX_TICKS);
            }

            // The tail ends in endSession, which keeps the state entry for the cooldown fields.
            if (state.ending && state.tailStopTick > 0 && now >= state.tailStopTick) {
                endSession(state);
            }
        }
    }

    /**
     * Returns without sound when no block has been recorded yet. Volume is 70 percent of the
     * block's sound volume, and pitch varies by at most 0.06 either way.
     */
    private static void playMirroredSound(ServerPlayer player, MirrorState state, boolean finalHit) {
        if (state.lastBlockState == null || state.lastBlockPos == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        SoundType type = state.lastBlockState.getSoundType(level, state.lastBlockPos, player);
        SoundEvent sound = finalHit ? type.m_56775_() : type.m_56778_();
        float volume = type.m_56773_() * 0.7f;
        float pitch = type.m_56774_();
        float pitchJitter = (level.f_46441_.m_188501_() - 0.5f) * 0.12f;

        // Play at the last mined block when loaded, otherwise at the player
        BlockPos soundPos = state.lastBlockPos;
        double soundX = player.m_20185_();
        double soundY = player.m_20186_();
        double soundZ = player.m_20189_();
        if (level.m_46749_(soundPos)) {
            // The position is the block centre with up to 0.3 of horizontal jitter on each axis.
            soundX = soundPos.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.6;
            soundY = soundPos.m_123342_() + 0.5;
            soundZ = soundPos.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.6;
        }
        // Passing null as the first argument means no player is excluded from hearing the sound.
        level.m_6263_(null, soundX, soundY, soundZ, sound, SoundSource.BLOCKS, volume, pitch + pitchJitter);
    }

    /**
     * Resets everything except lastEventTick and lastCaveKey, and leaves the entry in STATES.
     */
    private static void endSession(MirrorState state) {
        state.active = false;
        state.ending = false;
        state.pending = false;
        state.debugBypass = false;
        state.remaining = 0;
        state.nextSoundTick = 0;
        state.tailStopTick = 0;
        state.pendingUntilTick = 0;
        state.lastBlockState = null;
        state.lastBlockPos = null;
        state.prevBreakTick = 0;
        state.lastBreakInterval = 0;
    }

    /**
     * Leaves an active session untouched; only the arm is cancelled.
     */
    private static void clearPending(MirrorState state) {
        state.pending = false;
        state.pendingUntilTick = 0;
    }

    /**
     * Mirrors forceTrigger's setup but also clears the break timing, so the starting break
     * measures no interval.
     */
    private static void startSessionFromPending(MirrorState state, ServerPlayer player, long now) {
        state.pending = false;
        state.pendingUntilTick = 0;
        state.active = true;
        state.ending = false;
        state.remaining = MIN_ACTIONS + player.m_9236_().f_46441_.m_188503_(MAX_ACTIONS - MIN_ACTIONS + 1);
        state.lastMiningTick = now;
        state.nextSoundTick = 0;
        state.tailStopTick = 0;
        state.lastBlockState = null;
        state.lastBlockPos = null;
        state.prevBreakTick = 0;
        state.lastBreakInterval = 0;
        // Debug arming does not consume the per-cave cooldown
        if (!state.debugBypass) {
            state.lastEventTick = now;
            state.lastCaveKey = caveContextKey(player.m_20183_());
        }
    }

    /**
     * Without a measured interval the delay is random between 2 and 6 ticks; otherwise the
     * interval itself is clamped, so gaps of 4, 10 and 1 give 4, 6 and 2.
     */
    private static long computeMirroredDelay(ServerPlayer player, MirrorState state) {
        long interval = state.lastBreakInterval;
        if (interval <= 0) {
            return randomDelayTicks(player.m_9236_().f_46441_, MIN_DELAY_TICKS, MAX_DELAY_TICKS);
        }
        long clamped = Math.max(MIN_DELAY_TICKS, Math.min(MAX_DELAY_TICKS, interval));
        return clamped;
    }

    /**
     * True when f_20916_ is positive or m_21213_ lies within 200 ticks of f_19797_: a lastHurt of
     * 500 at tick 650 gives 150, so the player counts as in combat.
     */
    private static boolean isInCombat(ServerPlayer player) {
        if (player.f_20916_ > 0) {
            return true;
        }
        int lastHurt = player.m_21213_();
        return lastHurt > 0 && (player.f_19797_ - lastHurt) < 10 * 20;
    }

    /**
     * The key comes from the chunk containing pos, so every position in one chunk column shares a
     * cooldown.
     */
    private static long caveContextKey(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(pos);
        return chunkPos.m_45588_();
    }

    /**
     * When max is not greater than min, min is returned without drawing a random value.
     */
    private static int randomDelayTicks(RandomSource rng, int min, int max) {
        if (max <= min) return min;
        return min + rng.m_188503_(max - min + 1);
    }
}
