// Stand-in for Applied Enhancements' ExactCraftingStatus: the outputs still to come from a CPU's remaining tasks.
package com.appliedenhancements.runtime;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

public final class ExactCraftingStatus {
    private ExactCraftingStatus() {
    }

    public static Map<AEKey, BigInteger> pending(Set<IPatternDetails> patterns, Function<IPatternDetails, BigInteger> remaining) {
        var pending = new LinkedHashMap<AEKey, BigInteger>();
        for (var pattern : patterns) {
            var crafts = remaining.apply(pattern);
            for (var output : pattern.getOutputs()) {
                pending.merge(output.what(), BigInteger.valueOf(output.amount()).multiply(crafts), BigInteger::add);
            }
        }
        pending.values().removeIf(amount -> amount.signum() <= 0);
        return Map.copyOf(pending);
    }
}
