// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: a named map of tags that stores and reads back values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    // getAllKeys
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    // isEmpty
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    // put
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    private byte typeOf(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    // contains
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    // contains(key, type); 99 = any number
    public boolean m_128425_(String key, int type) {
        int actual = typeOf(key);
        if (actual == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    // remove
    public void m_128473_(String key) {
        tags.remove(key);
    }

    // putByte
    public void m_128344_(String key, byte value) {
        tags.put(key, ByteTag.m_128266_(value));
    }

    // putInt
    public void m_128405_(String key, int value) {
        tags.put(key, IntTag.m_128679_(value));
    }

    // putLong
    public void m_128356_(String key, long value) {
        tags.put(key, LongTag.m_128882_(value));
    }

    // putFloat
    public void m_128350_(String key, float value) {
        tags.put(key, FloatTag.m_128566_(value));
    }

    // putDouble
    public void m_128347_(String key, double value) {
        tags.put(key, DoubleTag.m_128500_(value));
    }

    // putString
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    // putBoolean
    public void m_128379_(String key, boolean value) {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    // putByteArray
    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    // putIntArray
    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    // putLongArray
    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    // putUUID: stored as four ints like the host does
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    // hasUUID
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.getAsArray().length == 4;
    }

    // getUUID
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4");
        }
        int[] a = ((IntArrayTag) tags.get(key)).getAsArray();
        return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL), ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    // getByte
    public byte m_128445_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7063_();
    }

    // getInt
    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7047_();
    }

    // getLong
    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.m_7046_();
    }

    // getFloat
    public float m_128457_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0F : n.m_7057_();
    }

    // getDouble
    public double m_128459_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0D : n.m_7061_();
    }

    // getBoolean
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    // getString
    public String m_128461_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof StringTag ? tag.m_7916_() : "";
    }

    // getByteArray
    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.getAsArray() : new byte[0];
    }

    // getLongArray
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.getAsArray() : new long[0];
    }

    // getCompound
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    // getList(key, elementType)
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && other.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    // Mojang names used by a few mod files
    public boolean contains(String key) {
        return m_128441_(key);
    }

    public void remove(String key) {
        m_128473_(key);
    }

    public void putInt(String key, int value) {
        m_128405_(key, value);
    }

    public int getInt(String key) {
        return m_128451_(key);
    }

    public void putLong(String key, long value) {
        m_128356_(key, value);
    }

    public long getLong(String key) {
        return m_128454_(key);
    }

    public void putBoolean(String key, boolean value) {
        m_128379_(key, value);
    }

    public boolean getBoolean(String key) {
        return m_128471_(key);
    }

    public void putString(String key, String value) {
        m_128359_(key, value);
    }

    public void putUUID(String key, java.util.UUID value) {
        m_128362_(key, value);
    }

    public boolean hasUUID(String key) {
        return m_128403_(key);
    }

    public java.util.UUID getUUID(String key) {
        return m_128342_(key);
    }
}
