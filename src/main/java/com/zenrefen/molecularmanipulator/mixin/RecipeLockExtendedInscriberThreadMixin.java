/*
 * Filters the ExAE inscriber thread's task lookup through the recipe locks and keeps its ticking
 * alive while rules exist. getTask compares a reload generation counter with the last value seen
 * before letting the original choose a task. It hides a locked result by returning null. Both
 * wrappers run the original inside the host's execution context.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.ticking.TickRateModulation;
import appeng.recipes.handlers.InscriberRecipe;

import com.zenrefen.molecularmanipulator.crafting.PatternRecipeReloads;
import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.glodblock.github.extendedae.common.tileentities.TileExInscriber;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

// Drops the cached inscriber task on recipe reloads and filters it through the recipe locks.
@Mixin(targets = "com.glodblock.github.extendedae.common.me.InscriberThread", remap = false)
public abstract class RecipeLockExtendedInscriberThreadMixin {

  @Shadow @Final private TileExInscriber host;
  @Shadow private InscriberRecipe cachedTask;
  /**
   * Starts at Long.MIN_VALUE, so the first getTask call on the server treats any other generation
   * as a change and clears cachedTask.
   */
  @Unique
  private long recipeLock$recipeGeneration = Long.MIN_VALUE;

  @WrapMethod(method = "getTask")
  private InscriberRecipe recipeLock$checkQueryAndCache(Operation<InscriberRecipe> original) {
    Level level = host.getLevel();
    // Client calls pass through with no cache reset or lock check.
    if (level == null || level.isClientSide) return original.call();
    try (var ignored = RecipeExecutionContext.open(host)) {
      long generation = PatternRecipeReloads.generation();
      if (recipeLock$recipeGeneration != generation) {
        // Clearing the cache before the original runs forces a fresh lookup against the reloaded
        // recipes.
        cachedTask = null;
        recipeLock$recipeGeneration = generation;
      }
      var recipe = original.call();
      if (recipe != null && RecipeLocks.hasRules(level)
          && !RecipeLocks.allowed(host, recipe)) return null;
      return recipe;
    }
  }

  @WrapMethod(method = "tick")
  private TickRateModulation recipeLock$executeInHostContext(Operation<TickRateModulation> original) {
    var level = host.getLevel();
    // Client side returns SLEEP without running the original.
    if (level == null || level.isClientSide) return TickRateModulation.SLEEP;
    try (var ignored = RecipeExecutionContext.open(host)) {
      var rate = original.call();
      // Keep polling while rules exist so that locked tasks get rechecked.
      return rate == TickRateModulation.SLEEP && RecipeLocks.hasRules(level)
          ? TickRateModulation.SLOWER : rate;
    }
  }
}
