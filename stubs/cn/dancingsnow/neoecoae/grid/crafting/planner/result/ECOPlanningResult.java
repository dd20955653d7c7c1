// Stand-in for NeoECOAE's ECOPlanningResult: a calculation's status, its AE2 plan, and how each component was solved.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result;

import java.util.List;

import appeng.crafting.CraftingPlan;

import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionContract;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionRequirement;

import org.jetbrains.annotations.Nullable;

public record ECOPlanningResult(PlanningStatus status, @Nullable CraftingPlan plan, ECOExecutionContract executionContract,
                                ECOExecutionRequirement executionRequirement, List<ComponentResult> components) {

    public record ComponentResult(int id, ComponentStatus status) {
    }

    public enum ComponentStatus {
        SOLVED,
        SOLVED_NOT_EMITTED,
        UNRESOLVED,
        UNSUPPORTED
    }
}
