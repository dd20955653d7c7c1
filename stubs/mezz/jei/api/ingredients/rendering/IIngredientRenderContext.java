// Stand-in for JEI's IIngredientRenderContext: where an ingredient is being drawn, handed to its decorators.
package mezz.jei.api.ingredients.rendering;

public interface IIngredientRenderContext {
}
