// Stand-in for Simple Voice Chat's Opus encoder: encodes 48 kHz mono 960-sample frames with concentus.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

public class OpusEncoderImpl implements OpusEncoder {
    private static final int MAX_PACKET = 1276;
    private final io.github.jaredmdobson.concentus.OpusEncoder encoder;
    private boolean closed;

    public OpusEncoderImpl() {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(VoicechatServerApiImpl.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized byte[] encode(short[] rawAudio) {
        if (closed) {
            throw new IllegalStateException("Encoder is closed");
        }
        short[] frame = rawAudio;
        if (frame.length != VoicechatServerApiImpl.FRAME_SIZE) {
            frame = new short[VoicechatServerApiImpl.FRAME_SIZE];
            System.arraycopy(rawAudio, 0, frame, 0, Math.min(rawAudio.length, frame.length));
        }
        byte[] out = new byte[MAX_PACKET];
        try {
            int length = encoder.encode(frame, 0, frame.length, out, 0, out.length);
            byte[] packet = new byte[length];
            System.arraycopy(out, 0, packet, 0, length);
            return packet;
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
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
