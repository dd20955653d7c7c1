// Stand-in for DataFixerUpper's DynamicOps: reads and builds one serialized format (JSON, NBT).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number number);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T remove(T input, String key);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            List<Pair<T, T>> list = entries.toList();
            return new MapLike<T>() {
                @Override
                public T get(T key) {
                    for (Pair<T, T> entry : list) if (entry.getFirst().equals(key)) return entry.getSecond();
                    return null;
                }

                @Override
                public T get(String key) {
                    return get(createString(key));
                }

                @Override
                public Stream<Pair<T, T>> entries() {
                    return list.stream();
                }
            };
        });
    }

    default DataResult<Consumer<Consumer<T>>> getList(T input) {
        return getStream(input).map(stream -> {
            List<T> list = stream.toList();
            return consumer -> list.forEach(consumer);
        });
    }

    /** A primitive stands alone: it can only be written where nothing was written yet. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        return prefix == null || prefix.equals(empty()) ? DataResult.success(value)
                : DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix);
    }

    /**
     * This default reads the list through getStream, so under JsonOps an empty prefix fails as not
     * a list. DataFixerUpper's JsonOps starts a new array from an empty prefix.
     */
    default DataResult<T> mergeToList(T list, T value) {
        return getStream(list).map(stream -> createList(Stream.concat(stream, Stream.of(value))));
    }

    default DataResult<T> mergeToMap(T map, T key, T value) {
        DataResult<Stream<Pair<T, T>>> entries = map.equals(empty()) ? DataResult.success(Stream.empty()) : getMapValues(map);
        return entries.map(stream -> createMap(Stream.concat(stream.filter(entry -> !entry.getFirst().equals(key)), Stream.of(Pair.of(key, value)))));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> entry : values.entrySet()) result = result.flatMap(current -> mergeToMap(current, entry.getKey(), entry.getValue()));
        return result;
    }

    /**
     * A missing key or an input that is not a map gives null here. DataFixerUpper's get returns a
     * DataResult error in those cases.
     */
    default T get(T input, String key) {
        return getMap(input).result().map(map -> map.get(key)).orElse(null);
    }

    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (input == null || input.equals(empty())) return outOps.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) return outOps.createMap(map.getOrThrow().map(entry -> Pair.of(convertTo(outOps, entry.getFirst()), convertTo(outOps, entry.getSecond()))));
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return outOps.createString(string.getOrThrow());
        // A JSON boolean reaches this number branch through JsonOps.getNumberValue and comes out
        // as 1 or 0. DataFixerUpper's JsonOps.convertTo keeps it a boolean.
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return outOps.createNumeric(number.getOrThrow());
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return outOps.createList(list.getOrThrow().map(element -> convertTo(outOps, element)));
        return outOps.empty();
    }
}
