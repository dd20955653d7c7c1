/*
 * Given a probe of one craft's inputs and a limit on crafts, the provider returns an admission, or
 * null to decline.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import org.jetbrains.annotations.Nullable;

/** A crafting provider that takes many crafts of a pattern in one batch. */
public interface OmniBatchCraftingProvider {
    @Nullable
    OmniBatchAdmission prepareOmniBatch(OmniBatchProbe probe);
}
