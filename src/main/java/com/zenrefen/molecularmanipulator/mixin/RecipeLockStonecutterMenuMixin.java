/*
 * Keeps the stonecutter from producing output for a recipe the player is not allowed. The
 * constructor hook records the inventory's player. setupResultSlot then checks the recipe at the
 * selected index, all inside a RecipeExecutionContext scope. When that recipe is locked on the
 * server with rules active, it clears the result container's recipe and the output slot and
 * broadcasts the change instead of running the original.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StonecutterMenu.class)
public abstract class RecipeLockStonecutterMenuMixin {
    @Shadow
    @Final
    private Level level;

    @Shadow
    @Final
    private DataSlot selectedRecipeIndex;

    @Shadow
    private List<RecipeHolder<StonecutterRecipe>> recipes;

    @Shadow
    @Final
    private ResultContainer resultContainer;

    @Shadow
    @Final
    private Slot resultSlot;

    /**
     * Null until the constructor returns, and setupResultSlot treats null as no check and runs the
     * original directly.
     */
    @Unique
    private Player recipeLock$player;

    @Inject(
            method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V",
            at = @At("RETURN")
    )
    private void recipeLock$rememberPlayer(int containerId, Inventory inventory, ContainerLevelAccess access, CallbackInfo ci) {
        this.recipeLock$player = inventory.player;
    }

    @WrapMethod(method = "setupResultSlot")
    private void recipeLock$checkSelectedRecipe(Operation<Void> original) {
        Player player = this.recipeLock$player;
        if (player == null) {
            original.call();
            return;
        }

        try (RecipeExecutionContext.Scope ignored = RecipeExecutionContext.open(player)) {
            // The bounds checks guard the list lookup: with three recipes, an index of 3 or any
            // negative index skips the lock check and runs the original.
            int index = this.selectedRecipeIndex.get();
            if (!this.level.isClientSide
                    && RecipeLocks.hasRules(this.level)
                    && index >= 0
                    && index < this.recipes.size()
                    && !RecipeLocks.allowedForPlayer(player, this.recipes.get(index))) {
                // broadcastChanges sends the emptied result to the client right away, rather than
                // waiting for the menu's next sync.
                this.resultContainer.setRecipeUsed(null);
                this.resultSlot.set(ItemStack.EMPTY);
                ((StonecutterMenu) (Object) this).broadcastChanges();
                return;
            }
            original.call();
        }
    }
}
