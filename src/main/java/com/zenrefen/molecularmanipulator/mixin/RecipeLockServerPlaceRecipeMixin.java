/*
 * Refuses recipe-book autofill on the server when the level has lock rules and the player is not
 * allowed the clicked recipe, returning before anything is placed; any other request runs the
 * original placement inside a RecipeExecutionContext scope for the player.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlaceRecipe.class)
public abstract class RecipeLockServerPlaceRecipeMixin {
    @WrapMethod(method = "recipeClicked")
    private void recipeLock$checkAutofill(
            ServerPlayer player,
            RecipeHolder<?> recipe,
            boolean placeAll,
            Operation<Void> original) {
        // A null recipe skips the lock check and goes straight to the original call.
        if (recipe != null
                && RecipeLocks.hasRules(player.level())
                && !RecipeLocks.allowedForPlayer(player, recipe)) {
            return;
        }
        try (RecipeExecutionContext.Scope ignored = RecipeExecutionContext.open(player)) {
            original.call(player, recipe, placeAll);
        }
    }
}
