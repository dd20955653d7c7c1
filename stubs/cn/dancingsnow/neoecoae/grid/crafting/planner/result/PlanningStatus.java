// Stand-in for NeoECOAE's PlanningStatus: how a crafting calculation ended.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result;

public enum PlanningStatus {
    SUCCESS,
    MISSING_INGREDIENTS,
    NO_PATTERN,
    ERROR
}
