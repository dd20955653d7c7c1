// Stand-in for NeoECOAE's ECOCraftingCPU: one of ECO's own crafting CPUs, with its selection mode.
package cn.dancingsnow.neoecoae.grid.crafting.execution.cpu;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.crafting.ICraftingCPU;

public class ECOCraftingCPU implements ICraftingCPU {
    private final CpuSelectionMode selectionMode;
    private boolean busy;
    private boolean active = true;

    public ECOCraftingCPU(CpuSelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    public boolean isActive() {
        return active;
    }

    public CpuSelectionMode getSelectionMode() {
        return selectionMode;
    }
}
