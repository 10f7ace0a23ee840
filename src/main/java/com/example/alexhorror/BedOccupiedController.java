package com.example.alexhorror;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Forge event subscriber. State is kept per ServerLevel, so a player's pressure and cooldown in
 * one dimension are separate from those in another.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BedOccupiedController {
    private static final String SAVE_DATA_NAME = "alexhorror_bed_occupied";
    private static final int MIN_PRESSURE = 5;
    private static final int MAX_PRESSURE = 10;
    private static final int MIN_COOLDOWN_NIGHTS = 10;
    private static final int MAX_COOLDOWN_NIGHTS = 12;
    private static final Component OCCUPIED_MESSAGE = Component.m_237115_("block.minecraft.bed.occupied");

    private BedOccupiedController() {
    }

    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Only server players clicking an actual bed block are handled. A null position is
        // ignored.
        if (event.getPos() == null || !(level.m_8055_(event.getPos()).m_60734_() instanceof BedBlock)) {
            return;
        }

        State state = getState(level);
        long night = currentNightId(level);
        // The first contact creates a default record. Every public entry point does the same, so a
        // player never needs a prior sleep to have state.
        PlayerState playerState = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
        // A stale activation from an earlier night is dropped first, so the check below cannot
        // deny sleep on a new night.
        clearExpiredActive(level, playerState);

        // Repeat attempts on the blocked night are denied before any other gate. The block
        // therefore holds even if controllers are disabled or a major event starts later that
        // night.
        if (playerState.active && playerState.blockedNight == night) {
            denySleep(event, player);
            return;
        }
        if (!EventDirector.isAutonomousControllersEnabled()) {
            return;
        }
        if (!isSleepWindow(level)) {
            return;
        }
        if (!isEligiblePlayer(player)) {
            return;
        }
        if (EventDirector.hasActiveMajorEvent(player)) {
            return;
        }
        if (playerState.cooldownUntilNight > night) {
            return;
        }
        // Only one roll per night. A second attempt after a failed roll does nothing.
        if (playerState.rolledNight == night) {
            return;
        }

        // The night is recorded before the pressure and chance checks. Low pressure or a lost roll
        // still uses up this night's roll.
        playerState.rolledNight = night;
        state.m_77762_();
        // Pressure below 5 never rolls, so the roll tiers start at 5.
        if (playerState.sleepPressure < MIN_PRESSURE) {
            return;
        }
        if (!roll(level, playerState.sleepPressure)) {
            return;
        }

        activateForNight(level, state, playerState, night);
        AlexHorrorMod.LOGGER.info("[BedOccupied] natural trigger player={} night={} pressure_reset=true",
                player.m_36316_().getName(), night);
        denySleep(event, player);
    }

    @SubscribeEvent
    public static void onPlayerWake(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Only a wake-up where updateLevel() is false counts as a completed sleep.
        if (event.updateLevel()) {
            return;
        }

        State state = getState(level);
        PlayerState playerState = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
        long day = currentDay(level);
        // Each completed sleep adds 1 pressure, capped at 10. At 10 it stays 10.
        playerState.sleepPressure = Mth.m_14045_(playerState.sleepPressure + 1, 0, MAX_PRESSURE);
        playerState.lastSuccessfulSleepDay = day;
        // Marking today as processed stops the server tick from also decaying pressure for this
        // same day.
        playerState.lastProcessedDay = Math.max(playerState.lastProcessedDay, day);
        state.m_77762_();

        AlexHorrorMod.LOGGER.debug("[BedOccupied] recorded successful sleep player={} pressure={}",
                player.m_36316_().getName(), playerState.sleepPressure);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            State state = getState(level);
            if (state.players.isEmpty()) {
                continue;
            }

            long day = currentDay(level);
            boolean sleepWindow = isSleepWindow(level);
            boolean dirty = false;
            for (PlayerState playerState : state.players.values()) {
                // When the sleep window ends, any activation is dropped.
                if (playerState.active && !sleepWindow) {
                    playerState.active = false;
                    playerState.blockedNight = -1L;
                    dirty = true;
                }

                // Runs at most once per day and only outside the sleep window. A day with no
                // recorded sleep loses 1 pressure, never going below 0. Example: pressure 6, no
                // sleep on day 12, so it becomes 5 once the window closes.
                if (!sleepWindow && playerState.lastProcessedDay < day) {
                    if (playerState.lastSuccessfulSleepDay < day) {
                        playerState.sleepPressure = Math.max(0, playerState.sleepPressure - 1);
                    }
                    playerState.lastProcessedDay = day;
                    dirty = true;
                }
            }

            if (dirty) {
                state.m_77762_();
            }
        }
    }

    /**
     * Skips the pressure, cooldown, once-per-night, controllers-enabled and major-event checks. It
     * still resets pressure and starts a cooldown.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (!isSleepWindow(level)) {
            return ControllerResult.failure("NOT_NIGHT");
        }
        if (!isEligiblePlayer(player)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }

        State state = getState(level);
        PlayerState playerState = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
        activateForNight(level, state, playerState, currentNightId(level));
        AlexHorrorMod.LOGGER.info("[BedOccupied] debug trigger player={} night={}", player.m_36316_().getName(), playerState.blockedNight);
        return ControllerResult.success();
    }

    /**
     * Only the activation is cleared. Pressure, cooldown and the rolled night stay as they are.
     */
    public static ControllerResult clear(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        PlayerState playerState = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
        playerState.active = false;
        playerState.blockedNight = -1L;
        state.m_77762_();
        return ControllerResult.success();
    }

    public static ControllerResult setPressure(ServerPlayer player, int pressure) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        PlayerState playerState = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
        playerState.sleepPressure = Mth.m_14045_(pressure, 0, MAX_PRESSURE);
        state.m_77762_();
        return ControllerResult.success();
    }

    public static String status(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return "INVALID_PLAYER";
        }
        State state = getState(level);
        PlayerState playerState = state.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
        clearExpiredActive(level, playerState);
        long night = currentNightId(level);
        // Clamped so that a cooldown in the past reads as 0, not a negative number.
        long cooldownRemaining = Math.max(0L, playerState.cooldownUntilNight - night);
        return "pressure=" + playerState.sleepPressure
                + " active=" + playerState.active
                + " blockedNight=" + playerState.blockedNight
                + " rolledThisNight=" + (playerState.rolledNight == night)
                + " cooldownNightsRemaining=" + cooldownRemaining
                + " sleepWindow=" + isSleepWindow(level);
    }

    private static void activateForNight(ServerLevel level, State state, PlayerState playerState, long night) {
        playerState.active = true;
        playerState.blockedNight = night;
        playerState.sleepPressure = 0;
        // Cooldown is 10 plus a random extra; the +1 lets the extra reach MAX_COOLDOWN_NIGHTS -
        // MIN_COOLDOWN_NIGHTS. Rolling resumes once the night equals cooldownUntilNight. Example:
        // blocked on night 40, so rolling resumes on night 50, 51 or 52.
        playerState.cooldownUntilNight = night + MIN_COOLDOWN_NIGHTS + level.f_46441_.m_188503_((MAX_COOLDOWN_NIGHTS - MIN_COOLDOWN_NIGHTS) + 1);
        // Marks the night as rolled, so a forced trigger also blocks a natural roll that night.
        playerState.rolledNight = night;
        state.m_77762_();
    }

    private static void denySleep(PlayerSleepInBedEvent event, ServerPlayer player) {
        event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        player.m_5661_(OCCUPIED_MESSAGE.m_6881_().m_130940_(ChatFormatting.GRAY), true);
    }

    private static boolean roll(ServerLevel level, int pressure) {
        float chance;
        // Tiers: pressure 9–10 gives 16%, 7–8 gives 9%, and anything lower gives 4%. Natural
        // triggers only reach this with pressure 5 or more.
        if (pressure >= 9) {
            chance = 0.16F;
        } else if (pressure >= 7) {
            chance = 0.09F;
        } else {
            chance = 0.04F;
        }
        return level.f_46441_.m_188501_() < chance;
    }

    private static boolean isEligiblePlayer(ServerPlayer player) {
        return player != null && player.m_6084_() && !player.m_5833_();
    }

    private static boolean isSleepWindow(ServerLevel level) {
        return level.m_46462_() || level.m_46470_();
    }

    private static long currentDay(ServerLevel level) {
        // 24000 ticks make one day. Example: day time 50000 gives day 2.
        return level.m_46468_() / 24000L;
    }

    private static long currentNightId(ServerLevel level) {
        // The night id is the day number, so every comparison against blockedNight or rolledNight
        // uses days.
        return currentDay(level);
    }

    private static void clearExpiredActive(ServerLevel level, PlayerState playerState) {
        if (!playerState.active) {
            return;
        }
        // An activation stays valid only inside the sleep window of the night it was set.
        if (!isSleepWindow(level) || playerState.blockedNight != currentNightId(level)) {
            playerState.active = false;
            playerState.blockedNight = -1L;
        }
    }

    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    private static final class State extends SavedData {
        private final Map<UUID, PlayerState> players = new HashMap<>();

        static State load(CompoundTag tag) {
            State state = new State();
            ListTag list = tag.m_128437_("players", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag playerTag = list.m_128728_(i);
                // Entries with no player id are skipped.
                if (!playerTag.m_128403_("player")) {
                    continue;
                }
                state.players.put(playerTag.m_128342_("player"), PlayerState.load(playerTag));
            }
            return state;
        }

        @NotNull
        @Override
        public CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag list = new ListTag();
            for (Map.Entry<UUID, PlayerState> entry : players.entrySet()) {
                CompoundTag playerTag = entry.getValue().save();
                playerTag.m_128362_("player", entry.getKey());
                list.add(playerTag);
            }
            tag.m_128365_("players", list);
            return tag;
        }
    }

    private static final class PlayerState {
        int sleepPressure = 0;
        boolean active = false;
        /**
         * -1 marks "no night" for the night and day fields.
         */
        long blockedNight = -1L;
        long cooldownUntilNight = 0L;
        long rolledNight = -1L;
        long lastSuccessfulSleepDay = -1L;
        long lastProcessedDay = 0L;

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("sleepPressure", sleepPressure);
            tag.m_128379_("active", active);
            tag.m_128356_("blockedNight", blockedNight);
            tag.m_128356_("cooldownUntilNight", cooldownUntilNight);
            tag.m_128356_("rolledNight", rolledNight);
            tag.m_128356_("lastSuccessfulSleepDay", lastSuccessfulSleepDay);
            tag.m_128356_("lastProcessedDay", lastProcessedDay);
            return tag;
        }

        static PlayerState load(CompoundTag tag) {
            PlayerState state = new PlayerState();
            // Pressure loaded from disk is clamped to 0..10, like every other write path.
            state.sleepPressure = Mth.m_14045_(tag.m_128451_("sleepPressure"), 0, MAX_PRESSURE);
            state.active = tag.m_128471_("active");
            state.blockedNight = tag.m_128454_("blockedNight");
            state.cooldownUntilNight = tag.m_128454_("cooldownUntilNight");
            state.rolledNight = tag.m_128454_("rolledNight");
            state.lastSuccessfulSleepDay = tag.m_128454_("lastSuccessfulSleepDay");
            state.lastProcessedDay = tag.m_128454_("lastProcessedDay");
            return state;
        }
    }
}
