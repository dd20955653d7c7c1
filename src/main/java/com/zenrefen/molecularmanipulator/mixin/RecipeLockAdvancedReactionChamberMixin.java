/*
 * Applies recipe locks to an Advanced AE reaction chamber and keeps its cached recipe in step with
 * recipe reloads. The first read of the cached task in getTask is discarded when the reload
 * generation recorded by this chamber differs from the current one. On return, getTask records the
 * current generation and checks its result against the locks. Both ticking entry points run inside
 * a RecipeExecutionContext for this machine, and while rules exist they keep the node from
 * sleeping.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;

import com.zenrefen.molecularmanipulator.crafting.PatternRecipeReloads;
import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.pedroksl.advanced_ae.common.entities.ReactionChamberEntity", remap = false)
public abstract class RecipeLockAdvancedReactionChamberMixin {
    /**
     * Holds the reload generation seen at the end of the last server-side getTask. Starting at
     * Long.MIN_VALUE makes the first call ignore the cache, unless the counter itself reports that
     * value.
     */
    @Unique
    private long recipeLock$recipeGeneration = Long.MIN_VALUE;

    @Shadow
    public abstract void setWorking(boolean working);

    @WrapOperation(
        method = "getTask",
        at = @At(
            value = "FIELD",
            target = "Lnet/pedroksl/advanced_ae/common/entities/ReactionChamberEntity;cachedTask:Lnet/pedroksl/advanced_ae/recipes/ReactionChamberRecipe;",
            opcode = Opcodes.GETFIELD,
            ordinal = 0
        )
    )
    @Coerce
    private Object recipeLock$refreshStaleQuery(@Coerce Object instance,
                                                Operation<Object> original) {
        Level level = ((BlockEntity) instance).getLevel();
        if (level == null || level.isClientSide) {
            return original.call(instance);
        }

        // Ignore the cached task once recipes were reloaded since it was looked up.
        final long generation = PatternRecipeReloads.generation();
        // A mismatch makes this read yield null, so it reports no cached task. For example, a
        // stored 3 against a current 4 after a reload.
        if (recipeLock$recipeGeneration != generation) {
            return null;
        }
        return original.call(instance);
    }

    @Inject(method = "getTask", at = @At("RETURN"), cancellable = true)
    private void recipeLock$checkQueryAndCachedTask(CallbackInfoReturnable<Recipe<?>> cir) {
        BlockEntity machine = (BlockEntity) (Object) this;
        Level level = machine.getLevel();
        if (level == null || level.isClientSide) return;

        // Recording the generation on every server return lets later calls trust the cached task
        // until the generation changes again.
        recipeLock$recipeGeneration = PatternRecipeReloads.generation();
        final Recipe<?> recipe = cir.getReturnValue();
        // A null result, or one the locks forbid while rules exist, stops the machine working and
        // makes getTask return null.
        if (recipe != null && (!RecipeLocks.hasRules(level) || RecipeLocks.allowed(machine, recipe))) return;

        setWorking(false);
        cir.setReturnValue(null);
    }

    @WrapMethod(method = "getTickingRequest")
    private TickingRequest recipeLock$pollAfterLoad(IGridNode node,
                                                    Operation<TickingRequest> original) {
        BlockEntity machine = (BlockEntity) (Object) this;
        Level level = machine.getLevel();
        if (level == null || level.isClientSide) return original.call(node);

        // The context closes when the try block ends, even if the original call throws.
        try (var context = RecipeExecutionContext.open(machine)) {
            TickingRequest request = original.call(node);
            // While rules exist, a sleeping request is copied with the same rates but marked
            // awake, so the node is ticked from the start.
            return RecipeLocks.hasRules(level) && request.isSleeping() ?
                new TickingRequest(request.minTickRate(), request.maxTickRate(), false,
                    request.initialTickRate()) :
                request;
        }
    }

    @WrapMethod(method = "tickingRequest")
    private TickRateModulation recipeLock$executeInMachineContext(IGridNode node, int ticksSinceLastCall,
                                                                  Operation<TickRateModulation> original) {
        BlockEntity machine = (BlockEntity) (Object) this;
        Level level = machine.getLevel();
        // On the client the original tick never runs and the node is told to sleep.
        if (level == null || level.isClientSide) return TickRateModulation.SLEEP;

        try (var context = RecipeExecutionContext.open(machine)) {
            TickRateModulation rate = original.call(node, ticksSinceLastCall);
            // SLEEP becomes SLOWER while rules exist, so the chamber keeps being ticked at a
            // reduced rate; other rates pass through unchanged.
            return rate == TickRateModulation.SLEEP && RecipeLocks.hasRules(level) ?
                TickRateModulation.SLOWER :
                rate;
        }
    }
}
