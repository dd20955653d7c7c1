// Stand-in for Applied Enhancements' AelisBatchExecutionContext: the inventory and craft limit a dispatch gets under a cycle runtime.
package com.appliedenhancements.api;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

import org.jetbrains.annotations.Nullable;

public final class AelisBatchExecutionContext {
    private final ICraftingInventory inventory;
    private final boolean cycleProtection;

    private AelisBatchExecutionContext(ICraftingInventory inventory, boolean cycleProtection) {
        this.inventory = inventory;
        this.cycleProtection = cycleProtection;
    }

    /** Without a runtime, or one without seed protection, the dispatch sees the inventory as it is. */
    public static AelisBatchExecutionContext acquire(@Nullable AelisCycleRuntimeController runtime, AEItemKey definition,
            ICraftingInventory inventory) {
        return new AelisBatchExecutionContext(inventory, runtime != null && runtime.hasActiveSeedProtection());
    }

    public ICraftingInventory inventory() {
        return inventory;
    }

    public boolean hasCycleProtection() {
        return cycleProtection;
    }

    public long maximumCrafts() {
        return Long.MAX_VALUE;
    }

    public Dispatch beginDispatch(KeyCounter[] inputs, long crafts) {
        return new Dispatch();
    }

    /** One dispatch under the cycle; accepted marks that its crafts went out. The stand-in settles nothing on close, so keeps no mark. */
    public static final class Dispatch implements AutoCloseable {
        public void accepted() {
        }

        @Override
        public void close() {
        }
    }
}
