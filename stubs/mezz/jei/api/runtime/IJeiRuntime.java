// Stand-in for JEI's IJeiRuntime: JEI once it runs, with its ingredients.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
