// Stand-in for AE2's CraftingService: the grid's crafting providers and the patterns they offer.
package appeng.me.service;

import java.util.Set;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.me.service.helpers.NetworkCraftingProviders;

public class CraftingService implements ICraftingService {
    private final NetworkCraftingProviders craftingProviders = new NetworkCraftingProviders();

    public void addProvider(ICraftingProvider provider) {
        craftingProviders.addProvider(provider);
    }

    public void removeProvider(ICraftingProvider provider) {
        craftingProviders.removeProvider(provider);
    }

    /** The providers that currently offer the pattern, taken in turns. */
    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        return craftingProviders.getProviders(pattern);
    }

    /** The stand-in grids build no crafting CPUs. */
    @Override
    public Set<appeng.api.networking.crafting.ICraftingCPU> getCpus() {
        return Set.of();
    }

    @Override
    public Set<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        return craftingProviders.getCraftingFor(whatToCraft);
    }
}
