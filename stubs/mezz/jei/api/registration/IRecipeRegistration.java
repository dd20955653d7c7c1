// Stand-in for JEI's IRecipeRegistration: where a plugin adds the recipes of its categories' types.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> type, List<T> recipes);
}
