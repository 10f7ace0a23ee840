// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: reads and writes binary NBT (optionally gzip-compressed files).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    // readCompressed(File)
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return read(in);
        }
    }

    // writeCompressed(CompoundTag, File)
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            write(tag, out);
        }
    }

    private static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    private static CompoundTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(id, in, 0);
    }

    static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.m_128266_(in.readByte());
            case Tag.TAG_INT:
                return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING:
                return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(type, in, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte type;
                while ((type = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(type, in, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new LongArrayTag(a);
            }
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
