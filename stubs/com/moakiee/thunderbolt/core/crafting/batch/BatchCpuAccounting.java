// Stand-in for Thunderbolt's BatchCpuAccounting: how a batch dispatch charges the CPU's operations.
package com.moakiee.thunderbolt.core.crafting.batch;

public final class BatchCpuAccounting {
    private BatchCpuAccounting() {
    }

    /** LINEAR: one operation per copy; SUCCESSFUL_DISPATCH: one per accepted push. */
    public enum Mode {
        LINEAR,
        SUCCESSFUL_DISPATCH
    }
}
