/*
 * Keeps a map from research id to completion count. The map is written to and read from a
 * machine's NBT together with a format version that drives ResearchStageMigration.
 */
package com.zenrefen.molecularmanipulator.research;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** How many times a machine has completed each research, saved with the machine. */
public final class MatterResearchProgress {
    private final Map<ResourceLocation, Integer> completed = new HashMap<>();

    public int completionCount(ResourceLocation research) {
        // Research that was never completed counts as 0.
        return completed.getOrDefault(research, 0);
    }

    public void save(CompoundTag tag) {
        CompoundTag counts = new CompoundTag();
        completed.forEach((research, count) -> counts.putInt(research.toString(), count));
        tag.put("research_completed", counts);
        tag.putInt("research_version", ResearchStageMigration.VERSION);
    }

    /** Saves from before the current version get their legacy stages carried over. */
    public void load(CompoundTag tag) {
        // Clearing first makes a load replace the counts instead of merging into them.
        completed.clear();
        CompoundTag counts = tag.getCompound("research_completed");
        for (String key : counts.getAllKeys()) {
            // Keys that do not parse as a resource location are skipped.
            ResourceLocation research = ResourceLocation.tryParse(key);
            if (research != null) completed.put(research, counts.getInt(key));
        }
        // A tag saved without a version reads as 0 here, so such saves always go through migration
        // from 0.
        ResearchStageMigration.migrate(completed, tag.getInt("research_version"));
    }
}
