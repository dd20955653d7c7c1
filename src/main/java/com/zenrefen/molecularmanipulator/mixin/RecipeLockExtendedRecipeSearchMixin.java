/*
 * Wraps each testRecipe call inside glodium's RecipeSearchContext.findRecipe and searchRecipe.
 * During an active recipe execution on the server, a candidate forbidden in that context is
 * reported as not matching. The search then moves on to the next candidate instead of ending on a
 * locked one.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.glodblock.github.glodium.recipe.RecipeSearchContext;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Supplier;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Rejects locked recipe candidates in EAE recipe searches during a recipe execution.
@Mixin(targets = "com.glodblock.github.glodium.recipe.RecipeSearchContext", remap = false)
public abstract class RecipeLockExtendedRecipeSearchMixin {

  /**
   * The search's own level source, used because the wrapper receives no level argument.
   */
  @Shadow @Final private Supplier<Level> levelGetter;

  @WrapOperation(method = {"findRecipe", "searchRecipe"}, at = @At(
      value = "INVOKE",
      target = "Lcom/glodblock/github/glodium/recipe/RecipeSearchContext;testRecipe(Lnet/minecraft/world/item/crafting/RecipeHolder;)Z"))
  private boolean recipeLock$executionCandidate(RecipeSearchContext<?, ?> context,
                                                RecipeHolder<?> recipe,
                                                Operation<Boolean> original) {
    var level = levelGetter.get();
    // Outside an execution context, searches such as those from menus or other callers are left
    // untouched.
    if (level != null && !level.isClientSide && RecipeExecutionContext.active()
        && RecipeLocks.hasRules(level)
        && !RecipeLocks.allowedInContext(level, recipe)) {
      // Returns false without calling the original, so the candidate's inputs are never tested.
      return false;
    }
    // Allowed candidates and every case without rules fall through to the normal input test.
    return original.call(context, recipe);
  }
}
