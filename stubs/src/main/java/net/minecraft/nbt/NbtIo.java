// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: gzipped binary NBT files, for saved data.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            write(tag, out);
        }
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads with no size or depth limit, unlike Minecraft's readCompressed, which takes an
     * NbtAccounter that caps both.
     */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound: " + file);
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static void write(Tag t, DataOutputStream out) throws IOException {
        if (t instanceof CompoundTag c) {
            for (String k : c.getAllKeys()) {
                Tag v = c.get(k);
                out.writeByte(v.getId());
                out.writeUTF(k);
                write(v, out);
            }
            out.writeByte(0);
        } else if (t instanceof ListTag l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (Tag e : l) write(e, out);
        } else {
            Object v = ((ValueTag) t).value();
            switch (t.getId()) {
                case Tag.TAG_BYTE -> out.writeByte((Byte) v);
                case Tag.TAG_SHORT -> out.writeShort((Short) v);
                case Tag.TAG_INT -> out.writeInt((Integer) v);
                case Tag.TAG_LONG -> out.writeLong((Long) v);
                case Tag.TAG_FLOAT -> out.writeFloat((Float) v);
                case Tag.TAG_DOUBLE -> out.writeDouble((Double) v);
                case Tag.TAG_STRING -> out.writeUTF((String) v);
                case Tag.TAG_BYTE_ARRAY -> {
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                }
                case Tag.TAG_INT_ARRAY -> {
                    out.writeInt(((int[]) v).length);
                    for (int i : (int[]) v) out.writeInt(i);
                }
                case Tag.TAG_LONG_ARRAY -> {
                    out.writeInt(((long[]) v).length);
                    for (long l : (long[]) v) out.writeLong(l);
                }
                default -> throw new IOException("Unknown tag type " + t.getId());
            }
        }
    }

    private static Tag read(byte type, DataInputStream in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String k = in.readUTF();
                    c.put(k, read(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                byte et = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(read(et, in));
                return l;
            }
            case Tag.TAG_BYTE -> {
                return new ValueTag(type, in.readByte());
            }
            case Tag.TAG_SHORT -> {
                return new ValueTag(type, in.readShort());
            }
            case Tag.TAG_INT -> {
                return new ValueTag(type, in.readInt());
            }
            case Tag.TAG_LONG -> {
                return new ValueTag(type, in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                return new ValueTag(type, in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                return new ValueTag(type, in.readDouble());
            }
            case Tag.TAG_STRING -> {
                return new ValueTag(type, in.readUTF());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ValueTag(type, a);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new ValueTag(type, a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new ValueTag(type, a);
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }
}
