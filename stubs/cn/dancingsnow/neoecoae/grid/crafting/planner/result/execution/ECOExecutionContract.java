// Stand-in for NeoECOAE's ECOExecutionContract: whether a planned job may be executed, its execution plan and planning id.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record ECOExecutionContract(boolean executable, @Nullable ECOExecutionPlan executionPlan,
                                   Set<ResourceLocation> fuzzyPlanningItemIds, @Nullable UUID planningId) {
    public ECOExecutionContract(boolean executable) {
        this(executable, null, Set.of(), null);
    }
}
