// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.MicrophonePacketEvent: a player's microphone packet arrived.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import javax.annotation.Nullable;

public interface MicrophonePacketEvent extends ServerEvent {
    @Nullable
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();
}
