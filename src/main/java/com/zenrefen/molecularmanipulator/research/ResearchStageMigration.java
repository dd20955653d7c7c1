package com.zenrefen.molecularmanipulator.research;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

final class ResearchStageMigration {
    /**
     * Saves stamped with a version at or above this skip migration entirely.
     */
    static final int VERSION = 1;

    private ResearchStageMigration() {
    }

    /**
     * Mutates the given map in place, adding target tasks beside the legacy entries, which stay in
     * the map.
     */
    static void migrate(Map<ResourceLocation, Integer> completed, int version) {
        if (version >= VERSION) return;
        // Older saves count legacy stages; carry those counts over to the tasks that replaced them
        for (var stage : Map.copyOf(completed).entrySet()) {
            // Iterates a snapshot because copy merges new keys into the same map, which would
            // otherwise disturb the live iteration.
            completedLegacyTask(completed, stage.getKey(), stage.getValue());
        }
    }

    static void completedLegacyTask(Map<ResourceLocation, Integer> completed, ResourceLocation stage, int count) {
        if (stage.equals(id("ae_foundation"))) {
            copy(completed, count, "star_marrow_materials");
            copy(completed, count, "eae_materials");
            copy(completed, count, "quantum_materials");
        } else if (stage.equals(id("omni_computation"))) {
            copy(completed, count, "transfinite_fabrication");
        } else if (stage.equals(id("event_horizon"))) {
            copy(completed, count, "stellar_fabrication");
        }
    }

    private static void copy(Map<ResourceLocation, Integer> completed, int source, String target) {
        // Zero or negative counts add no entry. Since merge keeps the larger value, running the
        // migration twice changes nothing.
        if (source <= 0) return;
        // Caps the copied count at 9 and keeps the larger value if the target is already present
        completed.merge(id(target), Math.min(9, source), Math::max);
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("molecularmanipulator", "research/" + name);
    }
}
