// Stand-in for NeoECOAE's ECOExecutionRequirement: what a plan needs before it can run.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution;

public enum ECOExecutionRequirement {
    NONE,
    BLOCKED
}
