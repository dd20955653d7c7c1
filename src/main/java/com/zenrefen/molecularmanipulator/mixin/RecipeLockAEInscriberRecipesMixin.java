/*
 * The name press recipe that AE2 builds on demand is passed through RecipeLocks.identifyNamePress,
 * so lock rules can match it like a registered recipe. During findRecipe, the list AE2 would
 * search is swapped for a filtered copy, but only on the server, inside an execution context and
 * while rules exist. The Inscriber block entity hooks open that context around getTask and
 * tickingRequest, so the filtering applies to machine execution but not to other queries such as
 * previews.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.blockentity.misc.InscriberRecipes;
import appeng.recipes.handlers.InscriberRecipe;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.stream.StreamSupport;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Gives the dynamic name press recipe an identity for recipe locks and filters
 * Inscriber recipe candidates during machine execution.
 */
@Mixin(value = InscriberRecipes.class, remap = false)
public abstract class RecipeLockAEInscriberRecipesMixin {
    @WrapMethod(method = "makeNamePressRecipe")
    private static InscriberRecipe recipeLock$identifyDynamicNamePress(ItemStack input, ItemStack top,
                                                                       ItemStack bottom,
                                                                       Operation<InscriberRecipe> original) {
        // There is no side or context check, so every name press recipe built on either side gets
        // this identity.
        return RecipeLocks.identifyNamePress(original.call(input, top, bottom));
    }

    /**
     * Inside an execution context, removes recipes that are not allowed; queries
     * outside such a context get AE2's unfiltered list.
     */
    @WrapOperation(method = "findRecipe", at = @At(value = "INVOKE",
            target = "Lappeng/blockentity/misc/InscriberRecipes;getRecipes(Lnet/minecraft/world/level/Level;)Ljava/lang/Iterable;"))
    private static Iterable<RecipeHolder<InscriberRecipe>> recipeLock$executionCandidates(
            Level level, Operation<Iterable<RecipeHolder<InscriberRecipe>>> original) {
        // AE2's list is always fetched first; the unfiltered case returns that same object.
        Iterable<RecipeHolder<InscriberRecipe>> recipes = original.call(level);
        if (level.isClientSide()
                || !RecipeExecutionContext.active()
                || !RecipeLocks.hasRules(level)) {
            return recipes;
        }

        // The copy keeps AE2's order, so findRecipe still takes its first match among allowed
        // recipes; a disallowed recipe is simply absent, which lets a later allowed match win or
        // leaves no match. The list returned by toList cannot be modified.
        return StreamSupport.stream(recipes.spliterator(), false)
                .filter(recipe -> RecipeLocks.allowedInContext(level, recipe))
                .toList();
    }
}
