// Stand-in for AE2's PatternProviderLogic: a pattern provider's patterns; with no adjacent machine in the stand-in it takes no pushes.
package appeng.helpers.patternprovider;

import java.util.ArrayList;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

public class PatternProviderLogic implements ICraftingProvider {
    private final List<IPatternDetails> patterns = new ArrayList<>();

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
