/*
 * Finds the batch side of an ME crafting provider. A provider has a batch side exactly when it
 * implements OmniBatchCraftingProvider itself; nothing is looked up elsewhere.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;

import org.jetbrains.annotations.Nullable;

public final class OmniBatchProviderAdapterRegistry {
    private OmniBatchProviderAdapterRegistry() {
    }

    /** The provider's batch side, when it has one. */
    @Nullable
    public static OmniBatchCraftingProvider resolve(ICraftingProvider provider, IPatternDetails pattern) {
        // Returns the same object, cast to its batch interface.
        return provider instanceof OmniBatchCraftingProvider batch ? batch : null;
    }

    /**
     * True whenever resolve returns non-null.
     */
    public static boolean supports(ICraftingProvider provider, IPatternDetails pattern) {
        return resolve(provider, pattern) != null;
    }
}
