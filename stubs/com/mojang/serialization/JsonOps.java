// Stand-in for DataFixerUpper's JsonOps: DynamicOps over Gson's JSON tree, used to decode data-pack JSON.
package com.mojang.serialization;

import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createNumeric(Number number) { return new JsonPrimitive(number); }
    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }
    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray array = new JsonArray();
        input.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject object = new JsonObject();
        map.forEach(entry -> object.add(entry.getFirst().getAsString(), entry.getSecond()));
        return object;
    }

    /** Numbers keep Gson's parsed text, so an exact decimal reading sees the value as written; a boolean reads as 1 or 0. */
    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isString() ? DataResult.success(primitive.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        // JsonNull elements pass through unchanged here. DataFixerUpper's JsonOps streams them as
        // null.
        return input instanceof JsonArray array ? DataResult.success(array.asList().stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        // A JsonNull value is likewise kept here, where DataFixerUpper's JsonOps gives null for
        // it.
        return input instanceof JsonObject object
                ? DataResult.success(object.entrySet().stream().map(entry -> Pair.of((JsonElement) new JsonPrimitive(entry.getKey()), entry.getValue())))
                : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public JsonElement remove(JsonElement input, String key) {
        if (!(input instanceof JsonObject object)) return input;
        JsonObject copy = object.deepCopy();
        copy.remove(key);
        return copy;
    }
}
