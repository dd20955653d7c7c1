/*
 * A crafting provider that takes part in AE2 crafting without contributing anything: it lists no
 * patterns, refuses every push and never reports busy.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

import java.util.List;

/** The Molecular Manipulator's pattern side. The machine is known here only by this class: it offers no pattern. */
public class MolecularManipulatorLogic implements ICraftingProvider {
    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return List.of();
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        // Every push is refused, which matches the empty pattern list above.
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
