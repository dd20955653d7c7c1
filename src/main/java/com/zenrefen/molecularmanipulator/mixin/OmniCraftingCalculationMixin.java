/*
 * Each AE2 crafting calculation looks up its grid's planning controller once, when it is
 * constructed, and keeps it for the life of the calculation. When the calculation runs, the run is
 * bracketed by begin and finish calls on that controller, and the finish call carries the elapsed
 * time in nanoseconds. If the grid had no controller at construction, run proceeds exactly as AE2
 * defines it and nothing is reported.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingCalculation;

import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each AE2 crafting calculation, with its duration, to the grid's
 * planning controller when one is present.
 */
@Mixin(value = CraftingCalculation.class, priority = 1100, remap = false)
public abstract class OmniCraftingCalculationMixin {
    /**
     * Written once by the constructor hook and only read afterwards; null means no reporting for
     * this calculation.
     */
    @Unique
    private OmniComputationCoreBlockEntity omnisequence$omniController;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void omnisequence$findOmniController(Level level, IGrid grid, ICraftingSimulationRequester requester,
                                                 GenericStack output, CalculationStrategy strategy,
                                                 CallbackInfo callback) {
        // Never re-resolved, so a controller found here stays the target even if the grid changes
        // before run.
        omnisequence$omniController = OmniComputationCoreBlockEntity.findPlanningController(grid);
    }

    @WrapMethod(method = "run")
    private ICraftingPlan omnisequence$trackOmniCalculation(Operation<ICraftingPlan> original) {
        // Copied to a local so the begin and finish calls go to the same controller.
        OmniComputationCoreBlockEntity controller = omnisequence$omniController;
        if (controller == null) {
            return original.call();
        }

        // Taken before beginMaterialCalculation, so the reported time includes that call as well
        // as the run itself.
        long started = System.nanoTime();
        controller.beginMaterialCalculation();
        try {
            return original.call();
        } finally {
            // Runs even when the calculation throws, so every begin gets exactly one finish; a
            // start of 1,000,000 ns and an end of 4,500,000 ns report 3,500,000.
            controller.finishMaterialCalculation(System.nanoTime() - started);
        }
    }
}
