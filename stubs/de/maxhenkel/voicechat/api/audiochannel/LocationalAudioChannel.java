// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel: audio from a point.
package de.maxhenkel.voicechat.api.audiochannel;

public interface LocationalAudioChannel extends AudioChannel {
    void setDistance(float distance);
}
