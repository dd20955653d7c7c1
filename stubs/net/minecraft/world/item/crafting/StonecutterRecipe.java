// Stand-in for Minecraft's StonecutterRecipe: a stonecutter recipe that cuts one item.
package net.minecraft.world.item.crafting;

public interface StonecutterRecipe extends Recipe<SingleRecipeInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.STONECUTTING;
    }
}
