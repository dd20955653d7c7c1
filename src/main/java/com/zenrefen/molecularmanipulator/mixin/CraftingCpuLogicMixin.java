/*
 * Adds Omni accounting to the AE2 crafting CPU logic when the CPU's cluster has an Omni
 * computation core owner. On submit it reserves storage from the owner, then binds an exact
 * BigInteger state whose long windows are written into AE2's task map. While a job runs,
 * intermediate and final outputs are held in an exact inventory instead of being pushed out. Each
 * tick claims a dispatch allowance from the owner and routes work either to a capacity dispatcher
 * or to AE2's executeCrafting, which runs only under a one-shot permit. After that, owned final
 * stock is flushed and any cancel deferred during execution is run. A shared dispatch ledger
 * records paused, staging and final-stock state, and it is saved with the CPU. Most hooks defer to
 * the unmodified AE2 code when the cluster has no owner and no exact state exists.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.hooks.ticking.TickHandler;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.appliedenhancements.api.AelisCpuExecutionApi;
import com.appliedenhancements.api.AelisCpuExecutionOwner;
import com.appliedenhancements.api.AelisCraftingBatch;
import com.appliedenhancements.api.AelisCycleExecutionApi;
import com.appliedenhancements.api.AelisCycleRuntimeController;
import com.appliedenhancements.api.AelisExactCraftingCpu;
import com.appliedenhancements.api.AelisExactCraftingPlanApi;
import com.appliedenhancements.api.AelisSmartDoublingApi;
import com.appliedenhancements.runtime.DataEnergisticsOrderCompletion;
import com.appliedenhancements.runtime.ExactCraftingStatus;
import com.appliedenhancements.runtime.NativeCpuReturnReservation;
import com.zenrefen.molecularmanipulator.api.crafting.IOmniCraftingCpu;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBigIntegerOutput;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBigIntegerOutputReceiver;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.crafting.MatterCraftingJobContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularBatchCancellationData;
import com.zenrefen.molecularmanipulator.crafting.OmniCpuResources;
import com.zenrefen.molecularmanipulator.crafting.OmniExactCraftingState;
import com.zenrefen.molecularmanipulator.crafting.OmniExactInventory;
import com.zenrefen.molecularmanipulator.crafting.OmniNativeSmartDoubling;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityDispatcher;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchHost;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchLedger;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchReceipt;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchRunner;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniDispatchAllowance;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.integration.ae2.OmniCpuStorage;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanCpuAccess;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CraftingCpuLogic.class, remap = false, priority = 1200)
public abstract class CraftingCpuLogicMixin implements IOmniCraftingCpu, OmniCpuStorage,
        AelisCpuExecutionOwner, AelisExactCraftingCpu, EcoOmniPlanCpuAccess {
    @Unique
    private static final String MOLECULARMANIPULATOR_STORAGE_TAG = "molecularmanipulator:cpuStorageBytes";

    /**
     * Bytes reserved from the owner for the current job. It is set only after a reservation
     * succeeds and is rolled back if the submit fails. It stays zero for an idle CPU loaded from
     * NBT and is reported as a floor by omni$occupiedStorageBytes while a job exists.
     */
    @Unique private BigInteger molecularmanipulator$allocatedStorage = BigInteger.ZERO;

    @Override
    public BigInteger omni$occupiedStorageBytes() {
        // The stored-outputs map is immutable because it comes from Map.copyOf, so a mutable copy
        // is needed before final stock can be merged in.
        final var amounts = new HashMap<>(this.aelis$getStoredOutputs());
        this.molecularmanipulator$dispatchLedger.finalStock().forEach((key, amount) ->
                amounts.merge(key, amount, BigInteger::add));
        BigInteger physical = BigInteger.ZERO;
        for (final var entry : amounts.entrySet()) {
            physical = physical.add(OmniCpuResources.itemBytes(entry.getValue(), entry.getKey().getAmountPerByte()));
        }
        return this.job == null ? physical : physical.max(this.molecularmanipulator$allocatedStorage);
    }

    /**
     * Wraps the whole submit, so the HEAD and RETURN injections on trySubmitJob below run inside
     * original.call. A CPU without an owner submits unchanged. Otherwise the CPU must be idle, and
     * the owner must accept a new job unless a runner is continuing one. The byte need is computed
     * and reserved from the owner before AE2 sees the plan, so an oversized plan is refused with
     * CPU_TOO_SMALL before any items are pulled.
     */
    @WrapMethod(method = "trySubmitJob")
    private ICraftingSubmitResult molecularmanipulator$admitSharedStorage(final IGrid grid, final ICraftingPlan plan,
            final IActionSource source, final ICraftingRequester requester,
            final Operation<ICraftingSubmitResult> original) {
        final var owner = OmniComputationCoreBlockEntity.ownerOf(this.cluster);
        if (owner == null)
            return original.call(grid, plan, source, requester);
        if (this.job != null)
            return CraftingSubmitResult.CPU_BUSY;
        // A runner that is continuing its own job skips the owner's new-job check below, but it
        // still needs an idle CPU.
        final boolean continuing = this instanceof OmniCpuDispatchRunner runner && runner.omniDispatch$continuingJob();
        if (!owner.canAcceptNewJob(this.cluster) && !continuing)
            return CraftingSubmitResult.CPU_BUSY;
        final BigInteger required;
        try {
            // A dispatch runner supplies its own byte count, which may differ from plan.bytes().
            // Either value is checked for null or a negative sign below.
            final var bytes = this instanceof OmniCpuDispatchRunner runner
                    ? runner.omniDispatch$storageBytes(plan)
                    : BigInteger.valueOf(plan.bytes());
            BigInteger initial = BigInteger.ZERO;
            // Converts the plan's initial used items to bytes. For example, 640 units of a key
            // with 64 per byte contribute what itemBytes returns for 640 at 64, and the total is
            // compared against the plan's byte count.
            for (final var entry : plan.usedItems()) {
                initial = initial.add(OmniCpuResources.itemBytes(BigInteger.valueOf(entry.getLongValue()),
                        entry.getKey().getAmountPerByte()));
            }
            if (bytes == null || bytes.signum() < 0)
                return CraftingSubmitResult.INCOMPLETE_PLAN;
            // The larger of the two counts is reserved, so the CPU can always hold the items
            // extracted at submit time even if the plan reports fewer bytes.
            required = bytes.max(initial);
        } catch (RuntimeException | LinkageError invalid) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        // The reservation is closed on every exit path, whether the submit is accepted or not. The
        // CPU keeps its own copy of the amount in molecularmanipulator$allocatedStorage, taken
        // from reservation.bytes().
        try (var reservation = owner.reserveCpuStorage(this.cluster, required)) {
            // A null reservation means the owner could not give this many bytes.
            if (reservation == null)
                return CraftingSubmitResult.CPU_TOO_SMALL;
            final var previous = this.molecularmanipulator$allocatedStorage;
            // The allocation is set before the original submit runs. The finally block below puts
            // the previous value back if the result is unsuccessful or an exception escapes.
            this.molecularmanipulator$allocatedStorage = reservation.bytes();
            boolean accepted = false;
            try {
                final var submitted = original.call(grid, plan, source, requester);
                accepted = submitted.successful();
                return submitted;
            } finally {
                // A submit that is rejected, including one turned into INCOMPLETE_PLAN by the
                // RETURN hook, leaves the allocation as it was before this call.
                if (!accepted)
                    this.molecularmanipulator$allocatedStorage = previous;
            }
        }
    }


    @Shadow
    public abstract ListCraftingInventory getInventory();

    @Shadow
    public abstract ICraftingLink getLastLink();

    @Shadow
    public abstract void setJobSuspended(boolean suspended);

    @Shadow
    public abstract boolean isJobSuspended();

    @Shadow
    public abstract int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService, Level level);

    /**
     * Per-CPU ledger for dispatch accounting: paused and staging flags, the exact-order flag,
     * owned final stock, dispatch energy, and refills of awaited amounts. It is written under the
     * ecoDispatchHost tag and read at the head of readFromNBT.
     */
    @Unique private final OmniCpuDispatchLedger molecularmanipulator$dispatchLedger = new OmniCpuDispatchLedger();

    /**
     * Mixin binds this shadow to the target's private finishJob, so the AssertionError body is
     * never executed.
     */
    @Shadow
    private void finishJob(boolean success) {
        throw new AssertionError();
    }

    /**
     * BigInteger-sized material store layered over the AE2 ListCraftingInventory. Amounts it
     * reports through overflow() are counted as stored outputs next to the AE2 list. While it is
     * not empty, new submits are refused.
     */
    @Unique
    private final OmniExactInventory molecularmanipulator$exactInventory = new OmniExactInventory();

    @Unique
    private static final String MOLECULARMANIPULATOR_EXACT_INVENTORY_TAG = "molecularmanipulator:exactInventory";
    /**
     * True only while deliverFinalOutput is handing final output to the link or the network.
     * During that window insert returns 0, mayReceive refuses, and cancel is deferred, so a
     * re-entrant call cannot feed the delivered item back into this CPU.
     */
    @Unique
    private boolean molecularmanipulator$deliveringFinal;
    @Unique
    private static final String MOLECULARMANIPULATOR_EXACT_STATE_TAG = "molecularmanipulator:exactCraftingState";

    @Shadow
    private ExecutingCraftingJob job;
    @Shadow
    @Final
    private CraftingCPUCluster cluster;
    /**
     * Three-slot history of operations per tick. In capacity mode it is rotated in
     * molecularmanipulator$routeOwnedCpu because the native tick body that would do so is skipped.
     */
    @Shadow
    @Final
    private int[] usedOps;

    /**
     * Reflective handles cached across all instances. They are looked up lazily from the first job
     * or task object that reaches them.
     */
    @Unique
    private static volatile Field molecularmanipulator$tasksField;
    @Unique
    private static volatile Field molecularmanipulator$taskValueField;

    @Override
    public boolean hasExactStoredItems() {
        return !this.molecularmanipulator$exactInventory.isEmpty();
    }

    @Override
    public void clearExactStoredItems() {
        this.molecularmanipulator$exactInventory.clear();
    }

    /**
     * For owned jobs, a modulated insert into the CPU inventory goes into the exact inventory
     * without its own notification, and a single notify follows. Simulated inserts and CPUs that
     * do not own their materials use the AE2 list directly.
     */
    @WrapOperation(method = "insert",
            at = @At(value = "INVOKE",
                    target = "Lappeng/crafting/inv/ListCraftingInventory;insert(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;)V"))
    private void molecularmanipulator$storeExactIntermediate(ListCraftingInventory inventory, AEKey key, long amount,
                                                             Actionable mode, Operation<Void> original) {
        if (mode == Actionable.MODULATE && this.molecularmanipulator$ownsJobMaterials()) {
            this.molecularmanipulator$exactInventory.insertWithoutNotification(
                    inventory, key, BigInteger.valueOf(amount));
            this.molecularmanipulator$notifyOwnedOutput(key);
            return;
        }
        original.call(inventory, key, amount, mode);
    }

    /**
     * When idle, held refunds are moved back into the AE2 inventory window before storeItems runs,
     * so storeItems can see them and return them to the network. refill reports whether anything
     * moved, and only then is the cluster marked dirty.
     */
    @Inject(method = "storeItems", at = @At("HEAD"))
    private void molecularmanipulator$exposeExactRefunds(CallbackInfo callback) {
        if (this.job == null && this.molecularmanipulator$exactInventory.refill(this.getInventory()))
            this.cluster.markDirty();
    }

    /**
     * Refilling again after storeItems tops the window up with amounts that did not fit before.
     * The exact inventory is emptied step by step across ticks until no refunds remain.
     */
    @Inject(method = "storeItems", at = @At("RETURN"))
    private void molecularmanipulator$retainExactRefundWindow(CallbackInfo callback) {
        if (this.job == null && this.molecularmanipulator$exactInventory.refill(this.getInventory()))
            this.cluster.markDirty();
    }

    /**
     * A CPU with a paused or staging ledger, or with refunds still held, reports busy. Because
     * this runs inside the storage-admission wrapper, that busy result also rolls back the
     * reservation made there.
     */
    @Inject(method = "trySubmitJob", at = @At("HEAD"), cancellable = true)
    private void molecularmanipulator$waitForExactRefunds(IGrid grid, ICraftingPlan plan, IActionSource source,
                                                          ICraftingRequester requester,
                                                          CallbackInfoReturnable<ICraftingSubmitResult> callback) {
        if (this.molecularmanipulator$dispatchLedger.paused() || this.molecularmanipulator$dispatchLedger.staging()
                || !this.molecularmanipulator$exactInventory.isEmpty())
            callback.setReturnValue(CraftingSubmitResult.CPU_BUSY);
    }

    /**
     * Sums uncredited outputs from the exact state with positive awaited amounts in the job's
     * waitingFor list. Without exact state or a job, the result is empty.
     */
    public Map<AEKey, BigInteger> aelis$getActiveOutputs() {
        final var state = this.molecularmanipulator$exactState;
        if (state == null || this.job == null)
            return Map.of();
        final var result = new HashMap<>(state.uncreditedOutputs());
        final var waiting = ((ExactExecutingJobAccessor) this.job).molecularmanipulator$getWaitingFor();
        for (final var entry : waiting.list)
            if (entry.getLongValue() > 0L)
                result.merge(entry.getKey(), BigInteger.valueOf(entry.getLongValue()), BigInteger::add);
        return Map.copyOf(result);
    }

    /**
     * Combines the exact inventory's overflow with positive AE2 list entries. For example, an
     * overflow of 10 plus a list entry of 64 for the same key reports 74.
     */
    public Map<AEKey, BigInteger> aelis$getStoredOutputs() {
        final var result = new HashMap<>(this.molecularmanipulator$exactInventory.overflow());
        for (final var entry : this.getInventory().list)
            if (entry.getLongValue() > 0L)
                result.merge(entry.getKey(), BigInteger.valueOf(entry.getLongValue()), BigInteger::add);
        return Map.copyOf(result);
    }

    public Map<AEKey, BigInteger> aelis$getCompletedOutputs() {
        return this.molecularmanipulator$exactState == null || this.job == null
                ? Map.of() : this.molecularmanipulator$exactState.completedOutputs();
    }

    public Map<AEKey, AelisCraftingBatch> aelis$getLastBatches() {
        return this.molecularmanipulator$exactState == null || this.job == null
                ? Map.of() : this.molecularmanipulator$exactState.lastBatches();
    }

    /**
     * After AE2 fills the item list, each key that has a last batch but a zero count is added with
     * a count of 1. Without that, the key's row would not appear in the listing.
     */
    @WrapMethod(method = "getAllItems")
    private void molecularmanipulator$includeCompletedRows(KeyCounter items, Operation<Void> original) {
        original.call(items);
        for (final var key : this.aelis$getLastBatches().keySet())
            if (items.get(key) == 0L)
                items.add(key, 1L);
    }

    /**
     * Pending outputs are derived from the patterns still present in the AE2 task map, with their
     * exact remaining counts taken from the state.
     */
    public Map<AEKey, BigInteger> aelis$getPendingOutputs() {
        final var state = this.molecularmanipulator$exactState;
        return state == null || this.job == null ? Map.of() : ExactCraftingStatus.pending(
                this.molecularmanipulator$getTasks(this.job).keySet(), state::remaining);
    }

    /**
     * Returns null when no exact output progress exists, so callers must handle a missing value.
     */
    @Override
    public BigInteger aelis$getRemainingOutput() {
        return this.molecularmanipulator$exactState == null || this.molecularmanipulator$exactState.outputProgress() == null
                ? null : this.molecularmanipulator$exactState.outputProgress().remaining();
    }

    /**
     * Wraps the whole insert to measure how much of the returned key AE2 settled against
     * waitingFor. While final output is being delivered or the ledger is paused, nothing is
     * accepted. For owned, modulated inserts during a job, the settled amount is the drop in
     * waitingFor. For example, 64 awaited before and 24 after means 40 were settled, and the
     * ledger, refills and exact state are updated for those 40.
     */
    @WrapMethod(method = "insert")
    private long molecularmanipulator$settleNativeReturn(AEKey key, long amount, Actionable mode,
                                                          Operation<Long> original) {
        if (this.molecularmanipulator$deliveringFinal || this.molecularmanipulator$dispatchLedger.paused())
            return 0L;
        if (this.job == null || key == null || mode != Actionable.MODULATE
                || !this.molecularmanipulator$ownsJobMaterials())
            return original.call(key, amount, mode);
        final var previousJob = this.job;
        final var waiting = ((ExactExecutingJobAccessor) previousJob).molecularmanipulator$getWaitingFor();
        final long before = waiting.list.get(key);
        final long accepted = original.call(key, amount, mode);
        final long settled = before - waiting.list.get(key);
        // The original insert can finish or replace the job. Settlement is recorded only when the
        // same job is still running and something was actually settled.
        if (this.job == previousJob && settled > 0L) {
            final var state = this.molecularmanipulator$exactState;
            this.molecularmanipulator$dispatchLedger.received(key);
            // During a native push, refills are queued and run after executeCrafting returns, in
            // the finally of executeNative. returnedDuringPush lets
            // molecularmanipulator$pushNativeRecipe detect output that arrived before the
            // provider's answer.
            if (this.molecularmanipulator$reservingNativeReturns) {
                this.molecularmanipulator$returnedDuringPush = true;
                this.molecularmanipulator$pendingNativeRefills.add(key);
            } else {
                this.molecularmanipulator$dispatchLedger.refill(waiting, state, key);
            }
            if (state != null)
                state.recordCompleted(key, settled);
            this.molecularmanipulator$notifyOwnedOutput(key);
        }
        return accepted;
    }

    /** Keeps the final output in CPU storage when this CPU owns the job materials, unless the order is virtual. */
    @WrapOperation(method = "insert",
            at = @At(value = "INVOKE", target = "Lappeng/crafting/CraftingLink;insert(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;)J"))
    private long molecularmanipulator$ownExactFinalOutput(CraftingLink link, AEKey key, long amount,
                                                           Actionable mode, Operation<Long> original) {
        // The full amount is reported as accepted even for SIMULATE, where nothing is stored, so
        // the caller treats the final output as taken by the link.
        if (this.molecularmanipulator$ownsJobMaterials() && !this.molecularmanipulator$virtualFinalOutput()) {
            if (mode == Actionable.MODULATE) {
                this.molecularmanipulator$exactInventory.insertWithoutNotification(
                        this.getInventory(), key, BigInteger.valueOf(amount));
                this.molecularmanipulator$notifyOwnedOutput(key);
            }
            return amount;
        }
        return original.call(link, key, amount, mode);
    }

    /** Leaves the job's remaining output unchanged while final output is held; virtual orders advance exact progress. */
    @WrapOperation(method = "insert", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(JJ)J"))
    private long molecularmanipulator$deferFinalDelivery(long zero, long remaining,
                                                          Operation<Long> original) {
        // This hook replaces AE2's new remaining value. Returning prior leaves the job's remaining
        // count unchanged while final output is held. For virtual orders, the delivered difference
        // goes to exact progress, which returns the new window. For example, prior 100 and new 70
        // delivers 30.
        if (!this.molecularmanipulator$ownsJobMaterials())
            return original.call(zero, remaining);
        final long prior = ((ExactExecutingJobAccessor) this.job).molecularmanipulator$getRemaining();
        if (this.molecularmanipulator$virtualFinalOutput()) {
            final var state = this.molecularmanipulator$exactState;
            return state == null || state.outputProgress() == null
                    ? original.call(zero, remaining)
                    : state.outputProgress().delivered(prior - remaining);
        }
        return prior;
    }

    @Unique
    private boolean molecularmanipulator$virtualFinalOutput() {
        return this.job != null
                && DataEnergisticsOrderCompletion.isVirtualOrder(
                        ((ExactExecutingJobAccessor) this.job).molecularmanipulator$getFinalOutput());
    }

    @Unique
    private boolean molecularmanipulator$ownsJobMaterials() {
        return this.molecularmanipulator$exactState != null || this.isOmniMaterialAllocator();
    }

    @Shadow public abstract long getWaitingFor(AEKey key);

    @Shadow
    private void postChange(AEKey key) { throw new AssertionError(); }

    @Unique
    private ICraftingInventory molecularmanipulator$exactInventoryView(
            ICraftingInventory window) {
        return this.molecularmanipulator$exactInventory.wrap(window, key -> {
            this.postChange(key);
            this.cluster.markDirty();
        });
    }

    @Override
    public boolean isOmniMaterialAllocator() {
        return OmniComputationCoreBlockEntity.ownerOf(this.cluster) != null;
    }

    public boolean aelis$ownsExecution() {
        return this.isOmniMaterialAllocator();
    }

    /**
     * Global switch for reflective task access. Once it is false, molecularmanipulator$getTasks
     * returns an empty map, and the exact paths throw or refuse instead of writing task windows.
     */
    @Unique
    private static volatile boolean molecularmanipulator$reflectionAvailable = true;
    @Unique private static volatile boolean molecularmanipulator$reflectionFailureLogged;
    /**
     * Set after loading a live job that had no saved exact state. The saved tasks are then
     * migrated lazily on the next owned tick, before any dispatch.
     */
    @Unique private boolean molecularmanipulator$migrateLoadedTasks;
    @Unique private OmniExactCraftingState molecularmanipulator$exactState;
    /**
     * The allowance claimed for the current tick, or null outside a tick. Its presence marks
     * execution as owned dispatch.
     */
    @Unique
    private OmniDispatchAllowance molecularmanipulator$allowance;
    /**
     * The job that was current when this tick's allowance was claimed. omniDispatch$stopped treats
     * any other job as stopped.
     */
    @Unique
    private ExecutingCraftingJob molecularmanipulator$dispatchJob;
    /**
     * A job whose cancel was requested during execution or final delivery. That cancel is run at
     * the end of the tick, once those phases have finished.
     */
    @Unique private ExecutingCraftingJob molecularmanipulator$deferredCancel;
    @Unique private OmniCapacityDispatcher molecularmanipulator$capacityDispatcher;
    /**
     * Material view cached for one executeNative call and cleared in its finally block.
     */
    @Unique private ICraftingInventory molecularmanipulator$nativeMaterial;
    /**
     * Pattern, task and provider picked for a single native push in capacity mode. The
     * executeCrafting hooks narrow traversal to exactly these.
     */
    @Unique private IPatternDetails molecularmanipulator$nativePattern;
    @Unique private Object molecularmanipulator$nativeTask;
    @Unique private ICraftingProvider molecularmanipulator$nativeProvider;
    /**
     * Count of pushes accepted in the current executeNative call. It is returned as the partial
     * result when that call fails.
     */
    @Unique private int molecularmanipulator$nativeAccepted;
    @Unique private boolean molecularmanipulator$ticking;
    /**
     * One-shot permit. executeNative sets it, and the executeCrafting HEAD hook consumes it, so
     * only that one call gets past the hook.
     */
    @Unique private boolean molecularmanipulator$executePermit;
    @Unique private boolean molecularmanipulator$executing;
    /**
     * Amounts a provider returned during the last push. They are deducted from what AE2 then posts
     * to waitingFor.
     */
    @Unique private KeyCounter molecularmanipulator$earlyReturns;
    @Unique private boolean molecularmanipulator$reservingNativeReturns;
    @Unique private boolean molecularmanipulator$returnedDuringPush;

    /**
     * After a successful owned submit, the AE2 task map is bound to exact counts. Eco-managed CPUs
     * stop after the exact-order flag is set. Exact plans drop infinite inputs from stock and
     * install their submitted counts. Other plans only unwrap scaled tasks. On failure the job is
     * cancelled so its inputs are refunded, and the result becomes INCOMPLETE_PLAN, which also
     * makes the storage wrapper restore the previous allocation.
     */
    @Inject(method = "trySubmitJob", at = @At("RETURN"), cancellable = true)
    private void molecularmanipulator$attachExactCraftingState(IGrid grid, ICraftingPlan plan,
                                                               IActionSource source, ICraftingRequester requester,
                                                               CallbackInfoReturnable<ICraftingSubmitResult> callback) {
        if (!callback.getReturnValue().successful() || !this.isOmniMaterialAllocator()) {
            return;
        }
        this.molecularmanipulator$migrateLoadedTasks = false;
        this.molecularmanipulator$dispatchLedger.exactOrder(
                this instanceof OmniCpuDispatchRunner runner && runner.omniDispatch$isExactPlan(plan));
        if (this.ecoOmni$managed())
            return;
        try {
            final var metadata = AelisExactCraftingPlanApi.read(plan);
            if (metadata.executionRequirement().requiresExactExecution()) {
                this.molecularmanipulator$discardProjectedInfiniteInputs(metadata.infiniteInputs().keySet());
                this.molecularmanipulator$normalizeExternalScaledTasks(this.job,
                        metadata.patternTimes(), metadata.infiniteInputs(), metadata.finalOutputAmount());
                this.molecularmanipulator$dispatchLedger.exactOrder(true);
            } else {
                this.molecularmanipulator$normalizeExternalScaledTasks(this.job, null, Map.of(), null);
            }
        } catch (RuntimeException | LinkageError exception) {
            RateLimitedLog.error(
                    "Could not bind exact Omni crafting tasks; refunding submitted physical inputs",
                    exception);
            ((CraftingCpuLogic) (Object) this).cancel();
            callback.setReturnValue(CraftingSubmitResult.INCOMPLETE_PLAN);
        }
    }

    /**
     * Storage, ledger and exact inventory are written every time. Exact state is written only
     * while a job exists, and readFromNBT discards it otherwise.
     */
    @Inject(method = "writeToNBT", at = @At("RETURN"))
    private void molecularmanipulator$writeExactCraftingState(CompoundTag data,
                                                              HolderLookup.Provider registries,
                                                              CallbackInfo callback) {
        data.putString(MOLECULARMANIPULATOR_STORAGE_TAG, this.molecularmanipulator$allocatedStorage.toString());
        data.put("molecularmanipulator:ecoDispatchHost", this.molecularmanipulator$dispatchLedger.write(registries));
        data.put(MOLECULARMANIPULATOR_EXACT_INVENTORY_TAG, this.molecularmanipulator$exactInventory.write(registries));
        if (this.job != null && this.molecularmanipulator$exactState != null)
            data.put(MOLECULARMANIPULATOR_EXACT_STATE_TAG, this.molecularmanipulator$exactState.write(registries));
    }

    /**
     * Runs after AE2 has loaded the job, which the HEAD hook below cannot rely on. Without a
     * storage tag, a loaded job is given Long.MAX_VALUE bytes, and an idle CPU is given zero. A
     * malformed string keeps that default, and a negative value is clamped to zero. A paused
     * ledger suspends the job here because the job now exists.
     */
    @Inject(method = "readFromNBT", at = @At("RETURN"))
    private void molecularmanipulator$readExactCraftingState(CompoundTag data,
                                                             HolderLookup.Provider registries,
                                                             CallbackInfo callback) {
        this.molecularmanipulator$allocatedStorage = this.job == null
                ? BigInteger.ZERO : BigInteger.valueOf(Long.MAX_VALUE);
        if (data.contains(MOLECULARMANIPULATOR_STORAGE_TAG, net.minecraft.nbt.Tag.TAG_STRING))
            try {
                this.molecularmanipulator$allocatedStorage = new BigInteger(
                        data.getString(MOLECULARMANIPULATOR_STORAGE_TAG)).max(BigInteger.ZERO);
            } catch (NumberFormatException ignored) {
            }
        this.molecularmanipulator$exactInventory.read(data.getList(MOLECULARMANIPULATOR_EXACT_INVENTORY_TAG,
                net.minecraft.nbt.Tag.TAG_COMPOUND), registries);
        // Moves held amounts back into the just-loaded AE2 list, matching what storeItems does
        // when idle.
        this.molecularmanipulator$exactInventory.refill(this.getInventory());
        this.molecularmanipulator$exactState = null;
        // A loaded job is marked for migration. The mark is cleared below only if saved exact
        // state is restored successfully.
        this.molecularmanipulator$migrateLoadedTasks = this.job != null;
        if (this.job != null && this.molecularmanipulator$dispatchLedger.paused())
            this.setJobSuspended(true);
        if (!data.contains(MOLECULARMANIPULATOR_EXACT_STATE_TAG, net.minecraft.nbt.Tag.TAG_COMPOUND))
            return;
        if (this.job == null) {
            RateLimitedLog.warn("Discarded exact Omni crafting state without a live job");
            return;
        }
        try {
            this.molecularmanipulator$exactState = OmniExactCraftingState.read(
                    data.getCompound(MOLECULARMANIPULATOR_EXACT_STATE_TAG), registries);
            // rebind matches saved per-pattern counts to the live pattern objects in the reloaded
            // task map. An older save without output progress takes the job's long remaining count
            // as its goal.
            final var state = this.molecularmanipulator$exactState.rebind(
                    this.molecularmanipulator$getTasks(this.job).keySet(), this.cluster.getLevel());
            if (state.outputProgress() == null) {
                state.setOutputRemaining(BigInteger.valueOf(
                        ((ExactExecutingJobAccessor) this.job).molecularmanipulator$getRemaining()));
            }
            this.molecularmanipulator$exactState = state;
            // With previous state set, normalization returns false when no task is scaled, so the
            // windows are installed directly instead. The job's remaining count is then set from
            // the exact output window in either case.
            if (!this.molecularmanipulator$normalizeExternalScaledTasks(this.job, null, Map.of(), null))
                this.molecularmanipulator$installExactState(state);
            ((ExactExecutingJobAccessor) this.job).molecularmanipulator$setRemaining(
                    state.outputProgress().window());
            this.molecularmanipulator$migrateLoadedTasks = false;
        } catch (RuntimeException | LinkageError exception) {
            // If exact state was read, or eco manages the plan, the saved job is kept and paused
            // for reconciliation. Only a CPU with no exact data is cancelled, since its long task
            // values would otherwise be used as-is.
            if (this.molecularmanipulator$exactState != null || this.ecoOmni$managed()) {
                this.omniDispatch$pause(null, "Could not restore saved exact crafting tasks");
                RateLimitedLog.error(
                        "Could not restore CPU exact tasks; saved job is retained and suspended", exception);
                return;
            }
            RateLimitedLog.error(
                    "Could not restore exact Omni crafting execution; the job was cancelled to prevent long truncation",
                    exception);
            ((CraftingCpuLogic) (Object) this).cancel();
        }
    }

    /**
     * Runs before AE2 reads its own data. It clears the dispatcher and exact inventory from any
     * previous load and reads the ledger first. A runner is suspended here because the job itself
     * is only suspended at RETURN.
     */
    @Inject(method = "readFromNBT", at = @At("HEAD"))
    private void molecularmanipulator$resetPreviousExactInventory(CompoundTag data,
                                                                   HolderLookup.Provider registries,
                                                                   CallbackInfo callback) {
        if (this.molecularmanipulator$capacityDispatcher != null)
            this.molecularmanipulator$capacityDispatcher.clear();
        this.molecularmanipulator$dispatchLedger.read(
                data.getCompound("molecularmanipulator:ecoDispatchHost"), registries);
        this.molecularmanipulator$exactState = null;
        this.molecularmanipulator$migrateLoadedTasks = false;
        if (this.molecularmanipulator$dispatchLedger.paused()
                && this instanceof OmniCpuDispatchRunner runner)
            runner.omniDispatch$suspend("Saved CPU dispatch accounting requires reconciliation");
        this.molecularmanipulator$exactInventory.clear();
    }

    /**
     * A failed finish first returns owned final stock to the exact inventory and unsuspends, then
     * proceeds. A successful finish is cancelled while the ledger is paused, staging or holding
     * final stock. For owned jobs it is also held while execution, a deferred cancel, awaited
     * items, uncredited outputs or remaining tasks are outstanding. A cancelled HEAD returns
     * before the RETURN hook, so the exact state survives.
     */
    @Inject(method = "finishJob", at = @At("HEAD"), cancellable = true)
    private void molecularmanipulator$holdDispatchAccounting(boolean success, CallbackInfo callback) {
        if (!success) {
            this.molecularmanipulator$dispatchLedger.refundFinal((key, amount) ->
                    this.molecularmanipulator$exactInventory.insertWithoutNotification(
                            this.getInventory(), key, amount));
            this.setJobSuspended(false);
            return;
        }
        if (this.molecularmanipulator$dispatchLedger.paused()
                || this.molecularmanipulator$dispatchLedger.staging()
                || this.molecularmanipulator$dispatchLedger.hasFinalStock()) {
            callback.cancel();
            return;
        }
        if (this.job == null || !this.molecularmanipulator$ownsJobMaterials())
            return;
        // hold a successful finish while work is still executing, awaited, uncredited or queued.
        if (this.molecularmanipulator$executing
                || this.job == this.molecularmanipulator$deferredCancel
                || !((ExactExecutingJobAccessor) this.job).molecularmanipulator$getWaitingFor().list.isEmpty()
                || this.molecularmanipulator$exactState != null
                        && !this.molecularmanipulator$exactState.uncreditedOutputs().isEmpty()
                || !this.molecularmanipulator$getTasks(this.job).isEmpty())
            callback.cancel();
    }

    /**
     * Runs only when finishJob actually completes. Any final stock left over is returned to the
     * exact inventory, and per-job exact state, dispatcher queues and the migration flag are
     * reset.
     */
    @Inject(method = "finishJob", at = @At("RETURN"))
    private void molecularmanipulator$clearExactCraftingState(boolean success, CallbackInfo callback) {
        this.molecularmanipulator$dispatchLedger.refundFinal((key, amount) ->
                this.molecularmanipulator$exactInventory.insertWithoutNotification(
                        this.getInventory(), key, amount));
        this.molecularmanipulator$exactState = null;
        if (this.molecularmanipulator$capacityDispatcher != null)
            this.molecularmanipulator$capacityDispatcher.clear();
        this.molecularmanipulator$migrateLoadedTasks = false;
    }

    /**
     * Keys whose refill is deferred until a native push returns. The set is ordered and holds each
     * key once, however often the key was returned during the push.
     */
    @Unique private final Set<AEKey> molecularmanipulator$pendingNativeRefills = new LinkedHashSet<>();

    public boolean aelis$ownsNativeReturnReservation() {
        return this.molecularmanipulator$reservingNativeReturns;
    }

    /**
     * Starts at Long.MIN_VALUE so the first capacity tick always rotates the usedOps history.
     */
    @Unique
    private long molecularmanipulator$lastCapacityHistoryTick = Long.MIN_VALUE;

    /**
     * Guards against re-entrant ticks. After the AE2 tick body, owned final stock is flushed
     * unless the job is awaiting a deferred cancel, and that cancel then runs. Per-tick state is
     * cleared in a finally block before the allowance is closed, so a failure anywhere still
     * releases the claim.
     */
    @WrapMethod(method = "tickCraftingLogic")
    private void molecularmanipulator$dispatchTick(IEnergyService energy, CraftingService crafting,
                                                   Operation<Void> original) {
        if (this.molecularmanipulator$ticking)
            return;
        this.molecularmanipulator$ticking = true;
        try {
            original.call(energy, crafting);
        } finally {
            try {
                if (this.job != this.molecularmanipulator$deferredCancel)
                    this.molecularmanipulator$flushFinalStock();
                // By this point executing and deliveringFinal are false, so the cancel HEAD hook
                // lets this cancel through instead of deferring it again.
                if (this.job != null && this.job == this.molecularmanipulator$deferredCancel)
                    ((CraftingCpuLogic) (Object) this).cancel();
            } finally {
                final var allowance = this.molecularmanipulator$allowance;
                this.molecularmanipulator$allowance = null;
                this.molecularmanipulator$dispatchJob = null;
                this.molecularmanipulator$deferredCancel = null;
                this.molecularmanipulator$ticking = false;
                if (allowance != null)
                    allowance.close();
            }
        }
    }

    /**
     * Injected just before AE2 reads co-processors, which is where the dispatch part of the tick
     * begins. CPUs without an owner continue unchanged. A paused ledger, a paused eco plan or a
     * failed migration skips the rest of the tick. Otherwise the owner's allowance for this tick
     * is claimed and the job is recorded as the dispatch job.
     */
    @Inject(method = "tickCraftingLogic", at = @At(value = "INVOKE",
            target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;getCoProcessors()I"), cancellable = true)
    private void molecularmanipulator$routeOwnedCpu(IEnergyService energy, CraftingService crafting,
                                                    CallbackInfo callback) {
        final var owner = OmniComputationCoreBlockEntity.ownerOf(this.cluster);
        if (owner == null)
            return;
        if (this.molecularmanipulator$dispatchLedger.paused() || this.ecoOmni$paused()
                || !this.molecularmanipulator$migrateLoadedTasks()) {
            callback.cancel();
            return;
        }
        final long tick = TickHandler.instance().getCurrentTick();
        final var allowance = owner.claimDispatchAllowance(this.cluster, tick);
        this.molecularmanipulator$allowance = allowance;
        this.molecularmanipulator$dispatchJob = this.job;
        if (allowance.capacityMode()) {
            callback.cancel();
            // the native tick body is skipped, so rotate the usedOps history once per tick here.
            if (this.molecularmanipulator$lastCapacityHistoryTick != tick) {
                this.molecularmanipulator$lastCapacityHistoryTick = tick;
                // For example, a history of [5, 3, 1] becomes [0, 5, 3].
                this.usedOps[2] = this.usedOps[1];
                this.usedOps[1] = this.usedOps[0];
                this.usedOps[0] = 0;
            }
            // The capacity dispatcher runs only while the allowance has copies left. It runs
            // inside a job context and an Aelis cycle dispatch scope, and executing is raised so
            // that nested native calls and cancels see active execution.
            if (allowance.remainingCopies() > 0L) {
                if (this.molecularmanipulator$capacityDispatcher == null)
                    this.molecularmanipulator$capacityDispatcher = new OmniCapacityDispatcher();
                this.molecularmanipulator$executing = true;
                try (final var context = MatterCraftingJobContext.open(this::getLastLink);
                     final var cycle = AelisCycleExecutionApi.openDispatchScope(
                                this::molecularmanipulator$aelisRuntime)) {
                    this.molecularmanipulator$capacityDispatcher.tick(
                            this, allowance, crafting, energy, this.cluster.getLevel());
                } finally {
                    this.molecularmanipulator$executing = false;
                }
            }
        }
    }

    /**
     * Replaces AE2's executeCrafting call inside the tick. An owned CPU with no allowance
     * dispatches nothing. In capacity mode, during nested execution, or when stopped, the result
     * is 0. Otherwise the pattern limit is capped by the copies left. For example, maxPatterns 16
     * with 5 copies runs at most 5. Because the cap uses min, the int cast cannot exceed
     * maxPatterns.
     */
    @WrapOperation(method = "tickCraftingLogic", at = @At(value = "INVOKE",
            target = "Lappeng/crafting/execution/CraftingCpuLogic;executeCrafting(ILappeng/me/service/CraftingService;Lappeng/api/networking/energy/IEnergyService;Lnet/minecraft/world/level/Level;)I"))
    private int molecularmanipulator$physicalDispatchBoundary(CraftingCpuLogic self, int maxPatterns,
                                                              CraftingService craftingService,
                                                              IEnergyService energyService, Level level,
                                                              Operation<Integer> original) {
        final var allowance = this.molecularmanipulator$allowance;
        if (allowance == null)
            return this.isOmniMaterialAllocator()
                    ? 0 : original.call(self, maxPatterns, craftingService, energyService, level);
        if (allowance.capacityMode() || this.molecularmanipulator$executing || this.omniDispatch$stopped())
            return 0;
        final int limit = (int) Math.min(maxPatterns, allowance.remainingCopies());
        if (limit <= 0)
            return 0;
        this.molecularmanipulator$executing = true;
        try (final var context = MatterCraftingJobContext.open(this::getLastLink)) {
            return this.molecularmanipulator$executeNative(limit, craftingService, energyService, level);
        } finally {
            this.molecularmanipulator$executing = false;
        }
    }

    @Unique
    private int molecularmanipulator$executeNative(int maxPatterns, CraftingService crafting,
                                                   IEnergyService energy, Level level) {
        // The job is captured so that deferred refills run only against the job that was
        // dispatched.
        final var dispatchedJob = this.job;
        this.molecularmanipulator$nativeAccepted = 0;
        this.molecularmanipulator$executePermit = true;
        try {
            return this.executeCrafting(maxPatterns, crafting, energy, level);
        } catch (RuntimeException | Error failure) {
            this.omniDispatch$pause(null, "Uncertain native crafting dispatch: " + failure);
            RateLimitedLog.error("Native dispatch suspended for Omni job {}", this.omniDispatch$jobId(), failure);
            if (failure instanceof Error error && !(error instanceof LinkageError))
                throw error;
            return this.molecularmanipulator$nativeAccepted;
        } finally {
            this.molecularmanipulator$executePermit = false;
            this.molecularmanipulator$nativeAccepted = 0;
            this.molecularmanipulator$earlyReturns = null;
            this.molecularmanipulator$nativeMaterial = null;
            // Deferred native refills are applied once the push has finished, and only if the same
            // job is still current. The set is cleared in every case.
            if (this.job != null && this.job == dispatchedJob && !this.molecularmanipulator$pendingNativeRefills.isEmpty()) {
                final var waiting = ((ExactExecutingJobAccessor) this.job).molecularmanipulator$getWaitingFor();
                for (final var key : this.molecularmanipulator$pendingNativeRefills)
                    this.molecularmanipulator$dispatchLedger.refill(waiting, this.molecularmanipulator$exactState, key);
            }
            this.molecularmanipulator$pendingNativeRefills.clear();
        }
    }

    /**
     * Pushes exactly one craft of a chosen pattern to a chosen provider. It is allowed only from
     * capacity-mode execution, never nested, and only while copies remain and the pattern still
     * has a task. The selection fields steer the executeCrafting hooks and are cleared afterwards.
     */
    @Override
    public int omniDispatch$executeNativeSingle(IPatternDetails pattern, ICraftingProvider provider,
                                                    CraftingService crafting, IEnergyService energy, Level level) {
        final var allowance = this.molecularmanipulator$allowance;
        if (allowance == null || !allowance.capacityMode() || !this.molecularmanipulator$executing
                || this.molecularmanipulator$nativePattern != null || allowance.remainingCopies() <= 0L
                || this.omniDispatch$stopped())
            return 0;
        final var task = this.molecularmanipulator$getTasks(this.job).get(pattern);
        if (task == null)
            return 0;
        this.molecularmanipulator$nativePattern = pattern;
        this.molecularmanipulator$nativeTask = task;
        this.molecularmanipulator$nativeProvider = provider;
        try {
            return this.molecularmanipulator$executeNative(1, crafting, energy, level);
        } finally {
            this.molecularmanipulator$nativePattern = null;
            this.molecularmanipulator$nativeTask = null;
            this.molecularmanipulator$nativeProvider = null;
        }
    }

    /**
     * For owned or allowance-holding CPUs, executeCrafting runs only with the permit from
     * executeNative. The CPU must not be stopped, and in capacity mode a single pattern must be
     * selected. The permit is consumed here, and any other call returns 0 without dispatching.
     */
    @Inject(method = "executeCrafting", at = @At("HEAD"), cancellable = true)
    private void molecularmanipulator$requireOwnedDispatch(int maxPatterns, CraftingService craftingService,
                                                           IEnergyService energy, Level level,
                                                           CallbackInfoReturnable<Integer> callback) {
        if (this.molecularmanipulator$allowance != null || this.isOmniMaterialAllocator()) {
            if (this.molecularmanipulator$executePermit && !this.omniDispatch$stopped()
                    && (!this.molecularmanipulator$allowance.capacityMode()
                            || this.molecularmanipulator$nativePattern != null)) {
                this.molecularmanipulator$executePermit = false;
            } else {
                callback.setReturnValue(0);
            }
        }
    }

    /**
     * A cancel that arrives during final delivery, or while the dispatch job is executing, is
     * recorded and run at the end of the tick. An immediate cancel first marks the link's crafting
     * ID as canceled in the level's batch cancellation data.
     */
    @Inject(method = "cancel", at = @At("HEAD"), cancellable = true)
    private void molecularmanipulator$recordReusableBatchCancellation(CallbackInfo callback) {
        if (this.molecularmanipulator$deliveringFinal
                || this.molecularmanipulator$executing && this.job == this.molecularmanipulator$dispatchJob) {
            this.molecularmanipulator$deferredCancel = this.job;
            callback.cancel();
        } else {
            final var link = this.getLastLink();
            if (link != null)
                MolecularBatchCancellationData.markCanceled(this.cluster.getLevel(), link.getCraftingID());
        }
    }

    @Unique
    private boolean molecularmanipulator$nativeDispatch() {
        // True while native execution runs under an allowance, in plain native mode or for a
        // selected single pattern. This is the condition the executeCrafting hooks use to apply
        // Omni accounting.
        return this.molecularmanipulator$executing && this.molecularmanipulator$allowance != null
                && (!this.molecularmanipulator$allowance.capacityMode()
                        || this.molecularmanipulator$nativePattern != null);
    }

    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE",
            target = "Ljava/util/Set;iterator()Ljava/util/Iterator;"))
    private Iterator<Map.Entry<IPatternDetails, Object>> molecularmanipulator$nativeCandidates(
            Set<Map.Entry<IPatternDetails, Object>> tasks, Operation<Iterator<Map.Entry<IPatternDetails, Object>>> original) {
        // A selected pattern is offered as a single synthetic entry. Eco-managed native dispatch
        // uses its own candidate order. Everything else iterates AE2's task set.
        final var pattern = this.molecularmanipulator$nativePattern;
        if (pattern != null)
            return Collections.singleton(Map.entry(
                    pattern, this.molecularmanipulator$nativeTask)).iterator();
        return this.molecularmanipulator$nativeDispatch() && this.ecoOmni$managed()
                ? this.ecoOmni$candidates(this.molecularmanipulator$getTasks(this.job)).iterator()
                : original.call(tasks);
    }

    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE", target = "Ljava/util/Iterator;remove()V"))
    private void molecularmanipulator$removeNativeTask(Iterator<?> tasks, Operation<Void> original) {
        // The synthetic singleton iterator cannot remove from the job's map. The task is removed
        // there by key and value, so it is dropped only if the pattern still maps to the same
        // task.
        final var pattern = this.molecularmanipulator$nativePattern;
        if (pattern == null)
            original.call(tasks);
        else
            this.molecularmanipulator$getTasks(this.molecularmanipulator$dispatchJob)
                    .remove(pattern, this.molecularmanipulator$nativeTask);
    }

    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE", target = "Lappeng/me/service/CraftingService;getProviders(Lappeng/api/crafting/IPatternDetails;)Ljava/lang/Iterable;"))
    private Iterable<ICraftingProvider> molecularmanipulator$nativeProviders(CraftingService crafting,
                                                                             IPatternDetails pattern,
                                                                             Operation<Iterable<ICraftingProvider>> original) {
        final var provider = this.molecularmanipulator$nativeProvider;
        // A selected provider replaces the grid's provider list, so the single push goes only to
        // the provider the capacity dispatcher chose.
        return provider == null ? original.call(crafting, pattern) : List.of(provider);
    }

    @ModifyExpressionValue(method = "executeCrafting", at = @At(value = "INVOKE",
            target = "Ljava/util/Iterator;hasNext()Z", ordinal = 0))
    private boolean molecularmanipulator$stopNativeTraversal(boolean hasNext,
                                                             @Local(argsOnly = true) int maxPatterns,
                                                             @Local(ordinal = 1) int recipesSinceCoProcessor) {
        // Ends AE2's pattern traversal once the native budget, the allowance or the stop state
        // forbids more pushes. Traversal outside native dispatch is unchanged.
        return hasNext && (!this.molecularmanipulator$nativeDispatch()
                || this.molecularmanipulator$canPushNative(maxPatterns, recipesSinceCoProcessor));
    }

    @Unique
    private boolean molecularmanipulator$canPushNative(int maxPatterns, int recipesSinceCoProcessor) {
        // recipesSinceCoProcessor is the loop's count of pushes in this call, so traversal stops
        // once it reaches the capped limit.
        return recipesSinceCoProcessor < maxPatterns && this.molecularmanipulator$allowance.remainingCopies() > 0L
                && !this.omniDispatch$stopped();
    }

    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE",
            target = "Lappeng/crafting/execution/CraftingCpuHelper;extractPatternInputs(Lappeng/api/crafting/IPatternDetails;Lappeng/crafting/inv/ICraftingInventory;Lnet/minecraft/world/level/Level;Lappeng/api/stacks/KeyCounter;Lappeng/api/stacks/KeyCounter;)[Lappeng/api/stacks/KeyCounter;"))
    private KeyCounter[] molecularmanipulator$extractNativeInputs(IPatternDetails pattern,
                                                                  ICraftingInventory inventory, Level level,
                                                                  KeyCounter outputs, KeyCounter containerItems,
                                                                  Operation<KeyCounter[]> original) {
        // Native dispatch extracts through the material view, meaning the exact inventory plus
        // exact state, after the eco guard approves. A null result matches AE2's result for inputs
        // that cannot be extracted, so the pattern is skipped.
        if (!this.molecularmanipulator$nativeDispatch())
            return original.call(pattern, inventory, level, outputs, containerItems);
        if (this.omniDispatch$stopped() || this.molecularmanipulator$allowance.remainingCopies() <= 0L)
            return null;
        final var material = this.molecularmanipulator$nativeMaterial(inventory);
        final var guarded = this.ecoOmni$guard(pattern, material);
        if (guarded == null)
            return null;
        final var inputs = this.ecoOmni$extract(pattern, guarded, level, outputs, containerItems,
                () -> original.call(pattern, guarded, level, outputs, containerItems));
        // without room to await this craft's outputs, put the inputs back and skip the craft.
        if (inputs != null && !this.molecularmanipulator$hasWaitingForSingleCraftRoom(outputs, containerItems)) {
            CraftingCpuHelper.reinjectPatternInputs(material, inputs);
            outputs.reset();
            containerItems.reset();
            return null;
        }
        return inputs;
    }

    /**
     * Returns the AE2 window unchanged when there is neither exact state nor held material.
     * Otherwise the exact inventory view is built once per executeNative call, wrapped by the
     * exact state when one exists.
     */
    @Unique
    private ICraftingInventory molecularmanipulator$nativeMaterial(ICraftingInventory window) {
        if (this.molecularmanipulator$nativeMaterial != null)
            return this.molecularmanipulator$nativeMaterial;
        final var state = this.molecularmanipulator$exactState;
        if (state == null && this.molecularmanipulator$exactInventory.isEmpty())
            return window;
        final var physical = this.molecularmanipulator$exactInventoryView(window);
        return this.molecularmanipulator$nativeMaterial = state == null
                ? physical : state.wrap(physical);
    }

    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE",
            target = "Lappeng/crafting/execution/CraftingCpuHelper;reinjectPatternInputs(Lappeng/crafting/inv/ICraftingInventory;[Lappeng/api/stacks/KeyCounter;)V"))
    private void molecularmanipulator$reinjectNativeInputs(ICraftingInventory inventory, KeyCounter[] inputs,
                                                           Operation<Void> original) {
        // Reinjected inputs go back through the same material view they were extracted from.
        original.call(this.molecularmanipulator$nativeDispatch()
                ? this.molecularmanipulator$nativeMaterial(inventory) : inventory, inputs);
    }

    /**
     * Gates one native push. The budget, waitingFor room, a reachable task for exact state, and a
     * match with any selected pattern and provider must all hold. The outputs are reserved in
     * waitingFor before pushing, so returns that arrive during the push settle correctly. After
     * acceptance, the allowance and exact windows are advanced. A rejection that still produced
     * returns is raised as an error, which executeNative turns into a pause.
     */
    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE",
            target = "Lappeng/api/networking/crafting/ICraftingProvider;pushPattern(Lappeng/api/crafting/IPatternDetails;[Lappeng/api/stacks/KeyCounter;)Z"))
    private boolean molecularmanipulator$pushNativeRecipe(ICraftingProvider provider, IPatternDetails pattern,
                                                          KeyCounter[] inputs,
                                                          Operation<Boolean> original,
                                                          @Local(argsOnly = true) int maxPatterns,
                                                          @Local(ordinal = 1) int recipesSinceCoProcessor,
                                                          @Local(ordinal = 0) KeyCounter patternOutputs,
                                                          @Local(ordinal = 1) KeyCounter containerOutputs) {
        if (!this.molecularmanipulator$nativeDispatch())
            return original.call(provider, pattern, inputs);
        if (!this.molecularmanipulator$canPushNative(maxPatterns, recipesSinceCoProcessor)
                || !this.molecularmanipulator$hasWaitingForSingleCraftRoom(patternOutputs, containerOutputs))
            return false;
        final var state = this.molecularmanipulator$exactState;
        final var task = state == null ? null : this.molecularmanipulator$getTasks(this.job).get(pattern);
        if (state != null && (task == null || !this.molecularmanipulator$reflectionAvailable))
            return false;
        // exact progress is computed up front but only committed once the provider accepts the push.
        final var next = state == null ? null : state.nextRemaining(pattern, BigInteger.ONE);
        final var countedInputs = state == null ? null : this.molecularmanipulator$unitInputAmounts(inputs);
        final var selectedPattern = this.molecularmanipulator$nativePattern;
        if (selectedPattern != null && (selectedPattern != pattern
                || this.molecularmanipulator$nativeProvider != provider))
            return false;
        final var waiting = ((ExactExecutingJobAccessor) this.job)
                .molecularmanipulator$getWaitingFor().list;
        // A null reservation means waitingFor cannot reserve this craft's outputs, so the push is
        // declined before any provider sees it.
        final var reservation = NativeCpuReturnReservation.reserve(
                waiting, patternOutputs, containerOutputs);
        if (reservation == null)
            return false;
        this.molecularmanipulator$returnedDuringPush = false;
        this.molecularmanipulator$reservingNativeReturns = true;
        final boolean accepted;
        try {
            // single-pattern dispatch, native completion and cycle runtimes push inside the provider scope.
            if (selectedPattern == null && !AelisCpuExecutionApi.needsNativeCompletion(pattern)
                    && this.molecularmanipulator$aelisRuntime() == null) {
                accepted = this.ecoOmni$pushProvider(provider, pattern, inputs, () -> original.call(provider, pattern, inputs));
            } else {
                accepted = this.ecoOmni$withProviderScope(
                        () -> original.call(provider, pattern, inputs));
            }
        } finally {
            this.molecularmanipulator$reservingNativeReturns = false;
            // release reports the amounts returned during the push. They are deducted when AE2
            // next posts these outputs to waitingFor.
            this.molecularmanipulator$earlyReturns = NativeCpuReturnReservation.release(
                    waiting, reservation);
        }
        if (!accepted && (this.molecularmanipulator$earlyReturns != null
                || this.molecularmanipulator$returnedDuringPush))
            throw new IllegalStateException("Native provider returned this batch's output before rejecting its inputs");
        if (!accepted)
            return false;
        this.molecularmanipulator$nativeAccepted++;
        this.molecularmanipulator$allowance.recordAccepted(BigInteger.ONE);
        try {
            if (state != null) {
                final long nextWindow = OmniExactCraftingState.window(next);
                // AE2 decrements the task value by one after a successful push, so writing the
                // next window plus one leaves exactly the next window afterwards. For example,
                // remaining 10 becomes 9, the value is set to 10, and AE2 brings it to 9.
                if (!this.molecularmanipulator$setTaskValue(task, nextWindow + 1L))
                    throw new IllegalStateException("Could not advance exact crafting task window");
                state.commit(pattern, next);
                state.recordBatch(pattern, BigInteger.ONE, countedInputs);
            }
            this.ecoOmni$accepted(pattern, BigInteger.ONE);
        } catch (RuntimeException | LinkageError failure) {
            this.omniDispatch$pause(null,
                    "Native recipe accepted but its exact progress could not be committed");
            RateLimitedLog.error(
                    "Native recipe accounting failed for Omni job {}", this.omniDispatch$jobId(), failure);
        }
        return true;
    }

    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE",
            target = "Lappeng/crafting/inv/ListCraftingInventory;insert(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;)V"))
    private void molecularmanipulator$postOutstandingReturns(ListCraftingInventory waiting, AEKey key, long amount,
                                                             Actionable mode, Operation<Void> original) {
        // Returns already settled during the push are subtracted. For example, AE2 posting 8 while
        // 3 were returned early posts 5, and nothing is posted when the result is 0.
        final var settled = this.molecularmanipulator$earlyReturns;
        if (settled != null)
            amount = NativeCpuReturnReservation.remainingToPost(settled, key, amount);
        if (amount != 0L)
            original.call(waiting, key, amount, mode);
    }

    // config-multiplied power for owned native dispatch is drawn through the dispatch energy ledger.
    @WrapOperation(method = "executeCrafting", at = @At(value = "INVOKE",
            target = "Lappeng/api/networking/energy/IEnergyService;extractAEPower(DLappeng/api/config/Actionable;Lappeng/api/config/PowerMultiplier;)D"))
    private double molecularmanipulator$useHeldNativePower(IEnergyService energy, double amount, Actionable mode,
                                                           PowerMultiplier multiplier,
                                                           Operation<Double> original) {
        // Only CONFIG-multiplied extraction during native dispatch goes through the dispatch
        // energy ledger. Any missing amount falls back to the grid's energy service with the same
        // mode and multiplier.
        return this.molecularmanipulator$nativeDispatch()
                && multiplier == PowerMultiplier.CONFIG
                        ? this.omniDispatch$dispatchEnergy().extractNative(
                                amount, mode, missing -> original.call(energy, missing, mode, multiplier))
                        : original.call(energy, amount, mode, multiplier);
    }

    /**
     * Checks that adding one craft's pattern and container outputs to waitingFor stays within a
     * long. For example, a current count of Long.MAX_VALUE minus 10 with an output of 20 fails.
     * Non-positive pattern outputs and negative counts also fail. Container keys that are not
     * among the pattern outputs are checked alone.
     */
    @Unique
    private boolean molecularmanipulator$hasWaitingForSingleCraftRoom(KeyCounter patternOutputs,
                                                                      KeyCounter containerOutputs) {
        final var waiting = ((ExactExecutingJobAccessor) this.job).molecularmanipulator$getWaitingFor().list;
        for (final var output : patternOutputs) {
            final long amount = output.getLongValue();
            final long container = containerOutputs.get(output.getKey());
            final long current = waiting.get(output.getKey());
            if (amount <= 0L || container < 0L || current < 0L
                    || amount > Long.MAX_VALUE - current
                    || container > Long.MAX_VALUE - current - amount)
                return false;
        }
        for (final var output : containerOutputs) {
            if (patternOutputs.get(output.getKey()) > 0L)
                continue;
            final long current = waiting.get(output.getKey());
            if (output.getLongValue() <= 0L || current < 0L
                    || output.getLongValue() > Long.MAX_VALUE - current)
                return false;
        }
        return true;
    }

    /**
     * Peels scaling wrappers off a pattern and multiplies their factors. A pattern scaled by 4
     * over a pattern scaled by 2 yields the base pattern with multiplier 8. A native scale is
     * peeled only when it keeps the same definition. The identity map detects wrapper cycles,
     * which throw.
     */
    @Unique
    private OmniExactCraftingState.TaskScale molecularmanipulator$unwrapCountedTask(
            IPatternDetails pattern) {
        var current = pattern;
        var multiplier = BigInteger.ONE;
        final var visited = new IdentityHashMap<IPatternDetails, Boolean>();
        while (visited.put(current, Boolean.TRUE) == null) {
            final var scale = AelisSmartDoublingApi.readAppliedScale(current);
            if (scale.isPresent()) {
                multiplier = multiplier.multiply(BigInteger.valueOf(scale.get().multiplier()));
                current = scale.get().original();
                continue;
            }
            final var nativeScale = OmniNativeSmartDoubling.resolveScale(current);
            if (nativeScale != null && current.getDefinition().equals(
                    nativeScale.original().getDefinition())) {
                multiplier = multiplier.multiply(BigInteger.valueOf(nativeScale.multiplier()));
                current = nativeScale.original();
                continue;
            }
            return new OmniExactCraftingState.TaskScale(current, multiplier);
        }
        throw new IllegalStateException("Cyclic counted CPU scaled task");
    }

    /**
     * Runs at most once per load. Failure pauses the CPU and returns false, so the routing hook
     * skips the tick.
     */
    @Unique
    private boolean molecularmanipulator$migrateLoadedTasks() {
        if (!this.molecularmanipulator$migrateLoadedTasks)
            return true;
        try {
            this.molecularmanipulator$normalizeExternalScaledTasks(this.job, null, Map.of(), null);
            this.molecularmanipulator$migrateLoadedTasks = false;
            return true;
        } catch (RuntimeException | LinkageError failure) {
            this.omniDispatch$pause(null, "Could not migrate saved scaled crafting tasks");
            RateLimitedLog.error("Saved Omni task migration failed for job {}",
                    this.omniDispatch$jobId(), failure);
            return false;
        }
    }

    /**
     * Rebuilds the AE2 task map so each base pattern appears once, with its window taken from
     * exact counts. Counts come from the submitted plan, from previous exact state, or from the
     * loaded long windows. Returns false without changes when eco manages the plan or nothing is
     * scaled or submitted. For example, tasks P×4 with window 3 and P with window 2 give P a count
     * of 14.
     */
    @Unique
    private boolean molecularmanipulator$normalizeExternalScaledTasks(
            ExecutingCraftingJob currentJob, Map<IPatternDetails, BigInteger> submittedCounts,
            Map<AEKey, BigInteger> infiniteInputs, BigInteger submittedGoal) {
        if (this.ecoOmni$managed())
            return false;
        final var tasks = this.molecularmanipulator$getTasks(currentJob);
        if (!this.molecularmanipulator$reflectionAvailable)
            throw new IllegalStateException("AE2 tasks are inaccessible");
        final var previous = this.molecularmanipulator$exactState;
        // nothing to do for CPUs without submitted counts, exact state or scaled tasks.
        if (submittedCounts == null && previous == null
                && tasks.keySet().stream().noneMatch(pattern ->
                        AelisSmartDoublingApi.readAppliedScale(pattern).isPresent()))
            return false;
        final var bindings = new IdentityHashMap<IPatternDetails,
                OmniExactCraftingState.TaskScale>();
        // Maps each definition to an unscaled pattern already present in the tasks, so scaled
        // variants fold into that pattern object rather than into a separate copy.
        final var originals = new HashMap<AEItemKey, IPatternDetails>();
        boolean scaled = false;
        for (final var pattern : tasks.keySet()) {
            final var binding = this.molecularmanipulator$unwrapCountedTask(pattern);
            bindings.put(pattern, binding);
            if (binding.patternDetails() != pattern)
                scaled = true;
            else
                originals.putIfAbsent(pattern.getDefinition(), pattern);
        }
        if (!scaled && submittedCounts == null)
            return false;
        if (submittedCounts != null && !tasks.keySet().containsAll(submittedCounts.keySet()))
            throw new IllegalStateException(
                    "Submitted exact recipes do not match the CPU task identities");

        final var replacement = new LinkedHashMap<IPatternDetails, Object>();
        final var counts = new LinkedHashMap<IPatternDetails, BigInteger>();
        for (final var entry : tasks.entrySet()) {
            final var pattern = entry.getKey();
            final var binding = bindings.get(pattern);
            final var task = entry.getValue();
            // getTaskValue returns 0 after disabling reflection, so availability is checked again
            // right after the read.
            final long window = this.molecularmanipulator$getTaskValue(task);
            if (!this.molecularmanipulator$reflectionAvailable || window < 0L)
                throw new IllegalStateException("Invalid AE2 task progress");
            final var count = submittedCounts != null
                    ? submittedCounts.getOrDefault(pattern, BigInteger.ZERO)
                    : previous != null ? previous.remaining(pattern) : BigInteger.valueOf(window);
            // A zero count with a non-zero window means the exact source and AE2 disagree, so the
            // whole normalization is refused.
            if (count.signum() < 0 || count.signum() == 0 && window != 0L)
                throw new IllegalStateException(
                        "Invalid exact count for projected CPU task");
            if (count.signum() == 0)
                continue;
            var base = binding.patternDetails();
            if (base != pattern)
                base = originals.computeIfAbsent(base.getDefinition(), ignored -> binding.patternDetails());
            // When several tasks fold into one base, the first task object seen is kept and
            // receives the combined window.
            replacement.putIfAbsent(base, task);
            if (previous == null)
                counts.merge(base, count.multiply(binding.multiplier()), BigInteger::add);
        }

        final var access = (ExactExecutingJobAccessor) currentJob;
        // Existing state re-maps its counts through the bindings. New state is created from the
        // merged counts, with the output goal taken from the plan or the job, and the job's
        // remaining count is set to its window. A submitted plan with no positive counts is
        // refused.
        if (previous != null) {
            final var prepared = previous.normalizeExactTasks(bindings);
            this.molecularmanipulator$installExactWindows(replacement, prepared);
            previous.applyNormalizedTasks(prepared);
        } else if (!counts.isEmpty()) {
            final var prepared = OmniExactCraftingState.create(counts, infiniteInputs);
            prepared.setOutputRemaining(submittedGoal != null
                    ? submittedGoal : BigInteger.valueOf(access.molecularmanipulator$getRemaining()));
            this.molecularmanipulator$installExactWindows(replacement, prepared);
            this.molecularmanipulator$exactState = prepared;
            access.molecularmanipulator$setRemaining(prepared.outputProgress().window());
        } else if (submittedCounts != null) {
            throw new IllegalStateException("Exact plan has no positive recipe counts");
        }
        // The map is cleared and refilled in place because it is the job's own tasks field.
        tasks.clear();
        tasks.putAll(replacement);
        this.cluster.markDirty();
        return true;
    }

    @Override
    public boolean omniDispatch$enabled() {
        return this.isOmniMaterialAllocator();
    }

    @Override
    public java.util.UUID omniDispatch$jobId() {
        final var link = this.job == null ? null : this.getLastLink();
        return link == null ? null : link.getCraftingID();
    }

    @Override
    public boolean omniDispatch$exactOrder() {
        return this.molecularmanipulator$dispatchLedger.exactOrder();
    }

    @Override
    public boolean omniDispatch$stopped() {
        final var link = this.getLastLink();
        // Stopped covers a missing or changed job, a deferred cancel, loss of ownership, an
        // inactive cluster, a missing or canceled link, a paused ledger, a suspended job, or a
        // paused eco plan.
        return this.job == null || this.job != this.molecularmanipulator$dispatchJob
                || this.job == this.molecularmanipulator$deferredCancel || !this.omniDispatch$enabled()
                || !this.cluster.isActive() || link == null || link.isCanceled()
                || this.molecularmanipulator$dispatchLedger.paused() || this.isJobSuspended()
                || this.ecoOmni$paused();
    }

    @Override
    public ListCraftingInventory omniDispatch$inventory() {
        final var inventory = this.getInventory();
        // Held amounts are moved into the AE2 window before it is handed to the dispatcher, and
        // the cluster is marked dirty when anything moved.
        if (OmniCpuDispatchLedger.refillPhysical(this.molecularmanipulator$exactInventory, inventory))
            this.cluster.markDirty();
        return inventory;
    }

    @Override
    public ICraftingInventory omniDispatch$physicalView() {
        return this.molecularmanipulator$exactInventory.wrap(this.getInventory());
    }

    @Override
    public BigInteger omniDispatch$remaining(IPatternDetails pattern) {
        // Exact state gives the BigInteger count. Otherwise the long task value is clamped at
        // zero, and a pattern without a task reports zero.
        if (this.job == null)
            return BigInteger.ZERO;
        if (this.molecularmanipulator$exactState != null) {
            return this.molecularmanipulator$exactState.remaining(pattern);
        }
        final var task = this.molecularmanipulator$getTasks(this.job).get(pattern);
        return task == null ? BigInteger.ZERO
                : BigInteger.valueOf(Math.max(0L, this.molecularmanipulator$getTaskValue(task)));
    }

    @Override
    public OmniCpuDispatchHost.Lease omniDispatch$reserveExact(Map<AEKey, BigInteger> inputs) {
        return this.omniDispatch$stopped()
                ? null : OmniCpuDispatchLedger.reserve(this.molecularmanipulator$exactInventory,
                        this.getInventory(), inputs);
    }

    @Override
    public OmniCpuDispatchHost.Accounting omniDispatch$stage(OmniCpuDispatchReceipt receipt) {
        // The receipt must belong to the current job, name a live task, and not exceed the
        // remaining crafts. The commit callback checks that none of this changed before writing.
        // The window is set directly here because no AE2 decrement follows. For example, remaining
        // 100 with 30 crafts leaves 70, and the task is removed at 0.
        if (receipt == null || !receipt.jobId().equals(this.omniDispatch$jobId())
                || this.omniDispatch$stopped())
            return null;
        final var currentJob = this.job;
        final var state = this.molecularmanipulator$exactState;
        final var tasks = this.molecularmanipulator$getTasks(currentJob);
        final Object task = tasks.get(receipt.pattern());
        if (task == null || !this.molecularmanipulator$reflectionAvailable)
            return null;
        final var remaining = this.omniDispatch$remaining(receipt.pattern());
        if (remaining.compareTo(receipt.crafts()) < 0)
            return null;
        if (!this.molecularmanipulator$reflectionAvailable)
            return null;
        final var waiting = ((ExactExecutingJobAccessor) currentJob).molecularmanipulator$getWaitingFor();
        return this.molecularmanipulator$dispatchLedger.stage(
                waiting, state, receipt, actual -> {
                    if (this.job != currentJob || state != this.molecularmanipulator$exactState
                            || tasks.get(actual.pattern()) != task
                            || !this.omniDispatch$remaining(actual.pattern()).equals(remaining))
                        throw new IllegalStateException("CPU task changed during submission");
                    final var next = remaining.subtract(actual.crafts());
                    // Without exact state, the count must fit a long, and longValueExact throws
                    // otherwise.
                    final long nextWindow = state == null ? next.longValueExact()
                            : OmniExactCraftingState.window(next);
                    if (!this.molecularmanipulator$setTaskValue(task, nextWindow))
                        throw new IllegalStateException("Cannot commit CPU task progress");
                    if (state != null) {
                        state.commit(actual.pattern(), next);
                        state.recordBatch(actual.pattern(), actual.crafts(), actual.inputs());
                    }
                    if (next.signum() == 0)
                        tasks.remove(actual.pattern());
                    // Each output key and each remainder key is notified once, even when a key
                    // appears in both maps.
                    for (final var key : actual.outputs().keySet())
                        this.molecularmanipulator$notifyOwnedOutput(key);
                    for (final var key : actual.remainders().keySet())
                        if (!actual.outputs().containsKey(key))
                            this.molecularmanipulator$notifyOwnedOutput(key);
                    this.cluster.markDirty();
                });
    }

    @Override
    public void omniDispatch$markDirty() {
        this.cluster.markDirty();
    }

    @Override
    public OmniCpuDispatchLedger.Energy omniDispatch$dispatchEnergy() {
        return this.molecularmanipulator$dispatchLedger.energy();
    }

    @Override
    public void omniDispatch$pause(OmniCpuDispatchReceipt receipt, String reason) {
        // Pausing records the reason in the ledger, suspends any runner and the AE2 job, and marks
        // the cluster dirty so the paused state is saved.
        this.molecularmanipulator$dispatchLedger.pause(reason);
        if (this instanceof OmniCpuDispatchRunner runner)
            runner.omniDispatch$suspend(reason);
        this.setJobSuspended(true);
        this.cluster.markDirty();
    }

    @Override
    public BigInteger omniDispatch$insertExact(java.util.UUID jobId, AEKey key, BigInteger offered, Actionable mode) {
        // Refuses input for another job, during native dispatch, or for null, non-positive or
        // unspecified amounts. For a modulated insert, the amount counted as returned to the cycle
        // runtime is computed before receive, because receive consumes the available amount it is
        // measured from.
        if (!this.molecularmanipulator$mayReceive(jobId) || this.molecularmanipulator$nativeDispatch() || key == null
                || offered == null || offered.signum() <= 0 || mode == null)
            return BigInteger.ZERO;
        final var access = (ExactExecutingJobAccessor) this.job;
        final var state = this.molecularmanipulator$exactState;
        final var waiting = access.molecularmanipulator$getWaitingFor();
        final var runtime = mode == Actionable.MODULATE ? this.molecularmanipulator$aelisRuntime() : null;
        final var cycleReturned = runtime == null
                ? BigInteger.ZERO
                : this.molecularmanipulator$dispatchLedger.available(waiting, state, key).min(offered);
        final var accepted = this.molecularmanipulator$dispatchLedger.receive(
                waiting, state, this.molecularmanipulator$exactInventory,
                this.getInventory(), key, offered, mode);
        if (mode == Actionable.MODULATE && accepted.signum() > 0) {
            if (runtime != null && cycleReturned.signum() > 0)
                runtime.recordReturned(key, cycleReturned);
            this.molecularmanipulator$notifyOwnedOutput(key);
        }
        return accepted;
    }

    @Unique
    private boolean molecularmanipulator$mayReceive(java.util.UUID jobId) {
        final var link = this.job == null ? null : this.getLastLink();
        if (jobId == null || link == null || !jobId.equals(link.getCraftingID())
                || link.isCanceled() || link.isDone() || this.molecularmanipulator$deliveringFinal
                || this.job == this.molecularmanipulator$deferredCancel
                || this.molecularmanipulator$dispatchLedger.paused() || this.ecoOmni$paused()
                || this.isJobSuspended() || !this.omniDispatch$enabled() || !this.cluster.isActive())
            return false;
        final var level = this.cluster.getLevel();
        final var server = level == null ? null : level.getServer();
        return server != null && server.isSameThread();
    }

    @Unique
    private AelisCycleRuntimeController molecularmanipulator$aelisRuntime() {
        return AelisCycleExecutionApi.getRuntime(this.cluster);
    }

    @Unique
    private void molecularmanipulator$notifyOwnedOutput(AEKey key) {
        try {
            this.postChange(key);
            this.cluster.markDirty();
        } catch (RuntimeException | Error failure) {
            RateLimitedLog.error("Owned output settled; CPU observer notification failed", failure);
        }
    }

    /**
     * A standalone link delivers into grid storage using the cluster's action source, and other
     * links pass the output to the requester. deliveringFinal blocks re-entrant inserts and
     * cancels for the duration.
     */
    @Unique
    private long molecularmanipulator$deliverFinalOutput(AEKey key, long amount, Actionable mode) {
        final var link = this.getLastLink();
        if (this.job == null || link == null || link.isCanceled())
            return 0L;
        this.molecularmanipulator$deliveringFinal = true;
        try {
            if (link.isStandalone()) {
                final var grid = this.cluster.getGrid();
                return grid == null ? 0L : grid.getStorageService().getInventory()
                        .insert(key, amount, mode, this.cluster.getSrc());
            }
            return ((CraftingLink) link).insert(key, amount, mode);
        } finally {
            this.molecularmanipulator$deliveringFinal = false;
        }
    }

    /**
     * Final output that remaining patterns still consume is not delivered. The reserve is the
     * largest of the summed pattern reservations, the amount retained for active seed protection,
     * and the host's reserved input.
     */
    @Unique
    private BigInteger molecularmanipulator$reservedFinalInput(AEKey key) {
        BigInteger pendingInputs = BigInteger.ZERO;
        for (final var pattern : this.molecularmanipulator$getTasks(this.job).keySet())
            pendingInputs = pendingInputs.add(OmniCpuDispatchLedger.reservedInput(
                    pattern, this.omniDispatch$remaining(pattern), key));
        final var runtime = this.molecularmanipulator$aelisRuntime();
        if (runtime != null && runtime.hasActiveSeedProtection())
            pendingInputs = pendingInputs.max(
                    BigInteger.valueOf(runtime.requiredRetainedAmount(key)));
        return pendingInputs.max(this.omniDispatch$reservedInput(key));
    }

    /**
     * Moves unreserved final output, up to what is still owed, into ledger-owned final stock, then
     * delivers it and lowers the job's remaining count. For example, 500 held, 120 reserved, 300
     * remaining and 100 already finalized makes min(380, 200), so 200 are moved. The job finishes
     * when nothing remains and no final stock is pending. Otherwise the displayed output is
     * updated.
     */
    @Unique
    private void molecularmanipulator$flushFinalStock() {
        if (this.job == null || this.job == this.molecularmanipulator$deferredCancel || !this.omniDispatch$enabled()
                || !this.cluster.isActive() || this.molecularmanipulator$dispatchLedger.paused()
                || this.molecularmanipulator$dispatchLedger.staging() || this.ecoOmni$paused()
                || this.isJobSuspended() || this.getLastLink().isCanceled())
            return;
        try {
        final var current = (ExactExecutingJobAccessor) this.job;
        final var finalKey = current.molecularmanipulator$getFinalOutput().what();
        // move only unreserved final output, up to what is still owed, into final stock.
        final var state = this.molecularmanipulator$exactState;
        final var remaining = state != null && state.outputProgress() != null
                ? state.outputProgress().remaining()
                : BigInteger.valueOf(current.molecularmanipulator$getRemaining());
        final var finalized = this.molecularmanipulator$dispatchLedger.finalStock()
                .getOrDefault(finalKey, BigInteger.ZERO);
        final var deliverable = this.molecularmanipulator$exactInventory.amount(this.getInventory(), finalKey)
                .subtract(this.molecularmanipulator$reservedFinalInput(finalKey)).max(BigInteger.ZERO)
                .min(remaining.subtract(finalized).max(BigInteger.ZERO))
                .min(BigInteger.valueOf(Long.MAX_VALUE));
        if (deliverable.signum() > 0) {
            final var lease = OmniCpuDispatchLedger.reserve(this.molecularmanipulator$exactInventory,
                    this.getInventory(), Map.of(finalKey, deliverable));
            if (lease == null)
                throw new IllegalStateException("Final physical stock changed during reservation");
            // Ownership is recorded in the ledger before the lease removes the stock. A failure
            // between these steps lands in the catch, which pauses the CPU with the intent
            // retained.
            this.molecularmanipulator$dispatchLedger.ownFinal(finalKey, deliverable);
            lease.commit();
            this.cluster.markDirty();
        }
        this.molecularmanipulator$dispatchLedger.flushFinal(
                this::molecularmanipulator$deliverFinalOutput,
                (key, amount) -> {
                    final var jobAccess = (ExactExecutingJobAccessor) this.job;
                    final var dispatchState = this.molecularmanipulator$exactState;
                    // Exact progress decides the new window when present. Otherwise the long
                    // remaining count is lowered by the delivered amount and floored at 0.
                    final long nextWindow = dispatchState != null && dispatchState.outputProgress() != null
                            ? dispatchState.outputProgress().delivered(amount.longValue())
                            : Math.max(0L, jobAccess.molecularmanipulator$getRemaining() - amount.longValue());
                    jobAccess.molecularmanipulator$setRemaining(nextWindow);
                    this.molecularmanipulator$notifyOwnedOutput(key);
                }, this.cluster::markDirty);
        if (((ExactExecutingJobAccessor) this.job).molecularmanipulator$getRemaining() == 0L
                && this.molecularmanipulator$getTasks(this.job).isEmpty()
                && !this.molecularmanipulator$dispatchLedger.hasFinalStock()) {
            // finishJob may still be held by its HEAD hook, so the output display is cleared only
            // if the job really ended.
            this.finishJob(true);
            if (this.job == null)
                this.cluster.updateOutput(null);
        } else if (this.job != null) {
            final var access = (ExactExecutingJobAccessor) this.job;
            this.cluster.updateOutput(new GenericStack(
                    access.molecularmanipulator$getFinalOutput().what(),
                    access.molecularmanipulator$getRemaining()));
        }
        } catch (RuntimeException | Error failure) {
            // suspend the CPU and keep the owned final stock for later reconciliation.
            this.omniDispatch$pause(null, "Uncertain final output delivery: " + failure);
            RateLimitedLog.error("CPU final output delivery suspended; ownership intent retained", failure);
            // Errors other than LinkageError and AssertionError are rethrown after the pause, and
            // those two are only logged.
            if (failure instanceof Error error && !(error instanceof LinkageError)
                    && !(error instanceof AssertionError))
                throw error;
        }
    }

    @Override
    public OmniExactCraftingState ecoOmni$exactState() {
        return this.molecularmanipulator$exactState;
    }

    @Override
    public Map<IPatternDetails, Object> ecoOmni$tasks() {
        return this.job == null ? Map.of() : this.molecularmanipulator$getTasks(this.job);
    }

    @Override
    public void ecoOmni$installExactState(OmniExactCraftingState state) {
        this.molecularmanipulator$exactState = state;
        if (state != null) {
            this.molecularmanipulator$installExactState(state);
            if (state.outputProgress() != null)
                ((ExactExecutingJobAccessor) this.job).molecularmanipulator$setRemaining(
                    state.outputProgress().window());
        }
    }

    @Override
    public BigInteger ecoOmni$physicalAmount(AEKey key) {
        return this.molecularmanipulator$exactInventory.amount(this.getInventory(), key);
    }

    @Override
    public void ecoOmni$storePhysical(AEKey key, BigInteger amount) {
        this.molecularmanipulator$exactInventory.insert(this.getInventory(), key, amount);
        this.postChange(key);
        this.cluster.markDirty();
    }

    /**
     * Queues emitted output in the exact ledger and credits whatever window the state grants
     * against the current waitingFor amount into the job's waitingFor list. Without exact state or
     * a job, it throws.
     */
    @Override
    public void ecoOmni$queueEmitted(AEKey key, BigInteger amount) {
        final var state = this.molecularmanipulator$exactState;
        if (state == null || this.job == null)
            throw new IllegalStateException("CPU emitted material has no exact ledger");
        state.queueOutput(key, amount);
        final long credit = state.claimOutputWindow(key, this.getWaitingFor(key));
        if (credit > 0L)
            ((ExactExecutingJobAccessor) this.job).molecularmanipulator$getWaitingFor()
                    .insert(key, credit, Actionable.MODULATE);
        this.postChange(key);
        this.cluster.markDirty();
    }

    /**
     * Decodes the whole snapshot before changing anything. A null key, a negative amount or a
     * duplicate key aborts with the CPU untouched. Then the AE2 list is replaced, the exact
     * inventory is loaded through a write and read of the decoded copy, and exact state is
     * dropped.
     */
    @Override
    public void ecoOmni$restoreRefundSnapshot(CompoundTag data, HolderLookup.Provider registries) {
        final var restored = new OmniExactInventory();
        restored.read(data.getList(MOLECULARMANIPULATOR_EXACT_INVENTORY_TAG,
                net.minecraft.nbt.Tag.TAG_COMPOUND), registries);
        final var stock = new LinkedHashMap<AEKey, Long>();
        for (final var value : data.getList("inventory", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            final var entry = (CompoundTag) value;
            final var key = AEKey.fromTagGeneric(registries, entry);
            final long amount = entry.getLong("#");
            if (key == null || amount < 0L || stock.putIfAbsent(key, amount) != null)
                throw new IllegalArgumentException(
                        "Cannot safely refund undecodable CPU physical inventory");
        }
        // replace the CPU inventory with the snapshot together with its exact-inventory data.
        final var window = this.getInventory();
        window.list.clear();
        stock.forEach(window.list::set);
        this.molecularmanipulator$exactInventory.read(restored.write(registries), registries);
        this.molecularmanipulator$exactState = null;
    }

    @Unique
    private void molecularmanipulator$installExactState(OmniExactCraftingState state) {
        if (this.job == null)
            throw new IllegalStateException("Exact crafting job is missing");
        this.molecularmanipulator$installExactWindows(this.molecularmanipulator$getTasks(this.job), state);
    }

    /**
     * Validation runs over all tasks before any write. Each definition must be non-null, unique
     * and have a positive count, and together they must equal the state's definitions. A mismatch
     * therefore throws before any task value is changed.
     */
    @Unique
    private void molecularmanipulator$installExactWindows(Map<IPatternDetails, Object> tasks,
                                                         OmniExactCraftingState state) {
        if (!this.molecularmanipulator$reflectionAvailable)
            throw new IllegalStateException("AE2 crafting tasks are inaccessible");
        final var seenDefinitions = new HashSet<AEItemKey>();
        for (final var entry : tasks.entrySet()) {
            final var definition = entry.getKey().getDefinition();
            final var remaining = state.remaining(entry.getKey());
            if (definition == null || remaining.signum() <= 0 || !seenDefinitions.add(definition))
                throw new IllegalStateException("Exact crafting tasks do not match the AE2 job");
        }
        if (!seenDefinitions.equals(state.taskDefinitions()))
            throw new IllegalStateException("Exact crafting plan contains unmatched tasks");

        for (final var entry : tasks.entrySet()) {
            if (!this.molecularmanipulator$setTaskValue(entry.getValue(),
                    OmniExactCraftingState.window(state.remaining(entry.getKey()))))
                throw new IllegalStateException("AE2 exact task progress is inaccessible");
        }
    }

    @Unique
    private void molecularmanipulator$discardProjectedInfiniteInputs(Set<AEKey> infiniteKeys) {
        if (infiniteKeys.isEmpty())
            return;
        final var inventory = this.getInventory();
        for (final var key : infiniteKeys)
            // infinite inputs are not kept as CPU stock.
            if (inventory.list.get(key) != 0L)
                inventory.list.remove(key);
        inventory.list.removeZeros();
    }

    @Override
    public OmniCpuDispatchHost.ExactBatchToken omniDispatch$bigIntegerToken(
            Map<AEKey, BigInteger> outputsPerCraft) {
        // A stopped CPU hands out no token. A new token captures the current exact state and job
        // ID.
        return this.omniDispatch$stopped() ? null
                : new NativeBigIntegerBatchCallback(outputsPerCraft);
    }

    /**
     * Receives BigInteger output for one dispatched batch. Transfers are accepted only while the
     * captured state and job ID are still current. Output can arrive before or after
     * confirmAccepted, and early output is buffered. The token becomes terminal after outputs are
     * handled or the batch is cancelled, and further calls are ignored.
     */
    @Unique
    private final class NativeBigIntegerBatchCallback
            implements OmniCpuDispatchHost.ExactBatchToken, OmniBigIntegerOutputReceiver {
        private final OmniExactCraftingState acceptedState = molecularmanipulator$exactState;
        private final java.util.UUID jobId = omniDispatch$jobId();
        private final Map<AEKey, BigInteger> outputsPerCraft;
        private BigInteger acceptedCrafts;
        private List<OmniBigIntegerOutput> earlyOutputs;
        private final Set<AEKey> changedKeys = new LinkedHashSet<>();
        private boolean terminal;

        @Override
        public BigInteger transferOutput(IGrid sourceGrid, AEKey key, BigInteger offered,
                                         java.util.function.Consumer<BigInteger> debitSource) {
            // The source grid must be the cluster's grid. The job's final output is excluded. At
            // most the ledger's available amount is taken, and the source is debited before the
            // CPU settles the amount.
            if (sourceGrid == null || cluster.getGrid() != sourceGrid || !this.live()
                    || key == null || offered == null || offered.signum() <= 0)
                return BigInteger.ZERO;
            final var access = (ExactExecutingJobAccessor) job;
            // the job's final output is not taken through this path.
            if (key.matches(access.molecularmanipulator$getFinalOutput()))
                return BigInteger.ZERO;
            final var waiting = access.molecularmanipulator$getWaitingFor();
            final var accepted = molecularmanipulator$dispatchLedger.available(
                    waiting, this.acceptedState, key).min(offered);
            if (accepted.signum() <= 0)
                return BigInteger.ZERO;
            final var runtime = molecularmanipulator$aelisRuntime();
            debitSource.accept(accepted);
            this.settle(waiting, key, accepted, runtime);
            cluster.markDirty();
            return accepted;
        }

        @Override
        public Map<AEKey, BigInteger> transferOutputs(IGrid sourceGrid, Map<AEKey, BigInteger> offered,
                                                     java.util.function.Consumer<Map<AEKey, BigInteger>> debitSource) {
            // Computes an accepted amount for each key first, debits the source once with an
            // immutable snapshot, then settles every key. The snapshot is the returned map.
            if (sourceGrid == null || cluster.getGrid() != sourceGrid || !this.live() || offered == null)
                return Map.of();

            final var access = (ExactExecutingJobAccessor) job;
            final var waiting = access.molecularmanipulator$getWaitingFor();
            final var accepted = new LinkedHashMap<AEKey, BigInteger>();
            for (final var entry : offered.entrySet()) {
                final var key = entry.getKey();
                var amount = entry.getValue();
                if (key == null || amount == null || amount.signum() <= 0
                        || key.matches(access.molecularmanipulator$getFinalOutput())) continue;
                var take = molecularmanipulator$dispatchLedger.available(
                        waiting, this.acceptedState, key).min(amount);
                if (take.signum() > 0) accepted.put(key, take);
            }
            if (accepted.isEmpty()) return Map.of();
            final Map<AEKey, BigInteger> snapshot = Map.copyOf(accepted);
            final var runtime = molecularmanipulator$aelisRuntime();
            if (debitSource != null) debitSource.accept(snapshot);

            accepted.forEach((key, amount) -> this.settle(waiting, key, amount, runtime));
            cluster.markDirty();
            return snapshot;
        }

        private boolean live() {
            return !this.terminal && this.acceptedState == molecularmanipulator$exactState
                    && molecularmanipulator$mayReceive(this.jobId);
        }

        /**
         * Settling stores the material, consumes it from the awaited ledger, and reports it to the
         * cycle runtime. Notifications are collected and sent later by flushChangedKeys.
         */
        private void settle(ListCraftingInventory waiting, AEKey key, BigInteger accepted,
                            AelisCycleRuntimeController runtime) {
            molecularmanipulator$exactInventory.insertWithoutNotification(
                    getInventory(), key, accepted);
            molecularmanipulator$dispatchLedger.consume(waiting, this.acceptedState, key, accepted);
            if (runtime != null) runtime.recordReturned(key, accepted);
            this.changedKeys.add(key);
        }

        private void flushChangedKeys() {
            for (final var changed : this.changedKeys)
                molecularmanipulator$notifyOwnedOutput(changed);
            this.changedKeys.clear();
        }

        NativeBigIntegerBatchCallback(Map<AEKey, BigInteger> outputsPerCraft) {
            this.outputsPerCraft = outputsPerCraft;
        }

        @Override
        public void confirmAccepted(BigInteger crafts) {
            // Only the first confirmation counts. Buffered early outputs are then processed with
            // the confirmed craft count.
            if (this.terminal || this.acceptedCrafts != null)
                return;
            this.acceptedCrafts = crafts;
            if (this.earlyOutputs != null) {
                final var outputs = this.earlyOutputs;
                this.earlyOutputs = null;
                this.onOutputs(outputs);
            }
        }

        @Override
        public void onOutputs(List<OmniBigIntegerOutput> outputs) {
            if (this.terminal || this.earlyOutputs != null)
                return;
            if (this.acceptedCrafts == null) {
                this.earlyOutputs = outputs == null ? List.of() : List.copyOf(outputs);
                return;
            }
            // Liveness is read before terminal is set, because live() is false once the token is
            // terminal. Output beyond the staged amount is queued as awaited. For example, 2 per
            // craft over 10 crafts stages 20, so producing 23 queues 3 more.
            final var credit = this.live();
            this.terminal = true;
            if (credit && outputs != null && !outputs.isEmpty()) {
                final var produced = new HashMap<AEKey, BigInteger>();
                for (final var output : outputs)
                    produced.merge(output.key(), output.amount(), BigInteger::add);
                final var waiting = ((ExactExecutingJobAccessor) job).molecularmanipulator$getWaitingFor();
                produced.forEach((key, amount) -> {
                    final var staged = this.outputsPerCraft
                            .getOrDefault(key, BigInteger.ZERO).multiply(this.acceptedCrafts);
                    final var additional = amount.subtract(staged);
                    if (additional.signum() > 0) {
                        // output beyond the staged amount is queued as awaited.
                        molecularmanipulator$dispatchLedger.queueWaiting(
                                waiting, this.acceptedState, key, additional);
                        this.changedKeys.add(key);
                    }
                });
            }
            this.flushChangedKeys();
        }

        @Override
        public void onCancelled(BigInteger plannedAmount) {
            if (this.terminal)
                return;
            this.terminal = true;
            // a cancelled batch credits no further output.
            this.earlyOutputs = null;
            this.flushChangedKeys();
        }
    }

    /**
     * Sums positive amounts across all input slots. For example, slots holding 2 A and 3 A report
     * 5 A.
     */
    @Unique
    private static Map<AEKey, BigInteger> molecularmanipulator$unitInputAmounts(KeyCounter[] inputs) {
        final var result = new LinkedHashMap<AEKey, BigInteger>();
        for (final var slot : inputs)
            for (final var entry : slot)
                if (entry.getLongValue() > 0L)
                    result.merge(entry.getKey(), BigInteger.valueOf(entry.getLongValue()), BigInteger::add);
        return result;
    }

    @Unique
    @SuppressWarnings("unchecked")
    private static Map<IPatternDetails, Object> molecularmanipulator$getTasks(ExecutingCraftingJob job) {
        if (!molecularmanipulator$reflectionAvailable)
            return Map.of();
        try {
            var field = molecularmanipulator$tasksField;
            if (field == null) {
                field = job.getClass().getDeclaredField("tasks");
                field.setAccessible(true);
                molecularmanipulator$tasksField = field;
            }
            return (Map<IPatternDetails, Object>) field.get(job);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            molecularmanipulator$disableReflection(exception);
            return Map.of();
        }
    }

    @Unique
    private static long molecularmanipulator$getTaskValue(Object task) {
        try {
            var field = molecularmanipulator$getTaskValueField(task);
            return field.getLong(task);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            molecularmanipulator$disableReflection(exception);
            return 0L;
        }
    }

    @Unique
    private static boolean molecularmanipulator$setTaskValue(Object task, long value) {
        try {
            var field = molecularmanipulator$getTaskValueField(task);
            field.setLong(task, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            molecularmanipulator$disableReflection(exception);
            return false;
        }
    }

    @Unique
    private static Field molecularmanipulator$getTaskValueField(Object task) throws NoSuchFieldException {
        var field = molecularmanipulator$taskValueField;
        if (field == null) {
            field = task.getClass().getDeclaredField("value");
            field.setAccessible(true);
            molecularmanipulator$taskValueField = field;
        }
        return field;
    }

    @Unique
    private static void molecularmanipulator$disableReflection(Exception exception) {
        molecularmanipulator$reflectionAvailable = false;
        if (!molecularmanipulator$reflectionFailureLogged) {
            molecularmanipulator$reflectionFailureLogged = true;
            RateLimitedLog.error("Could not access AE2 crafting task progress", exception);
        }
    }

}
