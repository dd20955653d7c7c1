/*
 * Lets an AE2 crafting provider that also implements this interface take several crafts of one
 * pattern in a single push. The static helpers let callers that hold only an ICraftingProvider ask
 * the batch questions, answering false or 0 for any other provider. Implementors report per
 * pattern whether plain and reusable batching apply, how many crafts fit given outputs still
 * waiting, whether a reusable plan passes for a job, and whether a refund can be buffered.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

import com.zenrefen.molecularmanipulator.crafting.MolecularReusableBatchPlan;

import java.util.UUID;

/** A crafting provider that takes many crafts of a pattern in one push. */
public interface MolecularBatchCraftingProvider {
    /** True only for a molecular batch provider that asks for one push at a time; the CPU then sends it no batch. */
    static boolean requiresSerialDispatch(ICraftingProvider provider) {
        return provider instanceof MolecularBatchCraftingProvider batch && batch.molecularmanipulator$requiresSerialDispatch();
    }

    /**
     * True only when the provider implements this interface and its own reusable batching check
     * accepts the pattern.
     */
    static boolean supportsReusable(ICraftingProvider provider, IPatternDetails pattern) {
        return provider instanceof MolecularBatchCraftingProvider batch
                && batch.molecularmanipulator$supportsReusableBatching(pattern);
    }

    /** The crafts a molecular batch provider takes now, with no outputs queued; 0 for other providers. */
    static long getBatchLimit(ICraftingProvider provider, IPatternDetails pattern) {
        // A fresh, empty KeyCounter is passed, so the limit assumes no outputs are waiting to be
        // taken out.
        return provider instanceof MolecularBatchCraftingProvider batch
                ? batch.molecularmanipulator$getBatchLimit(pattern, new KeyCounter())
                : 0L;
    }

    /**
     * Defaults to false, so an implementor receives batches unless it overrides this.
     */
    default boolean molecularmanipulator$requiresSerialDispatch() {
        return false;
    }

    boolean molecularmanipulator$supportsBatching(IPatternDetails pattern);

    boolean molecularmanipulator$supportsReusableBatching(IPatternDetails pattern);

    /** How many crafts fit while the given outputs are waiting to be taken out; 0 when none. */
    long molecularmanipulator$getBatchLimit(IPatternDetails pattern, KeyCounter queuedOutputs);

    ReusableValidation molecularmanipulator$validateReusableBatch(IPatternDetails pattern, MolecularReusableBatchPlan plan,
            UUID jobId);

    boolean molecularmanipulator$canBufferRefund(IPatternDetails pattern, KeyCounter refund);

    /**
     * The three outcomes a reusable batch validation can report.
     */
    enum ReusableValidation {
        READY,
        PENDING,
        REJECTED
    }
}
