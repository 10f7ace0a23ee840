// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.AudioChannel: a server-side audio source.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.ServerPlayer;

import java.util.UUID;
import java.util.function.Predicate;

public interface AudioChannel {
    UUID getId();

    void send(byte[] opusData);

    void flush();

    void setFilter(Predicate<ServerPlayer> filter);
}
