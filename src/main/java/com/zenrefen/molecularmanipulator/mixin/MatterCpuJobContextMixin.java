/*
 * Opens a MatterCraftingJobContext around each crafting CPU tick, for AE2's CraftingCpuLogic and
 * for Advanced AE's CPU logic when that class exists. tickCraftingLogic runs inside a context
 * opened for this CPU instance, and try-with-resources closes it even if the tick throws. A
 * cancel, or a finishJob that reports failure, marks this CPU's job as canceled before the
 * original method runs.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.energy.IEnergyService;
import appeng.me.service.CraftingService;

import com.zenrefen.molecularmanipulator.crafting.MatterCraftingJobContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "appeng.crafting.execution.CraftingCpuLogic",
        "net.pedroksl.advanced_ae.common.logic.AdvCraftingCPULogic"
}, priority = 1200, remap = false)
public abstract class MatterCpuJobContextMixin {

    @WrapMethod(method = "tickCraftingLogic")
    private void molecularmanipulator$withMatterJob(
            final IEnergyService energy,
            final CraftingService crafting,
            final Operation<Void> original) {
        // The context is tied to this CPU logic instance, so each CPU is tracked separately.
        try (var ignored = MatterCraftingJobContext.openCpu(this)) {
            original.call(energy, crafting);
        }
    }

    @Inject(method = "cancel", at = @At("HEAD"))
    private void molecularmanipulator$cancelMatterJob(final CallbackInfo callback) {
        MatterCraftingJobContext.markCanceled(this);
    }

    @Inject(method = "finishJob", at = @At("HEAD"))
    private void molecularmanipulator$abortMatterJob(final boolean success, final CallbackInfo callback) {
        // A successful finish leaves the job unmarked. Only a failed finish counts as a
        // cancellation.
        if (!success) {
            MatterCraftingJobContext.markCanceled(this);
        }
    }
}
