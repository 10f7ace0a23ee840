// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        accept(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return removed;
    }

    private void accept(Tag tag) {
        if (tag == null || tag.m_7060_() == TAG_END) {
            throw new UnsupportedOperationException("Cannot add an empty tag to a list");
        }
        if (type == TAG_END) {
            type = tag.m_7060_();
        } else if (type != tag.m_7060_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
    }

    // getElementType
    public int m_7264_() {
        return type;
    }

    // getCompound
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
