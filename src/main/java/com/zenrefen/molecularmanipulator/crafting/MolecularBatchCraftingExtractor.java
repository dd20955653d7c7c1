/*
 * Meant to preview molecular batches whose inputs come back from each craft and are used again.
 * BatchExtraction bundles such a preview: the reuse plan, the number of crafts, the inputs for the
 * whole batch and for the first craft. previewReusable is the single entry point, and as it stands
 * it returns null for every call, so callers always fall back to pushing crafts without a reusable
 * batch.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

import java.util.function.DoublePredicate;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class MolecularBatchCraftingExtractor {
    private MolecularBatchCraftingExtractor() {
    }

    /** A previewed batch: its plan when its inputs are reused, its crafts, all its inputs and the first craft's. */
    public record BatchExtraction(@Nullable MolecularReusableBatchPlan reusablePlan, long craftCount, KeyCounter[] inputs,
            KeyCounter[] firstInputs) {
    }

    /**
     * Previews a batch whose inputs come back from each craft to be used again. No input is analysed as reusable
     * yet, so no reusable batch is offered.
     */
    @Nullable
    public static BatchExtraction previewReusable(IPatternDetails pattern, ICraftingInventory afterFirst,
            DoublePredicate affordable, Level level, KeyCounter[] firstInputs, KeyCounter outputs, KeyCounter returns,
            long offered) {
        // No parameter is read; the result is null whatever pattern, inventory or offered count is
        // passed.
        return null;
    }
}
