// Stand-in for JEI's RecipeLayout: one shown recipe of a category; its tooltip is the category's lines for the recipe.
package mezz.jei.library.gui.recipes;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class RecipeLayout<R> {
    private final IRecipeCategory<R> recipeCategory;
    private final R recipe;
    private final IRecipeSlotsView slots = new IRecipeSlotsView() {
    };

    public RecipeLayout(IRecipeCategory<R> recipeCategory, R recipe) {
        this.recipeCategory = recipeCategory;
        this.recipe = recipe;
    }

    public IRecipeCategory<R> getRecipeCategory() {
        return recipeCategory;
    }

    public R getRecipe() {
        return recipe;
    }

    /** The stand-in draws nothing; the lines of the tooltip under the mouse are worked out as JEI would show them. */
    public void drawOverlays(GuiGraphics graphics, int mouseX, int mouseY) {
        getRecipeTooltip(mouseX, mouseY);
    }

    public List<Component> getRecipeTooltip(double mouseX, double mouseY) {
        List<Component> lines = new ArrayList<>();
        recipeCategory.getTooltip(lines::add, recipe, slots, mouseX, mouseY);
        return lines;
    }
}
