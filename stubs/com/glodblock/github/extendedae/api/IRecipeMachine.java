// Stand-in for ExtendedAE's IRecipeMachine: a machine run by a RecipeExecutor: its recipe search, working state and progress.
package com.glodblock.github.extendedae.api;

import com.glodblock.github.glodium.recipe.RecipeSearchContext;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

public interface IRecipeMachine<I extends RecipeInput, R extends Recipe<I>> {
    RecipeSearchContext<I, R> getContext();

    void setWorking(boolean working);

    void setProgress(int progress);
}
