// Stand-in for NeoECOAE's ECOExecutionSchedule: the phases a plan runs in and which phase waits on which.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution;

import java.util.List;
import java.util.Set;

import appeng.api.crafting.IPatternDetails;

public record ECOExecutionSchedule(List<ComponentExecutionPhase> phases, List<PhaseDependency> dependencies) {
    public ECOExecutionSchedule(List<ComponentExecutionPhase> phases) {
        this(phases, List.of());
    }

    public enum Type {
        DAG,
        CYCLE
    }

    public record ComponentExecutionPhase(int componentId, Type type, Set<IPatternDetails> patternSet,
                                          List<IPatternDetails> cycleWitness) {
    }

    public record PhaseDependency(int producerPhase, int consumerPhase) {
    }
}
