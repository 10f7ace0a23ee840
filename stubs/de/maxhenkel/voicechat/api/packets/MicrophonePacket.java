// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.packets.MicrophonePacket: one Opus frame from a microphone.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    boolean isWhispering();
}
