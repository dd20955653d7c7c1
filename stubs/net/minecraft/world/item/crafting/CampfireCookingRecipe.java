// Stand-in for Minecraft's CampfireCookingRecipe: a campfire recipe that cooks one item over its cooking time.
package net.minecraft.world.item.crafting;

public interface CampfireCookingRecipe extends Recipe<SingleRecipeInput> {
    int getCookingTime();

    @Override
    default RecipeType<?> getType() {
        return RecipeType.CAMPFIRE_COOKING;
    }
}
