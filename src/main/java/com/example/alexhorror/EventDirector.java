package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.integration.FromTheCavesBillySleepController;
import com.example.alexhorror.integration.HerobrineBridge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Paces Alex's events. Tracks what each player is doing (mining, caving, surface time, depth, focus),
 * builds escalation pressure, and picks when and which event family starts. Every family still decides
 * for itself (its canTrigger) whether it can start; the director only picks the moment and the family.
 * Build-up ends in a major event, which is followed by a silence window and a release of pressure.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EventDirector {
    private static final int UPDATE_INTERVAL_TICKS = 20;
    private static final long MINUTE_TICKS = 1200L;
    private static final int SURFACE_Y = 60;

    private static final long MINING_RECENT_TICKS = 200L;
    private static final long MINING_WINDOW_TICKS = 600L;
    private static final int MINING_MIN_BREAKS = 3;
    private static final long MINING_SESSION_GAP_TICKS = 1200L;

    private static final long ROLL_INTERVAL_TICKS = 600L;
    private static final double ROLL_CHANCE = 0.35D;
    private static final double SLEEP_ROLL_CHANCE = 0.35D;
    private static final int MAX_ATTEMPTS_PER_ROLL = 4;

    // Base pacing at NORMAL intensity; divided by the intensity pacing factor.
    private static final long PLAYER_COOLDOWN_TICKS = 20L * 60L * 5L;
    private static final long GLOBAL_COOLDOWN_TICKS = 20L * 60L;
    private static final long LOGIN_GRACE_TICKS = 20L * 60L * 2L;
    private static final long SILENCE_TICKS = 20L * 60L * 4L;

    private static final double EVENT_PRESSURE = 2.0D;
    private static final double TENSE_MINUTE_PRESSURE = 1.0D;
    private static final double CALM_MINUTE_PRESSURE = 0.4D;
    private static final double MAJOR_RELEASE_FACTOR = 0.5D;
    private static final double[] STAGE_THRESHOLDS = { 6.0D, 15.0D, 28.0D, 45.0D };

    private static final double ISOLATION_RADIUS = 32.0D;
    private static final double EXPLORE_DISTANCE_SQR = 48.0D * 48.0D;
    private static final int CAVE_TRAIL_SIZE = 48;
    private static final double CAVE_TRAIL_STEP_SQR = 3.0D * 3.0D;
    private static final double CAVE_ANCHOR_MIN_SQR = 12.0D * 12.0D;
    private static final double CAVE_ANCHOR_MAX_SQR = 32.0D * 32.0D;
    private static final int HEROBRINE_RADIUS = 64;
    private static final int MISSING_ITEM_DELAY_SECONDS = 180;
    private static final String SEEN_FAMILIES_NBT = "alexhorror_director_seen";

    // Read by the LLM sign path off the server thread as well.
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();
    private static boolean autonomousControllersEnabled = true;
    private static long globalCooldownUntil;
    private static long scriptedSignLaneUntil;
    private static int updateCounter;

    private enum Context {
        ANY, CAVE, SURFACE, MINING, NIGHT, SLEEPING
    }

    private enum Family {
        FOOTSTEPS_BEHIND("footsteps_behind", 10, 0, Context.ANY, 10, 0L),
        MOB_ALERT("mob_alert", 6, 1, Context.ANY, 20, 0L),
        HORSE_FREEZE("horse_freeze", 4, 0, Context.ANY, 30, 0L),
        THEY_ARE_WATCHING("they_are_watching", 6, 1, Context.ANY, 30, 0L),
        ALEX_THEME_RAIN("alex_theme_rain", 3, 1, Context.ANY, 60, 0L),
        LOG_PLAYER_SIGHTING("log_player_sighting", 6, 1, Context.SURFACE, 20, 0L),
        MIRRORED_MINING("mirrored_mining", 8, 0, Context.MINING, 10, 0L),
        VOICE_ECHO("voice_echo", 5, 1, Context.ANY, 20, 0L),
        TUNNEL_PASS_BY("tunnel_pass_by", 7, 1, Context.CAVE, 15, 0L),
        CAVE_FIND("cave_find", 6, 1, Context.CAVE, 20, 0L),
        ALEX_BOLT("alex_bolt", 6, 2, Context.CAVE, 15, 0L),
        RIGHT_BEHIND_YOU("right_behind_you", 5, 2, Context.CAVE, 20, 0L),
        MISSING_FAVORITE_ITEM("missing_favorite_item", 4, 1, Context.ANY, 60, 0L),
        PHOTO_MEMORY("photo_memory", 3, 1, Context.ANY, 60, 0L),
        HAUNTED_IRON_GOLEM("haunted_iron_golem", 2, 2, Context.SURFACE, 120, 0L),
        HEROBRINE("herobrine", 3, 1, Context.ANY, 30, 0L),
        ANOMALY_SHADOW_TREE_PEEK("anomaly_shadow_tree_peek", 4, 1, Context.SURFACE, 30, 0L),
        MOON_EYES("moon_eyes", 3, 2, Context.NIGHT, 60, 0L),
        SHES_WATCHING("shes_watching", 5, 1, Context.SLEEPING, 30, 0L),
        FROM_THE_CAVES_BILLY_SLEEP("from_the_caves_billy_sleep", 5, 1, Context.SLEEPING, 60, 0L),
        ANOMALY_RUN_WARNING("anomaly_run_warning", 3, 2, Context.ANY, 60, 20L * 60L * 2L),
        CRAWLING_TUNNEL("crawling_tunnel", 5, 2, Context.MINING, 30, 20L * 30L),
        STRIP_MINING_TRAP("strip_mining_trap", 4, 3, Context.MINING, 180, 20L * 60L * 3L),
        MOOG_CITY("moog_city", 3, 2, Context.ANY, 120, MoogCityController.TRACK_DURATION_TICKS),
        HOME_REPLICA("home_replica", 3, 3, Context.ANY, 360, 20L * 60L * 5L),
        INVITATION_TRAIL("invitation_trail", 3, 2, Context.SURFACE, 480, 20L * 60L * 3L),
        THE_ONE_WHO_STAYED("the_one_who_stayed", 3, 3, Context.ANY, 240, 20L * 60L * 5L),
        ANOMALY_VOID_STAIRWAY("anomaly_void_stairway", 2, 3, Context.ANY, 480, 20L * 60L * 5L);

        final String id;
        final int weight;
        final int minStage;
        final Context context;
        final long repeatTicks;
        // Major events hold the player's director lane for this long (or until the controller reports completion).
        final long holdTicks;

        Family(String id, int weight, int minStage, Context context, int repeatMinutes, long holdTicks) {
            this.id = id;
            this.weight = weight;
            this.minStage = minStage;
            this.context = context;
            this.repeatTicks = repeatMinutes * MINUTE_TICKS;
            this.holdTicks = holdTicks;
        }

        boolean major() {
            return holdTicks > 0L;
        }
    }

    private record ActiveMajor(Family family, long startTick, long untilTick) {
    }

    private static final class PlayerState {
        final ArrayDeque<Long> recentBreaks = new ArrayDeque<>();
        final ArrayDeque<BlockPos> caveTrail = new ArrayDeque<>();
        final Map<Family, Long> familyReadyTick = new EnumMap<>(Family.class);
        final Set<Family> seen = EnumSet.noneOf(Family.class);
        long lastBreakTick = -1L;
        long miningSinceTick = -1L;
        boolean inCave;
        long caveSinceTick;
        long surfaceSinceTick;
        int caveEntryY;
        int depthDelta;
        String focus = "surface";
        BlockPos exploreSample;
        long exploreSampleTick;
        boolean exploring;
        double pressure;
        long lastPressureTick;
        long nextRollTick;
        long nextEventTick;
        long silenceUntil;
        boolean sleepRolled;
        ActiveMajor major;
        Family lastFamily;
        String lastEvent = "none";
    }

    private EventDirector() {
    }

    // ---- Autonomous switch ----

    public static boolean isAutonomousControllersEnabled() {
        return autonomousControllersEnabled;
    }

    public static void setAutonomousControllersEnabled(boolean enabled) {
        autonomousControllersEnabled = enabled;
        AlexHorrorMod.LOGGER.info("[Director] autonomous controllers {}", enabled ? "enabled" : "disabled");
    }

    // ---- Player state queries ----

    public static boolean hasActiveMajorEvent(ServerPlayer player) {
        PlayerState state = player == null ? null : STATES.get(player.m_20148_());
        return state != null && state.major != null && now(player) < state.major.untilTick();
    }

    public static boolean isMining(ServerPlayer player) {
        PlayerState state = player == null ? null : STATES.get(player.m_20148_());
        return state != null && isMining(state, now(player));
    }

    /** True while the director holds a silence window for the player (after a major event). */
    public static boolean isPlayerSilent(ServerPlayer player) {
        PlayerState state = player == null ? null : STATES.get(player.m_20148_());
        return state != null && now(player) < state.silenceUntil;
    }

    public static boolean isPlayerIsolated(ServerPlayer player, double radius) {
        return AlexWorldContext.isPlayerIsolated(player, radius);
    }

    public static void markStripMiningTrapCompleted(ServerPlayer player) {
        completeMajor(player, Family.STRIP_MINING_TRAP, "completed");
    }

    public static void completeCrawlingTunnel(ServerPlayer player) {
        completeMajor(player, Family.CRAWLING_TUNNEL, "finished");
    }

    public static int getLlmEscalationStage(ServerPlayer player) {
        PlayerState state = player == null ? null : STATES.get(player.m_20148_());
        return state == null ? 0 : stageOf(state);
    }

    public static String getLlmEscalationContext(ServerPlayer player) {
        if (player == null) {
            return "none";
        }
        long now = now(player);
        PlayerState state = stateOrTransient(player, now);
        ActiveMajor major = state.major;
        return "[stage=" + stageOf(state)
                + ", focus=" + (state.focus.isBlank() ? "none" : state.focus)
                + ", pressure=" + String.format(Locale.ROOT, "%.1f", state.pressure)
                + ", depth=" + state.depthDelta
                + ", caveMinutes=" + caveMinutes(state, now)
                + ", miningMinutes=" + miningMinutes(state, now)
                + ", surfaceMinutes=" + surfaceMinutes(state, now)
                + ", silent=" + (now < state.silenceUntil)
                + ", majorEvent=" + (major == null ? "none" : major.family().id)
                + ", lastEvent=" + state.lastEvent
                + "]";
    }

    public static String getLlmPlayerStateContext(ServerPlayer player) {
        if (player == null) {
            return "none";
        }
        long now = now(player);
        PlayerState state = stateOrTransient(player, now);
        AlexWorldContext.SceneSummary scene = AlexWorldContext.summarize(player, sceneOf(state, now));
        return "[cave=" + scene.inCave()
                + ", night=" + scene.night()
                + ", lowLight=" + scene.lowLight()
                + ", isolated=" + scene.isolated()
                + ", multiplayer=" + scene.multiplayer()
                + ", mining=" + scene.mining()
                + ", y=" + scene.y()
                + ", depth=" + scene.depthDelta()
                + ", caveMinutes=" + scene.caveMinutes()
                + ", miningMinutes=" + scene.miningMinutes()
                + ", surfaceMinutes=" + scene.surfaceMinutes()
                + ", activity=" + scene.activity()
                + ", focus=" + (scene.directorFocus().isBlank() ? "none" : scene.directorFocus())
                + "]";
    }

    /** One-line director state for the /alex director command. */
    public static String status(ServerPlayer player) {
        if (player == null) {
            return "no player";
        }
        long now = now(player);
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null) {
            return "not tracked autonomous=" + (autonomousControllersEnabled ? "on" : "off");
        }
        ActiveMajor major = state.major;
        boolean silent = now < state.silenceUntil;
        return "stage=" + stageOf(state)
                + " focus=" + state.focus
                + " pressure=" + String.format(Locale.ROOT, "%.1f", state.pressure)
                + " caveMinutes=" + caveMinutes(state, now)
                + " miningMinutes=" + miningMinutes(state, now)
                + " surfaceMinutes=" + surfaceMinutes(state, now)
                + " depth=" + state.depthDelta
                + " mining=" + isMining(state, now)
                + " silent=" + silent + (silent ? "(" + seconds(state.silenceUntil - now) + "s)" : "")
                + " majorEvent=" + (major == null ? "none"
                        : major.family().id + "(" + seconds(major.untilTick() - now) + "s)")
                + " nextEventIn=" + seconds(Math.max(state.nextEventTick, globalCooldownUntil) - now) + "s"
                + " lastEvent=" + state.lastEvent
                + " autonomous=" + (autonomousControllersEnabled ? "on" : "off")
                + " intensity=" + DiscLootConfig.horrorIntensity()
                + " showcase=" + (DiscLootConfig.creatorShowcaseEnabled() ? "on" : "off");
    }

    // ---- Scripted sign lane (fake Discord notification) ----

    public static void reserveScriptedSignLane(long now, long untilTick) {
        if (untilTick > scriptedSignLaneUntil) {
            scriptedSignLaneUntil = untilTick;
            AlexHorrorMod.LOGGER.debug("[Director] scripted sign lane reserved now={} until={}", now, untilTick);
        }
    }

    public static boolean isValidScriptedSignTarget(ServerPlayer player) {
        return player != null
                && player.m_6084_()
                && !player.m_213877_()
                && !player.m_5803_()
                && AlexWorldContext.isOverworldSurvivalPlayer(player)
                && !hasActiveMajorEvent(player);
    }

    public static boolean canStartScriptedSign(ServerPlayer player, long now) {
        if (!autonomousControllersEnabled || !isValidScriptedSignTarget(player)) {
            return false;
        }
        PlayerState state = STATES.get(player.m_20148_());
        return state != null
                && now >= state.silenceUntil
                && now >= state.nextEventTick
                && now >= globalCooldownUntil;
    }

    public static void recordScriptedSignSpawn(ServerPlayer player, long now) {
        if (player == null) {
            return;
        }
        PlayerState state = STATES.computeIfAbsent(player.m_20148_(), id -> newState(player, now));
        state.lastEvent = "fake_discord_notification";
        markEventPacing(state, now);
        AlexHorrorMod.LOGGER.info("[Director] scripted sign recorded player={} stage={} nextEventIn={}s",
                player.m_36316_().getName(), stageOf(state), seconds(state.nextEventTick - now));
    }

    // ---- Events ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129783_() == null) return;
        long now = server.m_129783_().m_46467_();

        boolean scriptedBusy = autonomousControllersEnabled && FakeDiscordNotificationController.tick(server, now);

        updateCounter++;
        if (updateCounter < UPDATE_INTERVAL_TICKS) return;
        updateCounter = 0;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().f_46443_ || !player.m_6084_()) continue;
            PlayerState state = STATES.computeIfAbsent(player.m_20148_(), id -> newState(player, now));
            update(player, state, now);
            if (!scriptedBusy) {
                maybeRoll(player, state, now);
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        if (event.getState() == null || event.getState().m_60795_()) return;
        // Only digging below the surface counts as mining (not chopping trees).
        if (!AlexWorldContext.isInCave(player) && event.getPos().m_123342_() >= SURFACE_Y) return;

        long now = now(player);
        PlayerState state = STATES.computeIfAbsent(player.m_20148_(), id -> newState(player, now));
        if (state.miningSinceTick < 0L || now - state.lastBreakTick > MINING_SESSION_GAP_TICKS) {
            state.miningSinceTick = now;
        }
        state.lastBreakTick = now;
        state.recentBreaks.addLast(now);
        pruneBreaks(state, now);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = now(player);
        PlayerState state = newState(player, now);
        state.nextEventTick = now + scaled(LOGIN_GRACE_TICKS);
        STATES.put(player.m_20148_(), state);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            STATES.remove(player.m_20148_());
        }
    }

    // ---- Per-player tracking ----

    private static PlayerState newState(ServerPlayer player, long now) {
        PlayerState state = new PlayerState();
        state.inCave = AlexWorldContext.isInCave(player);
        state.caveSinceTick = now;
        state.surfaceSinceTick = now;
        state.caveEntryY = player.m_20183_().m_123342_();
        state.focus = state.inCave ? "cave" : "surface";
        state.lastPressureTick = now;
        state.nextRollTick = now + ROLL_INTERVAL_TICKS;
        CompoundTag seen = player.getPersistentData().m_128469_(SEEN_FAMILIES_NBT);
        for (Family family : Family.values()) {
            if (seen.m_128471_(family.id)) state.seen.add(family);
        }
        return state;
    }

    private static PlayerState stateOrTransient(ServerPlayer player, long now) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null ? state : newState(player, now);
    }

    private static void update(ServerPlayer player, PlayerState state, long now) {
        BlockPos pos = player.m_20183_();
        boolean inCave = AlexWorldContext.isInCave(player);
        if (inCave != state.inCave) {
            state.inCave = inCave;
            if (inCave) {
                state.caveSinceTick = now;
                state.caveEntryY = pos.m_123342_();
            } else {
                state.surfaceSinceTick = now;
                state.caveTrail.clear();
            }
            AlexHorrorMod.LOGGER.debug("[Director] player={} {} y={}",
                    player.m_36316_().getName(), inCave ? "entered cave" : "surfaced", pos.m_123342_());
        }
        state.depthDelta = inCave ? Math.max(0, state.caveEntryY - pos.m_123342_()) : 0;
        if (inCave) {
            BlockPos last = state.caveTrail.peekLast();
            if (last == null || last.m_123331_(pos) >= CAVE_TRAIL_STEP_SQR) {
                state.caveTrail.addLast(pos.m_7949_());
                while (state.caveTrail.size() > CAVE_TRAIL_SIZE) state.caveTrail.removeFirst();
            }
        }

        boolean mining = isMining(state, now);
        if (!mining && state.miningSinceTick >= 0L && now - state.lastBreakTick > MINING_SESSION_GAP_TICKS) {
            state.miningSinceTick = -1L;
        }

        if (state.exploreSample == null || now - state.exploreSampleTick >= MINUTE_TICKS) {
            state.exploring = state.exploreSample != null && horizontalDistanceSqr(state.exploreSample, pos) >= EXPLORE_DISTANCE_SQR;
            state.exploreSample = pos.m_7949_();
            state.exploreSampleTick = now;
        }
        state.focus = computeFocus(player, state, mining);

        if (now - state.lastPressureTick >= MINUTE_TICKS) {
            state.lastPressureTick = now;
            if (AlexWorldContext.isOverworldSurvivalPlayer(player)) {
                int before = stageOf(state);
                boolean tense = inCave || mining || AlexWorldContext.isNight(player);
                state.pressure += pacing() * (tense ? TENSE_MINUTE_PRESSURE : CALM_MINUTE_PRESSURE);
                int after = stageOf(state);
                if (after != before) {
                    AlexHorrorMod.LOGGER.info("[Director] escalation player={} stage {} -> {} focus={}",
                            player.m_36316_().getName(), before, after, state.focus);
                }
            }
        }

        if (state.major != null && now >= state.major.untilTick()) {
            endMajor(player, state, now, "expired");
        }
        if (!player.m_5803_()) {
            state.sleepRolled = false;
        }
    }

    private static String computeFocus(ServerPlayer player, PlayerState state, boolean mining) {
        if (mining) return "mining";
        if (state.inCave) return "cave";
        if (AlexWorldContext.isMultiplayerSession(player) && !AlexWorldContext.isPlayerIsolated(player, ISOLATION_RADIUS)) {
            return "social";
        }
        if (state.exploring) return "explore";
        if (!player.m_9236_().m_45527_(player.m_20183_())) return "house";
        return "surface";
    }

    private static boolean isMining(PlayerState state, long now) {
        if (state.lastBreakTick < 0L || now - state.lastBreakTick > MINING_RECENT_TICKS) {
            return false;
        }
        pruneBreaks(state, now);
        return state.recentBreaks.size() >= MINING_MIN_BREAKS;
    }

    private static void pruneBreaks(PlayerState state, long now) {
        while (!state.recentBreaks.isEmpty() && now - state.recentBreaks.peekFirst() > MINING_WINDOW_TICKS) {
            state.recentBreaks.removeFirst();
        }
    }

    private static AlexWorldContext.DirectorScene sceneOf(PlayerState state, long now) {
        return new AlexWorldContext.DirectorScene(
                state.focus,
                state.depthDelta,
                caveMinutes(state, now),
                miningMinutes(state, now),
                surfaceMinutes(state, now),
                isMining(state, now));
    }

    private static long caveMinutes(PlayerState state, long now) {
        return state.inCave ? Math.max(0L, now - state.caveSinceTick) / MINUTE_TICKS : 0L;
    }

    private static long surfaceMinutes(PlayerState state, long now) {
        return state.inCave ? 0L : Math.max(0L, now - state.surfaceSinceTick) / MINUTE_TICKS;
    }

    private static long miningMinutes(PlayerState state, long now) {
        if (state.miningSinceTick < 0L || now - state.lastBreakTick > MINING_SESSION_GAP_TICKS) {
            return 0L;
        }
        return Math.max(0L, state.lastBreakTick - state.miningSinceTick) / MINUTE_TICKS;
    }

    private static int stageOf(PlayerState state) {
        int stage = 0;
        for (double threshold : STAGE_THRESHOLDS) {
            if (state.pressure >= threshold) stage++;
        }
        return stage;
    }

    // ---- Pacing ----

    /** Horror intensity as a pacing factor: higher means faster escalation and shorter cooldowns and silences. */
    private static double pacing() {
        return switch (DiscLootConfig.horrorIntensity()) {
            case "CALM" -> 0.6D;
            case "INTENSE" -> 1.3D;
            case "NIGHTMARE" -> 1.7D;
            default -> 1.0D;
        };
    }

    private static long scaled(long baseTicks) {
        return Math.max(1L, Math.round(baseTicks / pacing()));
    }

    private static void maybeRoll(ServerPlayer player, PlayerState state, long now) {
        boolean sleeping = player.m_5803_();
        if (sleeping) {
            if (state.sleepRolled) return;
            state.sleepRolled = true;
        } else {
            if (now < state.nextRollTick) return;
            state.nextRollTick = now + ROLL_INTERVAL_TICKS;
        }

        if (!autonomousControllersEnabled || !AlexWorldContext.isOverworldSurvivalPlayer(player)) return;
        if (state.major != null || now < state.silenceUntil) return;
        if (now < globalCooldownUntil || now < scriptedSignLaneUntil || now < state.nextEventTick) return;

        RandomSource random = player.m_9236_().f_46441_;
        if (random.m_188500_() >= (sleeping ? SLEEP_ROLL_CHANCE : ROLL_CHANCE)) return;

        List<Family> order = candidateOrder(player, state, now, sleeping, random);
        if (order.isEmpty()) {
            AlexHorrorMod.LOGGER.debug("[Director] roll player={} stage={} focus={} no eligible family",
                    player.m_36316_().getName(), stageOf(state), state.focus);
            return;
        }

        int attempts = 0;
        for (Family family : order) {
            if (attempts++ >= MAX_ATTEMPTS_PER_ROLL) break;
            ControllerResult result = start(family, player, state);
            if (result.success) {
                recordStart(player, state, family, now);
                return;
            }
            AlexHorrorMod.LOGGER.debug("[Director] family={} player={} declined reason={}",
                    family.id, player.m_36316_().getName(), result.reason);
        }
    }

    private static List<Family> candidateOrder(ServerPlayer player, PlayerState state, long now, boolean sleeping, RandomSource random) {
        int stage = stageOf(state);
        boolean mining = isMining(state, now);
        boolean night = AlexWorldContext.isNight(player);
        boolean showcase = DiscLootConfig.creatorShowcaseEnabled();
        boolean anyMajor = anyMajorActive();
        List<Family> fresh = new ArrayList<>();
        List<Family> rest = new ArrayList<>();
        for (Family family : Family.values()) {
            if (stage < family.minStage) continue;
            if (family.major() && anyMajor) continue;
            if (family == state.lastFamily) continue;
            if (state.familyReadyTick.getOrDefault(family, 0L) > now) continue;
            if (!contextAllows(family.context, state, mining, night, sleeping)) continue;
            if (showcase && !state.seen.contains(family)) {
                fresh.add(family);
            } else {
                rest.add(family);
            }
        }
        // Creator showcase: families the player has not experienced yet come first.
        List<Family> order = weightedOrder(fresh, random);
        order.addAll(weightedOrder(rest, random));
        return order;
    }

    private static boolean contextAllows(Context context, PlayerState state, boolean mining, boolean night, boolean sleeping) {
        if (sleeping != (context == Context.SLEEPING)) return false;
        return switch (context) {
            case CAVE -> state.inCave;
            case SURFACE -> !state.inCave;
            case MINING -> mining;
            case NIGHT -> night && !state.inCave;
            case ANY, SLEEPING -> true;
        };
    }

    private static List<Family> weightedOrder(List<Family> families, RandomSource random) {
        List<Family> remaining = new ArrayList<>(families);
        List<Family> order = new ArrayList<>();
        while (!remaining.isEmpty()) {
            int total = 0;
            for (Family family : remaining) total += family.weight;
            int pick = random.m_188503_(Math.max(1, total));
            Iterator<Family> it = remaining.iterator();
            while (it.hasNext()) {
                Family family = it.next();
                pick -= family.weight;
                if (pick < 0 || !it.hasNext()) {
                    order.add(family);
                    it.remove();
                    break;
                }
            }
        }
        return order;
    }

    private static boolean anyMajorActive() {
        for (PlayerState state : STATES.values()) {
            if (state.major != null) return true;
        }
        return false;
    }

    // ---- Starting families: each one only as its own canTrigger allows ----

    private static ControllerResult start(Family family, ServerPlayer player, PlayerState state) {
        long levelNow = player.m_9236_().m_46467_();
        return switch (family) {
            case FOOTSTEPS_BEHIND -> FootstepsBehindController.trigger(player);
            case MOB_ALERT -> MobAlertController.canTrigger(player)
                    ? MobAlertController.forceTrigger(player) : notReady();
            case HORSE_FREEZE -> HorseFreezeController.canTrigger(player)
                    ? HorseFreezeController.forceTrigger(player) : notReady();
            case THEY_ARE_WATCHING -> startTheyAreWatching(player, stageOf(state));
            case ALEX_THEME_RAIN -> AlexThemeRainController.canTrigger(player, levelNow)
                    ? AlexThemeRainController.forceTrigger(player) : notReady();
            case LOG_PLAYER_SIGHTING -> LogPlayerSightingController.canTrigger(player)
                    ? LogPlayerSightingController.forceTrigger(player) : notReady();
            case MIRRORED_MINING -> MirroredMiningController.canTrigger(player, levelNow)
                    ? MirroredMiningController.forceTrigger(player) : notReady();
            case VOICE_ECHO -> VoiceEchoController.canTrigger(player)
                    ? VoiceEchoController.forceTrigger(player) : notReady();
            case TUNNEL_PASS_BY -> TunnelPassByController.trigger(player);
            case CAVE_FIND -> startCaveFind(player, state);
            case ALEX_BOLT -> AlexBoltController.canTrigger(player)
                    ? AlexBoltController.forceTrigger(player) : notReady();
            case RIGHT_BEHIND_YOU -> canStartRightBehindYou(player)
                    ? RightBehindYouController.forceTrigger(player) : notReady();
            case MISSING_FAVORITE_ITEM -> MissingFavoriteItemController.canTrigger(player)
                    ? MissingFavoriteItemController.forceTrigger(player, MISSING_ITEM_DELAY_SECONDS) : notReady();
            case PHOTO_MEMORY -> PhotoMemoryController.canTrigger(player)
                    ? PhotoMemoryController.forceTrigger(player) : notReady();
            case HAUNTED_IRON_GOLEM -> HauntedIronGolemController.canNaturalSpawn(player)
                    ? HauntedIronGolemController.forceSpawn(player) : notReady();
            case HEROBRINE -> HerobrineBridge.hasHerobrineNearby(player, HEROBRINE_RADIUS)
                    ? HerobrineBridge.tryTriggerNearPlayer(player, HEROBRINE_RADIUS) : notReady();
            case ANOMALY_SHADOW_TREE_PEEK -> AnomalyShadowTreePeekController.canTrigger(player)
                    ? AnomalyShadowTreePeekController.forceTrigger(player) : notReady();
            case MOON_EYES -> MoonEyesController.trigger(player);
            case SHES_WATCHING -> ShesWatchingController.canTrigger(player)
                    ? ShesWatchingController.forceTrigger(player) : notReady();
            case FROM_THE_CAVES_BILLY_SLEEP -> FromTheCavesBillySleepController.canTrigger(player)
                    ? FromTheCavesBillySleepController.forceTrigger(player) : notReady();
            case ANOMALY_RUN_WARNING -> AnomalyRunWarningController.canTrigger(player)
                    ? AnomalyRunWarningController.forceTrigger(player) : notReady();
            case CRAWLING_TUNNEL -> CrawlingTunnelController.trigger(player);
            case STRIP_MINING_TRAP -> StripMiningTrapController.canTrigger(player)
                    ? StripMiningTrapController.forceTrigger(player) : notReady();
            case MOOG_CITY -> MoogCityController.trigger(player);
            case HOME_REPLICA -> HomeReplicaController.canTrigger(player)
                    ? HomeReplicaController.forceTrigger(player) : notReady();
            case INVITATION_TRAIL -> InvitationTrailController.canTrigger(player)
                    ? InvitationTrailController.forceTrigger(player) : notReady();
            case THE_ONE_WHO_STAYED -> TheOneWhoStayedController.canTrigger(player)
                    ? TheOneWhoStayedController.forceTrigger(player) : notReady();
            case ANOMALY_VOID_STAIRWAY -> AnomalyVoidStairwayController.canTrigger(player)
                    ? AnomalyVoidStairwayController.forceTrigger(player) : notReady();
        };
    }

    private static ControllerResult notReady() {
        return ControllerResult.failure("CANNOT_TRIGGER");
    }

    private static ControllerResult startTheyAreWatching(ServerPlayer player, int stage) {
        if (stage >= 3 && TheyAreWatchingController.canTrigger(player, 3)) {
            return TheyAreWatchingController.forceTriggerTier3(player);
        }
        if (TheyAreWatchingController.canTrigger(player, 2)) {
            return TheyAreWatchingController.forceTriggerTier2(player);
        }
        return notReady();
    }

    // Alex is found crouching further back along the way the player came through the cave.
    private static ControllerResult startCaveFind(ServerPlayer player, PlayerState state) {
        BlockPos pos = player.m_20183_();
        Iterator<BlockPos> it = state.caveTrail.descendingIterator();
        while (it.hasNext()) {
            BlockPos anchor = it.next();
            double distSqr = anchor.m_123331_(pos);
            if (distSqr >= CAVE_ANCHOR_MIN_SQR && distSqr <= CAVE_ANCHOR_MAX_SQR) {
                return CaveFindController.spawnAtAnchor(player, anchor);
            }
        }
        return ControllerResult.failure("NO_CAVE_ANCHOR");
    }

    // Right Behind You has no canTrigger of its own: its scene only holds in a dark cave, alone.
    private static boolean canStartRightBehindYou(ServerPlayer player) {
        if (!AlexWorldContext.isSurvivalPlayer(player)) return false;
        AlexWorldContext.SceneSummary scene = AlexWorldContext.summarize(player);
        return scene.inCave() && scene.lowLight() && AlexWorldContext.isPlayerIsolated(player, ISOLATION_RADIUS);
    }

    private static void recordStart(ServerPlayer player, PlayerState state, Family family, long now) {
        state.lastFamily = family;
        state.lastEvent = family.id;
        state.familyReadyTick.put(family, now + scaled(family.repeatTicks));
        markEventPacing(state, now);
        if (family.major()) {
            state.major = new ActiveMajor(family, now, now + family.holdTicks);
        }
        if (state.seen.add(family)) {
            CompoundTag data = player.getPersistentData();
            CompoundTag seen = data.m_128469_(SEEN_FAMILIES_NBT);
            seen.m_128379_(family.id, true);
            data.m_128365_(SEEN_FAMILIES_NBT, seen);
        }
        AlexHorrorMod.LOGGER.info("[Director] started family={} player={} stage={} focus={} major={} nextEventIn={}s",
                family.id, player.m_36316_().getName(), stageOf(state), state.focus, family.major(),
                seconds(state.nextEventTick - now));
    }

    private static void markEventPacing(PlayerState state, long now) {
        state.pressure += EVENT_PRESSURE;
        state.nextEventTick = now + scaled(PLAYER_COOLDOWN_TICKS);
        globalCooldownUntil = Math.max(globalCooldownUntil, now + scaled(GLOBAL_COOLDOWN_TICKS));
    }

    private static void completeMajor(ServerPlayer player, Family family, String reason) {
        if (player == null) return;
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.major == null || state.major.family() != family) return;
        endMajor(player, state, now(player), reason);
    }

    // After a major event: release pressure and hold a silence window.
    private static void endMajor(ServerPlayer player, PlayerState state, long now, String reason) {
        ActiveMajor major = state.major;
        if (major == null) return;
        state.major = null;
        state.pressure *= MAJOR_RELEASE_FACTOR;
        state.silenceUntil = now + scaled(SILENCE_TICKS);
        state.nextEventTick = Math.max(state.nextEventTick, state.silenceUntil);
        AlexHorrorMod.LOGGER.info("[Director] major event ended family={} player={} reason={} ticks={} silence={}s stage={}",
                major.family().id, player.m_36316_().getName(), reason, now - major.startTick(),
                seconds(state.silenceUntil - now), stageOf(state));
    }

    // ---- Helpers ----

    private static long now(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        ServerLevel overworld = server == null ? null : server.m_129783_();
        return overworld != null ? overworld.m_46467_() : player.m_9236_().m_46467_();
    }

    private static long seconds(long ticks) {
        return Math.max(0L, ticks) / 20L;
    }

    private static double horizontalDistanceSqr(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }
}
