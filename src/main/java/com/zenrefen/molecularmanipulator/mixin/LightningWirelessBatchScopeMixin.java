/*
 * Wraps the whole pushBatch of OverloadedPatternProviderLogic so that
 * OmniNativeDispatchScope.enterProvider holds for this provider and pattern while the original
 * runs.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import com.zenrefen.molecularmanipulator.integration.ae2.OmniNativeDispatchScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// Enters the Omni native dispatch scope for this provider while its batch push runs.
@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.logic.provider.OverloadedPatternProviderLogic", remap = false)
public abstract class LightningWirelessBatchScopeMixin {
    @WrapMethod(method = "pushBatch(Lappeng/api/crafting/IPatternDetails;[Lappeng/api/stacks/KeyCounter;J)J")
    private long molecularmanipulator$authorizeNativeProvider(
            final IPatternDetails pattern,
            final KeyCounter[] inputHolder,
            long wanted,
            final Operation<Long> original
    ) {
        // try-with-resources closes the provider scope even when the original push throws.
        try (OmniNativeDispatchScope scope = OmniNativeDispatchScope.enterProvider(this, pattern)) {
            return original.call(pattern, inputHolder, wanted);
        }
    }
}
