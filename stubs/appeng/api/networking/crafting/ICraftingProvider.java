// Stand-in for AE2's ICraftingProvider: a machine that offers patterns and accepts their inputs.
package appeng.api.networking.crafting;

import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Tells the grid the provider's patterns changed; the stand-in grid reads them live, so there is nothing to refresh. */
    static void requestUpdate(appeng.api.networking.IManagedGridNode node) {
    }
}
