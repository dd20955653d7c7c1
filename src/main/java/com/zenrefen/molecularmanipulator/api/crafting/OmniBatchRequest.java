/*
 * Names a batch and its crafting job by UUID, and carries the pattern, the copies to craft, the
 * inputs by slot and the expected output stacks.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.UUID;

/** A whole batch: its inputs and the outputs the CPU then awaits. */
public record OmniBatchRequest(UUID batchId, UUID jobId, IPatternDetails pattern, long copies, List<Input> inputs,
        List<GenericStack> outputs) {
    public record Input(int slot, AEKey key, long amount) {
    }
}
