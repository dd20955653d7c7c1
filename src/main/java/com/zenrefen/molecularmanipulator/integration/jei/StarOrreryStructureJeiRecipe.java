/*
 * Wraps one building type that must be both a star orrery and orderable. recipes() lists every
 * such type ordered by orrery level, and materials and output are rebuilt on each call from the
 * type's material map and a fresh package.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingType;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** One orderable star orrery structure entry. */
public record StarOrreryStructureJeiRecipe(BuildingType type) {
    public StarOrreryStructureJeiRecipe {
        // A null type fails with NullPointerException before the orrery check; a non-orrery or
        // non-orderable type fails with IllegalArgumentException.
        if (!Objects.requireNonNull(type, "type").isStarOrrery()
                || !BuildingType.orderable().contains(type)) {
            throw new IllegalArgumentException("A star orrery building type is required");
        }
    }

    public static List<StarOrreryStructureJeiRecipe> recipes() {
        return BuildingType.orderable().stream()
                .filter(BuildingType::isStarOrrery)
                .sorted(Comparator.comparingInt(BuildingType::orreryLevel))
                .map(StarOrreryStructureJeiRecipe::new)
                .toList();
    }

    public List<ItemStack> materials() {
        return type.materials().entrySet().stream()
                .map(entry -> entry.getKey().toStack(Math.toIntExact(entry.getValue())))
                .toList();
    }

    public ItemStack output() {
        return BuildingPackage.fresh(type);
    }
}
