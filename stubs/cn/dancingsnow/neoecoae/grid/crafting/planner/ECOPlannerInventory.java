// Stand-in for NeoECOAE's ECOPlannerInventory: takes a snapshot of what a grid stores for the planner.
package cn.dancingsnow.neoecoae.grid.crafting.planner;

import java.util.LinkedHashMap;
import java.util.Set;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.planner.solve.supply.PlannerInventorySnapshot;

public final class ECOPlannerInventory {
    private ECOPlannerInventory() {
    }

    public static PlannerInventorySnapshot capture(IGrid grid) {
        var amounts = new LinkedHashMap<AEKey, PlannerAmount>();
        for (var entry : grid.getStorageService().getInventory().getAvailableStacks()) {
            amounts.put(entry.getKey(), PlannerAmount.of(entry.getLongValue()));
        }
        return new PlannerInventorySnapshot(amounts, Set.of());
    }
}
