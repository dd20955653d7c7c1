// Stand-in for NeoECOAE's ECOExecutionContract: whether a planned job may be executed.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution;

public record ECOExecutionContract(boolean executable) {
}
