/*
 * Hooks that dispatch needs from a crafting CPU: whether a plan is exact and suspension with a
 * reason, plus defaults that report plan bytes as a BigInteger and no continuing job.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.networking.crafting.ICraftingPlan;

import java.math.BigInteger;

public interface OmniCpuDispatchRunner {
    boolean omniDispatch$isExactPlan(ICraftingPlan plan);

    default BigInteger omniDispatch$storageBytes(ICraftingPlan plan) {
        return BigInteger.valueOf(plan.bytes());
    }

    default boolean omniDispatch$continuingJob() {
        return false;
    }

    void omniDispatch$suspend(String reason);
}
