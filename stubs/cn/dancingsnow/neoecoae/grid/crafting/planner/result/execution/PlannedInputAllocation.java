// Stand-in for NeoECOAE's PlannedInputAllocation: which input a task's slot takes, run after run of its crafts.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution;

import java.util.List;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;

public record PlannedInputAllocation(int slot, List<Run> runs) {
    /** plannerCrafts crafts of the task take plannerAmount of key in this slot. */
    public record Run(AEKey key, PlannerAmount plannerAmount, PlannerAmount plannerCrafts) {
    }

    /** The run covering the craft after completed crafts; the last run past the end. */
    public Run at(PlannerAmount completed) {
        var boundary = java.math.BigInteger.ZERO;
        for (var run : runs) {
            boundary = boundary.add(run.plannerCrafts().toBigInteger());
            if (completed.toBigInteger().compareTo(boundary) < 0) return run;
        }
        return runs.getLast();
    }
}
