// Stand-in for Minecraft's RegistryAccess: the set of registries a server or client holds.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<Registry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    default Frozen freeze() {
        // The registries are only wrapped, not frozen, so they still take new entries; Minecraft's
        // freeze also freezes each registry it holds.
        return new ImmutableRegistryAccess(registries().toList()).freeze();
    }

    /** The built-in registries together with the given dynamic ones, as a server holds them. */
    static Frozen withDynamic(Registry<?>... dynamic) {
        java.util.List<Registry<?>> all = new java.util.ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(all::add);
        all.addAll(java.util.List.of(dynamic));
        return new ImmutableRegistryAccess(all).freeze();
    }

    interface Frozen extends RegistryAccess {
    }

    final class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(java.util.List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) this.registries.put(registry.key(), registry);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        public Stream<Registry<?>> registries() {
            return registries.values().stream();
        }

        @Override
        public Frozen freeze() {
            return this;
        }
    }
}
