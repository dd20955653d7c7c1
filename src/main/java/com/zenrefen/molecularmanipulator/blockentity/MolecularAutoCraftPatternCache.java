/*
 * Caches decoded pattern details per slot, rebuilding an entry only when its definition no longer
 * equals the one passed in. Changing the level or recipe source object, compared by reference,
 * empties the whole cache, so results never outlive the context they were decoded in. A null
 * decode result is cached too, so the decoder is not run again for the same definition.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

final class MolecularAutoCraftPatternCache<D, P> {
    private final Map<Integer, Entry<D, P>> entries = new HashMap<>();
    private Object level;
    private Object recipeSource;

    @Nullable P get(
            int slot,
            D definition,
            Object level,
            Object recipeSource,
            Supplier<P> decoder) {
        if (this.level != level || this.recipeSource != recipeSource) {
            clear();
            this.level = level;
            this.recipeSource = recipeSource;
        }
        var cached = entries.get(slot);
        if (cached == null || !cached.definition().equals(definition)) {
            cached = new Entry<>(definition, decoder.get());
            entries.put(slot, cached);
        }
        return cached.details();
    }

    void invalidate(int slot) {
        entries.remove(slot);
    }

    void clear() {
        entries.clear();
        level = null;
        recipeSource = null;
    }

    private record Entry<D, P>(D definition, @Nullable P details) {
    }
}
