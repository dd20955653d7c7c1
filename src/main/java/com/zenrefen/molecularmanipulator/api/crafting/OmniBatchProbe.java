/*
 * Passed to prepareOmniBatch. Each Input gives a slot, its key and its amount for one craft, and
 * limit caps the crafts.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.util.List;

/** One craft's inputs, slot by slot, and the most crafts the CPU would send. */
public record OmniBatchProbe(IPatternDetails pattern, List<Input> inputs, long limit) {
    public record Input(int slot, AEKey key, long amount) {
    }
}
