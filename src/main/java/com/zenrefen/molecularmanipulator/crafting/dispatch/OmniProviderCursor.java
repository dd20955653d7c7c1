/*
 * Holds a position across calls while handing out the providers of one pattern. refresh must run
 * before hasNext or next, so that the cursor holds either an indexed view or a snapshot with its
 * registered set. An indexed view is walked from its start slot for exactly size entries, wrapping
 * to slot zero. A change of crafting service clears all state. For a snapshot, next returns null
 * when a provider is no longer registered, so callers must skip that result.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.me.service.CraftingService;

import com.appliedenhancements.api.AelisCycleExecutionApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Resumable walk over the providers of a pattern.
 *
 * <p>Indexed provider views are walked in place and restarted when their
 * generation changes. Other views are copied into a snapshot once; later
 * refreshes only rebuild the set of still registered providers, against which
 * the snapshot is filtered.</p>
 */
public final class OmniProviderCursor {
    @Nullable private CraftingService service;
    @Nullable private Indexed indexed;
    @Nullable private Object generation;
    private int index;
    private int remaining;
    @Nullable private Iterator<ICraftingProvider> snapshot;
    @Nullable private Set<ICraftingProvider> registered;

    void clear() {
        service = null;
        indexed = null;
        generation = null;
        snapshot = null;
        registered = null;
    }

    void refresh(CraftingService crafting, IPatternDetails pattern) {
        if (service != crafting) clear();
        service = crafting;
        // The provider lookup runs inside a dispatch scope from the Aelis cycle API, and
        // try-with-resources closes the scope even if getProviders throws.
        try (AelisCycleExecutionApi.DispatchScope ignored = AelisCycleExecutionApi.openDispatchScope(() -> null)) {
            var view = crafting.getProviders(pattern);
            if (view instanceof Indexed current) {
                // The position is reset only when the view object or its generation has changed,
                // so repeated refreshes of an unchanged view keep walking from where they stopped.
                if (current != indexed || !currentGeneration()) {
                    indexed = current;
                    generation = current.omniDispatch$generation();
                    remaining = current.omniDispatch$size();
                    index = current.omniDispatch$start();
                }
                snapshot = null;
                registered = null;
                return;
            }

            indexed = null;
            generation = null;
            // An identity-based set, so membership compares provider instances rather than equals.
            registered = Collections.newSetFromMap(new IdentityHashMap<>());
            if (snapshot == null) {
                var ordered = new ArrayList<ICraftingProvider>();
                for (var provider : view) {
                    registered.add(provider);
                    ordered.add(provider);
                }
                snapshot = ordered.iterator();
            } else {
                // An existing snapshot keeps its position, and only the registered set is rebuilt,
                // so next filters out providers that have since been removed.
                view.forEach(registered::add);
            }
        }
    }

    boolean currentGeneration() {
        return indexed == null || indexed.omniDispatch$generation() == generation;
    }

    boolean hasNext() {
        return indexed == null ? snapshot.hasNext() : remaining > 0;
    }

    @Nullable
    ICraftingProvider next() {
        if (indexed == null) {
            var provider = snapshot.next();
            return registered.contains(provider) ? provider : null;
        }
        var provider = indexed.omniDispatch$get(index);
        if (++index == indexed.omniDispatch$size()) index = 0;
        --remaining;
        return provider;
    }

    public interface Indexed {
        int omniDispatch$size();
        int omniDispatch$start();
        Object omniDispatch$generation();
        ICraftingProvider omniDispatch$get(int slot);
    }
}
