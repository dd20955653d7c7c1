/*
 * Immutable record of one batched pattern dispatch: the job, the pattern, a positive craft count,
 * and per-key input, output and remainder amounts. The compact constructor checks each amount map,
 * swaps it for an unmodifiable copy, and rejects a receipt with no outputs. waiting() then joins
 * outputs and remainders into the totals expected back.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record OmniCpuDispatchReceipt(
        UUID jobId,
        IPatternDetails pattern,
        BigInteger crafts,
        Map<AEKey, BigInteger> inputs,
        Map<AEKey, BigInteger> outputs,
        Map<AEKey, BigInteger> remainders,
        boolean exact,
        boolean defersWaiting) {
    public OmniCpuDispatchReceipt {
        Objects.requireNonNull(jobId);
        Objects.requireNonNull(pattern);
        if (crafts == null || crafts.signum() <= 0) {
            throw new IllegalArgumentException("Invalid craft count");
        }
        // Storing copies keeps later changes to the caller's maps out of the record, and a null
        // map fails with NullPointerException at forEach.
        inputs = positive(inputs);
        outputs = positive(outputs);
        remainders = positive(remainders);
        if (outputs.isEmpty()) {
            throw new IllegalArgumentException("Missing batch outputs");
        }
    }

    /** Outputs plus remainders, summed per key. */
    public Map<AEKey, BigInteger> waiting() {
        if (remainders.isEmpty()) {
            return outputs;
        }
        var merged = new LinkedHashMap<AEKey, BigInteger>(outputs);
        // Example: outputs {A=4} and remainders {A=1, B=2} merge to {A=5, B=2}.
        remainders.forEach((key, amount) -> merged.merge(key, amount, BigInteger::add));
        return Map.copyOf(merged);
    }

    private static Map<AEKey, BigInteger> positive(Map<AEKey, BigInteger> values) {
        values.forEach((key, amount) -> {
            Objects.requireNonNull(key);
            if (amount == null || amount.signum() <= 0) {
                throw new IllegalArgumentException("Invalid batch amount");
            }
        });
        return Map.copyOf(values);
    }
}
