// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable int NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) {
        this.data = data;
    }

    public static IntTag m_128679_(int data) {
        return new IntTag(data);
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_INT;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data);
    }
}
