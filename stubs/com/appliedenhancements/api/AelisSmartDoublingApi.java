// Stand-in for Applied Enhancements' AelisSmartDoublingApi: reads the scale a smart-doubled pattern applies to its original.
package com.appliedenhancements.api;

import java.util.Optional;

import appeng.api.crafting.IPatternDetails;

public final class AelisSmartDoublingApi {
    private AelisSmartDoublingApi() {
    }

    /** A scaled pattern: the original it wraps and how many of its crafts one push makes. */
    public interface AppliedScale {
        IPatternDetails original();

        long multiplier();
    }

    public static Optional<AppliedScale> readAppliedScale(IPatternDetails pattern) {
        return pattern instanceof AppliedScale scale ? Optional.of(scale) : Optional.empty();
    }
}
