// Stand-in for Simple Voice Chat's server audio channels: records the frames sent and reports them to the host log on flush.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import standin.HostLog;

public abstract class AudioChannelImpl implements AudioChannel {
    protected final VoicechatServerApiImpl api;
    private final UUID id;
    private Predicate<ServerPlayer> filter = player -> true;
    private final List<byte[]> pending = new ArrayList<>();
    private int totalFrames;

    protected AudioChannelImpl(VoicechatServerApiImpl api, UUID id) {
        this.api = api;
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public synchronized void send(byte[] opusData) {
        // Only queues a copy for flush; Simple Voice Chat sends each frame to its listeners at
        // once.
        pending.add(opusData.clone());
        totalFrames++;
    }

    @Override
    public synchronized void flush() {
        List<String> names = new ArrayList<>();
        for (VoicechatServerApiImpl.Connection connection : targets()) {
            if (filter.test(connection.getPlayer())) {
                names.add(connection.name());
            }
        }
        HostLog.print("voice", describe() + " channel=" + id + " targets=" + names + " frames=" + pending.size());
        pending.clear();
    }

    @Override
    public synchronized void setFilter(Predicate<ServerPlayer> filter) {
        this.filter = filter == null ? player -> true : filter;
    }

    public synchronized int getTotalFrames() {
        return totalFrames;
    }

    protected abstract List<VoicechatServerApiImpl.Connection> targets();

    protected abstract String describe();
}
