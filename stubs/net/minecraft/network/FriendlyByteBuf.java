// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with the game's var-int, string, NBT and id helpers.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public static int getVarIntSize(int value) {
        for (int bytes = 1; bytes < 5; bytes++) if ((value & -1 << bytes * 7) == 0) return bytes;
        return 5;
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = buf.readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((current & 128) == 128);
        return value;
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0L;
        int shift = 0;
        byte current;
        do {
            current = buf.readByte();
            value |= (long) (current & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((current & 128) == 128);
        return value;
    }

    public static void writeUtf(ByteBuf buf, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf) {
        // This stub takes the length prefix without checks before allocating. Minecraft throws
        // DecoderException when the prefix is negative, above the maximum length times 3, or
        // beyond the readable bytes.
        int length = readVarInt(buf);
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        try (io.netty.buffer.ByteBufOutputStream output = new io.netty.buffer.ByteBufOutputStream(buf)) {
            if (tag == null) {
                output.writeByte(Tag.TAG_END);
            } else {
                output.writeByte(tag.getId());
                tag.write(output);
            }
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.EncoderException(e);
        }
    }

    public static CompoundTag readNbt(ByteBuf buf) {
        try (io.netty.buffer.ByteBufInputStream input = new io.netty.buffer.ByteBufInputStream(buf)) {
            Tag tag = NbtIo.readAnyTag(input, NbtAccounter.create(2097152L));
            if (tag.getId() == Tag.TAG_END) return null;
            if (tag instanceof CompoundTag compound) return compound;
            throw new io.netty.handler.codec.DecoderException("Not a compound tag: " + tag);
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.DecoderException(e);
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(source, value);
        return this;
    }

    public int readVarInt() {
        return readVarInt(source);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong(source, value);
        return this;
    }

    public long readVarLong() {
        return readVarLong(source);
    }

    /**
     * This stub sets no length limit; Minecraft's writeUtf(String) caps the string at 32767
     * characters and throws EncoderException above that.
     */
    public FriendlyByteBuf writeUtf(String value) {
        writeUtf(source, value);
        return this;
    }

    /**
     * This stub checks only the character count; Minecraft also throws when the UTF-8 form is
     * longer than three bytes per allowed character.
     */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new io.netty.handler.codec.EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        return writeUtf(value);
    }

    /**
     * This stub sets no length limit; Minecraft's readUtf() reads with a 32767-character limit.
     */
    public String readUtf() {
        return readUtf(source);
    }

    public String readUtf(int maxLength) {
        // This stub checks the limit only after the whole string is decoded; Minecraft first
        // checks the encoded length prefix against the limit times 3.
        String value = readUtf(source);
        if (value.length() > maxLength) throw new io.netty.handler.codec.DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        writeNbt(source, tag);
        return this;
    }

    public CompoundTag readNbt() {
        return readNbt(source);
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(32767));
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf writeGlobalPos(net.minecraft.core.GlobalPos pos) {
        writeResourceLocation(pos.dimension().location());
        return writeBlockPos(pos.pos());
    }

    public net.minecraft.core.GlobalPos readGlobalPos() {
        var dimension = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, readResourceLocation());
        return net.minecraft.core.GlobalPos.of(dimension, readBlockPos());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public <T> void writeCollection(Collection<T> values, Writer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T value : values) writer.accept(this, value);
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        C values = factory.apply(size);
        for (int i = 0; i < size; i++) values.add(reader.apply(this));
        return values;
    }

    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) {
        return readCollection(ArrayList::new, reader);
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        // This stub allocates whatever size the prefix gives; Minecraft caps it at readableBytes()
        // and throws DecoderException when it is larger.
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
        return this;
    }

    public int[] readVarIntArray() {
        // This stub allocates whatever count the prefix gives; Minecraft caps it at
        // readableBytes() and throws DecoderException above that.
        int[] values = new int[readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long value : values) source.writeLong(value);
        return this;
    }

    public long[] readLongArray() {
        // This stub allocates whatever count the prefix gives; Minecraft caps it at
        // readableBytes() / 8 and throws DecoderException above that.
        long[] values = new long[readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = source.readLong();
        return values;
    }

    @FunctionalInterface
    public interface Writer<B, T> extends java.util.function.BiConsumer<B, T> {
    }

    @Override public ByteBuf asReadOnly() { return source.asReadOnly(); }
    /**
     * The ByteBuf overrides in this stub are declared to return ByteBuf, so chains such as
     * writeInt(1).writeVarInt(2) do not compile; Minecraft declares them to return
     * FriendlyByteBuf.
     */
    @Override public ByteBuf capacity(int newCapacity) { source.capacity(newCapacity); return this; }
    @Override public ByteBuf clear() { source.clear(); return this; }
    @Override public ByteBuf copy() { return source.copy(); }
    @Override public ByteBuf copy(int index, int length) { return source.copy(index, length); }
    @Override public ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public ByteBuf duplicate() { return source.duplicate(); }
    @Override public ByteBuf ensureWritable(int minWritableBytes) { source.ensureWritable(minWritableBytes); return this; }
    @Override public ByteBuf getBytes(int index, byte[] dst) { source.getBytes(index, dst); return this; }
    @Override public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) { source.getBytes(index, dst, dstIndex, length); return this; }
    @Override public ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst) { source.getBytes(index, dst); return this; }
    @Override public ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int length) { source.getBytes(index, dst, length); return this; }
    @Override public ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int dstIndex, int length) { source.getBytes(index, dst, dstIndex, length); return this; }
    @Override public ByteBuf getBytes(int index, java.io.OutputStream out, int length) throws java.io.IOException { source.getBytes(index, out, length); return this; }
    @Override public ByteBuf getBytes(int index, java.nio.ByteBuffer dst) { source.getBytes(index, dst); return this; }
    @Override public ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public ByteBuf order(java.nio.ByteOrder endianness) { return source.order(endianness); }
    /**
     * The readBytes overloads that fill a destination return the wrapped buffer in this stub, not
     * this one; Minecraft returns the FriendlyByteBuf itself.
     */
    @Override public ByteBuf readBytes(byte[] dst) { return source.readBytes(dst); }
    @Override public ByteBuf readBytes(byte[] dst, int dstIndex, int length) { return source.readBytes(dst, dstIndex, length); }
    @Override public ByteBuf readBytes(int length) { return source.readBytes(length); }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf dst) { return source.readBytes(dst); }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int length) { return source.readBytes(dst, length); }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int dstIndex, int length) { return source.readBytes(dst, dstIndex, length); }
    @Override public ByteBuf readBytes(java.io.OutputStream out, int length) throws java.io.IOException { return source.readBytes(out, length); }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer dst) { return source.readBytes(dst); }
    @Override public ByteBuf readRetainedSlice(int length) { return source.readRetainedSlice(length); }
    @Override public ByteBuf readSlice(int length) { return source.readSlice(length); }
    @Override public ByteBuf readerIndex(int readerIndex) { source.readerIndex(readerIndex); return this; }
    @Override public ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public ByteBuf retain() { source.retain(); return this; }
    @Override public ByteBuf retain(int increment) { source.retain(increment); return this; }
    @Override public ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    @Override public ByteBuf retainedSlice() { return source.retainedSlice(); }
    @Override public ByteBuf retainedSlice(int index, int length) { return source.retainedSlice(index, length); }
    @Override public ByteBuf setBoolean(int index, boolean value) { source.setBoolean(index, value); return this; }
    @Override public ByteBuf setByte(int index, int value) { source.setByte(index, value); return this; }
    @Override public ByteBuf setBytes(int index, byte[] src) { source.setBytes(index, src); return this; }
    @Override public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) { source.setBytes(index, src, srcIndex, length); return this; }
    @Override public ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src) { source.setBytes(index, src); return this; }
    @Override public ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int length) { source.setBytes(index, src, length); return this; }
    @Override public ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int srcIndex, int length) { source.setBytes(index, src, srcIndex, length); return this; }
    @Override public ByteBuf setBytes(int index, java.nio.ByteBuffer src) { source.setBytes(index, src); return this; }
    @Override public ByteBuf setChar(int index, int value) { source.setChar(index, value); return this; }
    @Override public ByteBuf setDouble(int index, double value) { source.setDouble(index, value); return this; }
    @Override public ByteBuf setFloat(int index, float value) { source.setFloat(index, value); return this; }
    @Override public ByteBuf setIndex(int readerIndex, int writerIndex) { source.setIndex(readerIndex, writerIndex); return this; }
    @Override public ByteBuf setInt(int index, int value) { source.setInt(index, value); return this; }
    @Override public ByteBuf setIntLE(int index, int value) { source.setIntLE(index, value); return this; }
    @Override public ByteBuf setLong(int index, long value) { source.setLong(index, value); return this; }
    @Override public ByteBuf setLongLE(int index, long value) { source.setLongLE(index, value); return this; }
    @Override public ByteBuf setMedium(int index, int value) { source.setMedium(index, value); return this; }
    @Override public ByteBuf setMediumLE(int index, int value) { source.setMediumLE(index, value); return this; }
    @Override public ByteBuf setShort(int index, int value) { source.setShort(index, value); return this; }
    @Override public ByteBuf setShortLE(int index, int value) { source.setShortLE(index, value); return this; }
    @Override public ByteBuf setZero(int index, int length) { source.setZero(index, length); return this; }
    @Override public ByteBuf skipBytes(int length) { source.skipBytes(length); return this; }
    @Override public ByteBuf slice() { return source.slice(); }
    @Override public ByteBuf slice(int index, int length) { return source.slice(index, length); }
    @Override public ByteBuf touch() { source.touch(); return this; }
    @Override public ByteBuf touch(java.lang.Object hint) { source.touch(hint); return this; }
    @Override public ByteBuf unwrap() { return source.unwrap(); }
    @Override public ByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    @Override public ByteBuf writeByte(int value) { source.writeByte(value); return this; }
    @Override public ByteBuf writeBytes(byte[] src) { source.writeBytes(src); return this; }
    @Override public ByteBuf writeBytes(byte[] src, int srcIndex, int length) { source.writeBytes(src, srcIndex, length); return this; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf src) { source.writeBytes(src); return this; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int length) { source.writeBytes(src, length); return this; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int srcIndex, int length) { source.writeBytes(src, srcIndex, length); return this; }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer src) { source.writeBytes(src); return this; }
    @Override public ByteBuf writeChar(int value) { source.writeChar(value); return this; }
    @Override public ByteBuf writeDouble(double value) { source.writeDouble(value); return this; }
    @Override public ByteBuf writeFloat(float value) { source.writeFloat(value); return this; }
    @Override public ByteBuf writeInt(int value) { source.writeInt(value); return this; }
    @Override public ByteBuf writeIntLE(int value) { source.writeIntLE(value); return this; }
    @Override public ByteBuf writeLong(long value) { source.writeLong(value); return this; }
    @Override public ByteBuf writeLongLE(long value) { source.writeLongLE(value); return this; }
    @Override public ByteBuf writeMedium(int value) { source.writeMedium(value); return this; }
    @Override public ByteBuf writeMediumLE(int value) { source.writeMediumLE(value); return this; }
    @Override public ByteBuf writeShort(int value) { source.writeShort(value); return this; }
    @Override public ByteBuf writeShortLE(int value) { source.writeShortLE(value); return this; }
    @Override public ByteBuf writeZero(int length) { source.writeZero(length); return this; }
    @Override public ByteBuf writerIndex(int writerIndex) { source.writerIndex(writerIndex); return this; }
    @Override public boolean equals(java.lang.Object obj) { return source.equals(obj); }
    @Override public boolean getBoolean(int index) { return source.getBoolean(index); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int size) { return source.isReadable(size); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int size) { return source.isWritable(size); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int decrement) { return source.release(decrement); }
    @Override public byte getByte(int index) { return source.getByte(index); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public byte[] array() { return source.array(); }
    @Override public char getChar(int index) { return source.getChar(index); }
    @Override public char readChar() { return source.readChar(); }
    @Override public double getDouble(int index) { return source.getDouble(index); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public float getFloat(int index) { return source.getFloat(index); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public int bytesBefore(byte value) { return source.bytesBefore(value); }
    @Override public int bytesBefore(int length, byte value) { return source.bytesBefore(length, value); }
    @Override public int bytesBefore(int index, int length, byte value) { return source.bytesBefore(index, length, value); }
    @Override public int capacity() { return source.capacity(); }
    @Override public int compareTo(io.netty.buffer.ByteBuf buffer) { return source.compareTo(buffer); }
    @Override public int ensureWritable(int minWritableBytes, boolean force) { return source.ensureWritable(minWritableBytes, force); }
    @Override public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByte(index, length, processor); }
    @Override public int forEachByte(io.netty.util.ByteProcessor processor) { return source.forEachByte(processor); }
    @Override public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(index, length, processor); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(processor); }
    @Override public int getBytes(int index, java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return source.getBytes(index, out, position, length); }
    @Override public int getBytes(int index, java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return source.getBytes(index, out, length); }
    @Override public int getInt(int index) { return source.getInt(index); }
    @Override public int getIntLE(int index) { return source.getIntLE(index); }
    @Override public int getMedium(int index) { return source.getMedium(index); }
    @Override public int getMediumLE(int index) { return source.getMediumLE(index); }
    @Override public int getUnsignedMedium(int index) { return source.getUnsignedMedium(index); }
    @Override public int getUnsignedMediumLE(int index) { return source.getUnsignedMediumLE(index); }
    @Override public int getUnsignedShort(int index) { return source.getUnsignedShort(index); }
    @Override public int getUnsignedShortLE(int index) { return source.getUnsignedShortLE(index); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public int indexOf(int fromIndex, int toIndex, byte value) { return source.indexOf(fromIndex, toIndex, value); }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public int readBytes(java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return source.readBytes(out, position, length); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return source.readBytes(out, length); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public int setBytes(int index, java.io.InputStream in, int length) throws java.io.IOException { return source.setBytes(index, in, length); }
    @Override public int setBytes(int index, java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return source.setBytes(index, in, position, length); }
    @Override public int setBytes(int index, java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return source.setBytes(index, in, length); }
    @Override public int setCharSequence(int index, java.lang.CharSequence sequence, java.nio.charset.Charset charset) { return source.setCharSequence(index, sequence, charset); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int writeBytes(java.io.InputStream in, int length) throws java.io.IOException { return source.writeBytes(in, length); }
    @Override public int writeBytes(java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return source.writeBytes(in, position, length); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return source.writeBytes(in, length); }
    @Override public int writeCharSequence(java.lang.CharSequence sequence, java.nio.charset.Charset charset) { return source.writeCharSequence(sequence, charset); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    @Override public java.lang.CharSequence getCharSequence(int index, int length, java.nio.charset.Charset charset) { return source.getCharSequence(index, length, charset); }
    @Override public java.lang.CharSequence readCharSequence(int length, java.nio.charset.Charset charset) { return source.readCharSequence(length, charset); }
    @Override public java.lang.String toString() { return source.toString(); }
    @Override public java.lang.String toString(int index, int length, java.nio.charset.Charset charset) { return source.toString(index, length, charset); }
    @Override public java.lang.String toString(java.nio.charset.Charset charset) { return source.toString(charset); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int index, int length) { return source.internalNioBuffer(index, length); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int index, int length) { return source.nioBuffer(index, length); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int index, int length) { return source.nioBuffers(index, length); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public long getLong(int index) { return source.getLong(index); }
    @Override public long getLongLE(int index) { return source.getLongLE(index); }
    @Override public long getUnsignedInt(int index) { return source.getUnsignedInt(index); }
    @Override public long getUnsignedIntLE(int index) { return source.getUnsignedIntLE(index); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public short getShort(int index) { return source.getShort(index); }
    @Override public short getShortLE(int index) { return source.getShortLE(index); }
    @Override public short getUnsignedByte(int index) { return source.getUnsignedByte(index); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
}
