/*
 * A crafting provider that offers a live list of patterns and accepts work only when the given
 * inputs are an exact multiple of one craft of a known pattern. prepareCountedBatch checks a
 * pattern against its unit inputs and returns a CountedBatch. That batch commits exactly once and
 * adds its scaled outputs to owed, a per-job counter of outputs still owed. pushPattern and
 * pushPatternForJob follow the same path with a batch of one craft.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The Fabrication Well's pattern side. It takes counted batches of its patterns and keeps, per crafting job, the
 * outputs it owes that job.
 */
public class MatterFabricationPatternLogic implements ICraftingProvider {
    private final List<IPatternDetails> patterns = new ArrayList<>();
    /**
     * Outputs owed to each crafting job, kept in the order jobs were first seen; pushes without a
     * job id all share one entry.
     */
    private final Map<UUID, KeyCounter> owed = new LinkedHashMap<>();

    /** Sums stacks per key; a missing key, a non-positive amount or an overflowing sum throws. */
    public static Map<AEKey, Long> batchInputs(List<GenericStack> stacks) {
        var result = new LinkedHashMap<AEKey, Long>();
        for (var stack : stacks) {
            if (stack == null || stack.what() == null || stack.amount() <= 0) {
                throw new IllegalArgumentException("Invalid fabrication stack");
            }
            // Equal keys are summed in first-seen order, and Math.addExact throws
            // ArithmeticException rather than wrapping when a sum passes Long.MAX_VALUE.
            result.merge(stack.what(), stack.amount(), Math::addExact);
        }
        return result;
    }

    /** Null unless the pattern is one of this well's and the unit inputs are one craft's worth of it. */
    @Nullable
    public CountedBatch prepareCountedBatch(IPatternDetails pattern, Map<AEKey, Long> unitInputs, long requested) {
        // Map equality ignores order, so the inputs match when each key carries the same total.
        // For example, a unit of {ingot: 3} matches given {ingot: 3} but not {ingot: 6}.
        if (requested <= 0 || !patterns.contains(pattern) || !unitInputs.equals(unitInputs(pattern))) {
            return null;
        }
        return new CountedBatch(unitInputs, batchInputs(pattern.getOutputs()), requested);
    }

    public boolean pushPatternForJob(IPatternDetails pattern, KeyCounter[] inputs, @Nullable UUID jobId) {
        var given = new ArrayList<GenericStack>();
        for (var slot : inputs) {
            // Flattens every input slot into stacks so that batchInputs can sum a key spread over
            // several slots; invalid amounts throw there.
            for (var entry : slot) given.add(new GenericStack(entry.getKey(), entry.getLongValue()));
        }
        var batch = prepareCountedBatch(pattern, batchInputs(given), 1);
        return batch != null && batch.commitReserved(1, jobId);
    }

    private static Map<AEKey, Long> unitInputs(IPatternDetails pattern) {
        var unit = new ArrayList<GenericStack>();
        for (var input : pattern.getInputs()) {
            // Only the first possible input of each slot defines a craft; an input of 1 ingot with
            // multiplier 3 contributes {ingot: 3}.
            var first = input.getPossibleInputs()[0];
            unit.add(new GenericStack(first.what(), Math.multiplyExact(first.amount(), input.getMultiplier())));
        }
        return batchInputs(unit);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return pushPatternForJob(patternDetails, inputHolder, null);
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /** Up to maxCrafts crafts of one pattern, committed once. */
    public final class CountedBatch {
        private final Map<AEKey, Long> unitInputs;
        private final Map<AEKey, Long> unitOutputs;
        private final long maxCrafts;
        private boolean committed;

        private CountedBatch(Map<AEKey, Long> unitInputs, Map<AEKey, Long> unitOutputs, long maxCrafts) {
            this.unitInputs = unitInputs;
            this.unitOutputs = unitOutputs;
            this.maxCrafts = maxCrafts;
        }

        public long maxCrafts() {
            return maxCrafts;
        }

        /** Takes the batch when the inputs and outputs are exactly crafts times one craft's. */
        public boolean commit(Map<AEKey, Long> inputs, Map<AEKey, Long> outputs, long crafts, @Nullable UUID jobId) {
            // For example, unit inputs {A: 2} with crafts 3 require inputs of exactly {A: 6}, and
            // the outputs must scale the same way.
            return inputs.equals(scaled(unitInputs, crafts)) && outputs.equals(scaled(unitOutputs, crafts))
                    && commitReserved(crafts, jobId);
        }

        public boolean commitReserved(long crafts, @Nullable UUID jobId) {
            // A batch takes at most one commit, of between 1 and maxCrafts crafts; any other call
            // is refused and leaves owed unchanged.
            if (committed || crafts <= 0 || crafts > maxCrafts) return false;
            committed = true;
            var counter = owed.computeIfAbsent(jobId == null ? new UUID(0, 0) : jobId, id -> new KeyCounter());
            scaled(unitOutputs, crafts).forEach(counter::add);
            return true;
        }

        private Map<AEKey, Long> scaled(Map<AEKey, Long> unit, long crafts) {
            var result = new LinkedHashMap<AEKey, Long>();
            unit.forEach((key, amount) -> result.put(key, Math.multiplyExact(amount, crafts)));
            return result;
        }
    }
}
