/*
 * Attaches ECO plan execution to AE2's crafting CPU logic by wrapping job submission, ticking,
 * finishing, cancelling and NBT save/load. When a plan arrives, it is prepared and validated
 * before the ordinary submit runs. The submitted job then gets an exact ledger and an execution
 * object that chooses candidate patterns and refills deferred inputs once per tick. Each dispatch
 * follows a fixed order of calls: guard opens a per-pattern dispatch, extract or previewExtract
 * computes inputs and a limit, limit clamps the requested count, and accepted commits it. A
 * restore that fails keeps a copy of the saved NBT, pauses the CPU and blocks stock movement until
 * a cancel can refund from that copy.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.features.IPlayerRegistry;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.hooks.ticking.TickHandler;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import cn.dancingsnow.neoecoae.grid.crafting.pattern.ECOProcessingComponentMatching;

import com.zenrefen.molecularmanipulator.api.crafting.IOmniCraftingCpu;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.integration.eco.EcoCpuDispatch;
import com.zenrefen.molecularmanipulator.integration.eco.EcoCpuDispatchAccess;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanAdmission;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanBridge;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanCpu;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanCpuAccess;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanExecution;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks are disabled (the ECO state stays null or false) on CPUs that have no ECO state, so such
 * CPUs keep ordinary AE2 behaviour through the managed() checks.
 */
@Mixin(value = CraftingCpuLogic.class, remap = false)
public abstract class EcoOmniCpuPlanMixin implements EcoOmniPlanCpu, EcoOmniPlanCpuAccess {
    @Shadow @Final private CraftingCPUCluster cluster;
    /**
     * Null when no job is running; ticking, finishing and saving all test it before touching ECO
     * state.
     */
    @Shadow private ExecutingCraftingJob job;
    @Shadow private void finishJob(boolean success) { throw new AssertionError(); }

    /**
     * Non-null only inside the submit wrapper, between preparation and its finally block, so the
     * bytes() wrap can tell which plan is being submitted.
     */
    @Unique private EcoOmniPlanBridge.Prepared molecularmanipulator$ecoPrepared;
    /**
     * Non-null while an ECO job is live; it is replaced only through ecoOmni$setExecution so the
     * per-dispatch fields below are reset with it.
     */
    @Unique private EcoOmniPlanExecution molecularmanipulator$ecoExecution;
    /**
     * Per-dispatch state: guard sets the dispatch, extract sets the unit inputs and limit, and
     * accepted consumes them; a zero limit means nothing may be pushed.
     */
    @Unique private EcoOmniPlanExecution.Dispatch molecularmanipulator$ecoDispatch;
    @Unique private appeng.api.stacks.KeyCounter[] molecularmanipulator$ecoUnitInputs;
    @Unique private BigInteger molecularmanipulator$ecoLimit = BigInteger.ZERO;
    /**
     * A copy of the saved NBT, held after a failed restore; while non-null it pauses the CPU,
     * replaces saves and blocks storeItems and insert.
     */
    @Unique private CompoundTag molecularmanipulator$ecoFailedSnapshot;
    @Unique private HolderLookup.Provider molecularmanipulator$ecoFailedRegistries;
    /**
     * True only during an ECO-tagged readFromNBT, which makes AE2's finishJob inside that read
     * throw instead of completing.
     */
    @Unique private boolean molecularmanipulator$ecoRestoring;
    @Unique private boolean molecularmanipulator$ecoSuspended;
    /**
     * The tick of the last refill attempt; Long.MIN_VALUE means none yet, so the first tick after
     * submit or load always tries.
     */
    @Unique private long molecularmanipulator$ecoRefillTick = Long.MIN_VALUE;

