// Stand-in for Simple Voice Chat's locational channel: heard by connected players in the level within its distance.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class LocationalAudioChannelImpl extends AudioChannelImpl implements LocationalAudioChannel {
    private final ServerLevel level;
    private final Position position;
    private float distance = 48.0F;

    public LocationalAudioChannelImpl(VoicechatServerApiImpl api, UUID id, ServerLevel level, Position position) {
        super(api, id);
        this.level = level;
        this.position = position;
    }

    @Override
    public synchronized void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    protected List<VoicechatServerApiImpl.Connection> targets() {
        List<VoicechatServerApiImpl.Connection> result = new ArrayList<>();
        for (VoicechatServerApiImpl.Connection connection : api.connections()) {
            net.minecraft.server.level.ServerPlayer player = connection.minecraftPlayer();
            if (player.m_284548_() != level.getServerLevel()) {
                continue;
            }
            Vec3 pos = player.m_20182_();
            double dx = pos.f_82479_ - position.getX();
            double dy = pos.f_82480_ - position.getY();
            double dz = pos.f_82481_ - position.getZ();
            if (dx * dx + dy * dy + dz * dz <= (double) distance * distance) {
                result.add(connection);
            }
        }
        return result;
    }

    @Override
    protected String describe() {
        return String.format(Locale.ROOT, "locational at (%.1f, %.1f, %.1f) distance=%.1f",
                position.getX(), position.getY(), position.getZ(), distance);
    }
}
