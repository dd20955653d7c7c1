// Stand-in for Glodium's RecipeSearchContext: a machine's recipe search: keeps the last recipe while it matches, else searches the recipe type for one.
package com.glodblock.github.glodium.recipe;

import java.util.function.Supplier;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class RecipeSearchContext<I extends RecipeInput, R extends Recipe<I>> {
    private final Supplier<Level> levelGetter;
    private final RecipeType<R> type;
    private final Supplier<I> inputGetter;
    public RecipeHolder<R> currentRecipe;
    public RecipeHolder<R> lastRecipe;
    public boolean stuck;

    public RecipeSearchContext(Supplier<Level> levelGetter, RecipeType<R> type, Supplier<I> inputGetter) {
        this.levelGetter = levelGetter;
        this.type = type;
        this.inputGetter = inputGetter;
    }

    public boolean testRecipe(RecipeHolder<R> recipe) {
        return recipe.value().matches(inputGetter.get(), levelGetter.get());
    }

    public void findRecipe() {
        if (lastRecipe != null && testRecipe(lastRecipe)) currentRecipe = lastRecipe;
        else searchRecipe();
    }

    public void searchRecipe() {
        currentRecipe = null;
        for (RecipeHolder<R> recipe : levelGetter.get().getRecipeManager().getAllRecipesFor(type)) {
            if (testRecipe(recipe)) {
                currentRecipe = recipe;
                lastRecipe = recipe;
                break;
            }
        }
        stuck = currentRecipe == null;
    }
}
