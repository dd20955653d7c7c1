/*
 * The item stacks a Matter Fabrication recipe is matched against, held as an immutable copy and
 * read by index.
 */
package com.zenrefen.molecularmanipulator.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/** The item stacks a Matter Fabrication recipe is matched against. */
public record MatterFabricationRecipeInput(List<ItemStack> items) implements RecipeInput {
    public MatterFabricationRecipeInput {
        // Copies, so later changes to the caller's list do not affect matching; null elements are
        // rejected.
        items = List.copyOf(items);
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
