// Stand-in for Minecraft's BlockItemStateProperties: block-state property values carried by an item.
package net.minecraft.world.item.component;

import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        java.util.Map<String, String> changed = new java.util.LinkedHashMap<>(properties);
        changed.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(changed));
    }

    public <T extends Comparable<T>> T get(Property<T> property) {
        String name = properties.get(property.getName());
        return name == null ? null : property.getValue(name).orElse(null);
    }

    public BlockState apply(BlockState state) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property != null) state = update(state, property, entry.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState update(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