    @Override public EcoOmniPlanExecution ecoOmni$getExecution() {
        return molecularmanipulator$ecoExecution;
    }
    /**
     * Clearing the dispatch, unit inputs and limit stops a reservation made under the previous
     * execution from being accepted against the new one.
     */
    @Override public void ecoOmni$setExecution(EcoOmniPlanExecution execution) {
        molecularmanipulator$ecoExecution = execution;
        molecularmanipulator$ecoDispatch = null;
        molecularmanipulator$ecoUnitInputs = null;
        molecularmanipulator$ecoLimit = BigInteger.ZERO;
    }
    /**
     * True during submission (prepared set), during a restore, with a live execution, or with a
     * held snapshot; the dispatch hooks treat all of these as ECO-controlled.
     */
    @Override public boolean ecoOmni$managed() {
        return molecularmanipulator$ecoPrepared != null || molecularmanipulator$ecoExecution != null
                || molecularmanipulator$ecoRestoring || molecularmanipulator$ecoFailedSnapshot != null;
    }
    @Override public BigInteger omniDispatch$reservedInput(appeng.api.stacks.AEKey key) {
        return molecularmanipulator$ecoExecution == null ? BigInteger.ZERO : molecularmanipulator$ecoExecution.reservedInputAmount(key);
    }
    /**
     * The CPU is also paused when the separate dispatch mixin reports a paused dispatch.
     */
    @Override public boolean ecoOmni$paused() {
        return molecularmanipulator$ecoSuspended || molecularmanipulator$ecoRestoring
                || molecularmanipulator$ecoFailedSnapshot != null
                || this instanceof EcoCpuDispatchAccess dispatch && dispatch.ecoOmni$dispatchPaused();
    }

