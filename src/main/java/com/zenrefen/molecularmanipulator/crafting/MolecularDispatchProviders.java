/*
 * Memoizes two lookups for crafting dispatch, keyed by object identity rather than equals.
 * providers copies the supplied provider iterable once per pattern into an unmodifiable list and
 * returns that list afterward without reading the source again. supportsApi caches each query
 * answer per pattern and provider, and drops every cached answer when the revision argument
 * differs from the last one seen. clear empties both caches.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Caches provider topology per pattern and API classification per provider and
 * pattern. API classification is discarded whenever the adapter revision changes.
 */
public final class MolecularDispatchProviders {
    private final Map<IPatternDetails, List<ICraftingProvider>> providers =
            new IdentityHashMap<>();
    private final Map<IPatternDetails, IdentityHashMap<ICraftingProvider, Boolean>> api =
            new IdentityHashMap<>();
    private long adapterRevision = Long.MIN_VALUE;

    public List<ICraftingProvider> providers(
            IPatternDetails pattern,
            Supplier<? extends Iterable<ICraftingProvider>> source) {
        List<ICraftingProvider> cached = providers.get(pattern);
        if (cached != null) return cached;
        ArrayList<ICraftingProvider> snapshot = new ArrayList<>();
        // A null iterable throws here before anything is stored, so a later call for the same
        // pattern asks the source again.
        for (ICraftingProvider provider : Objects.requireNonNull(
                source.get(), "Provider topology is unavailable")) {
            snapshot.add(provider);
        }
        List<ICraftingProvider> result =
                Collections.unmodifiableList(snapshot);
        providers.put(pattern, result);
        return result;
    }

    public boolean supportsApi(
            ICraftingProvider provider,
            IPatternDetails pattern,
            long revision,
            BooleanSupplier query) {
        // For example, calls with revision 5, 5, then 6 reuse answers on the second call but clear
        // everything on the third.
        if (adapterRevision != revision) {
            adapterRevision = revision;
            api.clear();
        }
        IdentityHashMap<ICraftingProvider, Boolean> classifications =
                api.computeIfAbsent(pattern, ignored -> new IdentityHashMap<>());
        Boolean cached = classifications.get(provider);
        if (cached != null) return cached;
        // The query runs only on a miss, and false is cached as well as true.
        boolean supported = query.getAsBoolean();
        classifications.put(provider, supported);
        return supported;
    }

    public void clear() {
        providers.clear();
        api.clear();
        // Restores the starting value so the next call starts from an empty cache.
        adapterRevision = Long.MIN_VALUE;
    }
}
