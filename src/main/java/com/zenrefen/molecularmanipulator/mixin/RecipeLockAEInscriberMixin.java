package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.recipes.handlers.InscriberRecipe;

import com.zenrefen.molecularmanipulator.crafting.PatternRecipeReloads;
import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Runs the Inscriber's task lookup and ticks in the machine's context, and keeps the machine
 * polling while recipe locks exist.
 */
@Mixin(value = InscriberBlockEntity.class, remap = false)
public abstract class RecipeLockAEInscriberMixin {
    @Shadow
    private InscriberRecipe cachedTask;
    /**
     * Starts at Long.MIN_VALUE, so the first call differs from any other generation and clears the
     * cached task.
     */
    @Unique
    private long recipeLock$recipeGeneration = Long.MIN_VALUE;

    /**
     * Looks up the Inscriber's task in the machine's context, drops the cached
     * task after a recipe reload, and rejects a recipe the machine may not run.
     */
    @WrapMethod(method = "getTask")
    private InscriberRecipe recipeLock$checkQueryAndCache(Operation<InscriberRecipe> original) {
        InscriberBlockEntity machine = (InscriberBlockEntity) (Object) this;
        Level level = machine.getLevel();
        // With no level, or on the client, AE2's lookup runs without context or lock checks.
        if (level == null || level.isClientSide()) {
            return original.call();
        }

        try (RecipeExecutionContext.Scope scope = RecipeExecutionContext.open(machine)) {
            long generation = PatternRecipeReloads.generation();
            if (recipeLock$recipeGeneration != generation) {
                // Recipes were reloaded since the cached task was chosen.
                cachedTask = null;
                recipeLock$recipeGeneration = generation;
            }

            InscriberRecipe recipe = original.call();
            // A disallowed recipe is reported as no task. With no rules, the result is returned
            // unchanged.
            return recipe != null && RecipeLocks.hasRules(level)
                    && !RecipeLocks.allowed(machine, recipe)
                    ? null : recipe;
        }
    }

    /**
     * Keeps the Inscriber from starting asleep while recipe locks exist, so rule
     * changes are picked up without first changing its inputs.
     */
    @WrapMethod(method = "getTickingRequest")
    private TickingRequest recipeLock$pollAfterLoad(IGridNode node, Operation<TickingRequest> original) {
        InscriberBlockEntity machine = (InscriberBlockEntity) (Object) this;
        TickingRequest request = original.call(node);
        Level level = machine.getLevel();
        // Only the sleeping flag is changed; the minimum, maximum and initial rates stay as AE2
        // set them.
        if (level != null && !level.isClientSide()
                && RecipeLocks.hasRules(level)
                && request.isSleeping()) {
            return new TickingRequest(
                    request.minTickRate(),
                    request.maxTickRate(),
                    false,
                    request.initialTickRate());
        }
        return request;
    }

    /**
     * Store the owning station in the ambient query context before AE2 selects
     * the next Inscriber operation.
     */
    @WrapMethod(method = "tickingRequest")
    private TickRateModulation recipeLock$executeInMachineContext(IGridNode node, int elapsed,
                                                                  Operation<TickRateModulation> original) {
        InscriberBlockEntity machine = (InscriberBlockEntity) (Object) this;
        Level level = machine.getLevel();
        // The client never runs the original tick.
        if (level == null || level.isClientSide()) {
            return TickRateModulation.SLEEP;
        }

        try (RecipeExecutionContext.Scope scope = RecipeExecutionContext.open(machine)) {
            TickRateModulation rate = original.call(node, elapsed);
            // Keep polling while locks exist so a rule change can unblock the
            // operation.
            return rate == TickRateModulation.SLEEP && RecipeLocks.hasRules(level)
                    ? TickRateModulation.SLOWER
                    : rate;
        }
    }
}
