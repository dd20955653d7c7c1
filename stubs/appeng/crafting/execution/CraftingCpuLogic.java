// Stand-in for AE2's CraftingCpuLogic: a crafting CPU's job, its held inventory, the pushes of its tasks to the grid's providers and returns inserted into it.
package appeng.crafting.execution;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.network.clientbound.CraftingJobStatusPacket;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CraftingCpuLogic {
    private final CraftingCPUCluster cluster;
    private final ListCraftingInventory inventory = new ListCraftingInventory();
    private final Set<Consumer<AEKey>> listeners = new LinkedHashSet<>();
    private final int[] usedOps = new int[3];
    @Nullable
    private ExecutingCraftingJob job;
    @Nullable
    private CraftingLink lastLink;
    private boolean suspended;

    public CraftingCpuLogic(CraftingCPUCluster cluster) {
        this.cluster = cluster;
    }

    /** Starts a job unless one is running, taking the plan's used items out of the grid into the CPU. */
    public ICraftingSubmitResult trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource source, @Nullable ICraftingRequester requester) {
        // No CPU_OFFLINE check is made here and a short plan gives INCOMPLETE_PLAN; AE2 refuses an
        // inactive cluster with CPU_OFFLINE and reports the short stack as a missing-ingredient
        // result.
        if (job != null) return CraftingSubmitResult.CPU_BUSY;
        if (plan.bytes() > cluster.getAvailableStorage()) return CraftingSubmitResult.CPU_TOO_SMALL;
        var storage = grid.getStorageService().getInventory();
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) {
            if (storage.extract(used.getKey(), used.getLongValue(), Actionable.SIMULATE, source) < used.getLongValue()) return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) {
            inventory.insert(used.getKey(), storage.extract(used.getKey(), used.getLongValue(), Actionable.MODULATE, source), Actionable.MODULATE);
        }
        CompoundTag linkData = new CompoundTag();
        linkData.putUUID("craftingID", UUID.randomUUID());
        lastLink = new CraftingLink(linkData, cluster);
        // The requester is not used: the job's link has no requester, so its final output is never
        // handed on and insert answers 0 for it; AE2 pairs a requester link through the crafting
        // service and returns it in the result.
        job = new ExecutingCraftingJob(plan, lastLink, null);
        cluster.updateOutput(plan.finalOutput());
        notifyJobOwner(job, CraftingJobStatusPacket.Status.STARTED);
        cluster.markDirty();
        return CraftingSubmitResult.SUCCESS;
    }

    public boolean hasJob() {
        return job != null;
    }

    @Nullable
    public ICraftingLink getLastLink() {
        return lastLink;
    }

    public void setJobSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isJobSuspended() {
        return suspended;
    }

    /** Each tick pushes up to one pattern per co-processor, plus one. */
    public void tickCraftingLogic(IEnergyService energy, CraftingService crafting) {
        if (job == null || suspended || !cluster.isActive()) return;
        usedOps[2] = usedOps[1];
        usedOps[1] = usedOps[0];
        usedOps[0] = executeCrafting(cluster.getCoProcessors() + 1, crafting, energy, cluster.getLevel());
    }

    public int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService, Level level) {
        if (job == null) return 0;
        int pushed = 0;
        var tasks = job.tasks.entrySet().iterator();
        while (tasks.hasNext()) {
            var task = tasks.next();
            if (task.getValue().value <= 0) {
                tasks.remove();
                continue;
            }
            for (ICraftingProvider provider : craftingService.getProviders(task.getKey())) {
                if (pushed >= maxPatterns || provider.isBusy()) continue;
                var outputs = new KeyCounter();
                var containerItems = new KeyCounter();
                var inputs = CraftingCpuHelper.extractPatternInputs(task.getKey(), inventory, level, outputs, containerItems);
                if (inputs == null) break;
                double power = CraftingCpuHelper.calculatePatternPower(inputs);
                if (energyService.extractAEPower(power, Actionable.SIMULATE, PowerMultiplier.CONFIG) < power - 0.01
                        || !provider.pushPattern(task.getKey(), inputs)) {
                    CraftingCpuHelper.reinjectPatternInputs(inventory, inputs);
                    continue;
                }
                energyService.extractAEPower(power, Actionable.MODULATE, PowerMultiplier.CONFIG);
                for (Object2LongMap.Entry<AEKey> output : outputs) job.waitingFor.insert(output.getKey(), output.getLongValue(), Actionable.MODULATE);
                for (Object2LongMap.Entry<AEKey> output : containerItems) job.waitingFor.insert(output.getKey(), output.getLongValue(), Actionable.MODULATE);
                pushed++;
                if (--task.getValue().value <= 0) {
                    tasks.remove();
                    break;
                }
            }
        }
        return pushed;
    }

    /**
     * Accepts only what the job waits for. The final output counts down the job and goes to the link; only what the
     * link's requester takes is answered as inserted, so the rest (all of it for a job with no requester) stays with
     * the inserter, the grid's storage.
     */
    public long insert(AEKey what, long amount, Actionable type) {
        if (what == null || job == null) return 0;
        long waiting = job.waitingFor.extract(what, amount, Actionable.SIMULATE);
        if (waiting <= 0) return 0;
        long accepted = Math.min(amount, waiting);
        if (what.matches(job.finalOutput) && type == Actionable.SIMULATE) return job.link.insert(what, accepted, type);
        if (type == Actionable.MODULATE) {
            job.waitingFor.extract(what, accepted, Actionable.MODULATE);
            if (what.matches(job.finalOutput)) {
                long delivered = job.link.insert(what, accepted, type);
                job.remainingAmount = Math.max(0, job.remainingAmount - accepted);
                postChange(what);
                if (job.remainingAmount == 0) finishJob(true);
                return delivered;
            } else {
                inventory.insert(what, accepted, Actionable.MODULATE);
                postChange(what);
            }
        }
        return accepted;
    }

    /** Players are told of jobs through their terminals, which the stand-in host has none of. */
    private void notifyJobOwner(ExecutingCraftingJob job, CraftingJobStatusPacket.Status status) {
    }

    @Nullable
    public GenericStack getFinalJobOutput() {
        return job == null ? null : new GenericStack(job.finalOutput.what(), job.remainingAmount);
    }

    public long getPendingOutputs(AEKey what) {
        return getWaitingFor(what);
    }

    public long getWaitingFor(AEKey what) {
        return job == null ? 0 : job.waitingFor.list.get(what);
    }

    public void getAllItems(KeyCounter out) {
        out.addAll(inventory.list);
        if (job != null) out.addAll(job.waitingFor.list);
    }

    private void finishJob(boolean success) {
        if (job == null) return;
        if (success) job.link.markDone();
        else job.link.cancel();
        notifyJobOwner(job, success ? CraftingJobStatusPacket.Status.FINISHED : CraftingJobStatusPacket.Status.CANCELLED);
        job = null;
        suspended = false;
        cluster.updateOutput(null);
        storeItems();
        cluster.markDirty();
    }

    public void cancel() {
        finishJob(false);
    }

    /** Moves the held items back into the grid's storage. */
    public void storeItems() {
        IGrid grid = cluster.getGrid();
        if (grid == null) return;
        var storage = grid.getStorageService().getInventory();
        for (Object2LongMap.Entry<AEKey> held : copy(inventory.list)) {
            long stored = storage.insert(held.getKey(), held.getLongValue(), Actionable.MODULATE, cluster.getSrc());
            inventory.extract(held.getKey(), stored, Actionable.MODULATE);
        }
        cluster.markDirty();
    }

    private static KeyCounter copy(KeyCounter counter) {
        var copy = new KeyCounter();
        copy.addAll(counter);
        return copy;
    }

    public ListCraftingInventory getInventory() {
        return inventory;
    }

    /** Saves the held inventory; a running job is not kept across a save here. */
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        var list = new ListTag();
        for (Object2LongMap.Entry<AEKey> held : inventory.list) {
            list.add(GenericStack.writeTag(registries, new GenericStack(held.getKey(), held.getLongValue())));
        }
        data.put("inventory", list);
    }

    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        inventory.clear();
        for (Tag value : data.getList("inventory", Tag.TAG_COMPOUND)) {
            var held = GenericStack.readTag(registries, (CompoundTag) value);
            if (held != null) inventory.insert(held.what(), held.amount(), Actionable.MODULATE);
        }
        // No job is read back here: a saved one is ended, as AE2 ends a job it can't read back.
        if (data.contains("job")) finishJob(false);
    }

    public void addListener(Consumer<AEKey> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<AEKey> listener) {
        listeners.remove(listener);
    }

    private void postChange(AEKey what) {
        for (Consumer<AEKey> listener : listeners) listener.accept(what);
    }
}
