// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: a long array NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsArray() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public Tag m_6426_() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public String m_7916_() {
        // This gives plain text such as [1, 2]; Minecraft gives SNBT such as [L;1L,2L].
        return Arrays.toString(data);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) {
            out.writeLong(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(other.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
