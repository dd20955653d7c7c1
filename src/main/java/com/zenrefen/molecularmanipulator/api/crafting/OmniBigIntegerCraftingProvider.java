/*
 * Lets a provider take craft counts larger than a long. The CPU can ask
 * getMaximumBigIntegerCrafts, which may return null, for a bound up to a wanted count given the
 * unit inputs. It then pushes a count, and can read lastAcceptedBigIntegerCrafts afterwards when
 * the push took only part of it. usesNativeBigIntegerBatch reports whether the provider takes
 * these batches natively.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;

import org.jetbrains.annotations.Nullable;

/** A crafting provider that takes a craft count beyond a long. */
public interface OmniBigIntegerCraftingProvider {
    boolean usesNativeBigIntegerBatch();

    @Nullable
    BigInteger getMaximumBigIntegerCrafts(IPatternDetails pattern, KeyCounter[] unitInputs, BigInteger wanted);

    boolean pushBigIntegerCraftingPattern(IPatternDetails pattern, BigInteger crafts, KeyCounter[] unitInputs,
            @Nullable OmniBigIntegerBatchCallbacks callbacks);

    /** The crafts the last push took, when fewer than offered; null means all. */
    @Nullable
    BigInteger lastAcceptedBigIntegerCrafts();
}
