// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable long NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) {
        this.data = data;
    }

    public static LongTag m_128882_(long data) {
        return new LongTag(data);
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(data);
    }
}
