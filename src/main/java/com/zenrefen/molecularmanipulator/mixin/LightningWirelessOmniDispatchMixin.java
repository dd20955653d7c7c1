/*
 * Replaces the fair-queue allowance in dispatchFairBatch while OmniNativeDispatchScope is active
 * and fairness is tracked. The allowance becomes the remaining budget split evenly across the
 * attempts still left, and the pass is raised to match.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.integration.ae2.OmniNativeDispatchScope;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

// While an Omni native dispatch scope is active, give each attempt an even share
// of the remaining budget instead of the fair-queue allowance.
@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.logic.provider.ProviderWirelessDispatch", remap = false)
public abstract class LightningWirelessOmniDispatchMixin {
    @WrapOperation(
            method = "dispatchFairBatch",
            at = @At(value = "INVOKE", target = "Lcom/moakiee/ae2lt/logic/provider/DispatchFairnessScheduler$Pass;allowance(Ljava/lang/Object;)J")
    )
    private long molecularmanipulator$shareCurrentCpuWindow(
            @Coerce final Object pass,
            final Object key,
            final Operation<Long> original,
            @Local(name = "remaining") final long remaining,
            @Local(name = "attemptBudget") final int attemptBudget,
            @Local(name = "attempts") final int attempts,
            @Local(argsOnly = true, index = 6) final boolean trackFairness
    ) {
        // Without an active scope, or with fairness tracking off, the scheduler's own allowance is
        // used.
        if (!OmniNativeDispatchScope.active() || !trackFairness) {
            return original.call(pass, key);
        }
        // Rounded-up division: with remaining 10, budget 4 and 1 attempt made, the divisor is 3
        // and the share is 1 + 9 / 3 = 4; Math.max keeps the divisor at least 1 once attempts
        // reach the budget.
        final long share = remaining <= 0L
                ? 0L
                : 1L + (remaining - 1L) / Math.max(1, attemptBudget - attempts);
        ((LightningWirelessFairPassAccessor) pass).molecularmanipulator$raiseAllowance(key, share);
        return share;
    }
}
