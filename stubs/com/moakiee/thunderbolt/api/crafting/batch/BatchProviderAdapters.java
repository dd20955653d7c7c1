// Stand-in for Thunderbolt's BatchProviderAdapters: the adapters that give other mods' providers a batch endpoint.
package com.moakiee.thunderbolt.api.crafting.batch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;

import org.jetbrains.annotations.Nullable;

public final class BatchProviderAdapters {
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private BatchProviderAdapters() {
    }

    public static void register(Adapter adapter) {
        ENTRIES.add(new Entry(adapter));
    }

    public static List<Entry> entries() {
        return List.copyOf(ENTRIES);
    }

    public record Entry(Adapter adapter) {
    }

    @FunctionalInterface
    public interface Adapter {
        @Nullable
        IBatchCraftingProvider adapt(ICraftingProvider provider, IPatternDetails pattern, BatchJobView job);
    }
}
