// Stand-in for Simple Voice Chat's Opus decoder: decodes 48 kHz mono frames with concentus.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoderImpl implements OpusDecoder {
    private final io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private boolean closed;

    public OpusDecoderImpl() {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(VoicechatServerApiImpl.SAMPLE_RATE, 1);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized short[] decode(byte[] data) {
        if (closed) {
            throw new IllegalStateException("Decoder is closed");
        }
        short[] pcm = new short[VoicechatServerApiImpl.FRAME_SIZE];
        try {
            if (data == null || data.length == 0) {
                decoder.decode(null, 0, 0, pcm, 0, pcm.length, false);
            } else {
                int samples = decoder.decode(data, 0, data.length, pcm, 0, pcm.length, false);
                if (samples < pcm.length) {
                    short[] cut = new short[Math.max(0, samples)];
                    System.arraycopy(pcm, 0, cut, 0, cut.length);
                    return cut;
                }
            }
        } catch (OpusException e) {
            return new short[0];
        }
        return pcm;
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
