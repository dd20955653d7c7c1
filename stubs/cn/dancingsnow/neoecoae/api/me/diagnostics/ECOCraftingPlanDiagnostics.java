// Stand-in for NeoECOAE's ECOCraftingPlanDiagnostics: a crafting plan that carries the planning result it came from.
package cn.dancingsnow.neoecoae.api.me.diagnostics;

import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;

import org.jetbrains.annotations.Nullable;

public interface ECOCraftingPlanDiagnostics {
    @Nullable
    ECOPlanningResult neoecoae$getPlanningResult();

    void neoecoae$setPlanningResult(ECOPlanningResult result);
}
