/*
 * Wraps the input push inside AdvPatternProviderLogic.pushPattern. Patterns that are not exactly
 * AEProcessingPattern, or whose sparse and condensed input counts match, take the original path.
 * Otherwise every sparse input is first checked against a combined tally of the held inputs, and
 * only then pushed to the sink.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.pattern.AEProcessingPattern;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Cancellable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For plain processing patterns whose sparse inputs differ in count from their
 * condensed inputs, pushes the sparse inputs directly, failing the push when
 * the held inputs do not cover them.
 */
@Pseudo
@Mixin(targets = "net.pedroksl.advanced_ae.common.logic.AdvPatternProviderLogic", remap = false)
public abstract class AdvancedAEPatternProviderLogicMixin {
    /**
     * require = 0 makes this injection optional, so the mixin still applies when the target call
     * is absent.
     */
    @WrapOperation(
            method = "pushPattern(Lappeng/api/crafting/IPatternDetails;[Lappeng/api/stacks/KeyCounter;)Z",
            at = @At(value = "INVOKE", target = "Lappeng/api/crafting/IPatternDetails;pushInputsToExternalInventory([Lappeng/api/stacks/KeyCounter;Lappeng/api/crafting/IPatternDetails$PatternInputSink;)V"),
            require = 0
    )
    private void molecularmanipulator$pushProcessingInputs(
            final IPatternDetails pattern,
            final KeyCounter[] inputHolder,
            final IPatternDetails.PatternInputSink sink,
            final Operation<Void> original,
            @Cancellable final CallbackInfoReturnable<Boolean> pushResult
    ) {
        // Exact class comparison, so subclasses of AEProcessingPattern also take the original
        // path.
        if (pattern.getClass() != AEProcessingPattern.class) {
            original.call(pattern, inputHolder, sink);
            return;
        }
        final GenericStack[] sparseInputs = ((AEProcessingPattern) pattern).getSparseInputs();
        if (sparseInputs.length == pattern.getInputs().length) {
            original.call(pattern, inputHolder, sink);
            return;
        }

        // Merges every counter in the holder into one tally, so a key split across several
        // counters is still covered.
        final var remaining = new KeyCounter();
        for (var counter : inputHolder) {
            remaining.addAll(counter);
        }
        for (var input : sparseInputs) {
            if (input == null) {
                continue;
            }
            final AEKey key = input.what();
            final long amount = input.amount();
            // Every input is checked before any is pushed, so a shortfall pushes nothing; setting
            // the return value cancels pushPattern with false.
            if (remaining.get(key) < amount) {
                pushResult.setReturnValue(false);
                return;
            }
            remaining.remove(key, amount);
        }
        // Second pass pushes each non-null sparse input with its full amount, in pattern order.
        for (var input : sparseInputs) {
            if (input != null) {
                sink.pushInput(input.what(), input.amount());
            }
        }
    }
}