    /**
     * Preparation and start run before the ordinary submit, so a malformed plan is refused before
     * AE2 extracts anything; foreign plans on an allocator go through their own admission wrapper.
     */
    @WrapMethod(method = "trySubmitJob")
    private ICraftingSubmitResult molecularmanipulator$submitEcoPlan(IGrid grid, ICraftingPlan plan, IActionSource source, ICraftingRequester requester, Operation<ICraftingSubmitResult> original) {
        if (ecoOmni$paused()) return CraftingSubmitResult.CPU_BUSY;
        if (!((IOmniCraftingCpu) this).isOmniMaterialAllocator()) {
            return original.call(grid, plan, source, requester);
        }
        if (!EcoOmniPlanBridge.owns(plan)) {
            return EcoOmniPlanAdmission.submittingForeign(plan, () -> original.call(grid, plan, source, requester));
        }
        final EcoOmniPlanBridge.Prepared prepared;
        final EcoOmniPlanExecution execution;
        try {
            prepared = EcoOmniPlanBridge.prepare(plan);
            execution = prepared.start(plan.patternTimes().keySet());
        } catch (RuntimeException | LinkageError invalid) {
            // Refuse before the initial Omni extraction.
            RateLimitedLog.error("Rejected invalid ECO plan before initial Omni extraction", invalid);
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        // Must be set before the ordinary submit runs, because the bytes() wrap inside it reads
        // this field.
        molecularmanipulator$ecoPrepared = prepared;
        try {
            var submitResult = EcoOmniPlanAdmission.submitting(prepared, () -> original.call(grid, plan, source, requester));
            if (!submitResult.successful()) return submitResult;
            try {
                // The submitted physical inputs are already taken; on failure they are refunded by cancelling.
                ecoOmni$installExactState(prepared.newExactState());
                // If another wrapper changed the task set, the execution would track patterns the
                // job does not have, so the submit is undone.
                if (!ecoOmni$tasks().keySet().equals(plan.patternTimes().keySet())) {
                    throw new IllegalStateException("ECO submitted tasks were rewritten by another planner");
                }
                ecoOmni$setExecution(execution);
                // Resetting the refill tick lets the very next tick refill deferred inputs.
                molecularmanipulator$ecoRefillTick = Long.MIN_VALUE;
                cluster.markDirty();
                return submitResult;
            } catch (RuntimeException | LinkageError invalid) {
                RateLimitedLog.error("Could not attach validated ECO plan; refunding submitted physical inputs", invalid);
                ((CraftingCpuLogic) (Object) this).cancel();
                return CraftingSubmitResult.INCOMPLETE_PLAN;
            }
        } finally {
            molecularmanipulator$ecoPrepared = null;
        }
    }

    @WrapOperation(method = "trySubmitJob",
            at = @At(value = "INVOKE", target = "Lappeng/api/networking/crafting/ICraftingPlan;bytes()J"))
    private long molecularmanipulator$validatedEcoStorage(ICraftingPlan plan, Operation<Long> original) {
        // The identity check limits the substitution to the plan being prepared; theoretical bytes
        // above Long.MAX_VALUE are capped, e.g. 2^70 becomes Long.MAX_VALUE, so longValueExact
        // cannot throw.
        return molecularmanipulator$ecoPrepared != null && molecularmanipulator$ecoPrepared.original() == plan
                ? molecularmanipulator$ecoPrepared.theoreticalBytes().min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact()
                : original.call(plan);
    }

    /**
     * When a CPU is managed but has no execution yet, as during submission or restore, it offers
     * no candidates; unmanaged CPUs offer every task.
     */
    @Override public Set<Map.Entry<IPatternDetails, Object>> ecoOmni$candidates(Map<IPatternDetails, Object> tasks) {
        if (ecoOmni$paused()) return Set.of();
        if (molecularmanipulator$ecoExecution != null) return molecularmanipulator$ecoExecution.candidateEntries(tasks);
        return ecoOmni$managed() ? Set.of() : tasks.entrySet();
    }

    /**
     * Every call clears the previous pattern's dispatch state first; null is returned when paused,
     * when no execution exists, or when the execution declines to begin this pattern.
     */
    @Override public appeng.crafting.inv.ICraftingInventory ecoOmni$guard(IPatternDetails pattern, appeng.crafting.inv.ICraftingInventory physical) {
        if (!ecoOmni$managed()) return physical;
        molecularmanipulator$ecoDispatch = null;
        molecularmanipulator$ecoUnitInputs = null;
        molecularmanipulator$ecoLimit = BigInteger.ZERO;
        if (ecoOmni$paused() || molecularmanipulator$ecoExecution == null) return null;
        var dispatch = molecularmanipulator$ecoExecution.begin(pattern);
        if (dispatch == null) return null;
        molecularmanipulator$ecoDispatch = dispatch;
        return dispatch.guard(physical, this::ecoOmni$physicalAmount);
    }

    @Override public appeng.api.stacks.KeyCounter[] ecoOmni$extract(IPatternDetails pattern, appeng.crafting.inv.ICraftingInventory physical,
                                                                    net.minecraft.world.level.Level level, appeng.api.stacks.KeyCounter outputs,
                                                                    appeng.api.stacks.KeyCounter containers,
                                                                    java.util.function.Supplier<appeng.api.stacks.KeyCounter[]> ordinary) {
        // The physical-stock variant: the inputs for this unit have already been pulled out of the
        // physical inventory.
        return molecularmanipulator$extractEcoInputs(physical, level, outputs, containers, ordinary, true);
    }
    @Override public appeng.api.stacks.KeyCounter[] ecoOmni$previewExtract(IPatternDetails pattern,
            appeng.crafting.inv.ICraftingInventory physical, net.minecraft.world.level.Level level,
            appeng.api.stacks.KeyCounter outputs, appeng.api.stacks.KeyCounter containers,
            java.util.function.Supplier<appeng.api.stacks.KeyCounter[]> ordinary) {
        // The preview variant: availability is judged from current physical amounts only.
        return molecularmanipulator$extractEcoInputs(physical, level, outputs, containers, ordinary, false);
    }

    /**
     * The pattern argument is not consulted; the inputs come from the dispatch opened by the most
     * recent guard call.
     */
    @Unique private appeng.api.stacks.KeyCounter[] molecularmanipulator$extractEcoInputs(
            appeng.crafting.inv.ICraftingInventory physical, net.minecraft.world.level.Level level,
            appeng.api.stacks.KeyCounter outputs, appeng.api.stacks.KeyCounter containers,
            java.util.function.Supplier<appeng.api.stacks.KeyCounter[]> ordinary, boolean fromPhysicalStock) {
        if (!ecoOmni$managed()) return ordinary.get();
        var dispatch = molecularmanipulator$ecoDispatch;
        if (dispatch == null || ecoOmni$paused()) return null;
        var inputs = dispatch.extractInputs(physical, level, outputs, containers);
        if (inputs == null) return null;
        if (fromPhysicalStock) {
            // The batch extraction has already reserved this cumulative physical amount.
            // Provider feasibility must see only the assertion for that same amount.
            var extractedInputs = new java.util.LinkedHashMap<appeng.api.stacks.AEKey, BigInteger>();
            // Fresh counters are built so the stored unit inputs do not share objects with the
            // returned array.
            molecularmanipulator$ecoUnitInputs = new appeng.api.stacks.KeyCounter[inputs.length];
            for (int slot = 0; slot < inputs.length; slot++) {
                var capacityInputs = molecularmanipulator$ecoUnitInputs[slot] = new appeng.api.stacks.KeyCounter();
                for (var entry : inputs[slot]) {
                    capacityInputs.add(entry.getKey(), entry.getLongValue());
                    // Amounts for one key are summed across slots, e.g. 2 in one slot and 4 in
                    // another give 6.
                    extractedInputs.merge(entry.getKey(), BigInteger.valueOf(entry.getLongValue()), BigInteger::add);
                }
            }
            // Availability adds back what this unit just extracted; a key with 10 left after 6
            // were taken is judged against 16.
            molecularmanipulator$ecoLimit = dispatch.limit(molecularmanipulator$ecoUnitInputs,
                    key -> ecoOmni$physicalAmount(key).add(extractedInputs.getOrDefault(key, BigInteger.ZERO)),
                    dispatch.maximum());
        } else {
            // Preview paths have not reserved inputs. They must assert the complete plural request.
            molecularmanipulator$ecoUnitInputs = inputs;
            molecularmanipulator$ecoLimit = dispatch.limit(inputs, this::ecoOmni$physicalAmount, dispatch.maximum());
        }
        // A zero limit puts the extracted inputs back into the physical inventory and empties the
        // output and container counters, so nothing leaves the CPU.
        if (molecularmanipulator$ecoLimit.signum() > 0) return inputs;
        CraftingCpuHelper.reinjectPatternInputs(physical, inputs);
        outputs.reset();
        containers.reset();
        return null;
    }

    /**
     * A managed CPU without an open dispatch gets zero; otherwise the result is the smaller value,
     * e.g. requested 64 with a limit of 10 gives 10.
     */
    @Override public BigInteger ecoOmni$limit(IPatternDetails pattern, BigInteger requested) {
        if (!ecoOmni$managed()) return requested;
        return ecoOmni$paused() || molecularmanipulator$ecoDispatch == null
                ? BigInteger.ZERO : requested.min(molecularmanipulator$ecoLimit);
    }

    @Override public <T> T ecoOmni$withProviderScope(java.util.function.Supplier<T> action) {
        var dispatch = molecularmanipulator$ecoDispatch;
        // Try-with-resources skips closing a null resource, so the action runs unscoped when there
        // is no dispatch, and the scope closes even if the action throws.
        try (ECOProcessingComponentMatching.Scope ignored = dispatch == null ? null : dispatch.openProviderScope()) {
            return action.get();
        }
    }

    /**
     * Unmanaged CPUs still go through the ECO batch preparation; managed CPUs get it only while a
     * dispatch is open.
     */
    @Override @Nullable public OmniCapacityAdmission ecoOmni$prepareBatch(OmniCapacityRequest request) {
        return ecoOmni$paused() || (ecoOmni$managed() && molecularmanipulator$ecoDispatch == null)
                ? null : EcoCpuDispatch.prepare(request);
    }

    @Override public boolean ecoOmni$pushProvider(appeng.api.networking.crafting.ICraftingProvider provider,
            IPatternDetails pattern, appeng.api.stacks.KeyCounter[] inputs,
            java.util.function.Supplier<Boolean> ordinary) {
        // The push runs inside the dispatch's provider scope and carries this CPU's job id.
        return !ecoOmni$paused() && (!ecoOmni$managed() || molecularmanipulator$ecoDispatch != null)
                && ecoOmni$withProviderScope(() -> EcoCpuDispatch.pushSingle(provider, pattern, inputs, omniDispatch$jobId(), ordinary));
    }

    @Override public void ecoOmni$accepted(IPatternDetails pattern, BigInteger count) {
        if (!ecoOmni$managed()) return;
        // The count may not exceed the limit computed in extract, and a dispatch with its unit
        // inputs must exist.
        if (molecularmanipulator$ecoDispatch == null || molecularmanipulator$ecoUnitInputs == null
                || count.compareTo(molecularmanipulator$ecoLimit) > 0) {
            throw new IllegalStateException("ECO provider acceptance has no validated input reservation");
        }
        molecularmanipulator$ecoDispatch.accepted(count, molecularmanipulator$ecoUnitInputs);
        // Clearing both fields means a second acceptance needs a fresh guard and extract, and
        // limit() returns zero until then.
        molecularmanipulator$ecoDispatch = null;
        molecularmanipulator$ecoUnitInputs = null;
    }

    @WrapMethod(method = "tickCraftingLogic")
    private void molecularmanipulator$tickEcoPlan(IEnergyService energy,
            CraftingService crafting, Operation<Void> original) {
        // A paused CPU skips the whole tick, including AE2's own logic.
        if (ecoOmni$paused()) return;
        var execution = molecularmanipulator$ecoExecution;
        if (execution != null && job != null && cluster.isActive()) {
            // An ECO job on a CPU that is no longer a material allocator also skips the whole
            // tick.
            if (!((IOmniCraftingCpu) this).isOmniMaterialAllocator()) return;
            long tick = TickHandler.instance().getCurrentTick();
            var grid = cluster.getGrid();
            if (grid != null && tick != molecularmanipulator$ecoRefillTick) {
                // The tick is recorded before the owner check, so a refused refill is not retried
                // until the next tick.
                molecularmanipulator$ecoRefillTick = tick;
                appeng.api.networking.security.IActionSource materialSource = cluster.getSrc();
                Integer playerId = ((EcoOmniPlanJobAccessor) job).ecoOmni$playerId();
                boolean refillAllowed = true;
                // Jobs with an owning player draw refill material under that player's identity,
                // keeping the cluster's machine as the source; without an owner, the cluster
                // source is used.
                if (playerId != null) {
                    var level = cluster.getLevel();
                    var player = level == null || level.getServer() == null
                            ? null : IPlayerRegistry.getConnected(level.getServer(), playerId);
                    // A disconnected owner must not become refill authority.
                    if (player == null) {
                        refillAllowed = false;
                    } else {
                        materialSource = IActionSource.ofPlayer(player,
                                materialSource.machine().orElse(null));
                    }
                }
                var refillSource = materialSource;
                // Refill draws from grid storage for real (MODULATE); a true result means state
                // changed and must be saved.
                if (refillAllowed && execution.refillDeferred((key, requested) -> grid.getStorageService().getInventory()
                        .extract(key, requested, Actionable.MODULATE, refillSource), this::ecoOmni$storePhysical,
                        this::ecoOmni$queueEmitted)) cluster.markDirty();
            }
        }
        original.call(energy, crafting);
        // AE2's tick does not end the job by itself here; it ends only once the execution is
        // complete and the exact ledger has no output remaining.
        if (molecularmanipulator$ecoExecution != null && job != null && molecularmanipulator$ecoExecution.isComplete()
                && ecoOmni$exactState() != null && ecoOmni$exactState().outputProgress() != null
                && ecoOmni$exactState().outputProgress().remaining().signum() == 0) finishJob(true);
    }

    @WrapMethod(method = "finishJob")
    private void molecularmanipulator$finishEcoJob(boolean success, Operation<Void> original) {
        // A successful finish is ignored while the execution is incomplete, so AE2's own counts
        // cannot end an ECO job early.
        if (success && molecularmanipulator$ecoExecution != null && !molecularmanipulator$ecoExecution.isComplete()) return;
        original.call(success);
        // While a saved job is being restored, its retained ECO state is kept for recovery.
        if (job == null && !molecularmanipulator$ecoRestoring) {
            ecoOmni$setExecution(null);
            molecularmanipulator$ecoFailedSnapshot = null;
            molecularmanipulator$ecoFailedRegistries = null;
            molecularmanipulator$ecoSuspended = false;
            molecularmanipulator$ecoRefillTick = Long.MIN_VALUE;
        }
    }

    @WrapMethod(method = "cancel")
    private void molecularmanipulator$cancelEcoJob(Operation<Void> original) {
        // With a held snapshot, the refund comes from the saved copy first; if that fails, the
        // cancel is abandoned and everything stays as it was.
        boolean held = molecularmanipulator$ecoFailedSnapshot != null;
        if (held) {
            try {
                ecoOmni$restoreRefundSnapshot(molecularmanipulator$ecoFailedSnapshot,
                        molecularmanipulator$ecoFailedRegistries);
            } catch (RuntimeException | LinkageError failure) {
                // The NBT copy remains untouched so recovery is still possible later.
                RateLimitedLog.error("ECO physical refund could not be decoded; retaining original NBT and suspended job", failure);
                return;
            }
            // The snapshot is cleared before AE2's cancel so the storeItems and insert hooks stop
            // blocking.
            molecularmanipulator$ecoFailedSnapshot = null;
            molecularmanipulator$ecoFailedRegistries = null;
            molecularmanipulator$ecoSuspended = false;
        }
        original.call();
        if (held && job == null) {
            molecularmanipulator$ecoFailedSnapshot = null;
            molecularmanipulator$ecoSuspended = false;
            ecoOmni$setExecution(null);
            ecoOmni$installExactState(null);
            ((CraftingCpuLogic) (Object) this).storeItems();
            cluster.markDirty();
        }
    }

    @WrapMethod(method = "readFromNBT")
    private void molecularmanipulator$restoreEcoJob(CompoundTag data, HolderLookup.Provider registries, Operation<Void> original) {
        // All ECO state is reset first so nothing from a previous job survives into a plain load.
        ecoOmni$setExecution(null);
        molecularmanipulator$ecoFailedSnapshot = null;
        molecularmanipulator$ecoFailedRegistries = null;
        molecularmanipulator$ecoSuspended = false;
        molecularmanipulator$ecoRefillTick = Long.MIN_VALUE;
        if (!data.contains("molecularmanipulator:ecoPlan", Tag.TAG_COMPOUND)) {
            original.call(data, registries);
            return;
        }
        // The copy is taken before AE2 reads the data, so it keeps the exact saved form for later
        // saves and refunds.
        molecularmanipulator$ecoFailedSnapshot = data.copy();
        molecularmanipulator$ecoFailedRegistries = registries;
        molecularmanipulator$ecoRestoring = true;
        try {
            original.call(data, registries);
            if (job == null || ecoOmni$exactState() == null) {
                throw new IllegalStateException("ECO saved job has no exact ledger");
            }
            var exactRemaining = new java.util.LinkedHashMap<IPatternDetails, BigInteger>();
            // Remaining counts are collected in task order from the exact ledger that AE2's read
            // just rebuilt, and passed to the execution reader.
            ecoOmni$tasks().keySet().forEach(pattern -> exactRemaining.put(pattern, ecoOmni$exactState().remaining(pattern)));
            ecoOmni$setExecution(EcoOmniPlanExecution.read(data.getCompound("molecularmanipulator:ecoPlan"),
                    registries, cluster.getLevel(), ecoOmni$tasks().keySet(), exactRemaining));
            molecularmanipulator$ecoFailedSnapshot = null;
            molecularmanipulator$ecoFailedRegistries = null;
        } catch (RuntimeException | LinkageError failure) {
            // On failure the snapshot stays set, so the CPU remains paused, saves keep writing the
            // original NBT, and a later cancel can try the refund again.
            molecularmanipulator$ecoSuspended = true;
            RateLimitedLog.error("Suspended ECO Omni job after restore failure; original NBT retained for recovery", failure);
        } finally {
            molecularmanipulator$ecoRestoring = false;
        }
    }

    @WrapOperation(method = "readFromNBT",
            at = @At(value = "INVOKE", target = "Lappeng/crafting/execution/CraftingCpuLogic;finishJob(Z)V"))
    private void molecularmanipulator$preserveInvalidEcoJob(CraftingCpuLogic cpu, boolean success, Operation<Void> original) {
        // The exception is caught by the restore wrapper, which then suspends the job rather than
        // letting AE2 finish it.
        if (molecularmanipulator$ecoRestoring) {
            // Abort the restore instead of letting AE2 finish the job, so the retained snapshot survives.
            throw new IllegalStateException("Saved ECO output could not be decoded");
        }
        original.call(cpu, success);
    }

    @WrapMethod(method = "writeToNBT")
    private void molecularmanipulator$saveEcoJob(CompoundTag data, HolderLookup.Provider registries, Operation<Void> original) {
        // The held snapshot is written back unchanged; since it still carries the ECO tag, the
        // next load retries the restore.
        if (molecularmanipulator$ecoFailedSnapshot != null) {
            // Never let the current state replace the refund-capable snapshot.
            data.merge(molecularmanipulator$ecoFailedSnapshot.copy());
            return;
        }
        original.call(data, registries);
        if (job != null && molecularmanipulator$ecoExecution != null) {
            data.put("molecularmanipulator:ecoPlan", molecularmanipulator$ecoExecution.write(registries));
        } else {
            // Without a live ECO job, the tag is removed so a later load takes the plain path.
            data.remove("molecularmanipulator:ecoPlan");
        }
    }

    @Inject(method = "storeItems", at = @At("HEAD"), cancellable = true)
    private void molecularmanipulator$holdFailedEcoStock(CallbackInfo callback) {
        // Stock stays in the CPU while the snapshot is held, so a refund from that snapshot still
        // matches what is there.
        if (molecularmanipulator$ecoFailedSnapshot != null) callback.cancel();
    }

    @Inject(method = "insert", at = @At("HEAD"), cancellable = true)
    private void molecularmanipulator$holdFailedEcoOutputs(appeng.api.stacks.AEKey key, long amount,
                                                           Actionable mode, CallbackInfoReturnable<Long> callback) {
        // While the snapshot is held, the CPU accepts nothing: every insert reports zero.
        if (molecularmanipulator$ecoFailedSnapshot != null) callback.setReturnValue(0L);
    }
}
