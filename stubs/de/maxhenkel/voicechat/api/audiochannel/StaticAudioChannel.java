// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel: non-positional audio to chosen players.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface StaticAudioChannel extends AudioChannel {
    void addTarget(VoicechatConnection connection);

    void setBypassGroupIsolation(boolean bypass);
}
