// Stand-in for Minecraft's CraftingRecipe: a recipe of the crafting table.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }

    /** What stays in the grid after a craft; the stand-in items leave nothing behind. */
    default net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getRemainingItems(CraftingInput input) {
        // All empty here; Minecraft keeps each slot's crafting remainder item.
        return net.minecraft.core.NonNullList.withSize(input.size(), net.minecraft.world.item.ItemStack.EMPTY);
    }
}
