// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format, plain or gzip.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return read(data, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            write(tag, data);
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, data);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(data, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, accounter);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        input.readUTF();
        return readTag(type, input, accounter);
    }

    /** Reads a type id and then an unnamed tag of that type, as network NBT is sent. */
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        return readTag(input.readByte(), input, accounter);
    }

    /**
     * Only payload bytes are charged in this stub: 1 for a byte, 8 for a long, the length for a
     * byte array. Minecraft also charges each tag's object overhead, so the same quota admits more
     * data here.
     */
    static Tag readTag(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accountBytes(accounter, 1);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accountBytes(accounter, 2);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accountBytes(accounter, 4);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accountBytes(accounter, 8);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accountBytes(accounter, 4);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accountBytes(accounter, 8);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = input.readInt();
                accountBytes(accounter, length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                String value = input.readUTF();
                accountBytes(accounter, 2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                // A list with element type 0 and a positive length is accepted in this stub and
                // filled with end tags; Minecraft rejects it as a list missing its type.
                byte elementType = input.readByte();
                int length = input.readInt();
                accountBytes(accounter, 4L * length);
                List<Tag> list = new ArrayList<>(Math.min(length, 512));
                for (int i = 0; i < length; i++) list.add(readTag(elementType, input, accounter));
                accounter.popDepth();
                return new ListTag(list, length == 0 ? Tag.TAG_END : elementType);
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                Map<String, Tag> tags = new LinkedHashMap<>();
                byte child;
                while ((child = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    accountBytes(accounter, 2L * key.length());
                    tags.put(key, readTag(child, input, accounter));
                }
                accounter.popDepth();
                return new CompoundTag(tags);
            }
            case Tag.TAG_INT_ARRAY: {
                int length = input.readInt();
                accountBytes(accounter, 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = input.readInt();
                accountBytes(accounter, 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static void accountBytes(NbtAccounter accounter, long bytes) {
        accounter.accountBytes(bytes);
    }
}
