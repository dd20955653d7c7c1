/*
 * Holds, per thread, the remainder items expected from crafting one pattern with one input set, so
 * that code running while the scope is open can fetch them and compare them against the remainders
 * actually produced. open copies the given remainders into a new scope, stores it in a
 * thread-local slot and refuses to open a second scope on the same thread. expected hands out a
 * fresh copy only to callers passing the same pattern and inputs array instances, and close clears
 * the slot, so callers should open it in try-with-resources.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import org.jetbrains.annotations.Nullable;

public final class MolecularRemainderContext implements AutoCloseable {
    private static final ThreadLocal<MolecularRemainderContext> CURRENT = new ThreadLocal<>();

    private final IPatternDetails pattern;
    private final KeyCounter[] inputs;
    private final KeyCounter remainders;

    private MolecularRemainderContext(IPatternDetails pattern, KeyCounter[] inputs,
            KeyCounter remainders) {
        this.pattern = pattern;
        this.inputs = inputs;
        this.remainders = new KeyCounter();
        // The remainders are copied, so later changes to the caller's counter do not alter what
        // expected returns.
        this.remainders.addAll(remainders);
    }

    public static MolecularRemainderContext open(IPatternDetails pattern, KeyCounter[] inputs,
            KeyCounter remainders) {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("Nested molecular remainder contract");
        }
        var scope = new MolecularRemainderContext(pattern, inputs, remainders);
        CURRENT.set(scope);
        return scope;
    }

    public static @Nullable KeyCounter expected(IPatternDetails pattern, KeyCounter[] inputs) {
        var scope = CURRENT.get();
        // Pattern and inputs are compared by reference, so an equal but different inputs array
        // gets null.
        if (scope == null || scope.pattern != pattern || scope.inputs != inputs) {
            return null;
        }
        var expected = new KeyCounter();
        expected.addAll(scope.remainders);
        return expected;
    }

    /**
     * Each actual entry must carry a positive count equal to what is still expected for its key.
     * For example, expected {A:2} matches actual [A:2], but [A:1, A:1] fails at the first entry
     * because 1 is not 2, and a repeated key fails because its remaining count is already zero.
     */
    public static boolean matches(KeyCounter expected, Iterable<? extends Object2LongMap.Entry<AEKey>> actual) {
        var remaining = new KeyCounter();
        remaining.addAll(expected);
        for (var entry : actual) {
            if (entry.getKey() == null || entry.getLongValue() <= 0L
                    || remaining.get(entry.getKey()) != entry.getLongValue()) {
                return false;
            }
            remaining.remove(entry.getKey(), entry.getLongValue());
        }
        // Any expected key left with a non-zero count means an item was never produced, so the
        // match fails.
        remaining.removeZeros();
        return remaining.isEmpty();
    }

    @Override
    public void close() {
        // Only the scope that is currently installed clears the slot; closing a stale scope leaves
        // a newer one in place.
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }
}
