/*
 * Narrows the recipes an Advanced AE reaction chamber search walks through to those the recipe
 * locks allow in the current execution context. The getRecipes call inside findRecipe is wrapped.
 * Filtering happens only on the server, only while a RecipeExecutionContext is open (as in the
 * reaction chamber's wrapped ticking methods), and only when the level has rules.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.stream.StreamSupport;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.pedroksl.advanced_ae.recipes.ReactionChamberRecipes", remap = false)
public abstract class RecipeLockAdvancedReactionRecipesMixin {

    @WrapOperation(
        method = "findRecipe",
        at = @At(value = "INVOKE",
            target = "Lnet/pedroksl/advanced_ae/recipes/ReactionChamberRecipes;getRecipes(Lnet/minecraft/world/level/Level;)Ljava/lang/Iterable;"))
    private static Iterable<RecipeHolder<?>> recipeLock$executionCandidates(Level level,
                                                                           Operation<Iterable<RecipeHolder<?>>> original) {
        final Iterable<RecipeHolder<?>> recipes = original.call(level);
        if (level.isClientSide || !RecipeExecutionContext.active() || !RecipeLocks.hasRules(level)) return recipes;
        // Each recipe is tested with allowedInContext, and the survivors are collected into a new
        // list, leaving the original iterable untouched.
        return StreamSupport.stream(recipes.spliterator(), false)
            .filter(recipe -> RecipeLocks.allowedInContext(level, recipe))
            .toList();
    }
}
