/*
 * Lets the CPU tell a provider, once it has accounted for a batch, to release the outputs it held
 * back.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.networking.crafting.ICraftingProvider;

public final class OmniPostAccountingOutputAdapterRegistry {
    private OmniPostAccountingOutputAdapterRegistry() {
    }

    /** A provider that holds a batch's outputs until the CPU has accounted for the batch. */
    public interface PostAccountingOutput {
        void flushAfterCpuAccounting();
    }

    /**
     * Does nothing for a provider that is not a PostAccountingOutput, so it can be called on any
     * provider.
     */
    public static void flushAfterCpuAccounting(ICraftingProvider provider) {
        if (provider instanceof PostAccountingOutput held) {
            held.flushAfterCpuAccounting();
        }
    }
}
