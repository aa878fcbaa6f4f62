// Stand-in for Minecraft's NbtIo: a compound tag to and from a gzipped NBT file (for the host's saved data).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes and reads a gzipped file holding one unnamed root compound, recursing by type id through
 * write and read. Unlike Minecraft, which handles every NBT type, this stub knows only the ids
 * listed in Tag, so a short, byte-array or long-array tag fails with an IOException.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeByte(10);
            out.writeUTF("");
            write(tag, out);
        }
    }

    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            if (in.readByte() != 10) throw new IOException("Root tag must be a compound: " + file);
            in.readUTF();
            return (CompoundTag) read(10, in);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case 1 -> out.writeByte(((NumberTag) tag).value().byteValue());
            case 3 -> out.writeInt(((NumberTag) tag).value().intValue());
            case 4 -> out.writeLong(((NumberTag) tag).value().longValue());
            case 5 -> out.writeFloat(((NumberTag) tag).value().floatValue());
            case 6 -> out.writeDouble(((NumberTag) tag).value().doubleValue());
            case 8 -> out.writeUTF(tag.m_7916_());
            case 9 -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.elementType());
                out.writeInt(list.size());
                for (Tag t : list) write(t, out);
            }
            case 10 -> {
                for (Map.Entry<String, Tag> e : ((CompoundTag) tag).entries()) {
                    out.writeByte(e.getValue().m_7060_());
                    out.writeUTF(e.getKey());
                    write(e.getValue(), out);
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] data = ((IntArrayTag) tag).m_128648_();
                out.writeInt(data.length);
                for (int i : data) out.writeInt(i);
            }
            default -> throw new IOException("Unknown tag type " + tag.m_7060_());
        }
    }

    private static Tag read(int id, DataInput in) throws IOException {
        switch (id) {
            case 1: return new NumberTag((byte) 1, in.readByte());
            case 3: return new NumberTag((byte) 3, in.readInt());
            case 4: return new NumberTag((byte) 4, in.readLong());
            case 5: return new NumberTag((byte) 5, in.readFloat());
            case 6: return new NumberTag((byte) 6, in.readDouble());
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                int type = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(type, in));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (int type = in.readByte(); type != 0; type = in.readByte()) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(type, in));
                }
                return tag;
            }
            case 11: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
