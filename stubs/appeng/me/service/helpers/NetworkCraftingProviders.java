// Stand-in for AE2's NetworkCraftingProviders: a grid's crafting providers, and for each pattern the providers offering it, taken in turns.
package appeng.me.service.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

/**
 * Keeps each provider once, in joining order, and for each pattern a rotating list of the
 * providers that offer it, refreshed from their current patterns on each lookup.
 */
public class NetworkCraftingProviders {
    private final List<ICraftingProvider> providers = new ArrayList<>();
    private final Map<IPatternDetails, CraftingProviderList> byPattern = new HashMap<>();

    public void addProvider(ICraftingProvider provider) {
        if (!providers.contains(provider)) providers.add(provider);
    }

    public void removeProvider(ICraftingProvider provider) {
        providers.remove(provider);
    }

    /** The providers that offer the pattern now (the stand-in reads their patterns live), in the order they joined. */
    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        List<ICraftingProvider> offering = new ArrayList<>();
        for (ICraftingProvider provider : providers) {
            if (provider.getAvailablePatterns().contains(pattern)) offering.add(provider);
        }
        CraftingProviderList list = byPattern.computeIfAbsent(pattern, key -> new CraftingProviderList());
        if (!list.providers.equals(offering)) {
            list.providers.clear();
            list.providers.addAll(offering);
            list.cycleIterator = list.providers.iterator();
        }
        return list;
    }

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

    /** One pattern's providers: each walk is one lap that goes on from where the last walk stopped. */
    private static class CraftingProviderList implements Iterable<ICraftingProvider> {
        private final List<ICraftingProvider> providers = new ArrayList<>();
        private Iterator<ICraftingProvider> cycleIterator = providers.iterator();

        @Override
        public Iterator<ICraftingProvider> iterator() {
            return new Iterator<>() {
                private int left = providers.size();

                @Override
                public boolean hasNext() {
                    return left > 0;
                }

                @Override
                public ICraftingProvider next() {
                    left--;
                    // Wraps to the start: with A, B, C and a last walk that ended at A, the next
                    // walk gives B, C, A.
                    if (!cycleIterator.hasNext()) cycleIterator = providers.iterator();
                    return cycleIterator.next();
                }
            };
        }
    }
}
