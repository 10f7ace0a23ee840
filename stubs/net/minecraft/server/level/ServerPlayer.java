// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a server-side player with connection, game mode, permission and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import standin.HostLog;

import javax.annotation.Nullable;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    private int permissionLevel;
    @Nullable
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    public MinecraftServer getServer() {
        return m_20194_();
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public void setGameMode(ServerPlayerGameMode.Mode mode) {
        // No Forge game-mode event is posted, so nothing can cancel the change as with Forge.
        f_8941_.setMode(mode);
        Abilities abilities = m_150110_();
        abilities.f_35937_ = mode == ServerPlayerGameMode.Mode.CREATIVE;
        abilities.f_35936_ = mode == ServerPlayerGameMode.Mode.CREATIVE || mode == ServerPlayerGameMode.Mode.SPECTATOR;
        abilities.f_35934_ = abilities.f_35936_;
        // Entering creative clears flying here; Minecraft leaves it as it was.
        abilities.f_35935_ = mode == ServerPlayerGameMode.Mode.SPECTATOR;
        abilities.f_35938_ = mode == ServerPlayerGameMode.Mode.SURVIVAL || mode == ServerPlayerGameMode.Mode.CREATIVE;
        m_6885_();
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.getMode() == ServerPlayerGameMode.Mode.SPECTATOR;
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.getMode() == ServerPlayerGameMode.Mode.CREATIVE;
    }

    public boolean isCreative() {
        return m_7500_();
    }

    public void m_213846_(Component message) {
        HostLog.print("system", "to " + m_36316_().getName() + ": " + message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            HostLog.print("actionbar", "to " + m_36316_().getName() + ": " + message.getString());
        } else {
            m_213846_(message);
        }
    }

    @Override
    public void m_6885_() {
        Abilities abilities = m_150110_();
        HostLog.print("packet", String.format(Locale.ROOT,
                "to %s: abilities flying=%s mayfly=%s instabuild=%s flySpeed=%.3f walkSpeed=%.3f",
                m_36316_().getName(), abilities.f_35935_, abilities.f_35936_, abilities.f_35937_,
                abilities.m_35942_(), abilities.m_35947_()));
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(sound), source,
                m_20185_(), m_20186_(), m_20189_(), volume, pitch, ThreadLocalRandom.current().nextLong()));
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6330_(sound, source, volume, pitch);
    }

    @Nullable
    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos) {
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
    }

    // Host: trying to sleep in the bed at pos, as startSleepInBed does: Forge's event may deny it, then only at night.
    public void hostStartSleepInBed(BlockPos pos) {
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(this, pos);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStatus() != null) {
            return;
        }
        // The bed becomes the respawn point (even by day), as in startSleepInBed.
        if (!pos.equals(respawnPosition) || !m_9236_().m_46472_().equals(respawnDimension)) {
            setRespawnPosition(m_9236_().m_46472_(), pos);
            m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
        }
        // Only the day is checked; Minecraft also refuses a bed too far, obstructed or near
        // monsters.
        if (!m_9236_().m_46462_()) {
            m_5661_(Component.m_237115_("block.minecraft.bed.no_sleep"), true);
            return;
        }
        m_21250_(pos);
        HostLog.print("sleep", m_36316_().getName() + " sleeps at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
    }

    // Host: leaving the bed, with Forge's wake-up event (updateLevel false: the night was skipped).
    public void hostStopSleeping(boolean updateLevel) {
        m_21250_(null);
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, updateLevel));
        HostLog.print("sleep", m_36316_().getName() + " wakes up");
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        f_8906_.m_9774_(x, y, z, m_146908_(), m_146909_());
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (level != from) {
            from.removePlayerImmediately(this);
            hostSetLevel(level);
            level.addPlayer(this);
        }
        f_8906_.m_9774_(x, y, z, yRot, xRot);
        if (level != from) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_()));
        }
    }
}
