/*
 * Extends AE2's CraftingCpuLogic so one CPU can hold an ECO big-order parent, built from an
 * ECOBigOrderRequest, and run it as a series of child crafting jobs that all share the parent's
 * CraftingLink. trySubmitJob admits the parent only for a carrier plan on a material-allocator
 * CPU. After that, the tick wrapper either ticks the current child job or hands control to the
 * parent with this CPU as its Host. The parentChildSubmission flag is set only inside
 * ecoParent$submitChild, and while it is set several wrappers change behaviour: the new link is
 * swapped for the parent link, owner notifications are silenced, and cancel drops only the child.
 * finishJob and markDone keep the job and link alive until the parent reports its last child. The
 * parent is saved under its own NBT key; if it cannot be restored, the raw tag is kept, the CPU is
 * suspended and it stays reported as busy.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.network.clientbound.CraftingJobStatusPacket;
import appeng.crafting.CraftingLink;
import appeng.crafting.CraftingLinkNexus;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderProgress;
import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;

import com.zenrefen.molecularmanipulator.api.crafting.IOmniCraftingCpu;
import com.zenrefen.molecularmanipulator.crafting.OmniExactCraftingState;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchRunner;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniParentOrder;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniParentOrderCpu;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanCpu;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanCpuAccess;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanExecution;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CraftingCpuLogic.class, remap = false, priority = 800)
public abstract class EcoOmniParentOrderMixin implements EcoOmniParentOrderCpu, EcoOmniParentOrder.Host, OmniCpuDispatchRunner {
    @Shadow @Final private CraftingCPUCluster cluster;
    /**
     * The body never runs; Mixin binds this to the target's private postChange.
     */
    @Shadow private void postChange(AEKey what) {}

    /**
     * The shadowed AE2 job, swapped out for a moment by ecoParent$flushInventory and
     * ecoParent$submitChild and put back again.
     */
    @Shadow private ExecutingCraftingJob job;

    /**
     * Set by a successful admission or load and nulled only by clearParent or the start of
     * readFromNBT; while set, hasJob reports true and outside plans are refused.
     */
    @Unique private EcoOmniParentOrder molecularmanipulator$parent;
    /**
     * The carrier job's link; child submissions reuse it, so every child carries the parent's
     * crafting ID.
     */
    @Unique private CraftingLink molecularmanipulator$parentLink;
    /**
     * Compared by identity in admitParent so that only the plan being submitted right now by
     * ecoParent$submitChild gets past the busy check.
     */
    @Unique private ICraftingPlan molecularmanipulator$parentSubmittingPlan;
    @Unique private boolean molecularmanipulator$parentChildSubmission;
    /**
     * A saved parent tag that failed to restore; while it is set, tick does nothing, hasJob stays
     * true and writeToNBT writes it back unchanged.
     */
    @Unique private CompoundTag molecularmanipulator$parentFailedTag;
    /**
     * Empty when there is nothing to report; otherwise a short code or the text of the restore
     * exception.
     */
    @Unique private String molecularmanipulator$parentProblem = "";

    @Unique private CraftingCpuLogic molecularmanipulator$logic() { return (CraftingCpuLogic) (Object) this; }

    @Unique private EcoOmniPlanCpuAccess molecularmanipulator$access() { return (EcoOmniPlanCpuAccess) this; }

    /**
     * True only for the length of ecoParent$submitChild.
     */
    @Override public boolean omniDispatch$continuingJob() { return this.molecularmanipulator$parentChildSubmission; }

    @Override public String ecoOmni$parentProblem() { return this.molecularmanipulator$parentProblem; }

    @Override
    public ECOBigOrderProgress ecoOmni$parentProgress() {
        // With no job, 0 is passed as the remaining amount; with no parent, there is no progress
        // at all.
        return molecularmanipulator$parent == null ? null
            : molecularmanipulator$parent.progress(job == null ? 0
                : ((ExactExecutingJobAccessor) job).molecularmanipulator$getRemaining());
    }

    @WrapMethod(method = "trySubmitJob")
    private ICraftingSubmitResult molecularmanipulator$admitParent(
        IGrid grid,
        ICraftingPlan plan,
        IActionSource src,
        ICraftingRequester requester,
        Operation<ICraftingSubmitResult> submit
    ) {
        // A parent order (or a retained failed one) holds this CPU; only its own child plan may pass
        if (!(molecularmanipulator$parentChildSubmission && plan == molecularmanipulator$parentSubmittingPlan)
            && (molecularmanipulator$parent != null || molecularmanipulator$parentFailedTag != null)) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        // A null request means an ordinary plan, which is passed to AE2 unchanged.
        ECOBigOrderRequest request = ECOBigOrderRequest.forSubmission(plan);
        // Child submissions and CPUs that are not material allocators also take the plain path.
        if (request == null || molecularmanipulator$parentChildSubmission
            || !((IOmniCraftingCpu) this).isOmniMaterialAllocator()) {
            return submit.call(grid, plan, src, requester);
        }
        // The CPU must sit on the caller's grid and be intact before a parent is accepted.
        if (grid == null || cluster.getGrid() != grid || cluster.isDestroyed()) {
            return CraftingSubmitResult.CPU_OFFLINE;
        }
        // The carrier plan must be a real plan with nothing in it but the final output. That
        // output must be the request's goal in exactly EcoOmniParentOrder.bounded(requested)
        // units; any other plan is reported as incomplete.
        if (src == null || plan.simulation() || plan.bytes() != 0L || !plan.usedItems().isEmpty()
            || !plan.emittedItems().isEmpty() || !plan.missingItems().isEmpty()
            || !plan.patternTimes().isEmpty() || plan.finalOutput() == null
            || !request.goal().equals(plan.finalOutput().what())
            || plan.finalOutput().amount() != EcoOmniParentOrder.bounded(request.requested())) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        EcoOmniParentOrder prepared;
        try {
            // A parent that cannot be built is reported as an incomplete plan instead of letting
            // the exception out of trySubmitJob.
            prepared = new EcoOmniParentOrder(UUID.randomUUID(), request, src);
        } catch (RuntimeException ignored) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        // AE2's own submission runs inside submitCarrier, so the carrier job goes through the
        // normal link and CPU setup.
        ICraftingSubmitResult result = EcoOmniParentOrder.submitCarrier(
            plan, () -> submit.call(grid, plan, src, requester));
        if (result.successful()) {
            // parentLink is still null here, so the getLastLink hook does not step in and this is
            // the link AE2 just made.
            molecularmanipulator$parentLink = (CraftingLink) molecularmanipulator$logic().getLastLink();
            // The parent takes the link's crafting ID; readFromNBT later checks this ID against
            // the stored link.
            molecularmanipulator$parent = prepared.bind(molecularmanipulator$parentLink.getCraftingID());
            molecularmanipulator$bindStandaloneParent();
            ecoParent$dirty();
        }
        return result;
    }

    @WrapOperation(method = "trySubmitJob",
        at = @At(value = "NEW",
            target = "(Lnet/minecraft/nbt/CompoundTag;"
                + "Lappeng/api/networking/crafting/ICraftingCPU;)Lappeng/crafting/CraftingLink;"),
        require = 1)
    private CraftingLink molecularmanipulator$reuseParentCpuLink(
        CompoundTag data, ICraftingCPU cpu, Operation<CraftingLink> original
    ) {
        // During a child submission, AE2's new CraftingLink is replaced by the parent's, so the
        // requester keeps a single link.
        return molecularmanipulator$parentChildSubmission ? molecularmanipulator$parentLink
            : original.call(data, cpu);
    }

    @WrapMethod(method = "tickCraftingLogic")
    private void molecularmanipulator$tickParent(
        IEnergyService energy, CraftingService craftingService, Operation<Void> tick
    ) {
        EcoOmniParentOrder parent = molecularmanipulator$parent;
        if (molecularmanipulator$parentFailedTag != null) return;
        if (parent == null) {
            tick.call(energy, craftingService);
            return;
        }
        // A parent without a job is not ticked; the reason is recorded for ecoOmni$parentProblem.
        if (job == null) {
            molecularmanipulator$parentProblem = "PARENT_JOB_MISSING";
            return;
        }
        // A cancel asked for through the link goes through cancel, which the cancelParent wrapper
        // handles.
        if (molecularmanipulator$parentLink.isCanceled()) {
            molecularmanipulator$logic().cancel();
            return;
        }
        // An inactive cluster, a non-allocator CPU, a suspended job or a paused plan all skip the
        // tick entirely.
        if (!cluster.isActive()
            || !((IOmniCraftingCpu) this).isOmniMaterialAllocator()
            || molecularmanipulator$logic().isJobSuspended()
            || molecularmanipulator$access().ecoOmni$paused()) return;
        // While a child runs, AE2 ticks it; between children, the parent takes its own step
        // through the Host methods.
        if (parent.running()) tick.call(energy, craftingService);
        else parent.tick(this);
        // Reads the field again, since the tick may have finished the job and cleared the parent.
        if (molecularmanipulator$parent != null) cluster.updateOutput(molecularmanipulator$parent.output());
    }

    @Override
    public IGrid ecoParent$grid() {
        return cluster.getGrid();
    }

    @Override
    public MinecraftServer ecoParent$server() {
        Level level = cluster.getLevel();
        return level == null ? null : level.getServer();
    }

    @Override
    public long ecoParent$storage() {
        return cluster.getAvailableStorage();
    }

    @Override
    public boolean ecoParent$flushInventory() {
        // With job nulled, storeItems returns the whole inventory to the network. The result is
        // true only if both the AE2 inventory and the exact stored items end up empty, and finally
        // puts the job back even if an exception is thrown.
        ExecutingCraftingJob held = job;
        try {
            // storeItems only returns everything to the network while no job is set
            job = null;
            molecularmanipulator$logic().storeItems();
            return molecularmanipulator$logic().getInventory().list.isEmpty()
                && !((IOmniCraftingCpu) this).hasExactStoredItems();
        } finally {
            job = held;
        }
    }

    @Override
    public ICraftingSubmitResult ecoParent$submitChild(ICraftingPlan plan, IActionSource source) {
        // job is nulled so that trySubmitJob sees an idle CPU. On success the child's new job
        // stays in place; on failure the held job comes back.
        ExecutingCraftingJob held = job;
        molecularmanipulator$parentChildSubmission = true;
        molecularmanipulator$parentSubmittingPlan = plan;
        try {
            job = null;
            ICraftingSubmitResult result = molecularmanipulator$logic().trySubmitJob(
                ecoParent$grid(), plan, source, null);
            if (!result.successful()) job = held;
            return result;
        } catch (RuntimeException | Error failure) {
            // If an exception is thrown after a new job was installed, that job is kept; the held
            // job returns only if the slot is still empty.
            if (job == null) job = held;
            throw failure;
        } finally {
            // Clearing these in finally means every later submission takes the normal path again.
            molecularmanipulator$parentSubmittingPlan = null;
            molecularmanipulator$parentChildSubmission = false;
        }
    }

    @Override
    public void ecoParent$dirty() {
        cluster.markDirty();
        // Posts a change for the parent's output key so that watchers see the new amounts.
        if (molecularmanipulator$parent != null) postChange(molecularmanipulator$parent.output().what());
    }

    @WrapMethod(method = "finishJob")
    private void molecularmanipulator$finishParentChild(boolean success, Operation<Void> finish) {
        EcoOmniParentOrder parent = molecularmanipulator$parent;
        if (parent == null) {
            finish.call(success);
            return;
        }
        // A successful finish is dropped without effect unless the child is truly done. That means
        // the parent is running a child, the exact output has zero remaining, the execution is
        // complete, nothing is being waited for and no outputs are uncredited.
        if (success) {
            OmniExactCraftingState exact = molecularmanipulator$access().ecoOmni$exactState();
            EcoOmniPlanExecution execution = ((EcoOmniPlanCpu) this).ecoOmni$getExecution();
            if (!parent.running() || exact == null || exact.outputProgress() == null
                || exact.outputProgress().remaining().signum() != 0 || execution == null
                || !execution.isComplete()
                || !((ExactExecutingJobAccessor) job)
                    .molecularmanipulator$getWaitingFor().list.isEmpty()
                || !exact.uncreditedOutputs().isEmpty()) {
                return;
            }
        }
        // Kept so that it can be put back as the parent's placeholder job between children.
        ExecutingCraftingJob completed = job;
        finish.call(success);
        // If AE2 left a job in place, the finish did not clear the CPU and there is nothing more
        // to do.
        if (job != null) return;
        if (!success) {
            parent.cancel();
            molecularmanipulator$clearParent();
            return;
        }
        // After the last child is delivered, the parent is released and the CPU is left idle.
        if (parent.childDelivered()) {
            molecularmanipulator$clearParent();
            return;
        }
        // Otherwise the finished job is put back with its tasks cleared and its remaining amount
        // reset to the parent's output, so the CPU keeps showing the parent until the next child.
        job = completed;
        molecularmanipulator$access().ecoOmni$tasks().clear();
        ((ExactExecutingJobAccessor) job).molecularmanipulator$setRemaining(parent.output().amount());
        cluster.updateOutput(parent.output());
        ecoParent$dirty();
    }

    @WrapOperation(method = "finishJob",
        at = @At(value = "INVOKE", target = "Lappeng/crafting/CraftingLink;markDone()V"),
        require = 1)
    private void molecularmanipulator$deferParentDone(CraftingLink link, Operation<Void> markDone) {
        // The shared link is marked done only when there is no parent or this is its last child;
        // otherwise the requester keeps waiting.
        if (molecularmanipulator$parent == null || molecularmanipulator$parent.lastChild()) {
            markDone.call(link);
        }
    }

    @WrapOperation(method = {"trySubmitJob", "finishJob"},
        at = @At(value = "INVOKE",
            target = "Lappeng/crafting/execution/CraftingCpuLogic;"
                + "notifyJobOwner(Lappeng/crafting/execution/ExecutingCraftingJob;"
                + "Lappeng/core/network/clientbound/CraftingJobStatusPacket$Status;)V"),
        require = 2)
    private void molecularmanipulator$notifyOnlyParent(
        CraftingCpuLogic logic, ExecutingCraftingJob notifiedJob,
        CraftingJobStatusPacket.Status status, Operation<Void> notify
    ) {
        // require = 2 demands both the trySubmitJob and finishJob call sites. Children never
        // notify the owner, and FINISHED is held back until the last child.
        if (molecularmanipulator$parentChildSubmission) return;
        if (status == CraftingJobStatusPacket.Status.FINISHED && molecularmanipulator$parent != null
            && !molecularmanipulator$parent.lastChild()) {
            return;
        }
        notify.call(logic, notifiedJob, status);
    }

    @WrapMethod(method = "cancel")
    private void molecularmanipulator$cancelParent(Operation<Void> cancel) {
        // A cancel that arrives during a child submission removes only the child's job, execution
        // and exact state and returns its items; the parent and its link stay.
        if (molecularmanipulator$parentChildSubmission && molecularmanipulator$parent != null) {
            job = null;
            ((EcoOmniPlanCpu) this).ecoOmni$setExecution(null);
            molecularmanipulator$access().ecoOmni$installExactState(null);
            molecularmanipulator$logic().storeItems();
            cluster.markDirty();
            return;
        }
        // Planning is stopped before AE2 cancels, and the parent is cleared only if the cancel
        // actually removed the job.
        if (molecularmanipulator$parent != null) molecularmanipulator$parent.stopPlanning();
        cancel.call();
        if (job == null) molecularmanipulator$clearParent();
    }

    @Unique
    private void molecularmanipulator$clearParent() {
        // Resets every parent field but leaves job alone; callers deal with the job themselves.
        molecularmanipulator$parent = null;
        molecularmanipulator$parentLink = null;
        molecularmanipulator$parentFailedTag = null;
        molecularmanipulator$parentProblem = "";
        cluster.markDirty();
    }

    @Unique
    private void molecularmanipulator$bindStandaloneParent() {
        // A standalone parent link gets a nexus under its own crafting ID.
        if (molecularmanipulator$parentLink.isStandalone()) {
            molecularmanipulator$parentLink.setNexus(new CraftingLinkNexus(
                molecularmanipulator$parentLink.getCraftingID()));
        }
    }

    @Inject(method = "hasJob", at = @At("HEAD"), cancellable = true, require = 1)
    private void molecularmanipulator$reserveParentCpu(CallbackInfoReturnable<Boolean> ci) {
        // The CPU stays reserved between children, when job may be null, and while a failed tag is
        // held.
        if (molecularmanipulator$parent != null || molecularmanipulator$parentFailedTag != null) ci.setReturnValue(true);
    }

    @Inject(method = "getLastLink", at = @At("HEAD"), cancellable = true, require = 1)
    private void molecularmanipulator$keepParentLinkVisible(CallbackInfoReturnable<ICraftingLink> ci) {
        // Callers always see the parent link, whichever child is running.
        if (molecularmanipulator$parentLink != null) ci.setReturnValue(molecularmanipulator$parentLink);
    }

    @Inject(method = "getFinalJobOutput", at = @At("HEAD"), cancellable = true, require = 1)
    private void molecularmanipulator$showParentOutput(CallbackInfoReturnable<GenericStack> ci) {
        // Between children the CPU reports the parent's output as the final job output.
        if (molecularmanipulator$parent != null && !molecularmanipulator$parent.running())
            ci.setReturnValue(molecularmanipulator$parent.output());
    }

    @WrapMethod(method = "getPendingOutputs")
    private long molecularmanipulator$parentPending(AEKey key, Operation<Long> base) {
        long value = base.call(key);
        if (molecularmanipulator$parent == null) return value;
        // The larger of the two figures wins. For example, AE2 pending 64 and parent pending 1000
        // gives 1000; a parent value outside the long range is first passed through bounded.
        BigInteger parent = molecularmanipulator$parent.pending().get(key);
        return parent == null ? value : Math.max(value, EcoOmniParentOrder.bounded(parent));
    }

    @WrapMethod(method = "getAllItems")
    private void molecularmanipulator$parentPreview(KeyCounter out, Operation<Void> base) {
        base.call(out);
        // The same larger-wins merge, applied to every key the parent still has pending.
        if (molecularmanipulator$parent != null) molecularmanipulator$parent.pending().forEach(
            (key, value) -> out.set(key, Math.max(out.get(key), EcoOmniParentOrder.bounded(value))));
    }

    @WrapMethod(method = "writeToNBT")
    private void molecularmanipulator$saveParent(
        CompoundTag data, HolderLookup.Provider registries, Operation<Void> write
    ) {
        write.call(data, registries);
        // A failed tag is written back as a copy of itself. With no parent at all the key is
        // removed, so that a stale entry in a reused compound does not survive.
        if (molecularmanipulator$parentFailedTag != null) {
            data.put("molecularmanipulator:ecoParentOrder", molecularmanipulator$parentFailedTag.copy());
        } else if (molecularmanipulator$parent != null) {
            data.put("molecularmanipulator:ecoParentOrder", molecularmanipulator$parent.write(registries));
        } else {
            data.remove("molecularmanipulator:ecoParentOrder");
        }
    }

    @WrapMethod(method = "readFromNBT")
    private void molecularmanipulator$loadParent(
        CompoundTag data, HolderLookup.Provider registries, Operation<Void> read
    ) {
        // All parent state is reset before AE2 reads. The incoming tag is held as failed first,
        // and is cleared only after a restore succeeds.
        if (molecularmanipulator$parent != null) molecularmanipulator$parent.stopPlanning();
        molecularmanipulator$parent = null;
        molecularmanipulator$parentLink = null;
        molecularmanipulator$parentProblem = "";
        molecularmanipulator$parentFailedTag = data.contains("molecularmanipulator:ecoParentOrder")
            ? data.getCompound("molecularmanipulator:ecoParentOrder").copy() : null;
        read.call(data, registries);
        if (molecularmanipulator$parentFailedTag == null) return;
        try {
            EcoOmniParentOrder parent = EcoOmniParentOrder.read(
                molecularmanipulator$parentFailedTag, registries);
            ICraftingLink stored = molecularmanipulator$logic().getLastLink();
            // The restored parent must match the job and link that AE2 loaded, by crafting ID.
            if (job == null || stored == null || !parent.id().equals(stored.getCraftingID())) {
                throw new IllegalArgumentException("Parent job/link identity missing or changed");
            }
            // A parent saved in the middle of a child needs that child's exact state and execution
            // to have loaded as well.
            if (parent.running() && (molecularmanipulator$access().ecoOmni$exactState() == null
                || ((EcoOmniPlanCpu) this).ecoOmni$getExecution() == null)) {
                throw new IllegalArgumentException("Parent child lost its exact execution state");
            }
            molecularmanipulator$parent = parent;
            molecularmanipulator$parentLink = (CraftingLink) stored;
            molecularmanipulator$bindStandaloneParent();
            molecularmanipulator$parentFailedTag = null;
        } catch (RuntimeException | LinkageError failure) {
            molecularmanipulator$parentProblem = failure.toString();
            molecularmanipulator$logic().setJobSuspended(true);
            RateLimitedLog.warn("Suspended saved ECO Omni parent; original parent tag retained", failure);
        }
    }
}
