// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server level with its server, players, saved data, particles and weather timer.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import standin.HostLog;

import javax.annotation.Nullable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private int weatherTicksLeft;
    private int allSleepingTicks;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, @Nullable File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public MinecraftServer getServer() {
        return m_7654_();
    }

    /** One level tick; the players of this level get Forge's player tick events around it. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        List<ServerPlayer> ticking = m_6907_();
        for (ServerPlayer player : ticking) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        }
        if (weatherTicksLeft > 0 && --weatherTicksLeft == 0) {
            hostSetWeather(false, false);
        }
        hostSendKnockback(ticking);
        hostTick();
        hostTrackEntities();
        for (ServerPlayer player : ticking) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        // Once every player of the level has slept 100 ticks, the night is skipped and they wake up; by day no one sleeps.
        allSleepingTicks = !ticking.isEmpty() && ticking.stream().allMatch(ServerPlayer::m_5803_) ? allSleepingTicks + 1 : 0;
        // An awake spectator blocks the skip here, and no share-of-sleepers gamerule is read;
        // Minecraft ignores spectators.
        boolean skipped = allSleepingTicks >= 100;
        if (skipped) {
            allSleepingTicks = 0;
            // Weather stays as it is, while Minecraft also ends rain and thunder here under
            // doWeatherCycle.
            hostSetDayTime(dayTime + 24000L - dayTime % 24000L);
        }
        for (ServerPlayer player : ticking) {
            if (player.m_5803_() && (skipped || !m_46462_())) {
                player.hostStopSleeping(!skipped);
            }
        }
    }

    public BlockPos m_220360_() {
        // Always the top of column 0, 0; Minecraft returns the spawn kept in level data.
        return new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

    public void addPlayer(ServerPlayer player) {
        m_7967_(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        hostRemoveEntity(player);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return m_8795_(player -> true);
    }

    @Override
    public List<ServerPlayer> players() {
        return m_6907_();
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : hostEntities()) {
            if (entity instanceof ServerPlayer player && predicate.test(player)) {
                players.add(player);
            }
        }
        return players;
    }

    @Nullable
    public Entity m_8791_(UUID uuid) {
        return hostEntity(uuid);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return m_8791_(uuid);
    }

    public Iterable<Entity> m_8583_() {
        return hostEntities();
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> m_143280_(EntityType<T> type, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : hostEntities()) {
            if (entity.m_6095_() == type && predicate.test((T) entity)) {
                found.add((T) entity);
            }
        }
        return found;
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double xDist, double yDist, double zDist, double speed) {
        HostLog.print("particle", String.format(Locale.ROOT, "%s x%d at %.2f %.2f %.2f",
                BuiltInRegistries.PARTICLE_TYPE.m_7981_(particle.m_6012_()), count, x, y, z));
        // Counts every player, while Minecraft counts only those within 32 blocks sent the
        // particle.
        return m_6907_().size();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public DimensionDataStorage getDataStorage() {
        return m_8895_();
    }

    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime is ignored and after the rain runs out it stays clear; Minecraft keeps
        // cycling.
        weatherTicksLeft = raining ? weatherTime : 0;
        hostSetWeather(raining, thundering);
    }

    // Host: the entity tracker (ServerEntity.sendChanges). A player marked by a knockback gets its motion packet.
    private void hostSendKnockback(List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            if (player.hurtMarked || player.f_19864_) {
                player.hurtMarked = false;
                player.f_19864_ = false;
                net.minecraft.world.phys.Vec3 motion = player.m_20184_();
                HostLog.print("packet", String.format(Locale.ROOT, "to %s: motion %.2f %.2f %.2f",
                        player.m_36316_().getName(), motion.f_82479_, motion.f_82480_, motion.f_82481_));
            }
        }
    }

    // Host: the entity tracker's moves and turns of other entities, as the players see them, printed coarsely
    // (a step of 4 blocks or more, a head turn of 45 degrees or more since the last line).
    private final java.util.Map<Entity, double[]> trackedEntities = new java.util.WeakHashMap<>();

    private void hostTrackEntities() {
        for (Entity entity : hostEntities()) {
            if (entity instanceof ServerPlayer) {
                continue;
            }
            double[] sent = trackedEntities.get(entity);
            if (sent == null) {
                trackedEntities.put(entity, new double[] {entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_6080_()});
                continue;
            }
            String at = String.format(Locale.ROOT, "%s %.2f %.2f %.2f", entity.m_6095_().hostId(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            if (entity.m_20182_().m_82557_(new net.minecraft.world.phys.Vec3(sent[0], sent[1], sent[2])) >= 16.0) {
                HostLog.print("move", at);
                sent[0] = entity.m_20185_();
                sent[1] = entity.m_20186_();
                sent[2] = entity.m_20189_();
            }
            double turn = Math.abs(((entity.m_6080_() - sent[3]) % 360.0 + 540.0) % 360.0 - 180.0);
            if (turn >= 45.0) {
                HostLog.print("look", at + String.format(Locale.ROOT, " yaw=%.1f", ((entity.m_6080_() % 360.0 + 540.0) % 360.0) - 180.0));
                sent[3] = entity.m_6080_();
            }
        }
    }
}
