// Stand-in for DataFixerUpper's RecordBuilder: collects the fields of a serialized map.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/**
 * A concrete class built directly from a DynamicOps here. In DataFixerUpper, RecordBuilder is an
 * interface obtained from ops.mapBuilder() or from a codec's compressed builder.
 */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final List<Pair<T, T>> fields = new ArrayList<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() {
        return ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        fields.add(Pair.of(ops.createString(key), value));
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial().ifPresent(present -> add(key, present));
        value.error().ifPresent(failure -> withError(failure.messageSupplier()));
        return this;
    }

    public RecordBuilder<T> withError(Supplier<String> message) {
        Supplier<String> previous = error;
        error = previous == null ? message : () -> previous.get() + "; " + message.get();
        return this;
    }

    public DataResult<T> build(T prefix) {
        DataResult<T> merged;
        if (prefix == null || prefix.equals(ops.empty())) {
            merged = DataResult.success(ops.createMap(fields.stream()));
        } else {
            merged = ops.getMapValues(prefix).map(existing -> ops.createMap(Stream.concat(existing, fields.stream())));
        }
        return error == null ? merged : merged.flatMap(value -> DataResult.error(error, value));
    }
}
