// Stand-in for Simple Voice Chat's static channel: heard by the connections added as targets.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StaticAudioChannelImpl extends AudioChannelImpl implements StaticAudioChannel {
    private final List<VoicechatServerApiImpl.Connection> targets = new ArrayList<>();
    private boolean bypassGroupIsolation;

    public StaticAudioChannelImpl(VoicechatServerApiImpl api, UUID id) {
        super(api, id);
    }

    @Override
    public synchronized void addTarget(VoicechatConnection connection) {
        if (connection instanceof VoicechatServerApiImpl.Connection c && !targets.contains(c)) {
            targets.add(c);
        }
    }

    @Override
    public synchronized void setBypassGroupIsolation(boolean bypass) {
        this.bypassGroupIsolation = bypass;
    }

    @Override
    protected synchronized List<VoicechatServerApiImpl.Connection> targets() {
        return new ArrayList<>(targets);
    }

    @Override
    protected String describe() {
        return "static bypassGroups=" + bypassGroupIsolation;
    }
}
