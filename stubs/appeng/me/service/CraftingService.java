// Stand-in for AE2's CraftingService: the grid's crafting providers and the patterns they offer.
package appeng.me.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

public class CraftingService implements ICraftingService {
    private final List<ICraftingProvider> providers = new ArrayList<>();

    public void addProvider(ICraftingProvider provider) {
        if (!providers.contains(provider)) providers.add(provider);
    }

    public void removeProvider(ICraftingProvider provider) {
        providers.remove(provider);
    }

    /** The providers that currently offer the pattern, in the order they joined. */
    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        List<ICraftingProvider> offering = new ArrayList<>();
        for (ICraftingProvider provider : providers) {
            if (provider.getAvailablePatterns().contains(pattern)) offering.add(provider);
        }
        return offering;
    }

    /** The stand-in grids build no crafting CPUs. */
    @Override
    public Set<appeng.api.networking.crafting.ICraftingCPU> getCpus() {
        return Set.of();
    }

    @Override
    public Set<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        Set<IPatternDetails> patterns = new LinkedHashSet<>();
        for (ICraftingProvider provider : providers) {
            for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                for (GenericStack output : pattern.getOutputs()) {
                    if (output.what().equals(whatToCraft)) patterns.add(pattern);
                }
            }
        }
        return patterns;
    }
}
