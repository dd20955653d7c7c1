/*
 * Has a single-key form and a per-key form. Each passes debitSource the settled amount, or map of
 * amounts, to take from the source grid.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;
import java.util.function.Consumer;

/** Takes a BigInteger batch's outputs from another grid, debiting the source for what it settles. */
public interface OmniBigIntegerOutputReceiver {
    BigInteger transferOutput(IGrid sourceGrid, AEKey key, BigInteger offered, Consumer<BigInteger> debitSource);

    Map<AEKey, BigInteger> transferOutputs(IGrid sourceGrid, Map<AEKey, BigInteger> offered,
            Consumer<Map<AEKey, BigInteger>> debitSource);
}
