/*
 * Bundles one dispatch query: the job, provider and pattern, per-craft inputs, outputs and
 * remainders, an upper bound on crafts as a BigInteger, and the level.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.world.level.Level;

public record OmniCapacityRequest(
        UUID jobId,
        ICraftingProvider provider,
        IPatternDetails pattern,
        KeyCounter[] unitInputs,
        KeyCounter unitOutputs,
        KeyCounter unitRemainders,
        BigInteger maximumCrafts,
        Level level) {
}
