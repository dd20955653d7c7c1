/*
 * Connects ECO planner confirmations to Omni crafting CPUs. It checks whether a CPU cluster is an
 * Omni allocator wired for plans, finds the planning result a plan owns, and turns a confirmed
 * result into either an exact plan or a big-order parent request. `submit` runs `prepare` first
 * and checks the CPU's availability twice. It checks stored stock only when not forced, and
 * registers the exact plan's metadata before handing it to the selected cluster. Failures come
 * back as an `Outcome` with a short reason code rather than as an exception.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.config.Actionable;
import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingPlan;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderAdmission;
import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;
import cn.dancingsnow.neoecoae.api.me.diagnostics.ECOCraftingPlanDiagnostics;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlanningResultRegistry;
import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.execution.cpu.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.grid.crafting.planner.ECOPlannerInventory;
import cn.dancingsnow.neoecoae.grid.crafting.planner.ae2.ECOExactCraftingPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.PlanningStatus;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionRequirement;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ExecutionMode;
import cn.dancingsnow.neoecoae.grid.crafting.planner.solve.supply.PlannerInventorySnapshot;

import com.zenrefen.molecularmanipulator.api.crafting.IOmniCraftingCpu;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public final class EcoOmniPlanMenu {
    private EcoOmniPlanMenu() {
    }

    /**
     * True only for a `CraftingCPUCluster` whose crafting logic both reports Omni
     * material-allocator mode through `IOmniCraftingCpu` and reports plan handling through
     * `EcoOmniPlanCpu`; null and any other CPU type give false.
     */
    public static boolean isOmni(ICraftingCPU cpu) {
        return cpu instanceof CraftingCPUCluster cluster
                && cluster.craftingLogic instanceof IOmniCraftingCpu omni
                && omni.isOmniMaterialAllocator()
                && cluster.craftingLogic instanceof EcoOmniPlanCpu wired
                && wired.ecoOmni$handlesPlans();
    }

    /**
     * Beyond `isOmni`, the cluster must be alive, active and idle, must report this exact grid
     * instance, and must appear by identity in the grid's crafting CPU list; a null grid gives
     * false.
     */
    public static boolean available(IGrid grid, ICraftingCPU selected) {
        return grid != null && isOmni(selected)
                && selected instanceof CraftingCPUCluster cluster
                && !cluster.isDestroyed()
                && cluster.isActive()
                && !cluster.isBusy()
                && cluster.getGrid() == grid
                && grid.getCraftingService().getCpus().stream().anyMatch(cpu -> cpu == selected);
    }

    /**
     * A selected CPU must itself be an idle, active ECO CPU on the grid; without a selection any idle, active ECO CPU
     * that is not restricted to machine-only requests qualifies.
     */
    public static boolean ecoAvailable(IGrid grid, ICraftingCPU selected) {
        if (grid == null) {
            return false;
        }
        var cpus = grid.getCraftingService().getCpus();
        // With an explicit selection, the `MACHINE_ONLY` selection mode is not checked; only the
        // fallback search below skips such CPUs.
        if (selected != null) {
            return selected instanceof ECOCraftingCPU eco
                    && !eco.isBusy()
                    && eco.isActive()
                    && cpus.contains(eco);
        }
        return cpus.stream().anyMatch(cpu -> cpu instanceof ECOCraftingCPU eco
                && !eco.isBusy()
                && eco.isActive()
                && eco.getSelectionMode() != CpuSelectionMode.MACHINE_ONLY);
    }

    /**
     * Finds the planning result owned by the plan and caches it on the plan when it can carry one.
     */
    public static ECOPlanningResult resolveOwnedResult(
            ICraftingPlan plan,
            boolean ecoPlannerAvailable
    ) {
        // A null plan returns null without consulting the registry.
        if (plan == null) {
            return null;
        }
        // Lookup order is the plan's own cached result, then an exact registry match, then the
        // looser registry search, which runs only when the ECO planner is available.
        ECOPlanningResult resolved = plan instanceof ECOCraftingPlanDiagnostics owner
                ? owner.neoecoae$getPlanningResult()
                : null;
        if (resolved == null) {
            resolved = ECOPlanningResultRegistry.findExact(plan);
        }
        if (resolved == null && ecoPlannerAvailable) {
            resolved = ECOPlanningResultRegistry.find(plan);
        }
        // Writes the result back so later calls on the same plan are answered by the first branch.
        if (resolved != null && plan instanceof ECOCraftingPlanDiagnostics owner) {
            owner.neoecoae$setPlanningResult(resolved);
        }
        return resolved;
    }

    /**
     * Checks run in a fixed order and throw `Rejected` with a reason code. A result admitted to
     * wait for materials returns early with only `parent` set, before the simulation and blocked
     * checks. Every other accepted result returns with `exact` and `metadata` set and `parent`
     * null.
     */
    public static Confirmation prepare(
            ICraftingPlan visible,
            ECOPlanningResult confirmed,
            ECOPlanningResult resolved,
            ECOPlannerOptions options,
            boolean forced
    ) {
        if (visible == null) {
            throw rejected("NO_PLAN");
        }
        if (options == null) {
            throw rejected("NO_PLANNER_OPTIONS");
        }
        // `resolved` must be the very same instance as `confirmed`, so a result re-planned between
        // confirmation and submission is rejected.
        if (confirmed == null || resolved != confirmed) {
            throw rejected("CONFIRMED_RESULT_CHANGED");
        }
        if (!ECOBigOrderAdmission.allows(confirmed, forced)) {
            throw rejected("ADMISSION_DENIED");
        }
        if (ECOBigOrderAdmission.waitsForMaterials(confirmed, forced)) {
            return new Confirmation(confirmed, options, null, null,
                    ECOBigOrderRequest.fromPlanningResult(confirmed, forced, options));
        }
        if (visible.simulation() || confirmed.plan().simulation()) {
            throw rejected("SIMULATION");
        }
        if (confirmed.executionRequirement() == ECOExecutionRequirement.BLOCKED) {
            throw rejected("BLOCKED");
        }
        var exact = new ECOExactCraftingPlan(confirmed, forced);
        var execution = exact.execution();
        // The exact plan's own execution is checked again, because a result not marked `BLOCKED`
        // may still yield no execution, a blocked mode or zero phases.
        if (execution == null || execution.mode() == ExecutionMode.BLOCKED
                || execution.phases().isEmpty()) {
            throw rejected("BLOCKED");
        }
        // Rebuilds an AE2 plan from the exact plan's totals; the `false` argument marks it as a
        // non-simulation plan.
        var finalPlan = new CraftingPlan(
                exact.finalOutput(),
                exact.bytes(),
                false,
                exact.multiplePaths(),
                exact.usedItems(),
                exact.emittedItems(),
                exact.missingItems(),
                exact.patternTimes()
        );
        // The metadata keeps the confirmed trace, cycles, components, ordering, timing, id and
        // provenance, but has `SUCCESS` status and the rebuilt plan; the exact-only fields are
        // then copied through setters.
        var exactMetadata = new ECOPlanningResult(
                PlanningStatus.SUCCESS,
                finalPlan,
                confirmed.trace(),
                confirmed.cycles(),
                confirmed.components(),
                confirmed.executionComponentOrder(),
                confirmed.calculationNanos(),
                confirmed.planningId(),
                confirmed.provenance()
        );
        exactMetadata.setTheoreticalBytes(PlannerAmount.of(confirmed.theoreticalBytes()));
        exactMetadata.setExactPatternTimes(confirmed.exactPatternTimes());
        exactMetadata.setExactMaterials(
                confirmed.exactUsedItems(),
                confirmed.exactEmittedItems(),
                confirmed.exactMissingItems()
        );
        exactMetadata.setFuzzyPlanningItemIds(confirmed.fuzzyPlanningItemIds());
        return new Confirmation(confirmed, options, exact, exactMetadata, null);
    }

    static Map<AEKey, BigInteger> requiredStock(ECOExactCraftingPlan plan) {
        // Starts from a copy of the deferred stock and adds used items, summing keys found in
        // both; for example, 5 deferred plus 3 used of one key gives 8.
        var required = new LinkedHashMap<AEKey, BigInteger>(plan.deferredStock());
        for (var entry : plan.usedItems()) {
            required.merge(entry.getKey(), BigInteger.valueOf(entry.getLongValue()), BigInteger::add);
        }
        return required;
    }

    /**
     * Returns a missing-ingredient result for the first required key the snapshot and simulated
     * extraction cannot cover, or null when every key is covered. The reported amount passes
     * through `ECOExactCraftingPlan.bounded`.
     */
    static ICraftingSubmitResult checkStored(
            ECOExactCraftingPlan plan,
            PlannerInventorySnapshot inventory,
            BiFunction<AEKey, Long, Long> simulate
    ) {
        for (var entry : requiredStock(plan).entrySet()) {
            if (!ECOBigOrderAdmission.hasStoredAmount(
                    PlannerAmount.of(entry.getValue()),
                    inventory.amountOf(entry.getKey()),
                    inventory.isUnbounded(entry.getKey()),
                    amount -> simulate.apply(entry.getKey(), amount)
            )) {
                return CraftingSubmitResult.missingIngredient(
                        new GenericStack(entry.getKey(), ECOExactCraftingPlan.bounded(entry.getValue()))
                );
            }
        }
        return null;
    }

    public static Outcome submit(
            IGrid grid,
            ICraftingCPU selected,
            ICraftingPlan visible,
            ECOPlanningResult confirmed,
            ECOPlanningResult resolved,
            ECOPlannerOptions options,
            boolean forced,
            IActionSource source
    ) {
        try {
            var order = prepare(visible, confirmed, resolved, options, forced);
            // Availability is checked only after `prepare` succeeds, so rejection reason codes
            // take precedence over `NO_ELIGIBLE_OMNI_CPU`.
            if (!available(grid, selected)) {
                return new Outcome("NO_ELIGIBLE_OMNI_CPU", CraftingSubmitResult.NO_CPU_FOUND);
            }
            if (order.parent() != null) {
                // A parent order needs the cluster logic to implement the parent-order bridge. The
                // parent then submits whatever carrier it builds to the selected cluster.
                if (!(((CraftingCPUCluster) selected).craftingLogic instanceof EcoOmniParentOrderCpu)) {
                    return new Outcome("OMNI_PARENT_BRIDGE_MISSING",
                            CraftingSubmitResult.INCOMPLETE_PLAN);
                }
                var submitted = order.parent().<ICraftingSubmitResult>submit(
                        carrier -> ((CraftingCPUCluster) selected).submitJob(grid, carrier, source, null)
                );
                return new Outcome(submitted.successful() ? "" : "PARENT_SUBMISSION_FAILED", submitted);
            }
            // A forced order skips the stock check. Otherwise a snapshot is taken and shortfalls
            // are probed by simulated extraction from grid storage, which moves no items.
            if (!forced) {
                var inventory = ECOPlannerInventory.capture(grid);
                var missing = checkStored(order.exact(), inventory,
                        (key, amount) -> grid.getStorageService().getInventory()
                                .extract(key, amount, Actionable.SIMULATE, source));
                if (missing != null) {
                    return new Outcome("MISSING_INGREDIENT", missing);
                }
            }
            // Registering before submission lets registry lookups on the exact plan find its
            // metadata while the CPU accepts the job.
            ECOPlanningResultRegistry.register(order.exact(), order.metadata());
            return ECOPlanningResultRegistry.withSubmissionAlias(order.exact(), order.metadata(), () -> {
                if (!EcoOmniPlanAdmission.supports(selected, order.exact())) {
                    return new Outcome("UNSUPPORTED_OMNI_PLAN",
                            CraftingSubmitResult.INCOMPLETE_PLAN);
                }
                // Checked again inside the alias because the cluster's state can change during
                // admission and registration.
                if (!available(grid, selected)) {
                    return new Outcome("NO_ELIGIBLE_OMNI_CPU", CraftingSubmitResult.NO_CPU_FOUND);
                }
                // Submits straight to the selected CPU without a custom strategy.
                var submitted = ((CraftingCPUCluster) selected).submitJob(grid, order.exact(), source, null);
                return new Outcome(submitted.successful() ? "" : "CPU_SUBMISSION_FAILED", submitted);
            });
        } catch (Rejected invalid) {
            // `Rejected` extends `IllegalArgumentException`, so it must be caught before the
            // broader clause to keep its reason code.
            return new Outcome(invalid.getMessage(), CraftingSubmitResult.INCOMPLETE_PLAN);
        } catch (RuntimeException | LinkageError invalid) {
            // Any other runtime failure, or a linkage failure from the ECO classes, is logged with
            // rate limiting and reported as `EXACT_ORDER_INVALID`.
            RateLimitedLog.warn("Omni rejected ECO confirmation", invalid);
            return new Outcome("EXACT_ORDER_INVALID", CraftingSubmitResult.INCOMPLETE_PLAN);
        }
    }

    private static Rejected rejected(String reason) {
        return new Rejected(reason);
    }

    /**
     * Carries a reason code as its message; the private constructor means only `rejected` creates
     * it.
     */
    public static final class Rejected extends IllegalArgumentException {
        private Rejected(String reason) {
            super(reason);
        }
    }

    /**
     * Holds either `parent` alone, for a material-waiting big order, or `exact` and `metadata`
     * together with `parent` null.
     */
    public record Confirmation(
            ECOPlanningResult original,
            ECOPlannerOptions options,
            ECOExactCraftingPlan exact,
            ECOPlanningResult metadata,
            ECOBigOrderRequest parent
    ) {
    }

    /**
     * `reason` is empty when the CPU accepted the submission and holds a reason code otherwise;
     * `submitted` is the AE2 result either way.
     */
    public record Outcome(String reason, ICraftingSubmitResult submitted) {
    }
}
