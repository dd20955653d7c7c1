/*
 * Turns a capacity request for one plan unit into an admission, whose maximumCrafts is how many
 * copies an ECO provider can take and whose submit pushes them. prepare tries the exact fast path
 * first, then the linear fast path through prepareLinear, then parallel slot batching. It returns
 * null when ECO cannot serve the provider and UNAVAILABLE when it can but has no room now. Limits
 * are clamped so that scaled stack amounts stay inside the long range. pushSingle routes one push
 * through the job-aware ECO paths when a job id is given.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;
import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;
import cn.dancingsnow.neoecoae.api.me.provider.ECOJobAwareCraftingProvider;
import cn.dancingsnow.neoecoae.api.me.provider.ECOParallelCraftingProviders;
import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.classify.ECORecipeClassifier;
import cn.dancingsnow.neoecoae.integration.ae2.ECOExternalProviderBlocking;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.zenrefen.molecularmanipulator.integration.ae2.MolecularBatchCraftingProvider;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Maps one Omni-owned plan unit to an ECO provider dispatch. */
public final class EcoCpuDispatch {
    private EcoCpuDispatch() {
    }

    @Nullable
    public static OmniCapacityAdmission prepare(OmniCapacityRequest request) {
        var provider = request.provider();
        // Serial providers and providers under external blocking return null, leaving the request
        // to other dispatch.
        if (MolecularBatchCraftingProvider.requiresSerialDispatch(provider)
                || ECOExternalProviderBlocking.isEnabled(provider)) {
            return null;
        }

        var fastPath = ECOFastPathFacade.resolveProvider(provider);
        var upper = request.maximumCrafts();

        // The context is built only when a fast path exists; the parallel branch reuses it or
        // builds its own.
        var fastContext = fastPath == null ? null : context(request);

        // The exact fast path is tried first when the unit returns no container items, then linear preparation.
        if (fastPath != null) {
            if (fastContext.containerItems().isEmpty()) {
                var exact = fastPath.eco$prepareExactFastPath(fastContext, upper);
                if (exact != null) {
                    var count = exact.craftCount();
                    // The exact preparation must not promise more crafts than were requested;
                    // going over is treated as a broken contract.
                    if (count.compareTo(upper) > 0) {
                        throw new IllegalArgumentException("ECO exceeded the requested capacity");
                    }
                    // This admission pushes only the exact prepared count; a smaller submit fails
                    // the predicate and yields zero.
                    return new Admission(count, crafts -> crafts.equals(count) && exact.dispatch().getAsBoolean());
                }
            }

            var prepared = fastPath.eco$prepareFastPath(fastContext);
            if (prepared != null) {
                var limit = outputLimit(request, fastContext, prepared.capacity());
                // A zero limit means no copy can be scaled within long range, so the provider is
                // reported unavailable instead of trying the parallel path.
                if (limit == 0L) {
                    return OmniCapacityAdmission.UNAVAILABLE;
                }
                // A null from prepareLinear falls through to the parallel path.
                var admission = prepareLinear(fastContext, prepared, limit);
                if (admission != null) {
                    return admission;
                }
            }
        }

        var parallel = ECOParallelCraftingProviders.find(provider);
        if (parallel == null) {
            return null;
        }
        var slots = parallel.eco$getAvailableParallelSlots();
        if (slots <= 0) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }

