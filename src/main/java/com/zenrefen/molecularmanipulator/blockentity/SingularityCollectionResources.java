/*
 * Builds and memoises the item list for a tag and blacklist configuration. Each tag string, with
 * an optional leading '#', is looked up in the given registries' item tags, and the results are
 * merged in first-seen order without duplicates. Items whose registry id is blacklisted are then
 * dropped. The list is rebuilt only when the registries object changes, the list contents change,
 * or the shared generation changes, and the event handler bumps that generation on each server
 * data load.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * Caches the items resolved from the configured item tags minus the blacklist.
 * The cache is invalidated whenever server data is reloaded.
 */
@EventBusSubscriber(modid = "molecularmanipulator")
public final class SingularityCollectionResources {
    /**
     * Shared by every instance, so one reload invalidates all caches.
     */
    private static final AtomicLong TAG_GENERATION = new AtomicLong();

    private RegistryAccess registries;
    /**
     * The counter starts at 0 and only increases, so it never equals -1 and the first get always
     * rebuilds.
     */
    private long tagGeneration = -1L;
    private List<? extends String> tags = List.of();
    private List<? extends String> blacklist = List.of();
    private List<Item> items = List.of();

    public List<Item> get(RegistryAccess registries, List<? extends String> tags, List<? extends String> blacklist) {
        long generation = TAG_GENERATION.get();
        // Registries are compared by identity, the lists by their contents.
        if (this.registries != registries
                || tagGeneration != generation
                || !this.tags.equals(tags)
                || !this.blacklist.equals(blacklist)) {
            LinkedHashSet<Item> collected = new LinkedHashSet<>();
            for (String configured : tags) {
                if (configured == null) {
                    continue;
                }
                String text = configured.trim();
                if (text.startsWith("#")) {
                    text = text.substring(1);
                }
                // Unparseable entries are skipped, and a tag missing from the registry adds
                // nothing instead of failing.
                ResourceLocation id = ResourceLocation.tryParse(text);
                if (id == null) {
                    continue;
                }
                registries.lookupOrThrow(Registries.ITEM)
                        .get(TagKey.create(Registries.ITEM, id))
                        .ifPresent(holders -> holders.forEach(holder -> collected.add(holder.value())));
            }

            HashSet<ResourceLocation> excluded = new HashSet<>();
            for (String configured : blacklist) {
                if (configured == null) {
                    continue;
                }
                // Matched against item ids, not tags, and a leading '#' is not removed here.
                ResourceLocation id = ResourceLocation.tryParse(configured.trim());
                if (id != null) {
                    excluded.add(id);
                }
            }
            collected.removeIf(item -> excluded.contains(BuiltInRegistries.ITEM.getKey(item)));
            // The result is immutable, and the caller's lists are copied so that later edits to
            // them still count as a configuration change.
            items = List.copyOf(collected);
            this.registries = registries;
            tagGeneration = generation;
            this.tags = new ArrayList<>(tags);
            this.blacklist = new ArrayList<>(blacklist);
        }
        return items;
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only server data loads bump the generation, so other tag updates keep the cached lists.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            TAG_GENERATION.incrementAndGet();
        }
    }
}
