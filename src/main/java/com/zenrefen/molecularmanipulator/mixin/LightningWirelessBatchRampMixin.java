/*
 * Changes two behaviours of ProviderTarget while OmniNativeDispatchScope is active. In
 * pushSameTickRamp, the chunk-doubling calls multiply by eight instead. Idle-expiry checks on
 * batch-step state in seven methods report not expired. Outside the scope both calls run
 * unchanged.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.integration.ae2.OmniNativeDispatchScope;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

// While an Omni native dispatch scope is active, same-tick ramps grow eightfold
// instead of doubling, and idle batch-step state is not expired.
@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.logic.provider.ProviderTarget", remap = false)
public abstract class LightningWirelessBatchRampMixin {

    /**
     * require and allow of 2 pin this to exactly two saturatingDouble calls in pushSameTickRamp.
     */
    @WrapOperation(
            method = "pushSameTickRamp",
            at = @At(value = "INVOKE", target = "Lcom/moakiee/ae2lt/logic/provider/ProviderTarget;saturatingDouble(I)I"),
            require = 2,
            allow = 2
    )
    private static int molecularmanipulator$growFullyAcceptedBatch(
            final int chunk,
            final Operation<Integer> original
    ) {
        if (!OmniNativeDispatchScope.active()) {
            return original.call(chunk);
        }
        // Multiplies in long and clamps: a chunk of 300,000,000 gives 2,400,000,000, which is
        // capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) chunk * 8L);
    }

    /**
     * One expireIfIdle call site in each of the seven listed methods, enforced by require and
     * allow of 7.
     */
    @WrapOperation(
            method = {
                    "pushPatternStep(Lappeng/api/crafting/IPatternDetails;JJZZLjava/util/function/BooleanSupplier;Ljava/util/function/IntFunction;)Lcom/moakiee/ae2lt/logic/provider/ProviderTarget$BatchStepResult;",
                    "reservoirRefillCapacity",
                    "batchStepCandidate",
                    "batchStepProvenChunk",
                    "hasReservoirBatchState",
                    "reopenReservoirTailAudit",
                    "batchStepRampAllowance"
            },
            at = @At(value = "INVOKE", target = "Lcom/moakiee/ae2lt/logic/provider/ProviderTarget$BatchStepState;expireIfIdle(JZ)Z"),
            require = 7,
            allow = 7
    )
    private boolean molecularmanipulator$retainProbeAcrossJobs(
            @Coerce final Object state,
            final long tick,
            final boolean resourceRollover,
            final Operation<Boolean> original
    ) {
        // When the scope is active the original is skipped and false is returned, so the state is
        // never expired.
        return !OmniNativeDispatchScope.active()
                && original.call(state, tick, resourceRollover);
    }
}
