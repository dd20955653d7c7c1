// Stand-in for AE2's ICraftingPlan: a calculated crafting job.
package appeng.api.networking.crafting;

import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

public interface ICraftingPlan {
    GenericStack finalOutput();

    long bytes();

    boolean simulation();

    boolean multiplePaths();

    KeyCounter usedItems();

    KeyCounter emittedItems();

    KeyCounter missingItems();

    Map<IPatternDetails, Long> patternTimes();
}
