/*
 * Gives JEI a subtype key for folded building packages based on their building type id, so
 * packages of different types list as separate entries. One shared instance serves every stack.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingType;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.world.item.ItemStack;

/** Distinguishes folded building packages by their building type id. */
final class FoldedBuildingPackageSubtypeInterpreter implements ISubtypeInterpreter<ItemStack> {
    static final FoldedBuildingPackageSubtypeInterpreter INSTANCE = new FoldedBuildingPackageSubtypeInterpreter();

    private FoldedBuildingPackageSubtypeInterpreter() {}

    @Override
    public String getSubtypeData(ItemStack stack, UidContext context) {
        BuildingType type = BuildingPackage.type(stack);
        // A stack with no readable type returns null, which JEI treats as having no subtype data.
        return type == null ? null : type.id;
    }

    @Override
    public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext context) {
        String data = getSubtypeData(stack, context);
        // The legacy call maps a missing type to an empty string rather than null.
        return data == null ? "" : data;
    }
}
