// Stand-in for Thunderbolt's IBatchCraftingProvider: a provider taking many copies of a pattern in one push.
package com.moakiee.thunderbolt.api.crafting.batch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import org.jetbrains.annotations.Nullable;

public interface IBatchCraftingProvider {
    /** Long.MAX_VALUE when the provider names no bound of its own. */
    default long getBatchCapacity(IPatternDetails pattern) {
        return Long.MAX_VALUE;
    }

    default BatchDispatchMode getBatchDispatchMode(IPatternDetails pattern) {
        return BatchDispatchMode.BOUNDED;
    }

    default void beginDispatchTick(long tick) {
    }

    /** Pushes copies of the unit inputs; returns the copies left over. */
    long pushBatch(IPatternDetails pattern, KeyCounter[] unitInputs, long copies, @Nullable BatchJobView job);

    default long pushBatch(IPatternDetails pattern, KeyCounter[] unitInputs, long copies) {
        return pushBatch(pattern, unitInputs, copies, null);
    }

    /** A capacity held for one push; by default the batch capacity and a plain pushBatch. */
    default Preparation prepareBatch(IPatternDetails pattern, KeyCounter[] unitInputs, long maxOperations,
            BatchJobView job) {
        return new Preparation(Math.min(maxOperations, getBatchCapacity(pattern)),
                copies -> pushBatch(pattern, unitInputs, copies, job));
    }

    final class Preparation {
        private final long capacity;
        private final java.util.function.LongUnaryOperator push;

        public Preparation(long capacity, java.util.function.LongUnaryOperator push) {
            this.capacity = capacity;
            this.push = push;
        }

        public long capacity() {
            return capacity;
        }

        public long push(long copies) {
            return push.applyAsLong(copies);
        }
    }
}
