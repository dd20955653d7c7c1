// Stand-in for MEGA Cells' DecompressionService: the grid service offering the decompression patterns.
package gripe._90.megacells.misc;

import java.util.ArrayList;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

public class DecompressionService implements ICraftingProvider {
    private final List<IPatternDetails> patterns = new ArrayList<>();

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    /** Decompression happens in the cell; a push is accepted as done. */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return patterns.contains(patternDetails);
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
