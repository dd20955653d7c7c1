/*
 * Makes AE2's crafting CPU logic act as a Thunderbolt capacity target, so dispatch code can ask a
 * CPU to prepare an admission. The request, the CPU itself, its current executing job and the
 * lightning-only flag are all handed to OmniThunderboltCapacity.prepare.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ExecutingCraftingJob;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityTarget;
import com.zenrefen.molecularmanipulator.integration.thunderbolt.OmniThunderboltCapacity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = CraftingCpuLogic.class, remap = false)
public abstract class ThunderboltOmniCpuDispatchMixin
        implements OmniCapacityTarget.Thunderbolt {
    @Shadow private ExecutingCraftingJob job;

    @Override
    @Nullable
    public OmniCapacityAdmission omniDispatch$prepareThunderbolt(
            final OmniCapacityRequest request, final boolean lightningOnly) {
        // Forwards with no logic of its own, and the admission may be null, as the annotation
        // allows.
        return OmniThunderboltCapacity.prepare(request, this, this.job, lightningOnly);
    }
}
