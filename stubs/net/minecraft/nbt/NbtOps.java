// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number number) { return DoubleTag.valueOf(number.doubleValue()); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        // This stub always builds a ListTag; Minecraft turns a stream of only bytes, only ints or
        // only longs into a ByteArrayTag, IntArrayTag or LongArrayTag.
        ListTag list = new ListTag();
        List<Tag> values = input.toList();
        boolean mixed = values.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag value : values) {
            if (mixed && !(value instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", value);
                list.add(wrapper);
            } else {
                list.add(value);
            }
        }
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // This stub returns lists as stored, so compounds that createList wrapped around mixed
        // values stay wrapped; Minecraft unwraps them here.
        if (input instanceof ListTag list) return DataResult.success(new ArrayList<>(list).stream());
        if (input instanceof IntArrayTag array) return DataResult.success(java.util.Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag array) return DataResult.success(java.util.Arrays.stream(array.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag array) {
            List<Tag> bytes = new ArrayList<>();
            for (byte value : array.getAsByteArray()) bytes.add(ByteTag.valueOf(value));
            return DataResult.success(bytes.stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(entry -> tag.put(entry.getFirst().getAsString(), entry.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.getAllKeys().stream().map(key -> Pair.of((Tag) StringTag.valueOf(key), compound.get(key))));
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag copy = compound.copy();
            copy.remove(key);
            return copy;
        }
        return input;
    }

    /** Into NBT itself a tag goes as it is, its types kept; other formats take it value by value. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return outOps == this ? (U) input.copy() : DynamicOps.super.convertTo(outOps, input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
