// Stand-in for AE2's PatternProviderTarget: where a pattern provider pushes inputs, here an ME storage it wraps.
package appeng.helpers.patternprovider;

import java.util.Set;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

public interface PatternProviderTarget {
    long insert(AEKey what, long amount, Actionable type);

    boolean containsPatternInput(Set<AEKey> patternInputs);

    /** The adapter AE2 uses for a target that exposes ME storage. */
    static PatternProviderTarget wrapMeStorage(MEStorage storage, IActionSource source) {
        return new PatternProviderTarget() {
            @Override
            public long insert(AEKey what, long amount, Actionable type) {
                return storage.insert(what, amount, type, source);
            }

            @Override
            public boolean containsPatternInput(Set<AEKey> patternInputs) {
                KeyCounter stored = storage.getAvailableStacks();
                for (Object2LongMap.Entry<AEKey> entry : stored) {
                    if (entry.getLongValue() > 0 && patternInputs.contains(entry.getKey().dropSecondary())) return true;
                }
                return false;
            }
        };
    }
}