        var parallelContext = fastContext == null ? context(request) : fastContext;
        var limit = outputLimit(request, parallelContext, slots);
        // For example, maximumCrafts 100 and 8 slots give a limit of 8, lowered further if any
        // input amount times 8 would overflow a long.
        var count = BigInteger.valueOf(stackLimit(parallelContext.inputItems(), limit));
        return new Admission(count, crafts -> {
            var copies = crafts.longValueExact();
            // longValueExact cannot fail here because submit allows at most the count, which came
            // from a long; scaleInputs scales the context's counters in place.
            return parallel.eco$pushPatternBatch(request.pattern(), scaleInputs(parallelContext, copies), copies, request.jobId());
        });
    }

    private static ECOBatchDispatchContext context(OmniCapacityRequest request) {
        return ECOBatchDispatchContext.create(
                request.pattern(),
                request.unitInputs(),
                request.unitOutputs(),
                request.unitRemainders(),
                request.level(),
                request.jobId());
    }

    /**
     * Without a job id the ordinary push runs. Otherwise it tries the job registry, then a
     * job-aware provider, then a parallel batch of one, and only then the ordinary push.
     */
    public static boolean pushSingle(ICraftingProvider provider, IPatternDetails pattern, KeyCounter[] inputs,
                                     @Nullable UUID jobId, Supplier<Boolean> ordinary) {
        if (jobId == null) {
            return ordinary.get();
        }
        var registered = ECOParallelCraftingProviders.pushForJob(provider, pattern, inputs, jobId);
        // Any non-null registry result is final, including false.
        if (registered != null) {
            return registered;
        }
        if (provider instanceof ECOJobAwareCraftingProvider aware) {
            return aware.pushPattern(pattern, inputs, jobId);
        }
        var parallel = ECOParallelCraftingProviders.find(provider);
        return parallel != null
                ? parallel.eco$pushPatternBatch(pattern, inputs, 1L, jobId)
                : ordinary.get();
    }

    /**
     * With a stateful calculator, it simulates stock for inputLimit copies and accepts only a
     * contract whose inputs and remainders equal the unit scaled by the contract's own copy count.
     * Without one, it admits up to limit when exact inputs are supported, otherwise up to
     * inputLimit.
     */
    @Nullable
    private static OmniCapacityAdmission prepareLinear(ECOBatchDispatchContext context,
                                                       ECOFastPathDispatchProvider.Preparation prepared,
                                                       long limit) {
        var inputLimit = stackLimit(context.inputItems(), limit);
        var calculator = prepared.statefulCalculator();
        if (calculator != null) {
            // The stock has a listener that does nothing and holds inputLimit copies of each
            // input; for example, 3 iron per unit and a limit of 4 give 12.
            var stock = new ListCraftingInventory(key -> {
            });
            for (var stack : context.inputItems()) {
                stock.list.add(stack.what(), stack.amount() * inputLimit);
            }
            var contract = calculator.prepareBatch(stock, inputLimit);
            if (contract == null) {
                return null;
            }
            var copies = contract.craftCount();
            // Rejects a contract whose copy count is out of range or whose totals do not match the
            // scaled unit.
            if (copies <= 0L || copies > inputLimit
                    || !matchesScaled(context.inputItems(), copies, contract.inputs())
                    || !matchesScaled(context.containerItems(), copies, contract.remainders())) {
                return null;
            }
            var batch = new ECOFastPathDispatchProvider.Batch(
                    copies, contract.inputs(), scale(context.outputs(), copies), contract.remainders());
            var count = BigInteger.valueOf(copies);
            return new Admission(count, crafts -> crafts.equals(count) && prepared.push(batch));
        }
        // When a calculator is required but absent, only recipes of type NORMAL may continue
        // without it.
        if (prepared.statefulCalculatorRequired()
                && context.execution().fastPathType() != ECORecipeClassifier.Type.NORMAL) {
            return null;
        }

        var count = BigInteger.valueOf(prepared.supportsExactInputs() ? limit : inputLimit);
        return new Admission(count, crafts -> {
            var copies = crafts.longValueExact();
            var outputs = scale(context.outputs(), copies);
            var remainders = scale(context.containerItems(), copies);
            // Up to inputLimit the inputs are sent as scaled stacks. Above it, scaling in long
            // could overflow, so the inputs go as BigInteger totals with an empty stack list; this
            // is reachable only when exact inputs are supported.
            if (copies <= inputLimit) {
                return prepared.push(new ECOFastPathDispatchProvider.Batch(
                        copies, scale(context.inputItems(), copies), outputs, remainders));
            }
            var exactInputs = new HashMap<AEKey, BigInteger>();
            for (var stack : context.inputItems()) {
                exactInputs.put(stack.what(), crafts.multiply(BigInteger.valueOf(stack.amount())));
            }
            return prepared.push(new ECOFastPathDispatchProvider.Batch(
                    copies, List.of(), outputs, remainders, exactInputs));
        });
    }

    /**
     * Caps the request by capacity, then for each output by Long.MAX_VALUE divided by the per-unit
     * output plus its returned remainder, then by the container stacks. For example, an output of
     * 64 with nothing returned gives Long.MAX_VALUE / 64. It returns 0 when output plus remainder
     * would itself overflow.
     */
    private static long outputLimit(OmniCapacityRequest request, ECOBatchDispatchContext context, long capacity) {
        var limit = request.maximumCrafts().min(BigInteger.valueOf(capacity)).longValueExact();
        for (var output : context.outputs()) {
            var returned = request.unitRemainders().get(output.what());
            if (returned > Long.MAX_VALUE - output.amount()) {
                return 0L;
            }
            limit = Math.min(limit, Long.MAX_VALUE / (output.amount() + returned));
        }
        return stackLimit(context.containerItems(), limit);
    }

    /**
     * Lowers the limit so that each stack amount times the limit fits in a long; for example, an
     * amount of 2^32 caps the limit just under 2^31.
     */
    private static long stackLimit(List<GenericStack> stacks, long limit) {
        for (var stack : stacks) {
            limit = Math.min(limit, Long.MAX_VALUE / stack.amount());
        }
        return limit;
    }

    /**
     * Compares by key: the number of distinct keys must match, and each key's total must equal the
     * unit amount times copies.
     */
    private static boolean matchesScaled(List<GenericStack> unit, long copies, List<GenericStack> actual) {
        var totals = EcoMolecularBatchModel.counter(actual);
        if (totals.size() != unit.size()) {
            return false;
        }
        for (var stack : unit) {
            if (totals.get(stack.what()) != stack.amount() * copies) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the same list when no scaling is needed; multiplyExact throws on overflow rather
     * than wrapping.
     */
    private static List<GenericStack> scale(List<GenericStack> unit, long copies) {
        if (copies == 1L || unit.isEmpty()) {
            return unit;
        }
        var result = new ArrayList<GenericStack>(unit.size());
        for (var stack : unit) {
            result.add(new GenericStack(stack.what(), Math.multiplyExact(stack.amount(), copies)));
        }
        return result;
    }

    // Scales the context's input counters in place.
    private static KeyCounter[] scaleInputs(ECOBatchDispatchContext context, long copies) {
        var inputs = context.inputCounters();
        if (copies != 1L) {
            for (var slot : inputs) {
                for (var entry : slot) {
                    slot.set(entry.getKey(), Math.multiplyExact(entry.getLongValue(), copies));
                }
            }
        }
        return inputs;
    }

    /**
     * Single-use admission: a submit outside 1 to capacity returns zero without closing it, and a
     * second valid submit, or one after close, throws. Partial acceptance is never offered.
     */
    private static final class Admission implements OmniCapacityAdmission {
        private final BigInteger capacity;
        private final Predicate<BigInteger> push;
        private boolean closed;

        private Admission(BigInteger capacity, Predicate<BigInteger> push) {
            this.capacity = capacity;
            this.push = push;
        }

        @Override
        public BigInteger maximumCrafts() {
            return capacity;
        }

        @Override
        public boolean acceptsPartial() {
            return false;
        }

        @Override
        public BigInteger submit(BigInteger crafts) {
            if (crafts.signum() <= 0 || crafts.compareTo(capacity) > 0) {
                return BigInteger.ZERO;
            }
            if (closed) {
                throw new IllegalStateException("ECO admission already closed");
            }
            // Closed is set before the push, so a push that fails or throws still uses up the
            // admission.
            closed = true;
            return push.test(crafts) ? crafts : BigInteger.ZERO;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
