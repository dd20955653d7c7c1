// Stand-in for Minecraft's MappedRegistry: a registry held in insertion order, with aliases and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    private ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation current = id;
        for (int i = 0; i < 16 && !byId.containsKey(current) && aliases.containsKey(current); i++) current = aliases.get(current);
        return current;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // There is no frozen check, so entries can be added at any time; Minecraft's
        // MappedRegistry throws once the registry is frozen.
        if (byId.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.location(), holder);
        byValue.put(value, holder);
        byIndex.add(value);
        onAdd(value);
        return holder;
    }

    /** Called after each entry is added, as the registry callbacks of NeoForge do. */
    protected void onAdd(T value) {
    }

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(resolve(id));
        return holder == null ? null : holder.value();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? null : get(entryKey.location());
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        return byIndex.indexOf(value);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.values().stream().map(holder -> Map.entry(holder.key(), holder.value()))
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(resolve(id));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(resolve(id)));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Holder.direct(value) : holder;
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public void bindTag(TagKey<T> tag, List<Holder<T>> holders) {
        tags.put(tag, new HolderSet.Named<>(tag, holders));
        for (Holder.Reference<T> holder : byId.values()) {
            Set<TagKey<T>> own = tags.entrySet().stream().filter(entry -> entry.getValue().contains(holder))
                    .map(Map.Entry::getKey).collect(Collectors.toSet());
            holder.bindTags(own);
        }
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return byId.values().stream();
    }

    @Override
    public Stream<HolderSet.Named<T>> getTags() {
        return tags.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byIndex).iterator();
    }

    public int size() {
        return byIndex.size();
    }
}
