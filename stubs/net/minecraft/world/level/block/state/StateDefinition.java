// Stand-in for Minecraft's StateDefinition: the properties of a block and all its states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> properties, List<S> states) {
        this.owner = owner;
        this.properties = properties;
        this.states = states;
    }

    public O getOwner() {
        return owner;
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only duplicate names are refused here. Minecraft's builder also rejects badly formed
         * property or value names and properties with fewer than two values.
         */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.containsKey(property.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
            combinations.add(new LinkedHashMap<>());
            for (Property<?> property : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> base : combinations) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> combined = new LinkedHashMap<>(base);
                        combined.put(property, value);
                        next.add(combined);
                    }
                }
                combinations = next;
            }
            List<S> states = new ArrayList<>(combinations.size());
            Map<Map<Property<?>, Comparable<?>>, S> index = new java.util.HashMap<>();
            for (Map<Property<?>, Comparable<?>> values : combinations) {
                S state = factory.create(owner, java.util.Collections.unmodifiableMap(values));
                states.add(state);
                index.put(values, state);
            }
            for (S state : states) ((StateHolder<O, S>) state).populateNeighbours(index);
            return new StateDefinition<>(owner, java.util.Collections.unmodifiableMap(new LinkedHashMap<>(properties)), List.copyOf(states));
        }
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    /** Convenience for blocks: a builder whose states are BlockStates. */
    public static Builder<Block, BlockState> blockBuilder(Block block) {
        return new Builder<>(block);
    }
}
