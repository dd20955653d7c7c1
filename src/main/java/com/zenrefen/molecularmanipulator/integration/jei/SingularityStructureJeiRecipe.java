/*
 * Builds the one display entry for the event horizon singularity structure, pairing its material
 * stacks with a fresh building package of that type.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingType;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Display-only entry for the event horizon singularity structure package and its materials. */
public record SingularityStructureJeiRecipe(List<ItemStack> materials, ItemStack output) {
    public static SingularityStructureJeiRecipe recipe() {
        var type = BuildingType.EVENT_HORIZON_SINGULARITY;
        // Each material map entry becomes a stack sized by its count, and Math.toIntExact throws
        // rather than truncating a count beyond int range.
        return new SingularityStructureJeiRecipe(type.materials().entrySet().stream()
                .map(entry -> entry.getKey().toStack(Math.toIntExact(entry.getValue()))).toList(), BuildingPackage.fresh(type));
    }
}
