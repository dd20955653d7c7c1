// Stand-in for AE2's CraftingCPUCluster: a crafting CPU on a machine's grid node, with its crafting logic.
package appeng.me.cluster.implementations;

import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import appeng.crafting.execution.CraftingCpuLogic;

import java.util.function.IntSupplier;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CraftingCPUCluster implements ICraftingCPU {
    public final CraftingCpuLogic craftingLogic = new CraftingCpuLogic(this);
    private final IManagedGridNode node;
    private final IActionSource source;
    private final Runnable dirty;
    private final IntSupplier coProcessors;

    public CraftingCPUCluster(IManagedGridNode node, IActionHost host, Runnable dirty, IntSupplier coProcessors) {
        this.node = node;
        this.source = IActionSource.ofMachine(host);
        this.dirty = dirty;
        this.coProcessors = coProcessors;
        // The cluster is on its machine's node, so the crafting service of the node's grid lists it.
        node.addService(CraftingCPUCluster.class, this);
    }

    @Override
    public boolean isBusy() {
        return craftingLogic.hasJob();
    }

    /** The bytes of the cluster's storage blocks; the stand-in cluster is one machine whose storage its owner budgets, so no plan is too big for it. */
    public long getAvailableStorage() {
        return Long.MAX_VALUE;
    }

    /** The cluster's co-processors; the stand-in cluster is one machine, and its owner counts them. */
    public int getCoProcessors() {
        return coProcessors.getAsInt();
    }

    @Nullable
    public Level getLevel() {
        return node.getNode() == null ? null : node.getNode().getLevel();
    }

    @Nullable
    public IGrid getGrid() {
        return node.getGrid();
    }

    /** A cluster whose machine has left the world. */
    public boolean isDestroyed() {
        return node.getNode() == null;
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource src,
            @Nullable ICraftingRequester requester) {
        return craftingLogic.trySubmitJob(grid, plan, src, requester);
    }

    public boolean isActive() {
        return node.isActive();
    }

    public IActionSource getSrc() {
        return source;
    }

    public void markDirty() {
        dirty.run();
    }

    /** The output the CPU shows as being crafted, null when idle; terminals show it, and the stand-in host has none. */
    public void updateOutput(@Nullable GenericStack output) {
    }
}
