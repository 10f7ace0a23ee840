// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.opus.OpusEncoder: 48 kHz mono Opus encoder (960-sample frames).
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] rawAudio);

    boolean isClosed();

    void close();
}
