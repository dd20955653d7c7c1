/*
 * Defines five research nodes with fixed bit indexes, costs and prerequisites, plus the recipe ids
 * each one unlocks, and derives bitmask helpers from them. Unlock state is an int in which bit i
 * stands for the node at index i, and requiredMask maps each listed recipe id to its node's bit.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Fixed definitions of the star computation research nodes and the recipes they unlock. */
public final class StarComputationRecipes {
    public record Node(int index, String id, long entropy, long informationCost, int prerequisiteMask,
                       List<ResourceLocation> recipeIds) {
        public Node {
            recipeIds = List.copyOf(recipeIds);
        }

        public String translationKey() {
            return "gui.molecularmanipulator.star_computation.node." + id;
        }

        /**
         * Example: index 3 tests bit 8, so a mask of 0b01000 is unlocked and 0b00111 is not.
         */
        public boolean unlocked(int mask) {
            return (mask & (1 << index)) != 0;
        }

        /**
         * All prerequisite bits must be set: node 4 needs bits 4 and 8, so 0b01100 passes and
         * 0b00100 fails, while a zero prerequisite mask always passes.
         */
        public boolean prerequisitesMet(int mask) {
            return (mask & prerequisiteMask) == prerequisiteMask;
        }

    }

    public static final List<Node> NODES = List.of(
            node(0, "foundation", 90, 512, 0),
            node(1, "material", 900, 0, 0, "molecular_manipulator", "transfinite_compute_nexus"),
            node(2, "quantum", 9_000, 8_192, 1 << 1),
            node(3, "terminal", 18_000, 16_384, 1 << 0),
            node(4, "transfinite", 90_000, 65_536, (1 << 2) | (1 << 3))
    );

    /**
     * With five nodes this is 0b11111, that is 31.
     */
    public static final int ALL_UNLOCKS = (1 << NODES.size()) - 1;

    private static final Map<ResourceLocation, Integer> RECIPE_MASKS = recipeMasks();

    private StarComputationRecipes() {
    }

    public static List<ResourceLocation> recipeIds(int index) {
        return index >= 0 && index < NODES.size() ? NODES.get(index).recipeIds() : List.of();
    }

    public static int requiredMask(ResourceLocation recipeId) {
        return RECIPE_MASKS.getOrDefault(recipeId, 0);
    }

    /**
     * Recipes not listed under any node require mask 0 and so are always unlocked.
     */
    public static boolean isUnlocked(ResourceLocation recipeId, int mask) {
        int required = requiredMask(recipeId);
        return (mask & required) == required;
    }

    private static Node node(int index, String id, long entropy, long informationCost, int prerequisites,
                             String... recipes) {
        // Recipe paths are placed in the molecularmanipulator namespace.
        return new Node(index, id, entropy, informationCost, prerequisites,
                Arrays.stream(recipes)
                        .map(path -> ResourceLocation.fromNamespaceAndPath("molecularmanipulator", path))
                        .toList());
    }

    private static Map<ResourceLocation, Integer> recipeMasks() {
        var result = new LinkedHashMap<ResourceLocation, Integer>();
        for (var node : NODES) {
            for (var recipe : node.recipeIds()) {
                // Each recipe id may belong to only one node; a duplicate fails class
                // initialization.
                if (result.putIfAbsent(recipe, 1 << node.index()) != null) {
                    throw new IllegalStateException("Duplicate star computation recipe: " + recipe);
                }
            }
        }
        return Map.copyOf(result);
    }
}
