/*
 * Before PatternProviderLogic dispatches a pattern, the host's block entity must have a level on
 * the server. If lock rules exist, the pattern must also be allowed for that machine; otherwise
 * the push returns false without reaching AE2. An admitted push runs inside that block entity's
 * execution context, so checks that read the context see the provider's machine.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Checks recipe locks for the provider's block entity before a pattern is
 * dispatched, and runs the dispatch in that machine's context.
 */
@Mixin(value = PatternProviderLogic.class, remap = false)
public abstract class RecipeLockAEPatternProviderMixin {
    @Shadow
    @Final
    private PatternProviderLogicHost host;

    @WrapMethod(method = "pushPattern")
    private boolean recipeLock$beforeDispatch(IPatternDetails pattern, KeyCounter[] inputs,
                                              Operation<Boolean> original) {
        // The same block entity is the subject of both the pattern check and the execution
        // context.
        BlockEntity machine = host.getBlockEntity();
        Level level = machine.getLevel();
        if (level == null || level.isClientSide()) {
            // Refused with no level or on the client, and AE2's push is not called.
            return false;
        }
        // allowedPattern is evaluated only while the level has rules; otherwise every pattern
        // passes.
        if (RecipeLocks.hasRules(level) && !RecipeLocks.allowedPattern(machine, pattern)) {
            return false;
        }

        try (RecipeExecutionContext.Scope scope = RecipeExecutionContext.open(machine)) {
            return original.call(pattern, inputs);
        }
    }
}
