/*
 * Wraps RecipeManager.getRecipeFor, the overload that takes a last-recipe hint. When the recipe it
 * selects is forbidden inside an active execution context, another recipe of the same type is
 * chosen instead. The replacement is the first recipe that matches the same input and is allowed.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

// Falls back to the first matching allowed recipe when the selected one is locked during an execution.
@Mixin(RecipeManager.class)
public abstract class RecipeLockRecipeManagerMixin {

  @WrapMethod(method = "getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/crafting/RecipeHolder;)Ljava/util/Optional;")
  private <I extends RecipeInput, R extends Recipe<I>> Optional<RecipeHolder<R>> recipeLock$selectAllowed(
      RecipeType<R> type, I input, Level level, RecipeHolder<R> lastRecipe,
      Operation<Optional<RecipeHolder<R>>> original) {
    // The original runs first, so the cached-hint lookup is used whenever its result is allowed.
    var selected = original.call(type, input, level, lastRecipe);
    // Client side, no execution context, no rules, no match or an allowed match: the original
    // selection is returned.
    if (level.isClientSide || !RecipeExecutionContext.active() || !RecipeLocks.hasRules(level)
        || selected.isEmpty() || RecipeLocks.allowedInContext(level, selected.get())) {
      return selected;
    }
    // For example, if recipes A and B both match and A is locked, B is returned. If both are
    // locked the result is empty. The hint is not used in this scan.
    return ((RecipeManager)(Object)this).getAllRecipesFor(type).stream()
        .filter(recipe -> recipe.value().matches(input, level))
        .filter(recipe -> RecipeLocks.allowedInContext(level, recipe)).findFirst();
  }
}
