/*
 * Guards the crafting result slot so a player who is not allowed a recipe cannot take or consume
 * its output while the level has recipe lock rules. The remove wrapper checks mayPickup first and
 * records the recipe stored in the result container, and checkTakeAchievements refreshes that
 * record. The onTake wrapper reads the record, or the container when there is none, and skips the
 * original consumption when the recipe is refused on the server. Every wrapped call runs inside a
 * RecipeExecutionContext scope for the player, and onTake clears the record in a finally block so
 * a later take starts without it.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ResultSlot.class)
public abstract class RecipeLockResultSlotMixin {
    @Shadow
    @Final
    private Player player;

    /**
     * Recipe recorded during remove or checkTakeAchievements, which onTake prefers over reading
     * the container again; null when nothing has been recorded.
     */
    @Unique
    private RecipeHolder<?> recipeLock$takingRecipe;

    @Unique
    private RecipeHolder<?> recipeLock$storedRecipe() {
        // Null whenever the slot's container is not a ResultContainer, so every caller must handle
        // a missing recipe.
        return ((ResultSlot) (Object) this).container instanceof ResultContainer result ? result.getRecipeUsed() : null;
    }

    @WrapMethod(method = "remove")
    private ItemStack recipeLock$checkBeforeRemove(int amount, Operation<ItemStack> original) {
        ResultSlot slot = (ResultSlot) (Object) this;
        // A refused pickup clears any earlier record and returns an empty stack without calling
        // the original remove.
        if (!slot.mayPickup(player)) {
            this.recipeLock$takingRecipe = null;
            return ItemStack.EMPTY;
        }

        this.recipeLock$takingRecipe = recipeLock$storedRecipe();
        try (RecipeExecutionContext.Scope ignored = RecipeExecutionContext.open(player)) {
            return original.call(amount);
        }
    }

    @WrapMethod(method = "checkTakeAchievements")
    private void recipeLock$rememberBeforeAward(ItemStack stack, Operation<Void> original) {
        RecipeHolder<?> recipe = recipeLock$storedRecipe();
        if (recipe != null) {
            // Overwrites the record only with a non-null recipe, so a value recorded by remove
            // survives when the container no longer holds one.
            this.recipeLock$takingRecipe = recipe;
        }
        try (RecipeExecutionContext.Scope ignored = RecipeExecutionContext.open(player)) {
            original.call(stack);
        }
    }

    @WrapMethod(method = "onTake")
    private void recipeLock$checkBeforeConsume(Player player, ItemStack stack, Operation<Void> original) {
        // The recorded recipe wins, and the container is the fallback when nothing was recorded.
        RecipeHolder<?> recipe = this.recipeLock$takingRecipe != null ? this.recipeLock$takingRecipe : recipeLock$storedRecipe();
        try {
            try (RecipeExecutionContext.Scope ignored = RecipeExecutionContext.open(player)) {
                // The check applies only on the server with rules present, and a null recipe is
                // never refused.
                if (!player.level().isClientSide
                        && RecipeLocks.hasRules(player.level())
                        && recipe != null
                        && !RecipeLocks.allowedForPlayer(player, recipe)) {
                    // Returning here skips the original onTake, so the ingredients are not
                    // consumed.
                    return;
                }
                original.call(player, stack);
            }
        } finally {
            this.recipeLock$takingRecipe = null;
        }
    }
}
