/*
 * Runs a rare special night in the dimension equal to Level.f_46428_. trigger checks canTrigger,
 * stores a pending day and start tick in the saved State, and sends a flicker packet to every
 * player in the level. onLevelTick, in the END phase, makes the pending night active once the
 * start tick is reached and broadcasts true; it broadcasts false when the day changes or the time
 * of day reaches 23,000. Long.MIN_VALUE marks a State field as unset, and onPlayerLogin sends the
 * current flag to players joining that level.
 */
package com.example.alexhorror;

import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.MoonEyesFlickerPacket;
import com.example.alexhorror.network.MoonEyesStatePacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonEyesController {
    /**
     * The night window is the half-open range 13,000 up to but not including 23,000, compared
     * against the time modulo 24,000.
     */
    private static final long NIGHT_START_TICK = 13_000;
    private static final long NIGHT_END_TICK = 23_000;
    private static final long MIN_DAYS_BETWEEN_EVENTS = 7;
    /**
     * The same value delays the night's start and is sent inside the flicker packet.
     */
    private static final int FLICKER_DURATION_TICKS = 40;

    private MoonEyesController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        long time = level.m_46468_();
        // floorMod and floorDiv keep the results non-negative; for example, time 181,000 gives day
        // 7 and timeOfDay 13,000, the first tick of the window.
        long timeOfDay = Math.floorMod(time, 24_000L);
        long day = Math.floorDiv(time, 24_000L);
        State state = getState(level);
        // Refuses while a night is active or a prelude is pending, so a second trigger cannot
        // overwrite pendingDay or restart the prelude.
        return state.activeDay == Long.MIN_VALUE
                && state.pendingStartTick == Long.MIN_VALUE
                && timeOfDay >= NIGHT_START_TICK
                && timeOfDay < NIGHT_END_TICK
                && hasMinimumGap(day, state.lastTriggeredDay);
    }

    /**
     * A world that has never triggered passes; otherwise, with the last event on day 3, day 10 is
     * allowed (gap 7) but day 9 is not (gap 6).
     */
    static boolean hasMinimumGap(long day, long previousEventDay) {
        return previousEventDay == Long.MIN_VALUE || day - previousEventDay >= MIN_DAYS_BETWEEN_EVENTS;
    }

    /**
     * Lets onLevelTick return early on idle ticks, when nothing is pending or active.
     */
    static boolean shouldProcessLevelTick(long activeDay, long pendingStartTick) {
        return activeDay != Long.MIN_VALUE || pendingStartTick != Long.MIN_VALUE;
    }

    /**
     * Recomputed from the current time instead of trusting activeDay alone, so once the day or the
     * window has passed this reports false even before onLevelTick clears the field.
     */
    static boolean isActive(ServerLevel level) {
        if (level == null || !level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        State state = getState(level);
        long time = level.m_46468_();
        return state.activeDay != Long.MIN_VALUE
                && Math.floorDiv(time, 24_000L) == state.activeDay
                && Math.floorMod(time, 24_000L) < NIGHT_END_TICK;
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (!canTrigger(player)) {
            return ControllerResult.failure("MOON_EYES_NOT_AVAILABLE");
        }

        ServerLevel level = player.m_284548_();
        State state = getState(level);
        // pendingDay comes from the m_46468_ value, while the start tick comes from the m_46467_
        // value, which is the same value onLevelTick compares against.
        state.pendingDay = Math.floorDiv(level.m_46468_(), 24_000L);
        // The night itself starts once the flicker prelude has played
        state.pendingStartTick = level.m_46467_() + FLICKER_DURATION_TICKS;
        state.m_77762_();
        broadcastFlicker(level);
        AlexHorrorMod.LOGGER.info("[MoonEyes] special night prelude started on day {}", state.pendingDay);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.m_5776_() || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)) {
            return;
        }

        State state = getState(level);
        if (!shouldProcessLevelTick(state.activeDay, state.pendingStartTick)) {
            return;
        }

        // For example, a trigger at m_46467_ value 5,000 sets the start to 5,040; the first END
        // tick at or past 5,040 copies pendingDay into activeDay and lastTriggeredDay, which
        // starts the seven-day gap, and clears both pending fields.
        if (state.pendingStartTick != Long.MIN_VALUE && level.m_46467_() >= state.pendingStartTick) {
            state.activeDay = state.pendingDay;
            state.lastTriggeredDay = state.activeDay;
            state.pendingStartTick = Long.MIN_VALUE;
            state.pendingDay = Long.MIN_VALUE;
            state.m_77762_();
            broadcast(level, true);
            AlexHorrorMod.LOGGER.info("[MoonEyes] special night started on day {}", state.activeDay);
        }

        long day = Math.floorDiv(level.m_46468_(), 24_000L);
        long timeOfDay = Math.floorMod(level.m_46468_(), 24_000L);
        // Runs after promotion in the same tick, so a prelude that finishes on a later day, or at
        // 23,000 or later, is activated and then ended at once with a false broadcast.
        if (state.activeDay != Long.MIN_VALUE && (day != state.activeDay || timeOfDay >= NIGHT_END_TICK)) {
            state.activeDay = Long.MIN_VALUE;
            state.m_77762_();
            broadcast(level, false);
            AlexHorrorMod.LOGGER.info("[MoonEyes] special night ended");
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_().m_46472_().equals(Level.f_46428_))) {
            return;
        }
        // Uses isActive rather than the raw field, so stale state is not reported as active to a
        // joining player.
        send(player, isActive(player.m_284548_()));
    }

    private static State getState(ServerLevel level) {
        // One State per level, stored under the key alexhorror_moon_eyes and created through
        // State::load or State::new.
        return level.m_8895_().m_164861_(State::load, State::new, "alexhorror_moon_eyes");
    }

    private static void broadcast(ServerLevel level, boolean active) {
        for (ServerPlayer player : level.m_6907_()) {
            send(player, active);
        }
    }

    private static void broadcastFlicker(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            // Each player is sent its own packet carrying FLICKER_DURATION_TICKS.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new MoonEyesFlickerPacket(FLICKER_DURATION_TICKS)
            );
        }
    }

    private static void send(ServerPlayer player, boolean active) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new MoonEyesStatePacket(active)
        );
    }

    /**
     * All four fields start at Long.MIN_VALUE, meaning unset, and are saved and loaded under tag
     * keys that match the field names.
     */
    static final class State extends SavedData {
        long activeDay = Long.MIN_VALUE;
        long lastTriggeredDay = Long.MIN_VALUE;
        long pendingStartTick = Long.MIN_VALUE;
        long pendingDay = Long.MIN_VALUE;

        static State load(CompoundTag tag) {
            State state = new State();
            state.activeDay = tag.m_128454_("activeDay");
            state.lastTriggeredDay = tag.m_128454_("lastTriggeredDay");
            state.pendingStartTick = tag.m_128454_("pendingStartTick");
            state.pendingDay = tag.m_128454_("pendingDay");
            return state;
        }

        @Override
        public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
            tag.m_128356_("activeDay", activeDay);
            tag.m_128356_("lastTriggeredDay", lastTriggeredDay);
            tag.m_128356_("pendingStartTick", pendingStartTick);
            tag.m_128356_("pendingDay", pendingDay);
            return tag;
        }
    }
}
