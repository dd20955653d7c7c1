/*
 * Turns a pattern's per-slot inputs for one craft into one total per key. The totals are
 * BigInteger, so summing many slots cannot overflow.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class OmniExactInputReservation {
    private OmniExactInputReservation() {
    }

    /** One craft's inputs summed per key over every slot, leaving out the given keys. */
    public static Map<AEKey, BigInteger> unitInputs(KeyCounter[] inputs, Set<AEKey> excluded) {
        var totals = new LinkedHashMap<AEKey, BigInteger>();
        for (var slot : inputs) {
            for (var entry : slot) {
                // Non-positive amounts and excluded keys are skipped; a key found in two slots
                // with 3 and 2 totals 5.
                if (entry.getLongValue() > 0L && !excluded.contains(entry.getKey())) {
                    totals.merge(entry.getKey(), BigInteger.valueOf(entry.getLongValue()), BigInteger::add);
                }
            }
        }
        return totals;
    }
}
