// Stand-in for NeoECOAE's ExecutionMode: whether a plan runs as AE2's native job or on ECO's scheduler, or not at all.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution;

public enum ExecutionMode {
    NATIVE,
    SCHEDULED,
    BLOCKED
}
