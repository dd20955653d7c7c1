// Stand-in for Minecraft's ServerPlaceRecipe: the recipe book's autofill of a clicked recipe into the player's open menu.
package net.minecraft.recipebook;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerPlaceRecipe {
    /** The stand-in player has no recipe book, so there is nothing to place from. */
    public void recipeClicked(ServerPlayer player, RecipeHolder<?> recipe, boolean placeAll) {
    }
}
