// Stand-in for NeoECOAE's ECOCraftingCPU: one of ECO's own crafting CPUs, with its selection mode.
package cn.dancingsnow.neoecoae.grid.crafting.execution.cpu;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.crafting.ICraftingCPU;

public class ECOCraftingCPU implements ICraftingCPU {
    private final CpuSelectionMode selectionMode;

    public ECOCraftingCPU(CpuSelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    /** The stand-in CPU runs no jobs of its own. */
    @Override
    public boolean isBusy() {
        return false;
    }

    /** Nothing takes the stand-in CPU offline. */
    public boolean isActive() {
        return true;
    }

    public CpuSelectionMode getSelectionMode() {
        return selectionMode;
    }
}
