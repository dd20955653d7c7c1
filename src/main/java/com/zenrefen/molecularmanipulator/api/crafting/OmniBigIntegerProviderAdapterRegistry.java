/*
 * Finds the BigInteger side of an ME crafting provider. resolve returns the provider itself when
 * it implements OmniBigIntegerCraftingProvider, and null otherwise.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;

import org.jetbrains.annotations.Nullable;

public final class OmniBigIntegerProviderAdapterRegistry {
    private OmniBigIntegerProviderAdapterRegistry() {
    }

    @Nullable
    public static OmniBigIntegerCraftingProvider resolve(ICraftingProvider provider, IPatternDetails pattern) {
        return provider instanceof OmniBigIntegerCraftingProvider exact ? exact : null;
    }

    public static boolean supports(ICraftingProvider provider, IPatternDetails pattern) {
        // True whenever resolve finds that side.
        return resolve(provider, pattern) != null;
    }
}
