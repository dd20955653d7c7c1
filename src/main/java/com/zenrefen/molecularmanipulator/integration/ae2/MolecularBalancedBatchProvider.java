/*
 * Hooks that open a balanced batch from an array of demand counters, then close it.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.stacks.KeyCounter;

public interface MolecularBalancedBatchProvider {
    void molecularmanipulator$beginBalancedBatch(KeyCounter[] demands);

    void molecularmanipulator$endBalancedBatch();
}
