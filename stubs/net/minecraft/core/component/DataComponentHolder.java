// Stand-in for Minecraft's DataComponentHolder: read access to components.
package net.minecraft.core.component;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    default <T> T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value == null ? defaultValue : value;
    }

    default boolean has(DataComponentType<?> type) {
        return getComponents().has(type);
    }
}
