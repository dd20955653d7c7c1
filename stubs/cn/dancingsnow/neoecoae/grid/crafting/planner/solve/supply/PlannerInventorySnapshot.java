// Stand-in for NeoECOAE's PlannerInventorySnapshot: the stored amounts a plan is checked against, some of them unbounded.
package cn.dancingsnow.neoecoae.grid.crafting.planner.solve.supply;

import java.util.Map;
import java.util.Set;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;

public record PlannerInventorySnapshot(Map<AEKey, PlannerAmount> amounts, Set<AEKey> unbounded) {
    public PlannerAmount amountOf(AEKey key) {
        return amounts.getOrDefault(key, PlannerAmount.of(0));
    }

    public boolean isUnbounded(AEKey key) {
        return unbounded.contains(key);
    }
}
