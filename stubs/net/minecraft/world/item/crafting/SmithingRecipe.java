// Stand-in for Minecraft's SmithingRecipe: a smithing table recipe over its template, base and addition.
package net.minecraft.world.item.crafting;

public interface SmithingRecipe extends Recipe<RecipeInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.SMITHING;
    }
}
