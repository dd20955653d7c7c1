// Stand-in for AE2's ICraftingCPU: a crafting CPU of a grid, busy while it runs a job.
package appeng.api.networking.crafting;

public interface ICraftingCPU {
    boolean isBusy();
}
