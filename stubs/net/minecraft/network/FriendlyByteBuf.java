// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable in-memory byte buffer with separate read and write positions.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void put(int b) {
        if (writerIndex == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[writerIndex++] = (byte) b;
    }

    private int take() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex " + readerIndex + " exceeds writerIndex " + writerIndex);
        }
        return data[readerIndex++] & 0xFF;
    }

    private void writeLongRaw(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            put((int) (value >>> shift));
        }
    }

    private long readLongRaw() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | take();
        }
        return value;
    }

    private void writeIntRaw(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            put(value >>> shift);
        }
    }

    private int readIntRaw() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | take();
        }
        return value;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        put(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return take() != 0;
    }

    public FriendlyByteBuf writeDouble(double value) {
        writeLongRaw(Double.doubleToLongBits(value));
        return this;
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLongRaw());
    }

    public FriendlyByteBuf writeFloat(float value) {
        writeIntRaw(Float.floatToIntBits(value));
        return this;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readIntRaw());
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        for (byte b : bytes) {
            put(b);
        }
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] target) {
        if (readableBytes() < target.length) {
            throw new IndexOutOfBoundsException("need " + target.length + " bytes, have " + readableBytes());
        }
        System.arraycopy(data, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            put((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = take();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLongRaw(uuid.getMostSignificantBits());
        writeLongRaw(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(readLongRaw(), readLongRaw());
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        return writeBytes(bytes);
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is invalid: " + length);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }
}
