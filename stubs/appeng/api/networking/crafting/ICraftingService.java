// Stand-in for AE2's ICraftingService: the patterns a grid can craft with.
package appeng.api.networking.crafting;

import java.util.Collection;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

public interface ICraftingService {
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    java.util.Set<ICraftingCPU> getCpus();
}
