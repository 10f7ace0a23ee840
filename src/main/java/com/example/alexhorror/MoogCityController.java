/*
 * Runs a timed per-player scene on the server, tracked in a shared concurrent map keyed by player
 * UUID. Starting a scene stores the start tick and dimension, sends a music stop and plays a
 * custom track in the RECORDS category. At the end of each server tick, onServerTick measures
 * elapsed ticks for each scene: it repeats the music stop, records snapshots of nearby vanilla
 * mobs from tick 1400 to 1499, and from 1500 to 1559 freezes those mobs, replays their last 60
 * snapshots backwards, pushes the player backwards and keeps a grayscale effect leased by packet.
 * At 3220 ticks, or when the player is gone, fails the m_6084_ check or changes dimension, cleanup
 * restores mobs, stops the track and disables grayscale.
 */
package com.example.alexhorror;

import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.MoogCityEffectPacket;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Registers the static onServerTick handler on the Forge event bus, so scenes advance without any
 * instance being created.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoogCityController {
    /**
     * Elapsed tick at which a scene ends; 3220 ticks is 161 seconds at the standard 20 ticks per
     * second.
     */
    public static final long TRACK_DURATION_TICKS = 3_220;

    /**
     * Recording runs from 1400 up to but not including 1500, which is 100 ticks and matches
     * RECORDING_HISTORY_TICKS, so an entity seen every tick has a full history when the rewind
     * begins.
     */
    private static final long RECORDING_START_TICKS = 1_400;
    private static final long REWIND_START_TICKS = 1_500;
    /**
     * The rewind window 1500..1559 is 60 ticks long, matching REWIND_HISTORY_TICKS, so one
     * snapshot is replayed per tick.
     */
    private static final long REWIND_END_TICKS = 1_560;
    private static final int RECORDING_HISTORY_TICKS = 100;
    private static final int REWIND_HISTORY_TICKS = 60;
    private static final int GRAYSCALE_REFRESH_INTERVAL_TICKS = 10;
    /**
     * Each lease lasts 15 ticks while renewals come every 10, leaving a 5-tick overlap so the
     * effect does not lapse between refresh packets.
     */
    private static final int GRAYSCALE_REFRESH_DURATION_TICKS = GRAYSCALE_REFRESH_INTERVAL_TICKS + 5;
    private static final long MUSIC_SUPPRESS_INTERVAL_TICKS = 40;
    /**
     * Horizontal speed per tick applied against the player's look direction during the rewind.
     */
    private static final double BACKWARD_SPEED = 0.12;
    /**
     * Used both to inflate the search box and as the spherical distance limit, so only entities
     * within 32 blocks of the player are recorded.
     */
    private static final double REWIND_ENTITY_RADIUS = 32.0;

    /**
     * A concurrent map lets onServerTick remove entries while iterating entrySet without a
     * ConcurrentModificationException.
     */
    private static final Map<UUID, Scene> ACTIVE_SCENES = new ConcurrentHashMap<>();

    private MoogCityController() {
    }

    /**
     * A player qualifies only when not null, passing m_6084_, failing m_5833_ and without a
     * running scene; the server condition then allows it with no server, an m_7416_ value of 1 or
     * less, or when EventDirector reports the player isolated within 32 blocks.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        if (ACTIVE_SCENES.containsKey(player.m_20148_())) {
            return false;
        }
        return player.m_20194_() == null
                || player.m_20194_().m_7416_() <= 1
                || EventDirector.isPlayerIsolated(player, 32.0);
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (!canTrigger(player)) {
            return ControllerResult.failure("NOT_ELIGIBLE");
        }

        return start(player);
    }

    /**
     * Same player checks as canTrigger but skips the server and isolation condition, and reports
     * ALREADY_ACTIVE separately from NOT_ELIGIBLE.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("NOT_ELIGIBLE");
        }
        if (ACTIVE_SCENES.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        return start(player);
    }

    private static ControllerResult start(ServerPlayer player) {
        Scene scene = new Scene(player.m_9236_().m_46467_(), player.m_9236_().m_46472_());
        // nextMusicSuppressTick starts at 0, so the first tick after start sends another music
        // stop in addition to the one sent below.
        ACTIVE_SCENES.put(player.m_20148_(), scene);
        AlexHorrorMod.LOGGER.info(
                "[DEBUG-MOOG-GRAY] server scene_start player={} uuid={} startTick={} dim={} trackDuration={} rewindWindow={}..{} refreshEvery={} refreshLease={} note=grayscale should not start until rewind_start",
                player.m_6302_(),
                player.m_20148_(),
                scene.startTick,
                scene.dimension.m_135782_(),
                TRACK_DURATION_TICKS,
                REWIND_START_TICKS,
                REWIND_END_TICKS,
                GRAYSCALE_REFRESH_INTERVAL_TICKS,
                GRAYSCALE_REFRESH_DURATION_TICKS
        );
        suppressVanillaMusic(player);
        playTrack(player);
        return ControllerResult.success();
    }

    public static void stop(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Removing before cleanup means a second stop call finds no scene and does nothing.
        Scene scene = ACTIVE_SCENES.remove(player.m_20148_());
        if (scene != null) {
            cleanup(player, scene);
        }
    }

    public static String status(ServerPlayer player) {
        Scene scene = player == null ? null : ACTIVE_SCENES.get(player.m_20148_());
        if (scene == null) {
            return "inactive";
        }
        // Elapsed is clamped to zero; at elapsed 1520 this returns "active elapsed=1520/3220
        // rewind=true".
        long elapsed = Math.max(0L, player.m_9236_().m_46467_() - scene.startTick);
        return "active elapsed=" + elapsed + "/" + TRACK_DURATION_TICKS
                + " rewind=" + (elapsed >= REWIND_START_TICKS && elapsed < REWIND_END_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled so each scene advances once per server tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE_SCENES.isEmpty()) {
            return;
        }

        for (Map.Entry<UUID, Scene> entry : ACTIVE_SCENES.entrySet()) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            // With no player found on the server, no packet can be sent, so only the mob
            // restoration part of cleanup runs.
            if (player == null) {
                ACTIVE_SCENES.remove(entry.getKey());
                AlexHorrorMod.LOGGER.info(
                        "[DEBUG-MOOG-GRAY] server scene_removed reason=player_offline uuid={} rewindActive={} histories={} rewinding={} note=no player available, cannot send grayscale disable packet",
                        entry.getKey(),
                        scene.rewindActive,
                        scene.histories.size(),
                        scene.rewindingEntities.size()
                );
                restoreRewindEntities(scene);
                continue;
            }
            if (!player.m_6084_() || player.m_9236_().m_46472_() != scene.dimension) {
                ACTIVE_SCENES.remove(entry.getKey());
                AlexHorrorMod.LOGGER.info(
                        "[DEBUG-MOOG-GRAY] server scene_cleanup reason=invalid_target player={} alive={} currentDim={} expectedDim={} rewindActive={} note=cleanup will send explicit grayscale disable",
                        player.m_6302_(),
                        player.m_6084_(),
                        player.m_9236_().m_46472_().m_135782_(),
                        scene.dimension.m_135782_(),
                        scene.rewindActive
                );
                cleanup(player, scene);
                continue;
            }

            // Elapsed counts ticks since start; all scene timing fields below are in this same
            // elapsed scale, not game time.
            long elapsed = Math.max(0L, player.m_9236_().m_46467_() - scene.startTick);
            if (elapsed >= TRACK_DURATION_TICKS) {
                ACTIVE_SCENES.remove(entry.getKey());
                AlexHorrorMod.LOGGER.info(
                        "[DEBUG-MOOG-GRAY] server scene_cleanup reason=track_complete player={} elapsed={} rewindActive={} note=cleanup will send explicit grayscale disable",
                        player.m_6302_(),
                        elapsed,
                        scene.rewindActive
                );
                cleanup(player, scene);
                continue;
            }

            // Fires at elapsed 0, 40, 80 and so on until the scene ends.
            if (elapsed >= scene.nextMusicSuppressTick) {
                suppressVanillaMusic(player);
                scene.nextMusicSuppressTick = elapsed + MUSIC_SUPPRESS_INTERVAL_TICKS;
            }

            if (elapsed >= RECORDING_START_TICKS && elapsed < REWIND_START_TICKS) {
                recordNearbyEntities(player, scene);
            }

            boolean rewindWindowActive = elapsed >= REWIND_START_TICKS && elapsed < REWIND_END_TICKS;
            // The rewind start is edge-triggered: rewindActive flips once, and setting
            // nextGrayscaleRefreshTick to the current elapsed makes the refresh block below send
            // the first enable on this same tick.
            if (rewindWindowActive && !scene.rewindActive) {
                scene.rewindActive = true;
                scene.nextGrayscaleRefreshTick = elapsed;
                prepareRewind(scene);
                AlexHorrorMod.LOGGER.info(
                        "[DEBUG-MOOG-GRAY] server rewind_start player={} elapsed={} histories={} rewinding={} nextRefresh={} note=first grayscale enable will be sent this tick",
                        player.m_6302_(),
                        elapsed,
                        scene.histories.size(),
                        scene.rewindingEntities.size(),
                        scene.nextGrayscaleRefreshTick
                );
            } else if (!rewindWindowActive && scene.rewindActive) {
                // Reached on the first tick at or after 1560; mobs are restored and an explicit
                // disable is sent instead of waiting for the 15-tick lease to expire.
                scene.rewindActive = false;
                restoreRewindEntities(scene);
                AlexHorrorMod.LOGGER.info(
                        "[DEBUG-MOOG-GRAY] server rewind_end player={} elapsed={} note=sending explicit grayscale disable because cue window ended",
                        player.m_6302_(),
                        elapsed
                );
                sendGrayscale(player, false);
            }

            if (rewindWindowActive) {
                // Grayscale is leased for a short duration and renewed periodically while the rewind lasts
                if (elapsed >= scene.nextGrayscaleRefreshTick) {
                    AlexHorrorMod.LOGGER.info(
                            "[DEBUG-MOOG-GRAY] server grayscale_refresh player={} elapsed={} nextRefreshBefore={} duration={} note=if client flickers exactly every {} ticks, refresh reloads are suspect",
                            player.m_6302_(),
                            elapsed,
                            scene.nextGrayscaleRefreshTick,
                            GRAYSCALE_REFRESH_DURATION_TICKS,
                            GRAYSCALE_REFRESH_INTERVAL_TICKS
                    );
                    sendGrayscale(player, true);
                    scene.nextGrayscaleRefreshTick = elapsed + GRAYSCALE_REFRESH_INTERVAL_TICKS;
                }
                forceBackwardMovement(player);
                // rewindTick runs 0..59 across the window, counting from REWIND_START_TICKS.
                replayEntityMovement(scene, elapsed - REWIND_START_TICKS);
            }
        }
    }

    private static void recordNearbyEntities(ServerPlayer player, Scene scene) {
        double maxDistanceSqr = REWIND_ENTITY_RADIUS * REWIND_ENTITY_RADIUS;
        for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class, player.m_20191_().m_82400_(REWIND_ENTITY_RADIUS))) {
            // The box search is a cube, so the squared distance check (32 squared is 1024) trims
            // its corners to a sphere.
            if (!isRewindEligible(entity, player) || entity.m_20280_(player) > maxDistanceSqr) {
                continue;
            }

            // computeIfAbsent keeps one history per UUID across ticks, holding the entity
            // reference from its first sighting.
            EntityHistory history = scene.histories.computeIfAbsent(entity.m_20148_(), ignored -> new EntityHistory(entity));
            long elapsed = player.m_9236_().m_46467_() - scene.startTick;
            history.record(elapsed, new Snapshot(entity));
        }
    }

    private static boolean isRewindEligible(LivingEntity entity, ServerPlayer target) {
        // Excludes the target, every ServerPlayer, entities failing m_6084_, non-Mob entities, and
        // those for which m_20159_ or m_20160_ is true.
        if (entity == target || entity instanceof ServerPlayer || !entity.m_6084_()) {
            return false;
        }
        if (!(entity instanceof Mob) || entity.m_20159_() || entity.m_20160_()) {
            return false;
        }
        // Only vanilla mobs take part in the rewind
        if (!"minecraft".equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_())) {
            return false;
        }
        EntityType<?> type = entity.m_6095_();
        // Three specific vanilla types are also excluded from the rewind.
        return type != EntityType.f_20565_ && type != EntityType.f_20496_ && type != EntityType.f_217015_;
    }

    private static void prepareRewind(Scene scene) {
        // The flag limits conversion of histories into rewinding entities to once per scene.
        if (scene.rewindPrepared) {
            return;
        }
        scene.rewindPrepared = true;

        for (EntityHistory history : scene.histories.values()) {
            // A history needs at least 60 snapshots; one seen only from 1450 to 1499 holds 50 and
            // is skipped, as is any whose record was cleared by a late gap.
            if (!history.entity.m_6084_() || history.snapshots.size() < REWIND_HISTORY_TICKS) {
                continue;
            }

            List<Snapshot> snapshots = new ArrayList<>(history.snapshots);
            // Copies the newest 60 snapshots, so index 0 is the one taken at 1440 and index 59 the
            // one taken at 1499 for a continuously seen entity.
            List<Snapshot> finalThreeSeconds = new ArrayList<>(snapshots.subList(snapshots.size() - REWIND_HISTORY_TICKS, snapshots.size()));
            RewindingEntity rewinding = new RewindingEntity(history.entity, finalThreeSeconds);
            scene.rewindingEntities.put(history.entity.m_20148_(), rewinding);
            // Freezing happens once, on the tick the rewind starts, before any snapshot is
            // applied.
            rewinding.freeze();
        }
    }

    private static void replayEntityMovement(Scene scene, long rewindTick) {
        // Walk the recorded snapshots from newest to oldest
        int reverseIndex = (REWIND_HISTORY_TICKS - 1) - (int) rewindTick;
        if (reverseIndex < 0) {
            return;
        }
        for (RewindingEntity entity : scene.rewindingEntities.values()) {
            entity.apply(reverseIndex);
        }
    }

    private static void restoreRewindEntities(Scene scene) {
        for (RewindingEntity entity : scene.rewindingEntities.values()) {
            entity.restore();
        }
        // Clearing after restore makes a later call, such as cleanup after rewind_end, a no-op.
        scene.rewindingEntities.clear();
    }

    private static void forceBackwardMovement(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 current = player.m_20184_();
        // Velocity becomes the negated x and z of the look vector scaled by 0.12, keeping the
        // current y component; f_19864_ is then set.
        player.m_20334_(-look.f_82479_ * BACKWARD_SPEED, current.f_82480_, -look.f_82481_ * BACKWARD_SPEED);
        player.f_19864_ = true;
    }

    private static void playTrack(ServerPlayer player) {
        Holder<SoundEvent> sound = BuiltInRegistries.f_256894_.m_263177_(ModSounds.MOOGCITY_CURSED.get());
        // Plays at the player's position with volume and pitch 1.0, seeded from the player's
        // random source.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                sound,
                SoundSource.RECORDS,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                1.0F,
                1.0F,
                player.m_217043_().m_188505_()
        ));
    }

    private static void suppressVanillaMusic(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
    }

    private static void cleanup(ServerPlayer player, Scene scene) {
        // Restores mobs first, then stops the track by its registry id in the RECORDS category,
        // then sends the grayscale disable.
        restoreRewindEntities(scene);
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(
                BuiltInRegistries.f_256894_.m_7981_(ModSounds.MOOGCITY_CURSED.get()),
                SoundSource.RECORDS
        ));
        sendGrayscale(player, false);
    }

    private static void sendGrayscale(ServerPlayer player, boolean enabled) {
        // Enable packets carry the 15-tick lease; disable packets carry 0.
        int durationTicks = enabled ? GRAYSCALE_REFRESH_DURATION_TICKS : 0;
        AlexHorrorMod.LOGGER.info(
                "[DEBUG-MOOG-GRAY] server send_packet player={} enabled={} durationTicks={} gameTime={} note=enabled packets should repeat only during rewind; disabled should appear at cue end or cleanup",
                player.m_6302_(),
                enabled,
                durationTicks,
                player.m_9236_().m_46467_()
        );
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new MoogCityEffectPacket(enabled, durationTicks)
        );
    }

    /**
     * Per-player scene state; the two next-tick fields are compared against elapsed ticks, and
     * rewindingEntities is filled only by prepareRewind.
     */
    private static final class Scene {
        private final long startTick;
        private final ResourceKey<Level> dimension;
        private final Map<UUID, EntityHistory> histories = new HashMap<>();
        private final Map<UUID, RewindingEntity> rewindingEntities = new HashMap<>();
        private long nextMusicSuppressTick;
        private long nextGrayscaleRefreshTick;
        private boolean rewindActive;
        private boolean rewindPrepared;

        private Scene(long startTick, ResourceKey<Level> dimension) {
            this.startTick = startTick;
            this.dimension = dimension;
        }
    }

    private static final class EntityHistory {
        private final LivingEntity entity;
        /**
         * Holds at most RECORDING_HISTORY_TICKS snapshots in time order, oldest first.
         */
        private final Deque<Snapshot> snapshots = new ArrayDeque<>(RECORDING_HISTORY_TICKS);
        private long lastRecordedElapsed = -1L;

        private EntityHistory(LivingEntity entity) {
            this.entity = entity;
        }

        private void record(long elapsed, Snapshot snapshot) {
            // A gap in recording invalidates the history so replay stays continuous
            if (lastRecordedElapsed >= 0L && elapsed != lastRecordedElapsed + 1L) {
                snapshots.clear();
            }
            // Dropping the oldest entry at capacity keeps the newest 100 ticks.
            if (snapshots.size() == RECORDING_HISTORY_TICKS) {
                snapshots.removeFirst();
            }
            snapshots.addLast(snapshot);
            lastRecordedElapsed = elapsed;
        }
    }

    private record Snapshot(double x, double y, double z, float yaw, float pitch, float headYaw) {
        /**
         * Captures the entity's m_20185_, m_20186_, m_20189_, m_146908_, m_146909_ and m_6080_
         * values at the moment of recording.
         */
        private Snapshot(LivingEntity entity) {
            this(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_(), entity.m_6080_());
        }
    }

    private static final class RewindingEntity {
        private final LivingEntity entity;
        private final List<Snapshot> snapshots;
        private final boolean wasNoAi;

        private RewindingEntity(LivingEntity entity, List<Snapshot> snapshots) {
            this.entity = entity;
            this.snapshots = snapshots;
            // The m_21525_ value is read before freeze calls m_21557_(true), so restore can put
            // back the earlier setting.
            this.wasNoAi = ((Mob) entity).m_21525_();
        }

        private void freeze() {
            Mob mob = (Mob) entity;
            // Calls m_26573_ on the m_21573_ result, clears the m_6710_ value with null, sets
            // m_21557_ and zeroes velocity.
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            mob.m_21557_(true);
            mob.m_20256_(Vec3.f_82478_);
        }

        private void apply(int index) {
            // Entities failing m_6084_ and indices beyond the stored list are skipped; every
            // stored list holds exactly 60 entries.
            if (!entity.m_6084_() || index >= snapshots.size()) {
                return;
            }
            Snapshot snapshot = snapshots.get(index);
            entity.m_6034_(snapshot.x, snapshot.y, snapshot.z);
            entity.m_146922_(snapshot.yaw);
            entity.m_146926_(snapshot.pitch);
            entity.m_5616_(snapshot.headYaw);
            // Velocity is zeroed every tick so only the replayed position takes effect.
            entity.m_20256_(Vec3.f_82478_);
            entity.f_19864_ = true;
        }

        private void restore() {
            // restore puts back the m_21557_ value and zeroes velocity but leaves the mob wherever
            // the last applied snapshot placed it.
            if (!entity.m_6084_()) {
                return;
            }
            Mob mob = (Mob) entity;
            mob.m_21557_(wasNoAi);
            mob.m_20256_(Vec3.f_82478_);
            entity.f_19864_ = true;
        }
    }
}
