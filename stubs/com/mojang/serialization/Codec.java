// Stand-in for DataFixerUpper's Codec: a two-way mapping between a value and any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.google.common.base.Suppliers;
import com.mojang.datafixers.util.Pair;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = primitive("boolean", DynamicOps::getBooleanValue, (ops, value) -> ops.createBoolean(value));
    Codec<Integer> INT = primitive("int", (ops, input) -> ops.getNumberValue(input).map(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = primitive("long", (ops, input) -> ops.getNumberValue(input).map(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = primitive("float", (ops, input) -> ops.getNumberValue(input).map(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = primitive("double", (ops, input) -> ops.getNumberValue(input).map(Number::doubleValue), DynamicOps::createDouble);
    Codec<Byte> BYTE = primitive("byte", (ops, input) -> ops.getNumberValue(input).map(Number::byteValue), DynamicOps::createByte);
    Codec<Short> SHORT = primitive("short", (ops, input) -> ops.getNumberValue(input).map(Number::shortValue), DynamicOps::createShort);
    Codec<String> STRING = primitive("string", DynamicOps::getStringValue, DynamicOps::createString);

    @SuppressWarnings("unchecked")
    private static <V> Codec<V> primitive(String name, BiFunction<DynamicOps<Object>, Object, DataResult<V>> reader,
            BiFunction<DynamicOps<Object>, V, Object> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<V, T>> decode(DynamicOps<T> ops, T input) {
                return reader.apply((DynamicOps<Object>) ops, input).map(value -> Pair.of(value, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(V input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored here, whereas DFU's primitive codecs pass it with the
                // written value to DynamicOps.mergeToPrimitive.
                return DataResult.success((T) writer.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        Supplier<Codec<A>> memoized = Suppliers.memoize(delegate::get);
        return of(new Encoder<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return memoized.get().encode(input, ops, prefix);
            }
        }, new Decoder<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return memoized.get().decode(ops, input);
            }
        });
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Long> longRange(long min, long max) {
        return LONG.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                // The whole map fails at the first key or value that does not parse, with no
                // partial result, whereas DFU's map codec parses every entry and returns an error
                // that still carries the entries that decoded.
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> result = new java.util.LinkedHashMap<>();
                    for (Pair<T, T> entry : entries.toList()) {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = valueCodec.parse(ops, entry.getSecond());
                        if (key.isError()) return DataResult.error(key.error().orElseThrow().messageSupplier());
                        if (value.isError()) return DataResult.error(value.error().orElseThrow().messageSupplier());
                        result.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Map.copyOf(result), ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                List<Pair<T, T>> entries = new ArrayList<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<T> key = keyCodec.encodeStart(ops, entry.getKey());
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    if (key.isError()) return key;
                    if (value.isError()) return value;
                    entries.add(Pair.of(key.getOrThrow(), value.getOrThrow()));
                }
                return DataResult.success(ops.createMap(entries.stream()));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), from);
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair -> ((DataResult<S>) to.apply(pair.getFirst())).map(value -> Pair.of(value, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(value -> self.encode(value, ops, prefix));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                // One element that fails to decode fails the whole list with no partial result,
                // whereas DFU's list codec tries every element and returns an error that still
                // carries the elements that succeeded.
                return ops.getStream(input).flatMap(stream -> {
                    List<A> result = new ArrayList<>();
                    for (T value : stream.toList()) {
                        DataResult<A> decoded = element.parse(ops, value);
                        if (decoded.isError()) return DataResult.error(decoded.error().orElseThrow().messageSupplier());
                        result.add(decoded.getOrThrow());
                    }
                    return DataResult.success(Pair.of(List.copyOf(result), ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> values = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    if (encoded.isError()) return encoded;
                    values.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(values.stream()));
            }
        };
    }

    default Codec<List<A>> listOf(int min, int max) {
        return listOf().validate(list -> list.size() >= min && list.size() <= max ? DataResult.success(list)
                : DataResult.error(() -> "List must have between " + min + " and " + max + " elements: " + list.size()));
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input) : self.parse(ops, value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> java.util.Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                    return self.parse(ops, typeValue).flatMap(kind -> ((MapCodec<E>) codec.apply(kind)).decode(ops, map))
                            .map(value -> Pair.of(value, input));
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A kind = type.apply(input);
                MapCodec<E> valueCodec = (MapCodec<E>) codec.apply(kind);
                RecordBuilder<T> builder = valueCodec.encode(input, ops, new RecordBuilder<>(ops));
                builder.add(typeKey, self.encodeStart(ops, kind));
                return builder.build(prefix);
            }
        };
    }
}
