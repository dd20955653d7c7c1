/*
 * Adapts a matter-fabrication pattern to the ECO fast-path dispatch API. Both public entry points
 * go through the private prepare, which rejects contexts with container items or whose outputs
 * differ from the pattern's, then asks the pattern logic for a counted batch. prepare wraps that
 * batch in a Preparation whose callback commits each dispatched batch, while prepareExact caps the
 * requested count and commits exactly the reserved count. Arithmetic and argument errors become
 * null or false instead of propagating.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;

import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternLogic;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EcoMatterBatchAdapter {
    private EcoMatterBatchAdapter() {}

    public static ECOFastPathDispatchProvider.Preparation prepare(
            MatterFabricationPatternLogic logic,
            ECOBatchDispatchContext context
    ) {
        // Long.MAX_VALUE passes no caller-side limit, so the count is bounded only by what
        // prepareCountedBatch allows.
        var prepared = prepare(logic, context, Long.MAX_VALUE);
        return prepared == null ? null : new ECOFastPathDispatchProvider.Preparation(
                prepared.maxCrafts(),
                null,
                false,
                batch -> {
                    // A batch that still has outputs left to produce is not committed, and the
                    // callback reports failure.
                    if (!batch.remainingTotal().isEmpty()) return false;
                    try {
                        // The commit receives the input vector checked by inputs, the summed
                        // outputs converted to long amounts, the craft count and the job id.
                        return prepared.commit(
                                inputs(batch),
                                MatterFabricationPatternLogic.batchInputs(batch.outputTotal()),
                                batch.craftCount(),
                                context.craftingJobId()
                        );
                    } catch (ArithmeticException | IllegalArgumentException ignored) {
                        // Long overflow or an inconsistent input vector reports failure rather
                        // than throwing into the dispatcher.
                        return false;
                    }
                },
                true
        );
    }

    public static ECOFastPathDispatchProvider.ExactPreparation prepareExact(
            MatterFabricationPatternLogic logic,
            ECOBatchDispatchContext context,
            BigInteger requested
    ) {
        // Null, zero or negative requests, and contexts without a crafting job id, get no
        // preparation.
        if (requested == null || requested.signum() <= 0 || context == null
                || context.craftingJobId() == null) {
            return null;
        }
        // A request of 2^70 is capped to Long.MAX_VALUE here, so longValueExact cannot throw.
        long bounded = requested.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
        var prepared = prepare(logic, context, bounded);
        if (prepared == null) return null;
        // The count is captured once, so the commit reserves exactly the number reported to the
        // caller.
        long count = prepared.maxCrafts();
        return new ECOFastPathDispatchProvider.ExactPreparation(
                BigInteger.valueOf(count),
                () -> prepared.commitReserved(count, context.craftingJobId())
        );
    }

    private static MatterFabricationPatternLogic.CountedBatch prepare(
            MatterFabricationPatternLogic logic,
            ECOBatchDispatchContext context,
            long requested
    ) {
        // Container items are not supported on this path, so any context carrying them is
        // declined.
        if (context == null || !context.containerItems().isEmpty()) return null;
        try {
            // Outputs are compared as key-to-long maps, and any difference from the pattern's own
            // outputs disqualifies the batch.
            if (!MatterFabricationPatternLogic.batchInputs(context.outputs())
                    .equals(MatterFabricationPatternLogic.batchInputs(
                            context.pattern().getOutputs()))) {
                return null;
            }
            return logic.prepareCountedBatch(
                    context.pattern(),
                    MatterFabricationPatternLogic.batchInputs(context.inputItems()),
                    requested
            );
        } catch (ArithmeticException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Prefers the BigInteger input vector but requires it to agree with the long totals. An empty
     * exact vector falls back to the long totals, and a null one is an error.
     */
    static Map<AEKey, Long> inputs(ECOFastPathDispatchProvider.Batch batch) {
        Map<AEKey, BigInteger> exact = batch.exactInputTotal();
        if (exact == null) throw new IllegalArgumentException("Missing exact input vector");
        if (exact.isEmpty()) return MatterFabricationPatternLogic.batchInputs(batch.inputTotal());
        LinkedHashMap<AEKey, Long> values = new LinkedHashMap<>();
        for (Map.Entry<AEKey, BigInteger> entry : exact.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null
                    || entry.getValue().signum() <= 0) {
                throw new IllegalArgumentException("Invalid exact input");
            }
            // longValueExact throws ArithmeticException above Long.MAX_VALUE, which the commit
            // callback turns into false.
            values.put(entry.getKey(), entry.getValue().longValueExact());
        }
        // Map equality ignores insertion order, so only keys and amounts must match.
        if (!values.equals(MatterFabricationPatternLogic.batchInputs(batch.inputTotal()))) {
            throw new IllegalArgumentException("Inconsistent long and exact inputs");
        }
        return values;
    }
}
