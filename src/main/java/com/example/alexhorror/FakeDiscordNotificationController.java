/*
 * Runs a saved, step-by-step scripted event with one occurrence at a time. On an eligible day it
 * first picks a random delay. Once that delay is ready, it plays a notification sound to one
 * random eligible player. Some ticks later it tries to spawn a sign behind that player carrying
 * the schedule's current message. The pending target and sign tick live in overworld saved data,
 * so they survive a restart. tick expects the current tick count on each call and returns true
 * only when it changed state; each phase reserves EventDirector's scripted sign lane so other sign
 * events keep clear.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.SignController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;

final class FakeDiscordNotificationController {
    private static final String SAVE_DATA_NAME = "alexhorror_fake_discord_notification";
    /**
     * Ticks at 20 per second: 1200 to 12000 ticks, so one to ten minutes.
     */
    private static final int MIN_SCHEDULE_DELAY_TICKS = 20 * 60 * 1;
    private static final int MAX_SCHEDULE_DELAY_TICKS = 20 * 60 * 10;
    /**
     * The sign follows the sound by 10 to 20 ticks, and a failed spawn is retried every 20 ticks.
     */
    private static final int MIN_SIGN_DELAY_TICKS = 10, MAX_SIGN_DELAY_TICKS = 20, SIGN_RETRY_DELAY_TICKS = 20;

    private FakeDiscordNotificationController() {}

    static boolean tick(MinecraftServer server, long now) {
        if (server == null || server.overworld() == null) return false;
        State state = getState(server.overworld());
        if (state.schedule.isExhausted()) return false;

        if (state.targetPlayerId != null) {
            // The lane is renewed on every tick while a target is pending, and always at least one
            // tick ahead, even when signTick has already passed.
            EventDirector.reserveScriptedSignLane(now, Math.max(now + 1L, state.signTick));
            if (now < state.signTick) return false;
            ServerPlayer target = server.getPlayerList().getPlayer(state.targetPlayerId);
            // If the target logged off, the occurrence is dropped without being completed and the
            // selection path runs again on later ticks.
            if (target == null) {
                state.targetPlayerId = null;
                state.signTick = 0L;
                state.setDirty();
                return true;
            }
            if (!EventDirector.isValidScriptedSignTarget(target)) {
                scheduleRetry(state, now);
                return true;
            }
            if (!SignController.spawnScriptedEventSignBehind(target, state.schedule.currentMessage())) {
                scheduleRetry(state, now);
                return true;
            }
            // The occurrence is completed and the target cleared in the same tick, so a saved
            // state never holds both a finished occurrence and a pending sign for it.
            state.schedule.completeCurrentOccurrence();
            state.targetPlayerId = null;
            state.signTick = 0L;
            state.setDirty();
            EventDirector.recordScriptedSignSpawn(target, now);
            AlexHorrorMod.LOGGER.info("[FakeDiscordNotification] completed occurrence={} player={}",
                    state.schedule.completedOccurrences(), target.getGameProfile().getName());
            return true;
        }

        // There are 24000 ticks per day, so a dayTime of 50000 gives day 2.
        long day = server.overworld().getDayTime() / 24000L;
        if (!state.schedule.isDayEligible(day)) return false;
        // A scheduledTick of 0 is treated as not yet scheduled, so the delay is chosen once per
        // occurrence.
        if (state.schedule.scheduledTick() == 0L) {
            state.schedule.scheduleAt(now, randomBetween(server, MIN_SCHEDULE_DELAY_TICKS, MAX_SCHEDULE_DELAY_TICKS));
            state.setDirty();
            AlexHorrorMod.LOGGER.info("[FakeDiscordNotification] scheduled occurrence={} day={} readyTick={}",
                    state.schedule.completedOccurrences() + 1, day, state.schedule.scheduledTick());
            return true;
        }
        if (!state.schedule.isReady(now)) return false;

        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (EventDirector.canStartScriptedSign(player, now)) candidates.add(player);
        }
        // With no eligible player the occurrence stays ready and is checked again on the next
        // tick.
        if (candidates.isEmpty()) return false;
        ServerPlayer target = candidates.get(server.overworld().random.nextInt(candidates.size()));
        target.playNotifySound(ModSounds.DISCORD_NOTIFICATION.get(), SoundSource.MASTER, 1.0f, 1.0f);
        state.targetPlayerId = target.getUUID();
        state.signTick = now + randomBetween(server, MIN_SIGN_DELAY_TICKS, MAX_SIGN_DELAY_TICKS);
        state.setDirty();
        EventDirector.reserveScriptedSignLane(now, state.signTick);
        AlexHorrorMod.LOGGER.info("[FakeDiscordNotification] sound sent occurrence={} player={} signTick={}",
                state.schedule.completedOccurrences() + 1, target.getGameProfile().getName(), state.signTick);
        return true;
    }

    private static int randomBetween(MinecraftServer server, int min, int max) {
        // Both bounds are inclusive: for 10 and 20, nextInt(11) gives 0 to 10, so the result is 10
        // to 20.
        return min + server.overworld().random.nextInt(max - min + 1);
    }

    private static void scheduleRetry(State state, long now) {
        state.signTick = now + SIGN_RETRY_DELAY_TICKS;
        state.setDirty();
        EventDirector.reserveScriptedSignLane(now, state.signTick);
    }

    private static State getState(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(State::load, State::new, SAVE_DATA_NAME);
    }

    private static final class State extends SavedData {
        private FakeDiscordNotificationSchedule schedule = new FakeDiscordNotificationSchedule();
        private UUID targetPlayerId;
        private long signTick;

        /**
         * Missing numeric keys read as 0, so an empty tag gives a fresh, unscheduled state with no
         * target.
         */
        private static State load(CompoundTag tag) {
            State state = new State();
            state.schedule = new FakeDiscordNotificationSchedule(
                    tag.getInt("completedOccurrences"), tag.getLong("scheduledTick"));
            if (tag.hasUUID("targetPlayerId")) state.targetPlayerId = tag.getUUID("targetPlayerId");
            state.signTick = tag.getLong("signTick");
            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag) {
            tag.putInt("completedOccurrences", schedule.completedOccurrences());
            tag.putLong("scheduledTick", schedule.scheduledTick());
            // The UUID is written only when set, which matches the hasUUID check in load.
            if (targetPlayerId != null) tag.putUUID("targetPlayerId", targetPlayerId);
            tag.putLong("signTick", signTick);
            return tag;
        }
    }
}
