/*
 * Connects reusable molecular batch crafting to the ECO fast path. prepare checks the context and
 * provider, builds a batch model and a stateful calculator, and returns a Preparation whose
 * capacity is the smaller of the calculator's arithmetic limit and the provider's batch limit. Its
 * dispatch callback shares an AtomicBoolean, so a preparation reaches dispatch at most once.
 * dispatch rechecks the limits and rebuilds the expected inputs, outputs and remainders, which
 * must match the batch totals. It then pushes the pattern inside remainder and molecular dispatch
 * scopes, and rethrows provider failures as indeterminate-batch exceptions.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;
import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;
import cn.dancingsnow.neoecoae.api.me.provider.ECOIndeterminateBatchException;
import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.ECOStatefulBatchCalculator;

import com.zenrefen.molecularmanipulator.crafting.MolecularBatchDispatchContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularRemainderContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularReusableBatchPlan;
import com.zenrefen.molecularmanipulator.integration.ae2.MolecularBatchCraftingProvider;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public final class EcoMolecularFastPathAdapter {
    private EcoMolecularFastPathAdapter() {
    }

    /**
     * Returns null whenever the fast path cannot be used. This includes a missing level or job id,
     * a provider without reusable support for the pattern, a null model or calculator, a capacity
     * below two, or any RuntimeException thrown while preparing.
     */
    @Nullable
    public static ECOFastPathDispatchProvider.Preparation prepare(
        ICraftingProvider provider,
        ECOBatchDispatchContext context) {
        if (context == null
            || context.level() == null
            || context.craftingJobId() == null
            || !MolecularBatchCraftingProvider.supportsReusable(provider, context.pattern())) {
            return null;
        }
        try {
            EcoMolecularBatchModel model = EcoMolecularBatchModel.analyze(context);
            if (model == null) {
                return null;
            }
            ECOStatefulBatchCalculator calculator = ECOFastPathFacade.prepareStatefulCalculator(
                context,
                model.calculatorModel());
            if (calculator == null) {
                return null;
            }
            // Example: an arithmetic limit of 64 and a provider limit of 16 give a capacity of 16.
            long capacity = Math.min(
                calculator.arithmeticBatchLimit(),
                MolecularBatchCraftingProvider.getBatchLimit(provider, context.pattern()));
            // A capacity of 0 or 1 declines the fast path, so only batches of two or more crafts
            // go through it.
            if (capacity < 2L) {
                return null;
            }
            // The first call flips the flag and dispatches. Every later call returns false without
            // dispatching, even when the first dispatch returned false.
            AtomicBoolean submitted = new AtomicBoolean();
            return new ECOFastPathDispatchProvider.Preparation(
                capacity,
                calculator,
                true,
                batch -> submitted.compareAndSet(false, true)
                    && dispatch(provider, context, model, batch, capacity));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns false when the batch is rejected before pushing. Otherwise it returns the provider's
     * pushPattern result. Overflow ArithmeticExceptions from the sums below reach the caller.
     */
    static boolean dispatch(
        ICraftingProvider provider,
        ECOBatchDispatchContext context,
        EcoMolecularBatchModel model,
        ECOFastPathDispatchProvider.Batch batch,
        long capacity) {
        // The provider limit and reusable support are checked again at dispatch time, not only in
        // prepare. Batches with an exact input total are not handled here.
        if (batch == null
            || batch.craftCount() < 1L
            || batch.craftCount() > capacity
            || batch.craftCount() > MolecularBatchCraftingProvider.getBatchLimit(provider, context.pattern())
            || !batch.exactInputTotal().isEmpty()
            || !MolecularBatchCraftingProvider.supportsReusable(provider, context.pattern())) {
            return false;
        }
        long count = batch.craftCount();
        EcoMolecularBatchModel.Delivery delivery = model.delivery(context, batch);
        if (delivery == null) {
            return false;
        }
        KeyCounter[] inputs = delivery.inputs();
        MolecularReusableBatchPlan plan = delivery.plan();
        // Sums every holder's inputs into one counter. Example: two holders that each carry 3 of a
        // key give 6.
        KeyCounter expectedInputs = new KeyCounter();
        for (KeyCounter holder : inputs) {
            for (Object2LongMap.Entry<AEKey> entry : holder) {
                // Throws on overflow before accumulating
                Math.addExact(expectedInputs.get(entry.getKey()), entry.getLongValue());
                expectedInputs.add(entry.getKey(), entry.getLongValue());
            }
        }
        // Remainders come from the reusable plan when there is one, and otherwise from the model
        // for this craft count.
        KeyCounter expectedRemainders = plan == null
            ? EcoMolecularBatchModel.counter(model.batchRemainders(context.containerItems(), count))
            : plan.expectedRemainders(count);
        KeyCounter expectedOutputs = new KeyCounter();
        for (GenericStack stack : context.outputs()) {
            // Example: an output of 4 per craft with count 10 expects 40 of that key.
            long amount = Math.multiplyExact(stack.amount(), count);
            // Throws on overflow before accumulating
            Math.addExact(expectedOutputs.get(stack.what()), amount);
            expectedOutputs.add(stack.what(), amount);
        }
        // All three totals must match what the batch reports, or nothing is pushed.
        if (!MolecularRemainderContext.matches(expectedInputs, EcoMolecularBatchModel.counter(batch.inputTotal()))
            || !MolecularRemainderContext.matches(
            expectedOutputs,
            EcoMolecularBatchModel.counter(batch.outputTotal()))
            || !MolecularRemainderContext.matches(
            expectedRemainders,
            EcoMolecularBatchModel.counter(batch.remainingTotal()))) {
            return false;
        }
        boolean pushed;
        // The molecular scope opens only for counts above one. A null resource is skipped on
        // close, and both scopes close after the push in reverse order.
        try (MolecularBatchDispatchContext.Scope molecular = count > 1L
            ? MolecularBatchDispatchContext.open(
            context.craftingJobId(),
            context.pattern(),
            inputs,
            context.inputCounters(),
            count,
            plan)
            : null;
             MolecularRemainderContext remainders = MolecularRemainderContext.open(
                 context.pattern(),
                 inputs,
                 expectedRemainders)) {
            // Once pushPattern has thrown, it is unknown whether the provider took the inputs. The
            // failure is therefore reported as indeterminate instead of as a plain rejection.
            try {
                pushed = provider.pushPattern(context.pattern(), inputs);
            } catch (RuntimeException failure) {
                throw new ECOIndeterminateBatchException(
                    "Molecular batch provider ownership is uncertain",
                    failure);
            }
        }
        return pushed;
    }
}
