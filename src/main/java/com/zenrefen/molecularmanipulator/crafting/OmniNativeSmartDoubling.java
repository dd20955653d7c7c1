/*
 * Recognises scaled patterns by whether they implement Scale. A scaled pattern exposes its
 * original and its multiplier, and other code reaches them through resolveScale.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.crafting.IPatternDetails;

import org.jetbrains.annotations.Nullable;

/**
 * Patterns that stand for several crafts of an original pattern. A scaled pattern names its original and its
 * multiplier; none of them is managed by another mod's doubling.
 */
public final class OmniNativeSmartDoubling {
    private OmniNativeSmartDoubling() {
    }

    public interface Scale {
        IPatternDetails original();

        long multiplier();
    }

    @Nullable
    public static Scale resolveScale(IPatternDetails pattern) {
        // Returns the pattern itself as its Scale, or null when it does not implement Scale.
        return pattern instanceof Scale scale ? scale : null;
    }

    public static boolean isNativeScaledPattern(IPatternDetails pattern) {
        return pattern instanceof Scale;
    }

    public static boolean isExternallyManaged(IPatternDetails pattern) {
        return false;
    }
}
