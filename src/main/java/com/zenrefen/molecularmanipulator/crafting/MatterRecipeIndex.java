/*
 * Sorts one recipe manager's recipes into Matter Fabrication recipes and research definitions,
 * each keyed by id. get returns the index cached for the level's recipe manager and rebuilds it
 * when the reload generation from PatternRecipeReloads moves or the manager returns a different
 * recipe collection. The lookups then answer from these maps. branchCountForResearch joins the two
 * maps: it finds the research, walks its unlock ids into the fabrication map and compares first
 * outputs through firstOutput.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.zenrefen.molecularmanipulator.research.MatterResearchRecipe;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Matter Fabrication recipes and the research definitions of one recipe manager, by id. Rebuilt
 * when the reload generation changes or the manager hands out a new recipe collection.
 */
public final class MatterRecipeIndex {
    /** Weak keys let a replaced recipe manager and its index be collected. */
    private static final Map<RecipeManager, MatterRecipeIndex> CACHE = new WeakHashMap<>();

    /**
     * The reload generation and the exact collection this index was built from; get compares both
     * to decide whether the cache is stale.
     */
    private final long generation;
    private final Collection<RecipeHolder<?>> source;
    /**
     * LinkedHashMap keeps the order the manager returned; a repeated id keeps the later recipe.
     */
    private final Map<ResourceLocation, RecipeHolder<MatterFabricationRecipe>> fabrication = new LinkedHashMap<>();
    private final Map<ResourceLocation, MatterResearchRecipe> research = new LinkedHashMap<>();

    private MatterRecipeIndex(long generation, Collection<RecipeHolder<?>> source) {
        this.generation = generation;
        this.source = source;
        for (RecipeHolder<?> holder : source) {
            if (holder.value() instanceof MatterFabricationRecipe recipe) {
                // Re-wraps the holder so its value has the fabrication type without an unchecked
                // cast.
                fabrication.put(holder.id(), new RecipeHolder<>(holder.id(), recipe));
            } else if (holder.value() instanceof MatterResearchRecipe definition) {
                research.put(holder.id(), definition);
            }
        }
    }

    /**
     * synchronized because the shared WeakHashMap is not thread-safe and may be reached from
     * several threads.
     */
    public static synchronized MatterRecipeIndex get(Level level) {
        RecipeManager manager = level.getRecipeManager();
        long generation = PatternRecipeReloads.generation();
        Collection<RecipeHolder<?>> source = manager.getRecipes();
        MatterRecipeIndex cached = CACHE.get(manager);
        // source is compared by identity, so any new collection returned by getRecipes forces a
        // rebuild even when its contents are equal.
        if (cached == null || cached.generation != generation || cached.source != source) {
            cached = new MatterRecipeIndex(generation, source);
            CACHE.put(manager, cached);
        }
        return cached;
    }

    public Collection<RecipeHolder<MatterFabricationRecipe>> fabrication() {
        // A read-only view in manager order; it reflects this index only, and a rebuilt index
        // gives a new view.
        return Collections.unmodifiableCollection(fabrication.values());
    }

    @Nullable
    public RecipeHolder<MatterFabricationRecipe> fabrication(ResourceLocation id) {
        return fabrication.get(id);
    }

    public List<ResourceLocation> unlocksForResearch(RecipeHolder<MatterResearchRecipe> research) {
        // Reads straight from the given holder; this index's research map is not used.
        return research.value().unlocks();
    }

    /**
     * How many Matter Fabrication recipes that the research unlocks make the same first output as
     * this one: the recipe's branches within that research. 0 when the research is unknown.
     */
    public int branchCountForResearch(ResourceLocation researchId, MatterFabricationRecipe recipe) {
        // Example: a research unlocks A, B and C; A and B first make the same item as recipe, C
        // makes a fluid, so the count is 2.
        MatterResearchRecipe definition = research.get(researchId);
        if (definition == null) return 0;
        AEKey output = firstOutput(recipe);
        int count = 0;
        for (ResourceLocation id : definition.unlocks()) {
            RecipeHolder<MatterFabricationRecipe> unlocked = fabrication.get(id);
            // Unlock ids with no fabrication recipe are skipped. A recipe with no outputs has a
            // null key and counts only unlocked recipes that also have no outputs.
            if (unlocked != null && Objects.equals(firstOutput(unlocked.value()), output)) count++;
        }
        return count;
    }

    /** The first item result, else the fluid result, else the first AE output; null for none. */
    @Nullable
    private static AEKey firstOutput(MatterFabricationRecipe recipe) {
        // Only the first entry of each kind is used; later outputs never affect branch counts.
        if (!recipe.results().isEmpty()) return AEItemKey.of(recipe.results().getFirst());
        if (!recipe.fluidResult().isEmpty()) return AEFluidKey.of(recipe.fluidResult());
        return recipe.aeOutputs().isEmpty() ? null : recipe.aeOutputs().getFirst().what();
    }
}
