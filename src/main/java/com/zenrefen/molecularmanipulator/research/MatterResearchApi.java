/*
 * Gathers every MatterResearchRecipe from a level's recipe manager on each call, with no caching.
 * Machine research entries are rewritten through MachineResearchGate, which is handed the full set
 * of loaded research.
 */
package com.zenrefen.molecularmanipulator.research;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/** The research definitions loaded in a level's recipe manager. */
public final class MatterResearchApi {
    private MatterResearchApi() {
    }

    /** Machine research comes back with the gate research added as prerequisites (MachineResearchGate). */
    public static List<RecipeHolder<MatterResearchRecipe>> definitions(Level level) {
        var available = new ArrayList<RecipeHolder<MatterResearchRecipe>>();
        // The holder is rebuilt around the narrowed recipe so the list keeps its
        // MatterResearchRecipe type.
        for (var holder : level.getRecipeManager().getRecipes()) {
            if (holder.value() instanceof MatterResearchRecipe research) available.add(new RecipeHolder<>(holder.id(), research));
        }
        // apply receives the unmodified list, so gate prerequisites come from the raw definitions;
        // the returned list is unmodifiable.
        return available.stream().map(holder -> MachineResearchGate.isMachineResearch(holder.id())
                ? new RecipeHolder<>(holder.id(), MachineResearchGate.apply(holder.value(), available))
                : holder).toList();
    }
}
