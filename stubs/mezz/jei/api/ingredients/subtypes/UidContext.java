// Stand-in for JEI's UidContext: what an ingredient's unique id is used for.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
