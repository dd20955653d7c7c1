/*
 * Wraps three static furnace methods. serverTick and getTotalCookTime run inside an execution
 * context opened for the furnace itself. Recipe lookups made during them therefore pass through
 * the recipe manager's locked-recipe fallback. canBurn reports false for a forbidden recipe, so
 * the furnace treats it as unable to run.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

// Runs furnace logic inside a recipe execution context and blocks locked recipes.
@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class RecipeLockFurnaceMixin {

  /**
   * Covers the whole server tick, including its recipe lookup and the canBurn calls.
   */
  @WrapMethod(method = "serverTick")
  private static void recipeLock$tickAsFurnace(Level level, BlockPos pos, BlockState state,
                                               AbstractFurnaceBlockEntity furnace,
                                               Operation<Void> original) {
    try (var ignored = RecipeExecutionContext.open(furnace)) {
      original.call(level, pos, state, furnace);
    }
  }

  /**
   * getTotalCookTime does its own recipe lookup, so it gets the same context and sees the same
   * lock filtering as the tick.
   */
  @WrapMethod(method = "getTotalCookTime")
  private static int recipeLock$timeAsFurnace(Level level, AbstractFurnaceBlockEntity furnace,
                                              Operation<Integer> original) {
    try (var ignored = RecipeExecutionContext.open(furnace)) {
      return original.call(level, furnace);
    }
  }

  // Cancel before fuel or input consumption when the current recipe is forbidden.
  @WrapMethod(method = "canBurn")
  private static boolean recipeLock$checkBeforeFuelOrInput(RegistryAccess registries,
                                                           RecipeHolder<?> recipe,
                                                           NonNullList<ItemStack> inventory,
                                                           int maxStackSize,
                                                           AbstractFurnaceBlockEntity furnace,
                                                           Operation<Boolean> original) {
    var level = furnace.getLevel();
    // A null recipe, no level, client side or no rules skip the check and use the vanilla result.
    if (recipe != null && level != null && !level.isClientSide && RecipeLocks.hasRules(level)
        && !RecipeLocks.allowed(furnace, recipe)) {
      return false;
    }
    return original.call(registries, recipe, inventory, maxStackSize, furnace);
  }
}
