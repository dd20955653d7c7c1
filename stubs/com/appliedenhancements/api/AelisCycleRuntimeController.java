// Stand-in for Applied Enhancements' AelisCycleRuntimeController: the step-by-step runtime of a cyclic crafting plan on a CPU.
package com.appliedenhancements.api;

import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

public interface AelisCycleRuntimeController {
    Optional<Step> currentStep();

    State snapshot();

    void restore(State state);

    AelisCycleExecutionPlan plan();

    void recordReturned(AEKey key, BigInteger amount);

    boolean hasActiveSeedProtection();

    long requiredRetainedAmount(AEKey key);

    interface Step {
        AEItemKey patternDefinition();
    }

    record State(int stepIndex, BigInteger exactRemainingCrafts, Map<AEKey, BigInteger> exactPendingOutputs) {
    }
}
