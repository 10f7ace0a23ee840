// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatServerApi: connections and audio channels.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.UUID;

import javax.annotation.Nullable;

public interface VoicechatServerApi extends VoicechatApi {
    @Nullable
    VoicechatConnection getConnectionOf(UUID playerUuid);

    @Nullable
    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position initialPosition);

    @Nullable
    StaticAudioChannel createStaticAudioChannel(UUID channelId);
}
