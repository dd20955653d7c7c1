/*
 * Hands a batch description from a crafting CPU to the molecular machine that receives the push,
 * on the same thread and without changing the push call itself. The open methods record a Batch in
 * a thread-local and return a Scope whose close puts back whatever was there before. Scopes must
 * be closed in reverse order of opening, as try-with-resources does, or a stale batch is left in
 * place. copies is what the receiving machine asks: it gets the batch's count only when the exact
 * pattern and inputs array being pushed are the ones recorded.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The batch a CPU is pushing on this thread, so the molecular machine taking the push knows it stands for many
 * crafts. Scopes nest, and each restores the one before it.
 */
public final class MolecularBatchDispatchContext {
    /**
     * Per thread, so pushes made on different threads never see each other's batch.
     */
    private static final ThreadLocal<Batch> CURRENT = new ThreadLocal<>();

    private MolecularBatchDispatchContext() {
    }

    public record Batch(UUID jobId, IPatternDetails pattern, KeyCounter[] inputs, KeyCounter[] unitInputs, long copies,
            @Nullable MolecularReusableBatchPlan plan, @Nullable KeyCounter outputs, boolean verified) {
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    public static Scope open(UUID jobId, IPatternDetails pattern, KeyCounter[] inputs, KeyCounter[] unitInputs,
            long copies, @Nullable MolecularReusableBatchPlan plan) {
        // A batch with an optional reuse plan and no fixed outputs, not yet verified.
        return push(new Batch(jobId, pattern, inputs, unitInputs, copies, plan, null, false));
    }

    public static Scope openFixed(UUID jobId, IPatternDetails pattern, KeyCounter[] inputs, KeyCounter[] unitInputs,
            long copies, KeyCounter outputs) {
        // A batch whose outputs are given up front, with no reuse plan.
        return push(new Batch(jobId, pattern, inputs, unitInputs, copies, null, outputs, false));
    }

    public static Scope openVerifiedReusable(UUID jobId, IPatternDetails pattern, KeyCounter[] inputs,
            KeyCounter[] firstInputs, long crafts, MolecularReusableBatchPlan plan) {
        // firstInputs are stored as the unit inputs and crafts as the copy count, with verified
        // set.
        return push(new Batch(jobId, pattern, inputs, firstInputs, crafts, plan, null, true));
    }

    /** The copies the open batch stands for when this very pattern and inputs array are pushed; 1 otherwise. */
    public static long copies(IPatternDetails pattern, KeyCounter[] inputs) {
        var batch = CURRENT.get();
        // Compares by identity, so an equal but different inputs array counts as an ordinary
        // single craft. With no open batch the answer is also 1.
        return batch != null && batch.pattern() == pattern && batch.inputs() == inputs ? batch.copies() : 1L;
    }

    private static Scope push(Batch batch) {
        // The batch before this one is kept by the returned scope so it can be restored on close.
        var previous = CURRENT.get();
        CURRENT.set(batch);
        return () -> {
            // With nothing before, the value is removed rather than set to null, leaving no entry
            // on the thread. For example, opening A then B and closing B restores A; closing A
            // then clears the thread.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }
}
