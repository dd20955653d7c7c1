package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.helpers.patternprovider.PatternProviderLogic;

import org.jetbrains.annotations.Nullable;

/**
 * Processing-specific companion for {@link MolecularBatchCraftingProvider}: only an exactly native
 * {@code PatternProviderLogic} with an exactly native processing pattern is supported; every other
 * provider or pattern class stays on the serial path.
 */
public interface MolecularProcessingBatchProvider {
    /**
     * Class checks are exact rather than instanceof, so subclasses of PatternProviderLogic or
     * AEProcessingPattern stay on the serial path. A null pattern returns false before any pattern
     * method is called. Adjacent dispatch and the serial-dispatch check are tested before the
     * pattern.
     */
    static boolean supports(ICraftingProvider provider, IPatternDetails pattern) {
        return provider instanceof MolecularProcessingBatchProvider processing
                && provider.getClass() == PatternProviderLogic.class
                && processing.molecularmanipulator$usesAdjacentDispatch()
                && !MolecularBatchCraftingProvider.requiresSerialDispatch(provider)
                && pattern != null && pattern.getClass() == AEProcessingPattern.class
                && pattern.supportsPushInputsToExternalInventory();
    }

    boolean molecularmanipulator$usesAdjacentDispatch();

    /**
     * Prepares the external destinations needed for the supplied task, or returns {@code null} when the
     * provider cannot take the batch path.
     */
    @Nullable Target molecularmanipulator$prepareProcessingBatch(IPatternDetails pattern, KeyCounter[] inputs);

    interface Target {
        /** Pushes the given number of copies into the prepared batch. */
        long push(long copies);
    }
}
