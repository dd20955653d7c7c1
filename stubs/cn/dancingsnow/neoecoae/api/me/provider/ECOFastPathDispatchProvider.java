// Stand-in for NeoECOAE's ECOFastPathDispatchProvider: a provider that takes many crafts of a pattern in one prepared batch.
package cn.dancingsnow.neoecoae.api.me.provider;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.ECOStatefulBatchCalculator;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ECOFastPathDispatchProvider {
    @Nullable
    Preparation eco$prepareFastPath(ECOBatchDispatchContext context);

    /** An exact count prepared at once; none by default. */
    @Nullable
    default ExactPreparation eco$prepareExactFastPath(ECOBatchDispatchContext context, BigInteger requested) {
        return null;
    }

    /**
     * capacity: the most crafts the provider takes now; a stateful calculator, when given, chooses the batch from the
     * stock; supportsExactInputs: the batch may carry its input totals as BigInteger amounts.
     */
    record Preparation(long capacity, @Nullable ECOStatefulBatchCalculator statefulCalculator,
                       boolean statefulCalculatorRequired, Predicate<Batch> dispatcher, boolean supportsExactInputs) {
        public Preparation(long capacity, @Nullable ECOStatefulBatchCalculator statefulCalculator,
                boolean statefulCalculatorRequired, Predicate<Batch> dispatcher) {
            this(capacity, statefulCalculator, statefulCalculatorRequired, dispatcher, false);
        }

        public boolean push(Batch batch) {
            return dispatcher.test(batch);
        }
    }

    record ExactPreparation(BigInteger craftCount, BooleanSupplier dispatch) {
    }

    /** The totals of one batch; exactInputTotal is empty unless the inputs are sent as BigInteger amounts. */
    record Batch(long craftCount, List<GenericStack> inputTotal, List<GenericStack> outputTotal,
                 List<GenericStack> remainingTotal, Map<AEKey, BigInteger> exactInputTotal) {
        public Batch(long craftCount, List<GenericStack> inputTotal, List<GenericStack> outputTotal,
                List<GenericStack> remainingTotal) {
            this(craftCount, inputTotal, outputTotal, remainingTotal, Map.of());
        }
    }
}
