/*
 * craftItem opens the player's execution context and clears the recorded recipe before AE2's craft
 * runs. findRecipe, called inside that context on the server with rules present, replaces a locked
 * recipe with the first allowed recipe that matches the grid, and records the result.
 * getRemainingItems then returns the recorded recipe's remainders instead of AE2's own, so it
 * relies on findRecipe having run first in the same craft. Outside an open context, findRecipe
 * passes AE2's result through unchanged.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.menu.slot.CraftingTermSlot;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Runs manual ME Crafting Terminal crafts in the player's context, replaces a
 * locked recipe with an allowed matching one, and takes remainders from the
 * recipe actually executed.
 */
@Mixin(value = CraftingTermSlot.class, remap = false)
public abstract class RecipeLockAECraftingTermSlotMixin {
    /**
     * Null means nothing was recorded for the current craft, and getRemainingItems then defers to
     * AE2.
     */
    @Unique
    private RecipeHolder<CraftingRecipe> recipeLock$executingRecipe;

    @WrapMethod(method = "craftItem")
    private ItemStack recipeLock$manualCraft(Player player, MEStorage inventory, KeyCounter available,
                                             Operation<ItemStack> original) {
        // Manual crafting is only performed on the server.
        if (player.level().isClientSide()) {
            // The original craft is not called at all on the client.
            return ItemStack.EMPTY;
        }

        // Saved and restored around the craft so a nested craft on the same slot gives back the
        // outer record. It is cleared first so a recipe from an earlier craft is never reused.
        RecipeHolder<CraftingRecipe> previous = recipeLock$executingRecipe;
        recipeLock$executingRecipe = null;
        try (RecipeExecutionContext.Scope scope = RecipeExecutionContext.open(player)) {
            return original.call(player, inventory, available);
        } finally {
            recipeLock$executingRecipe = previous;
        }
    }

    @WrapMethod(method = "findRecipe")
    private RecipeHolder<CraftingRecipe> recipeLock$beforeExtraction(CraftingInput input, Level level,
                                                                     Operation<RecipeHolder<CraftingRecipe>> original) {
        RecipeHolder<CraftingRecipe> recipe = original.call(input, level);
        // No context open means the lookup did not come from craftItem, so AE2's recipe is
        // returned untouched.
        if (level.isClientSide() || !RecipeExecutionContext.active() || !RecipeLocks.hasRules(level)) {
            return recipe;
        }

        if (recipe != null && !RecipeLocks.allowedInContext(level, recipe)) {
            // Scans every crafting recipe in the manager's order and keeps the first one that both
            // matches the grid and is allowed; if there is none, the result is null.
            recipe = level.getRecipeManager()
                    .getAllRecipesFor(RecipeType.CRAFTING)
                    .stream()
                    .filter(candidate -> candidate.value().matches(input, level))
                    .filter(candidate -> RecipeLocks.allowedInContext(level, candidate))
                    .findFirst()
                    .orElse(null);
        }

        // Recorded even when unchanged or null, so remainders always follow this lookup.
        recipeLock$executingRecipe = recipe;
        if (recipe == null) {
            ((CraftingTermSlot) (Object) this).setDisplayedCraftingOutput(ItemStack.EMPTY);
        }
        return recipe;
    }

    @WrapMethod(method = "getRemainingItems")
    private NonNullList<ItemStack> recipeLock$remaindersOfExecutedRecipe(CraftingInput input, Level level,
                                                                         Operation<NonNullList<ItemStack>> original) {
        // The recorded recipe is used only on the server; otherwise AE2's remainders apply.
        if (!level.isClientSide() && recipeLock$executingRecipe != null) {
            return recipeLock$executingRecipe.value().getRemainingItems(input);
        }
        return original.call(input, level);
    }
}
