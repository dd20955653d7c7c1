/*
 * Runs the crafting-table result update inside a RecipeExecutionContext opened for the player. Any
 * code that consults the open context while slotChangedCraftingGrid recomputes the result
 * therefore sees that player.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CraftingMenu.class)
public abstract class RecipeLockCraftingMenuMixin {
    @WrapMethod(method = "slotChangedCraftingGrid")
    private static void recipeLock$calculateForPlayer(AbstractContainerMenu menu, Level level,
                                                     Player player, CraftingContainer input,
                                                     ResultContainer result,
                                                     RecipeHolder<CraftingRecipe> recipe,
                                                     Operation<Void> original) {
        // The context is opened on every call, on client and server alike, and closed when the try
        // block ends, even if the update throws.
        try (var context = RecipeExecutionContext.open(player)) {
            original.call(menu, level, player, input, result, recipe);
        }
    }
}
