// Stand-in for JEI's IRecipeCategory: how one kind of recipe is shown: title, icon, size, slots, extras and tooltip.
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.network.chat.Component;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();

    Component getTitle();

    IDrawable getIcon();

    int getWidth();

    int getHeight();

    void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses);

    /** Whether JEI draws its border around the recipe. */
    default boolean needsRecipeBorder() {
        return true;
    }

    /** Draws over the recipe's background, below its slots and widgets. */
    default void draw(T recipe, IRecipeSlotsView slots, net.minecraft.client.gui.GuiGraphics graphics, double mouseX, double mouseY) {
    }

    default void createRecipeExtras(IRecipeExtrasBuilder builder, T recipe, IFocusGroup focuses) {
    }

    default void getTooltip(ITooltipBuilder tooltip, T recipe, IRecipeSlotsView slots, double mouseX, double mouseY) {
    }

    /** The recipe's id, for a category whose recipes have one; none by default. */
    default net.minecraft.resources.ResourceLocation getRegistryName(T recipe) {
        // Always null in this stub, even for a RecipeHolder, whereas JEI's default returns that
        // holder's id.
        return null;
    }
}
