/*
 * Passed to pushBigIntegerCraftingPattern, possibly as null. The provider calls onOutputs with key
 * and BigInteger pairs, or calls onCancelled with the planned amount.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import java.math.BigInteger;
import java.util.List;

/** How a provider reports a BigInteger batch's end: its outputs, or its cancellation. */
public interface OmniBigIntegerBatchCallbacks {
    void onOutputs(List<OmniBigIntegerOutput> outputs);

    void onCancelled(BigInteger plannedAmount);
}
