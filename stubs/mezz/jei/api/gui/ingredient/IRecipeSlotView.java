// Stand-in for JEI's IRecipeSlotView: one shown recipe slot.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
    mezz.jei.api.recipe.RecipeIngredientRole getRole();
}
