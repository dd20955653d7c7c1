/*
 * Makes any slot backed by a ResultContainer refuse pickup when the level has lock rules and the
 * container's stored recipe is not allowed for the player; in every other case the original
 * mayPickup decides.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Slot.class)
public abstract class RecipeLockSlotMixin {
    @Shadow
    @Final
    public Container container;

    @WrapMethod(method = "mayPickup")
    private boolean recipeLock$checkStoredRecipe(Player player, Operation<Boolean> original) {
        // On the client, with no rules, or for a container that is not a ResultContainer, the lock
        // check is skipped entirely.
        if (!player.level().isClientSide
                && RecipeLocks.hasRules(player.level())
                && this.container instanceof ResultContainer result) {
            RecipeHolder<?> recipe = result.getRecipeUsed();
            // A null stored recipe is never refused here.
            if (recipe != null && !RecipeLocks.allowedForPlayer(player, recipe)) {
                return false;
            }
        }
        return original.call(player);
    }
}
