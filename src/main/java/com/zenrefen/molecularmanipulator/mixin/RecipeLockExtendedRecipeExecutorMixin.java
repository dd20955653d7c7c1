/*
 * Wraps ExAE's RecipeExecutor.execute so a machine's current recipe is checked against the locks
 * before the original runs. A forbidden recipe is dropped together with the machine's working flag
 * and progress. The search in the original then runs inside the host's execution context, where
 * candidate filtering applies. The returned tick rate is also adjusted when no recipe is left.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.ticking.TickRateModulation;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.glodblock.github.extendedae.api.IRecipeMachine;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

// Stops a locked recipe before EAE advances progress or consumes inputs.
@Mixin(targets = "com.glodblock.github.extendedae.util.RecipeExecutor", remap = false)
public abstract class RecipeLockExtendedRecipeExecutorMixin {

  @Shadow @Final private IRecipeMachine<?, ?> machine;

  @WrapMethod(method = "execute")
  private TickRateModulation recipeLock$beforeProgressAndConsumption(
      int speed, boolean usePower, Operation<TickRateModulation> original) {
    // Machines that are not block entities have no level to check and run unchanged.
    if (!(machine instanceof BlockEntity host)) {
      return original.call(speed, usePower);
    }
    var level = host.getLevel();
    if (level == null || level.isClientSide) return TickRateModulation.SLEEP;
    // With no rules, the original runs without opening an execution context.
    if (!RecipeLocks.hasRules(level)) return original.call(speed, usePower);

    try (var ignored = RecipeExecutionContext.open(host)) {
      var context = machine.getContext();
      if (context.currentRecipe != null
          && !RecipeLocks.allowed(host, context.currentRecipe)) {
        // Stops work and zeroes progress so partial progress on the locked recipe is not kept.
        machine.setWorking(false);
        machine.setProgress(0);
        context.currentRecipe = null;
        // lastRecipe is cleared too, so the search cannot fall back on the locked recipe.
        context.lastRecipe = null;
      }
      if (context.currentRecipe == null) {
        // Let the search look for another recipe.
        context.stuck = false;
      }
      // Any recipe search inside the original runs in the open context, so locked candidates are
      // filtered there.
      var rate = original.call(speed, usePower);
      // Without a recipe, poll slowly instead of speeding up.
      return context.currentRecipe == null && rate == TickRateModulation.FASTER
          ? TickRateModulation.SLOWER : rate;
    }
  }
}
