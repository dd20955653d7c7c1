// Stand-in for Thunderbolt's CraftingPatternDelegates: unwraps pattern wrappers to the pattern providers hold.
package com.moakiee.thunderbolt.core.crafting.support;

import appeng.api.crafting.IPatternDetails;

import com.moakiee.thunderbolt.core.crafting.pattern.IProviderLookupPattern;

public final class CraftingPatternDelegates {
    private CraftingPatternDelegates() {
    }

    /** Follows provider-lookup wrappers down to the first pattern that is not one. */
    public static IPatternDetails forProviderLookup(IPatternDetails pattern) {
        IPatternDetails current = pattern;
        for (int depth = 0; current instanceof IProviderLookupPattern wrapper && depth < 16; depth++) {
            current = wrapper.providerLookupPattern();
        }
        return current;
    }
}
