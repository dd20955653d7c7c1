// Stand-in for JEI's ITypedIngredient: an ingredient with its JEI type.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
}
