/*
 * Assembles the catalog of purchasable research nodes: one built-in fallback node plus every
 * StarResearchNodeRecipe in a level's recipe manager, with a data entry replacing the fallback
 * when it shares its ID. build checks each node's own fields, its prerequisites and cycles in a
 * topological pass, and records one error message per broken node. The synchronized catalog method
 * caches the result per recipe manager and rebuilds it when the reload generation or the manager's
 * recipe collection changes.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import com.zenrefen.molecularmanipulator.crafting.PatternRecipeReloads;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class StarResearchNodes {
    private static final Map<ResourceLocation, StarResearchNodeRecipe> FALLBACKS = fallbacks();
    /**
     * Weak keys let a discarded recipe manager and its catalog be collected; the map is only
     * touched inside the synchronized catalog method.
     */
    private static final Map<RecipeManager, Cached> CACHE = new WeakHashMap<>();

    private StarResearchNodes() {}

    public static Map<ResourceLocation, StarResearchNodeRecipe> nodes(Level level) {
        return catalog(level).nodes();
    }

    public static Catalog catalog(Level level) {
        return catalog(level.getRecipeManager(), PatternRecipeReloads.generation());
    }

    /**
     * Null means the node exists and has no error, so it can be offered for purchase.
     */
    @Nullable
    public static String validationError(Level level, ResourceLocation id) {
        return catalog(level).error(id);
    }

    public record Catalog(Map<ResourceLocation, StarResearchNodeRecipe> nodes, Map<ResourceLocation, String> errors) {
        public Catalog {
            nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
            errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
        }

        @Nullable
        public String error(ResourceLocation id) {
            if (!nodes.containsKey(id)) return "Unknown research node: " + id;
            return errors.get(id);
        }

        public boolean canUnlock(ResourceLocation id, int actualLevel, Set<ResourceLocation> permanentUnlocks) {
            // Because error(id) is null here, the node is present and the get below cannot return
            // null. For example, requiredLevel 3 with actualLevel 2 fails, and so does a node
            // whose prerequisite is not yet among permanentUnlocks.
            if (error(id) != null || permanentUnlocks.contains(id)) return false;
            StarResearchNodeRecipe recipe = nodes.get(id);
            return actualLevel >= recipe.requiredLevel() && permanentUnlocks.containsAll(recipe.prerequisites());
        }
    }

    private record Cached(long generation, Collection<RecipeHolder<?>> source, Catalog catalog) {
    }

    static synchronized Catalog catalog(RecipeManager manager, long generation) {
        Collection<RecipeHolder<?>> source = manager.getRecipes();
        Cached cached = CACHE.get(manager);
        // The recipe collection is compared by reference, so a new collection object forces a
        // rebuild even when the generation number is unchanged.
        if (cached != null && cached.generation() == generation && cached.source() == source) return cached.catalog();
        LinkedHashMap<ResourceLocation, StarResearchNodeRecipe> overrides = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : source) {
            if (holder.value() instanceof StarResearchNodeRecipe recipe) overrides.put(holder.id(), recipe);
        }
        Catalog catalog = build(overrides);
        Map<ResourceLocation, String> errors = catalog.errors();
        if (!errors.isEmpty()) {
            RateLimitedLog.warn("{} star research nodes cannot be purchased. Examples: {}", errors.size(),
                    errors.entrySet().stream().limit(3).toList());
        }
        CACHE.put(manager, new Cached(generation, source, catalog));
        return catalog;
    }

    static Catalog build(Map<ResourceLocation, StarResearchNodeRecipe> overrides) {
        // Putting an override under the fallback's ID replaces its value but keeps its first
        // position in the LinkedHashMap.
        LinkedHashMap<ResourceLocation, StarResearchNodeRecipe> nodes = new LinkedHashMap<>(FALLBACKS);
        // Insert overrides sorted by ID so the node order is deterministic.
        overrides.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> nodes.put(entry.getKey(), entry.getValue()));
        LinkedHashMap<ResourceLocation, String> errors = new LinkedHashMap<>();
        // This is a Kahn-style topological pass. remaining counts each node's known prerequisites
        // not yet processed, dependents maps a prerequisite to the nodes that list it, and ready
        // queues nodes whose count is zero.
        HashMap<ResourceLocation, Integer> remaining = new HashMap<>();
        HashMap<ResourceLocation, List<ResourceLocation>> dependents = new HashMap<>();
        ArrayDeque<ResourceLocation> ready = new ArrayDeque<>();
        nodes.forEach((id, recipe) -> {
            String error = recipe.error();
            if (error != null) errors.put(id, error);
            int count = 0;
            // The set counts each distinct prerequisite once. A node naming itself gets a count of
            // 1 that never drops, so it ends up reported as cyclic.
            for (ResourceLocation prerequisite : new LinkedHashSet<>(recipe.prerequisites())) {
                if (!nodes.containsKey(prerequisite)) {
                    // Missing prerequisites are not counted, so they are never reported as a cycle.
                    errors.putIfAbsent(id, "Missing prerequisite: " + prerequisite);
                    continue;
                }
                count++;
                dependents.computeIfAbsent(prerequisite, ignored -> new ArrayList<>()).add(id);
            }
            remaining.put(id, count);
            if (count == 0) ready.addLast(id);
        });
        while (!ready.isEmpty()) {
            ResourceLocation id = ready.removeFirst();
            for (ResourceLocation dependent : dependents.getOrDefault(id, List.of())) {
                // A node is dequeued only after all its prerequisites were, so its error status is
                // final and spreads down chains. If A has a missing prerequisite, B needs A and C
                // needs B, then B and C both get Invalid prerequisite messages.
                if (errors.containsKey(id)) errors.putIfAbsent(dependent, "Invalid prerequisite: " + id);
                int count = remaining.compute(dependent, (ignored, previous) -> previous - 1);
                if (count == 0) ready.addLast(dependent);
            }
        }
        remaining.forEach((id, count) -> {
            // A positive count means the node never became ready. If A and B require each other,
            // both stay at 1, and so does a node C that requires A.
            if (count > 0) errors.putIfAbsent(id, "Cyclic prerequisites (or depends on a cycle)");
        });
        return new Catalog(nodes, errors);
    }

    private static Map<ResourceLocation, StarResearchNodeRecipe> fallbacks() {
        // Builds the single fallback from the second built-in node, using its translation key as
        // the title, required level 3 and no prerequisites.
        StarComputationRecipes.Node material = StarComputationRecipes.NODES.get(1);
        return Map.of(StarComputationResearchData.LEGACY_NODE_IDS.get(1), new StarResearchNodeRecipe(
                material.translationKey(), 3, material.informationCost(), List.of()));
    }
}
