// Stand-in for Minecraft's ByteBufCodecs: stream codecs for the basic types.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.IntFunction;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, value) -> buf.writeByte(value), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, value) -> buf.writeShort(value), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> {
            if (value.length() > maxLength) throw new io.netty.handler.codec.EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
            FriendlyByteBuf.writeUtf(buf, value);
        }, buf -> {
            String value = FriendlyByteBuf.readUtf(buf);
            if (value.length() > maxLength) throw new io.netty.handler.codec.DecoderException("String too long: " + value.length() + " > " + maxLength);
            return value;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return collection(factory, element, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> element, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            if (values.size() > maxSize) throw new io.netty.handler.codec.EncoderException(values.size() + " elements exceeded max size of: " + maxSize);
            FriendlyByteBuf.writeVarInt(buf, values.size());
            for (V value : values) element.encode(buf, value);
        }, buf -> {
            int size = FriendlyByteBuf.readVarInt(buf);
            if (size > maxSize) throw new io.netty.handler.codec.DecoderException(size + " elements exceeded max size of: " + maxSize);
            C values = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) values.add(element.decode(buf));
            return values;
        });
    }

    /** Sends the value as the NBT its codec encodes it to. */
    static <V> StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, V> fromCodecWithRegistries(com.mojang.serialization.Codec<V> codec) {
        // Plain NbtOps is used here, so the codec gets no registry lookups; Minecraft's
        // fromCodecWithRegistries builds its ops from the buffer's registryAccess(), which lets
        // codecs that refer to registry entries resolve them.
        return StreamCodec.of((buf, value) -> FriendlyByteBuf.writeNbt(buf, codec.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, value)
                        .getOrThrow(io.netty.handler.codec.EncoderException::new)),
                buf -> codec.parse(net.minecraft.nbt.NbtOps.INSTANCE, FriendlyByteBuf.readNbt(buf)).getOrThrow(io.netty.handler.codec.DecoderException::new));
    }

    static <B extends ByteBuf, V> StreamCodec<B, java.util.List<V>> list(StreamCodec<? super B, V> element) {
        return collection(ArrayList::new, element);
    }
}
