// Stand-in for NeoECOAE's ECOPlannerOptions: the switches a crafting plan is made with.
package cn.dancingsnow.neoecoae.api.me.planning;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record ECOPlannerOptions(boolean cyclePlanningEnabled, boolean ignorePatternSubstitutions,
                                Set<ResourceLocation> fuzzyPlanningItemIds, boolean planningLogEnabled) {
}
