// Stand-in for Applied Enhancements' AelisExactCraftingPlanApi: attaches exact counts to a plan and reads them back; a plain AE2 plan needs no exact execution.
package com.appliedenhancements.api;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

public final class AelisExactCraftingPlanApi {
    private AelisExactCraftingPlanApi() {
    }

    public enum ExecutionRequirement {
        NATIVE,
        EXACT;

        public boolean requiresExactExecution() {
            return this == EXACT;
        }
    }

    public record Metadata(ExecutionRequirement executionRequirement, Map<IPatternDetails, BigInteger> patternTimes,
            Map<AEKey, BigInteger> infiniteInputs, BigInteger finalOutputAmount) {
    }

    /** The same plan, carrying exact counts that call for exact execution. */
    public static ICraftingPlan attachExecutionMetadata(ICraftingPlan plan, BigInteger finalOutputAmount,
            Map<IPatternDetails, BigInteger> patternTimes, Map<AEKey, BigInteger> infiniteInputs) {
        return new Projected(plan, new Metadata(ExecutionRequirement.EXACT, Map.copyOf(patternTimes),
                Map.copyOf(infiniteInputs), finalOutputAmount));
    }

    public static Metadata read(ICraftingPlan plan) {
        if (plan instanceof Projected projected) return projected.metadata;
        var times = new LinkedHashMap<IPatternDetails, BigInteger>();
        plan.patternTimes().forEach((pattern, count) -> times.put(pattern, BigInteger.valueOf(count)));
        return new Metadata(ExecutionRequirement.NATIVE, times, Map.of(), BigInteger.valueOf(plan.finalOutput().amount()));
    }

    private record Projected(ICraftingPlan plan, Metadata metadata) implements ICraftingPlan {
        @Override public GenericStack finalOutput() { return plan.finalOutput(); }
        @Override public long bytes() { return plan.bytes(); }
        @Override public boolean simulation() { return plan.simulation(); }
        @Override public boolean multiplePaths() { return plan.multiplePaths(); }
        @Override public KeyCounter usedItems() { return plan.usedItems(); }
        @Override public KeyCounter emittedItems() { return plan.emittedItems(); }
        @Override public KeyCounter missingItems() { return plan.missingItems(); }
        @Override public Map<IPatternDetails, Long> patternTimes() { return plan.patternTimes(); }
    }
}
