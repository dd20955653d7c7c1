// Stand-in for Applied Enhancements' AelisExactCraftingPlanApi: reads a plan's exact counts; a plain AE2 plan needs no exact execution.
package com.appliedenhancements.api;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;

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

    public static Metadata read(ICraftingPlan plan) {
        var times = new LinkedHashMap<IPatternDetails, BigInteger>();
        plan.patternTimes().forEach((pattern, count) -> times.put(pattern, BigInteger.valueOf(count)));
        return new Metadata(ExecutionRequirement.NATIVE, times, Map.of(), BigInteger.valueOf(plan.finalOutput().amount()));
    }
}
