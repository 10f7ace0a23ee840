/*
 * Schedules a theme sound for a player after making sure it rains, gated on music state the client
 * reports, and repeatedly stops vanilla music around it. updateClientMusicState stores each
 * player's reported music flag with a tick, and canTrigger reads that record. forceTrigger passes
 * that gate, calls WeatherController.ensureRain and queues a play 30 ticks ahead. On each END
 * tick, onServerTick plays queued themes that are due and resends music-stop packets while a
 * player's suppression entry lasts. Four concurrent maps keyed by player UUID hold the state
 * shared between these calls and ticks.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexThemeRainController {
    /**
     * Gates only the logInfo and logWarn helpers; it is not final so setLoggingEnabled can switch
     * it at runtime.
     */
    private static boolean LOGGING_ENABLED = false;
    /**
     * A client report older than this is treated as unknown: with now 1120 and a report stamped
     * 1000, the age of 120 fails canTrigger.
     */
    private static final long CLIENT_STATE_MAX_AGE_TICKS = 100L;
    private static final long THEME_START_DELAY_TICKS = 30L;
    /**
     * Each stop packet sets the suppression end to 2400 ticks past the current tick, and the next
     * resend to 40 ticks past it.
     */
    private static final long VANILLA_MUSIC_SUPPRESS_DURATION_TICKS = 2400L;
    private static final long VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS = 40L;
    /**
     * Latest reported music flag per player; each report replaces the previous entry and this
     * class never removes one.
     */
    private static final Map<UUID, ClientAudioState> CLIENT_AUDIO_STATE = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued play per player, so a second forceTrigger before the first fires
     * overwrites its tick.
     */
    private static final Map<UUID, PendingThemePlay> PENDING_THEME_PLAYS = new ConcurrentHashMap<>();
    /**
     * Holds the end tick of each player's suppression window; the map below holds the earliest
     * tick for the next resend.
     */
    private static final Map<UUID, Long> MUSIC_SUPPRESS_UNTIL = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> MUSIC_SUPPRESS_NEXT_STOP_TICK = new ConcurrentHashMap<>();

    private AlexThemeRainController() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        LOGGING_ENABLED = enabled;
    }

    public static boolean isLoggingEnabled() {
        return LOGGING_ENABLED;
    }

    private static void logInfo(String message, Object... args) {
        if (!LOGGING_ENABLED) {
            return;
        }
        AlexHorrorMod.LOGGER.info(message, args);
    }

    private static void logWarn(String message, Object... args) {
        if (!LOGGING_ENABLED) {
            return;
        }
        AlexHorrorMod.LOGGER.warn(message, args);
    }

    public static void updateClientMusicState(ServerPlayer player, boolean vanillaMusicPlaying) {
        if (player == null) {
            return;
        }
        // The report is stamped with the tick read from the player's own level, which canTrigger
        // later subtracts from its now to get the age.
        long now = player.m_9236_().m_46467_();
        ClientAudioState previous = CLIENT_AUDIO_STATE.put(player.m_20148_(), new ClientAudioState(vanillaMusicPlaying, now));
        // Logs only on the first report or a change of flag, so repeated identical reports stay
        // quiet.
        if (previous == null || previous.vanillaMusicPlaying != vanillaMusicPlaying) {
            logInfo(
                    "[AlexTheme] Client music state update: player={}, vanillaMusicPlaying={}, tick={}",
                    player.m_36316_().getName(),
                    vanillaMusicPlaying,
                    now
            );
        }
    }

    public static boolean canTrigger(ServerPlayer player, long now) {
        if (player == null || !player.m_6084_()) {
            logInfo("[AlexTheme] canTrigger=false reason=INVALID_PLAYER");
            return false;
        }
        ClientAudioState state = CLIENT_AUDIO_STATE.get(player.m_20148_());
        if (state == null) {
            logInfo("[AlexTheme] canTrigger=false reason=NO_CLIENT_AUDIO_STATE player={}", player.m_36316_().getName());
            return false;
        }
        // Clamped at 0 so a now earlier than the stamp counts as age 0 instead of a negative age.
        long age = Math.max(0L, now - state.lastUpdatedTick);
        if (age > CLIENT_STATE_MAX_AGE_TICKS) {
            logInfo(
                    "[AlexTheme] canTrigger=false reason=STALE_CLIENT_AUDIO_STATE player={} age={} maxAge={}",
                    player.m_36316_().getName(),
                    age,
                    CLIENT_STATE_MAX_AGE_TICKS
            );
            return false;
        }
        // A fresh report of playing music blocks the trigger; a fresh report of false is the only
        // passing case.
        if (state.vanillaMusicPlaying) {
            logInfo("[AlexTheme] canTrigger=false reason=VANILLA_MUSIC_ACTIVE player={}", player.m_36316_().getName());
            return false;
        }
        return true;
    }

    /**
     * Checks the level, then the audio gate, then rain, and returns a reason string on each
     * failure; a rain failure carries WeatherController's reason after a RAIN_SETUP_FAILED:
     * prefix. On success nothing plays yet: the theme is queued for now + 30, so tick 500 queues
     * tick 530 for onServerTick to fire.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!(player != null && player.m_9236_() instanceof ServerLevel level)) {
            logWarn("[AlexTheme] trigger failed: NOT_SERVER_LEVEL");
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        long now = level.m_46467_();
        if (!canTrigger(player, now)) {
            logInfo("[AlexTheme] trigger rejected by canTrigger for player={}", player.m_36316_().getName());
            return ControllerResult.failure("AUDIO_GATE");
        }
        // Rain is set up before queuing, so a failed rain setup leaves no pending play behind.
        ControllerResult rain = WeatherController.ensureRain(level, "alex_theme_1");
        if (!rain.success) {
            logWarn("[AlexTheme] trigger failed: rain setup failed player={} reason={}", player.m_36316_().getName(), rain.reason);
            return ControllerResult.failure("RAIN_SETUP_FAILED:" + rain.reason);
        }
        long playTick = now + THEME_START_DELAY_TICKS;
        PENDING_THEME_PLAYS.put(player.m_20148_(), new PendingThemePlay(playTick));
        logInfo(
                "[AlexTheme] scheduled delayed start player={} now={} playTick={} delayTicks={}",
                player.m_36316_().getName(),
                now,
                playTick,
                THEME_START_DELAY_TICKS
        );
        return ControllerResult.success();
    }

    /**
     * Stops vanilla music and opens the suppression window before sending the theme. The theme
     * goes out on RECORDS, so the MUSIC stop packets sent during the window do not target it. A
     * failing send is caught and logged, so the tick loop keeps running.
     */
    private static void playThemeNow(ServerPlayer player, long now) {
        SoundEvent theme = ModSounds.ALEX_THEME_1.get();
        ResourceLocation soundId = BuiltInRegistries.f_256894_.m_7981_(theme);
        SoundSource themeSource = SoundSource.RECORDS;
        logInfo(
                "[AlexTheme] dispatch start player={} soundId={} registryPresent={} source={} vol={} pitch={}",
                player.m_36316_().getName(),
                soundId,
                ModSounds.ALEX_THEME_1.isPresent(),
                themeSource,
                1.0F,
                1.0F
        );
        suppressVanillaMusic(player, now, "start_theme");
        try {
            player.m_6330_(theme, themeSource, 1.0F, 1.0F);
            logInfo("[AlexTheme] playNotifySound sent soundId={} player={}", soundId, player.m_36316_().getName());
        } catch (Exception e) {
            logWarn("[AlexTheme] playNotifySound failed soundId={} player={} err={}", soundId, player.m_36316_().getName(), e.toString());
        }
        logInfo("[AlexTheme] played for player={} after rain setup at tick={}", player.m_36316_().getName(), now);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so queued work is checked once per server tick instead of
        // on both phases.
        if (event.phase != TickEvent.Phase.END)
            return;
        if (event.getServer() == null)
            return;

        // now comes from the level returned by m_129783_, and every queued playTick and
        // suppression tick is compared against it.
        long now = event.getServer().m_129783_().m_46467_();
        if (!PENDING_THEME_PLAYS.isEmpty()) {
            // ConcurrentHashMap allows entries to be removed while its entry set is being
            // iterated, so fired or dropped plays are removed in place.
            for (Map.Entry<UUID, PendingThemePlay> entry : PENDING_THEME_PLAYS.entrySet()) {
                UUID playerId = entry.getKey();
                PendingThemePlay pending = entry.getValue();
                if (pending == null || now < pending.playTick)
                    continue;
                ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
                // A player who is absent or fails m_6084_ loses the queued play instead of keeping
                // it for later.
                if (player == null || !player.m_6084_()) {
                    PENDING_THEME_PLAYS.remove(playerId);
                    continue;
                }
                playThemeNow(player, now);
                PENDING_THEME_PLAYS.remove(playerId);
            }
        }

        if (MUSIC_SUPPRESS_UNTIL.isEmpty())
            return;

        // Entries whose end tick has passed, such as an end of 2900 with now 2901, are removed
        // from both maps, which stops the resends for that player.
        for (Map.Entry<UUID, Long> entry : MUSIC_SUPPRESS_UNTIL.entrySet()) {
            UUID playerId = entry.getKey();
            long untilTick = entry.getValue();
            if (now > untilTick) {
                MUSIC_SUPPRESS_UNTIL.remove(playerId);
                MUSIC_SUPPRESS_NEXT_STOP_TICK.remove(playerId);
                continue;
            }
            // A missing next-stop entry defaults to 0, which makes the stop go out on this tick.
            long nextTick = MUSIC_SUPPRESS_NEXT_STOP_TICK.getOrDefault(playerId, 0L);
            if (now < nextTick)
                continue;

            ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
            // An offline player keeps the entry until its end tick passes, so resends resume if
            // the player is found again before then.
            if (player == null)
                continue;
            suppressVanillaMusic(player, now, "maintain_theme_window");
            MUSIC_SUPPRESS_NEXT_STOP_TICK.put(playerId, now + VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS);
        }
    }

    private static void suppressVanillaMusic(ServerPlayer player, long now, String reason) {
        // A stop packet with no sound name targets the whole MUSIC source on that player's client.
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
        // Both ticks are rewritten on every call, so the window end and the next resend are always
        // measured from the latest stop.
        MUSIC_SUPPRESS_UNTIL.put(player.m_20148_(), now + VANILLA_MUSIC_SUPPRESS_DURATION_TICKS);
        MUSIC_SUPPRESS_NEXT_STOP_TICK.put(player.m_20148_(), now + VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS);
        logInfo(
                "[AlexTheme] vanilla music stop sent player={} reason={} untilTick={}",
                player.m_36316_().getName(),
                reason,
                now + VANILLA_MUSIC_SUPPRESS_DURATION_TICKS
        );
    }

    /**
     * One client report: the music flag and the tick at which it was stored, which canTrigger uses
     * for its freshness check.
     */
    private static final class ClientAudioState {
        private final boolean vanillaMusicPlaying;
        private final long lastUpdatedTick;

        private ClientAudioState(boolean vanillaMusicPlaying, long lastUpdatedTick) {
            this.vanillaMusicPlaying = vanillaMusicPlaying;
            this.lastUpdatedTick = lastUpdatedTick;
        }
    }

    /**
     * A queued theme play that onServerTick fires on the first END tick whose now is at least
     * playTick.
     */
    private static final class PendingThemePlay {
        private final long playTick;

        private PendingThemePlay(long playTick) {
            this.playTick = playTick;
        }
    }
}
