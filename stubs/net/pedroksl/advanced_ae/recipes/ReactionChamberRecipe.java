// Stand-in for Advanced AE's ReactionChamberRecipe: the reaction chamber's recipe type; the mod only checks instances of it.
package net.pedroksl.advanced_ae.recipes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public abstract class ReactionChamberRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<ReactionChamberRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("advanced_ae", "reaction"));
}
