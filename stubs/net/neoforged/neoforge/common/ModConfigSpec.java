// Stand-in for NeoForge's ModConfigSpec: typed values with defaults, ranges and validators, checked and corrected against a loaded config.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ValueSpec> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    private ModConfigSpec(Map<List<String>, ValueSpec> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        this.config = config;
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        for (Map.Entry<List<String>, ValueSpec> entry : values.entrySet()) {
            if (!entry.getValue().test(config.get(entry.getKey()))) return false;
        }
        return leafPaths(config, List.of()).stream().allMatch(values::containsKey);
    }

    /** Sets missing or invalid entries to their defaults, drops unknown ones and writes the comments. Returns the count changed. */
    @Override
    public int correct(CommentedConfig config) {
        int changed = 0;
        for (List<String> path : leafPaths(config, List.of())) {
            if (!values.containsKey(path)) {
                config.remove(path);
                changed++;
            }
        }
        for (Map.Entry<List<String>, ValueSpec> entry : values.entrySet()) {
            ValueSpec spec = entry.getValue();
            if (!spec.test(config.get(entry.getKey()))) {
                config.set(entry.getKey(), spec.defaultValue);
                changed++;
            }
            if (spec.comment != null) config.setComment(entry.getKey(), spec.comment);
        }
        sectionComments.forEach(config::setComment);
        return changed;
    }

    private static List<List<String>> leafPaths(UnmodifiableConfig config, List<String> prefix) {
        List<List<String>> paths = new ArrayList<>();
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig section) paths.addAll(leafPaths(section, path));
            else paths.add(List.copyOf(path));
        }
        return paths;
    }

    private static final class ValueSpec {
        final Object defaultValue;
        final Predicate<Object> validator;
        final String comment;

        ValueSpec(Object defaultValue, Predicate<Object> validator, String comment) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
        }

        boolean test(Object value) {
            return value != null && validator.test(value);
        }
    }

    public static class Builder {
        private final Map<List<String>, ValueSpec> values = new LinkedHashMap<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * The key is ignored here. NeoForge's builder stores it as the value's translation key.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder push(List<String> names) {
            names.forEach(this::push);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + path.size() + " exist");
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        /**
         * The name becomes one whole path element, with no splitting. NeoForge's builder splits
         * names given to define and push on dots, so "a.b" becomes two levels there but one key
         * here.
         */
        private <V extends ConfigValue<?>> V add(String name, Object defaultValue, Predicate<Object> validator, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            List<String> key = List.copyOf(full);
            if (values.containsKey(key)) throw new IllegalArgumentException("Config value " + String.join(".", key) + " is defined twice");
            values.put(key, new ValueSpec(defaultValue, validator, comment));
            value.path = key;
            created.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, defaultValue, Boolean.class::isInstance, new BooleanValue(defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(name, defaultValue, type::isInstance, new ConfigValue<>(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, defaultValue, value -> value instanceof Number number
                    && number.longValue() >= min && number.longValue() <= max
                    && number.doubleValue() == number.longValue(), new IntValue(defaultValue));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(name, defaultValue, value -> value instanceof Number number
                    && number.longValue() >= min && number.longValue() <= max
                    && number.doubleValue() == number.longValue(), new LongValue(defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, defaultValue, value -> value instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max, new DoubleValue(defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(name, defaultValue, value -> value instanceof List<?> list && !list.isEmpty()
                    && list.stream().allMatch(elementValidator), new ConfigValue<>(defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(name, defaultValue, value -> value instanceof List<?> list
                    && list.stream().allMatch(elementValidator), new ConfigValue<>(defaultValue));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unbalanced push at " + String.join(".", path));
            ModConfigSpec spec = new ModConfigSpec(Collections.unmodifiableMap(new LinkedHashMap<>(values)),
                    Collections.unmodifiableMap(new LinkedHashMap<>(sectionComments)));
            for (ConfigValue<?> value : created) value.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        List<String> path;
        ModConfigSpec spec;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /**
         * When no config is loaded, this returns the default. NeoForge throws
         * IllegalStateException in that case. NeoForge also caches the value until the config
         * reloads, while this reads the config on every call.
         */
        protected Object raw() {
            Config config = spec == null ? null : spec.config;
            Object value = config == null ? null : config.get(path);
            return value == null || !spec.values.get(path).test(value) ? defaultValue : value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) raw();
        }

        public void set(T value) {
            if (spec == null || spec.config == null) throw new IllegalStateException("Config " + String.join(".", path) + " is not loaded");
            spec.config.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue);
        }

        @Override
        public Integer get() {
            return ((Number) raw()).intValue();
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue) {
            super(defaultValue);
        }

        @Override
        public Long get() {
            return ((Number) raw()).longValue();
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) {
            super(defaultValue);
        }

        @Override
        public Double get() {
            return ((Number) raw()).doubleValue();
        }

        public double getAsDouble() {
            return get();
        }
    }
}
