/*
 * Puts two gate researches in front of machine research. The single-argument apply raises each
 * gate's required completion level and lifts the stage. The list-aware apply then revisits gates
 * left at level 0, using the depths the gate research offers. met tells whether recorded
 * completions satisfy both gates. All level edits happen on a copied map.
 */
package com.zenrefen.molecularmanipulator.research;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Defines the research that must be completed before machine research becomes available. */
public final class MachineResearchGate {
    public static final ResourceLocation SEQUENCE =
            ResourceLocation.fromNamespaceAndPath("molecularmanipulator", "research/sequence_array");
    public static final ResourceLocation COMPUTATION =
            ResourceLocation.fromNamespaceAndPath("molecularmanipulator", "research/omni_computation");
    public static final int REQUIRED_COMPLETIONS = 3;

    private MachineResearchGate() {
    }

    /** True for research under the reserved machine path. */
    public static boolean isMachineResearch(ResourceLocation id) {
        return id.getNamespace().equals("molecularmanipulator")
                && id.getPath().startsWith("research/machine/");
    }

    public static MatterResearchRecipe apply(MatterResearchRecipe research) {
        var levels = new LinkedHashMap<>(research.prerequisiteLevels());
        for (var id : List.of(SEQUENCE, COMPUTATION)) {
            // A missing gate gets 3, an explicit 0 stays 0, and any other level rises to at least
            // 3, so level 1 becomes 3 and level 5 stays 5.
            levels.compute(id, (ignored, level) -> level == null ? REQUIRED_COMPLETIONS
                    : level == 0 ? 0 : Math.max(level, REQUIRED_COMPLETIONS));
        }
        // Every field except the stage and the levels is carried over, and the stage is lifted to
        // at least 4.
        return new MatterResearchRecipe(research.title(), research.prerequisites(), research.ingredients(),
                research.duration(), research.aePerTick(), research.unlocks(), research.requiredMods(),
                research.sortOrder(), Math.max(4, research.stage()), research.depths(), levels);
    }

    public static MatterResearchRecipe apply(MatterResearchRecipe research,
            List<RecipeHolder<MatterResearchRecipe>> available) {
        var guarded = apply(research);
        var levels = new LinkedHashMap<>(guarded.prerequisiteLevels());
        for (var id : List.of(SEQUENCE, COMPUTATION)) {
            // The first apply put both gate ids in the map, so this unboxed get never meets null;
            // only a 0 that was kept is examined further.
            if (levels.get(id) != 0) continue;
            // A level of 0 is only kept when the gate research offers enough depths
            var depths = available.stream()
                    .filter(holder -> holder.id().equals(id))
                    .mapToInt(holder -> holder.value().depths().size())
                    .findFirst()
                    .orElse(0);
            // A gate missing from the list counts as 0 depths, so its 0 level is replaced by 3.
            if (depths < REQUIRED_COMPLETIONS) levels.put(id, REQUIRED_COMPLETIONS);
        }
        return guarded.withPrerequisiteLevels(levels);
    }

    public static boolean met(List<RecipeHolder<MatterResearchRecipe>> available,
            ToIntFunction<ResourceLocation> completions) {
        // Both gates must appear in the list and be completed at least 3 times each; an empty list
        // fails.
        return List.of(SEQUENCE, COMPUTATION).stream().allMatch(id ->
                available.stream().anyMatch(holder -> holder.id().equals(id))
                        && completions.applyAsInt(id) >= REQUIRED_COMPLETIONS);
    }
}
