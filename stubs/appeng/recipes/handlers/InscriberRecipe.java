// Stand-in for AE2's InscriberRecipe: the recipe type of AE2's inscriber; the mod only marks instances of it.
package appeng.recipes.handlers;

public abstract class InscriberRecipe implements net.minecraft.world.item.crafting.Recipe<net.minecraft.world.item.crafting.RecipeInput> {
}
