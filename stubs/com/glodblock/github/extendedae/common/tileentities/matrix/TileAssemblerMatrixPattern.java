// Stand-in for ExtendedAE's TileAssemblerMatrixPattern: an assembler matrix's pattern block, a crafting provider for the patterns it holds.
package com.glodblock.github.extendedae.common.tileentities.matrix;

import java.util.ArrayList;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

public class TileAssemblerMatrixPattern implements ICraftingProvider {
    /**
     * Never filled here, so pushPattern always fails; ExtendedAE's block lists its stored
     * patterns.
     */
    private final List<IPatternDetails> patterns = new ArrayList<>();

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    /** The matrix's crafting threads take any pattern it holds. */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return patterns.contains(patternDetails);
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
