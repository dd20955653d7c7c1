// Stand-in for NeoECOAE's ECOExecutionPlan: a plan's tasks (pattern and count), their phases and its schedule.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution;

import java.util.List;

import appeng.api.crafting.IPatternDetails;

import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.planner.compile.PlanIdentity;

public record ECOExecutionPlan(PlanIdentity.Signature signature, ExecutionMode mode, List<TaskSpec> tasks,
                               List<PhaseSpec> phases, ECOExecutionSchedule schedule) {

    /** Task ids are their positions in tasks. */
    public TaskSpec task(int id) {
        TaskSpec task = tasks.get(id);
        if (task.id() != id) throw new IllegalStateException("Task " + id + " is out of place");
        return task;
    }

    public enum TaskKind {
        DAG,
        CYCLE
    }

    public record PatternRuntimeInfo(int inputSlots, int outputCount) {
        public static PatternRuntimeInfo from(IPatternDetails pattern) {
            return new PatternRuntimeInfo(pattern.getInputs().length, pattern.getOutputs().size());
        }
    }

    /** amount is the task's count as a long; plannerTotalCount is its exact count. */
    public record TaskSpec(int id, PlanIdentity.PatternIdentity identity, IPatternDetails pattern,
                           PatternRuntimeInfo runtimeInfo, long amount, int phase, TaskKind kind,
                           PlannerAmount plannerTotalCount, List<PlannedInputAllocation> inputAllocations) {
        public TaskSpec(int id, PlanIdentity.PatternIdentity identity, IPatternDetails pattern,
                PatternRuntimeInfo runtimeInfo, long amount, int phase, TaskKind kind) {
            this(id, identity, pattern, runtimeInfo, amount, phase, kind, PlannerAmount.of(amount), List.of());
        }
    }

    public record PhaseSpec(int id, int componentId, ECOExecutionSchedule.Type type, List<Integer> taskIds,
                            List<Integer> predecessors, List<Integer> cycleTaskIds) {
    }
}
