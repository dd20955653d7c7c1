// Stand-in for JEI's IIngredientManager: the ingredient types registered with JEI.
package mezz.jei.api.runtime;

import java.util.Collection;

import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientManager {
    Collection<IIngredientType<?>> getRegisteredIngredientTypes();
}
