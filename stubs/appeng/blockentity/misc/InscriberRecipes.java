// Stand-in for AE2's InscriberRecipes: finds the inscriber recipe for a middle item and presses, and makes the name press's renaming recipe.
package appeng.blockentity.misc;

import java.util.List;

import appeng.recipes.handlers.InscriberRecipe;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class InscriberRecipes {
    private InscriberRecipes() {
    }

    public static Iterable<RecipeHolder<InscriberRecipe>> getRecipes(Level level) {
        return level.getRecipeManager().getAllRecipesFor(InscriberRecipe.TYPE);
    }

    /** A loaded recipe that matches; else, with a named press on top or bottom, the renaming of the middle item. */
    @Nullable
    public static InscriberRecipe findRecipe(Level level, ItemStack input, ItemStack top, ItemStack bottom, boolean supportNamePress) {
        CraftingInput presses = CraftingInput.of(3, 1, List.of(top, input, bottom));
        for (RecipeHolder<InscriberRecipe> recipe : getRecipes(level)) {
            if (recipe.value().matches(presses, level)) return recipe.value();
        }
        // Any item with a custom name counts as a name press here; AE2 requires its own name press
        // item.
        if (supportNamePress && !input.isEmpty() && (top.has(DataComponents.CUSTOM_NAME) || bottom.has(DataComponents.CUSTOM_NAME))) {
            return makeNamePressRecipe(input, top, bottom);
        }
        return null;
    }

    /** The middle item, renamed with the top press's name followed by the bottom press's. */
    public static InscriberRecipe makeNamePressRecipe(ItemStack input, ItemStack top, ItemStack bottom) {
        String name = (top.has(DataComponents.CUSTOM_NAME) ? top.get(DataComponents.CUSTOM_NAME).getString() : "")
                + (bottom.has(DataComponents.CUSTOM_NAME) ? bottom.get(DataComponents.CUSTOM_NAME).getString() : "");
        ItemStack output = input.copyWithCount(1);
        output.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return new InscriberRecipe(Ingredient.of(input), output, top.isEmpty() ? Ingredient.EMPTY : Ingredient.of(top),
                bottom.isEmpty() ? Ingredient.EMPTY : Ingredient.of(bottom));
    }
}
