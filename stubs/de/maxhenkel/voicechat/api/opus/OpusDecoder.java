// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.opus.OpusDecoder: 48 kHz mono Opus decoder.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    boolean isClosed();

    void close();
}
