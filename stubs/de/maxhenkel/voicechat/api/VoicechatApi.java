// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatApi: codec and conversion factory.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();

    OpusEncoder createEncoder();

    Position createPosition(double x, double y, double z);

    ServerLevel fromServerLevel(Object serverLevel);
}
