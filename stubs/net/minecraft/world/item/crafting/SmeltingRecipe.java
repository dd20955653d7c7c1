// Stand-in for Minecraft's SmeltingRecipe: a furnace recipe that smelts one item over its cooking time.
package net.minecraft.world.item.crafting;

public interface SmeltingRecipe extends Recipe<SingleRecipeInput> {
    int getCookingTime();

    @Override
    default RecipeType<?> getType() {
        return RecipeType.SMELTING;
    }
}
