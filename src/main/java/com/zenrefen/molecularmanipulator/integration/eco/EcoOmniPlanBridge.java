/*
 * Converts an ECO crafting plan into the per-task exact totals an Omni CPU executes. prepare
 * confirms ownership with owns, takes the execution schedule, exact pattern counts, deferred
 * materials, fuzzy ids and byte estimate either from an ECOExactCraftingPlan or from the
 * registered planning result and contract, and falls back to the plan's own pattern times when no
 * exact counts exist. It then validates the tasks and schedule and splits each pattern's exact
 * count across schedule task ids with taskTotals. The resulting Prepared record regroups those
 * totals per pattern to seed Omni's exact state, the Aelis projection and execution start; every
 * rejection is an IllegalArgumentException.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import cn.dancingsnow.neoecoae.api.me.diagnostics.ECOCraftingPlanDiagnostics;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlanningResultRegistry;
import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.planner.ae2.ECOExactCraftingPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.compile.PlanIdentity;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionContract;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionSchedule;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ExecutionMode;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.PlannedInputAllocation;

import com.appliedenhancements.api.AelisExactCraftingPlanApi;
import com.zenrefen.molecularmanipulator.crafting.OmniExactCraftingState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Converts NEOECOAE's executable action graph into Omni's exact flat vector. */
public final class EcoOmniPlanBridge {
    private EcoOmniPlanBridge() {}

    /** True for plans produced or registered by ECO's planner, except the
     *  parent order carrier. */
    public static boolean owns(ICraftingPlan plan) {
        // The parent order carrier has no exact pattern vector of its own.
        if (EcoOmniParentOrder.submittingCarrier(plan)) return false;
        // Ownership holds for an ECO exact plan, a plan with a matching registered or attached
        // result, or one with active submission metadata.
        return plan instanceof ECOExactCraftingPlan
                || ownedResult(plan) != null
                || ECOPlanningResultRegistry.activeSubmissionMetadata(plan) != null;
    }

    private static ECOPlanningResult ownedResult(ICraftingPlan plan) {
        // The registry lookup wins; a result attached to the plan counts only if PlanIdentity
        // matches it to this plan.
        ECOPlanningResult result = ECOPlanningResultRegistry.findExact(plan);
        if (result != null) return result;
        if (plan instanceof ECOCraftingPlanDiagnostics diagnostics) {
            ECOPlanningResult attached = diagnostics.neoecoae$getPlanningResult();
            return attached != null && PlanIdentity.matches(plan, attached.plan()) ? attached : null;
        }
        return null;
    }

    public static Prepared prepare(ICraftingPlan plan) {
        if (!owns(plan)) return null;
        // Simulations and plans without a positive final output are rejected before any lookup.
        if (plan.simulation() || plan.finalOutput() == null || plan.finalOutput().amount() <= 0)
            throw new IllegalArgumentException("ECO plan is not executable");
        ECOPlanningResult result = ownedResult(plan);
        // Resolved for both branches; for an exact plan it is used only to supply planningId.
        ECOExecutionContract contract = ECOPlanningResultRegistry.resolveContract(plan, result);
        LinkedHashMap<IPatternDetails, BigInteger> exact = new LinkedHashMap<>();
        // Defaults used when no source supplies them: no deferred materials, no fuzzy ids and the
        // plan's own byte count.
        Map<AEKey, BigInteger> deferredStock = Map.of(), deferredEmitted = Map.of();
        Set<ResourceLocation> fuzzy = Set.of();
        BigInteger theoreticalBytes = BigInteger.valueOf(plan.bytes());
        ECOExecutionPlan schedule;
        if (plan instanceof ECOExactCraftingPlan exactPlan) {
            schedule = exactPlan.execution();
            exact.putAll(exactPlan.exactTasks());
            deferredStock = exactPlan.deferredStock();
            deferredEmitted = exactPlan.deferredEmitted();
            fuzzy = exactPlan.fuzzyPlanningItemIds();
            theoreticalBytes = exactPlan.theoreticalBytes();
        } else {
            if (contract == null || !contract.executable())
                throw new IllegalArgumentException("ECO execution contract is absent or blocked");
            schedule = contract.executionPlan();
            fuzzy = contract.fuzzyPlanningItemIds();
            // With submission metadata active but no exact match, the looser registry find
            // supplies the result.
            if (result == null && ECOPlanningResultRegistry.activeSubmissionMetadata(plan) != null)
                result = ECOPlanningResultRegistry.find(plan);
            if (result != null) {
                result.exactPatternTimes().forEach((pattern, amount) -> {
                    // Non-positive exact counts are dropped, so they never reach validateTasks.
                    if (amount.signum() > 0) exact.put(pattern, amount.toBigInteger());
                });
                // Only the exact amounts beyond what the plan itself lists are deferred.
                deferredStock = excess(result.exactUsedItems(), plan.usedItems());
                deferredEmitted = excess(result.exactEmittedItems(), plan.emittedItems());
                theoreticalBytes = result.theoreticalBytes();
            }
        }
        // With no exact counts from ECO, the plan's positive pattern times become the exact
        // vector.
        if (exact.isEmpty()) {
            plan.patternTimes().forEach((pattern, amount) -> {
                if (amount > 0L) exact.put(pattern, BigInteger.valueOf(amount));
            });
        }
        validateTasks(exact);
        // A plan without a schedule gets a single-phase native DAG built from its pattern times.
        if (schedule == null) schedule = nativeExecution(plan);
        if (schedule.mode() == ExecutionMode.BLOCKED)
            throw new IllegalArgumentException("Blocked ECO execution");
        for (ECOExecutionPlan.TaskSpec task : schedule.tasks()) {
            // A task is persistable only if its pattern has a definition, its identity is not of
            // OBJECT kind and it equals the identity recomputed from the pattern.
            if (task.pattern().getDefinition() == null
                    || task.identity().kind() == PlanIdentity.Kind.OBJECT
                    || !task.identity().equals(PlanIdentity.patternIdentityFor(task.pattern())))
                throw new IllegalArgumentException("ECO task identity is not persistable");
            for (PlannedInputAllocation allocation : task.inputAllocations()) {
                long multiplier = task.pattern().getInputs()[allocation.slot()].getMultiplier();
                for (PlannedInputAllocation.Run run : allocation.runs()) {
                    // Each allocated run must be a whole number of input multiples.
                    if (multiplier <= 0L
                            || !run.plannerAmount().remainder(PlannerAmount.of(multiplier)).isZero())
                        throw new IllegalArgumentException(
                                "ECO allocated input is not a whole input multiplier");
                }
            }
        }
        // Every schedule task must map onto exactly one exact pattern, and every exact pattern
        // must have a task.
        Map<Integer, BigInteger> totals = taskTotals(schedule, exact);
        return new Prepared(plan, schedule, totals, positive(deferredStock), positive(deferredEmitted),
                Set.copyOf(fuzzy), theoreticalBytes,
                contract == null ? null : contract.planningId());
    }

    private static Map<AEKey, BigInteger> excess(Map<AEKey, PlannerAmount> amounts, KeyCounter live) {
        LinkedHashMap<AEKey, BigInteger> out = new LinkedHashMap<>();
        amounts.forEach((key, amount) -> {
            // The listed amount is clamped at zero, and non-positive differences are skipped, so a
            // plan listing 12 against an exact 10 defers nothing.
            BigInteger free = amount.toBigInteger().subtract(BigInteger.valueOf(Math.max(0L, live.get(key))));
            if (free.signum() > 0) out.put(key, free);
        });
        return out;
    }

    /**
     * Rejects null or non-positive entries outright instead of filtering them, and returns an
     * immutable copy.
     */
    static Map<AEKey, BigInteger> positive(Map<AEKey, BigInteger> values) {
        LinkedHashMap<AEKey, BigInteger> out = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (key == null || value == null || value.signum() <= 0)
                throw new IllegalArgumentException("Invalid ECO deferred material");
            out.put(key, value);
        });
        return Map.copyOf(out);
    }

    private static void validateTasks(Map<IPatternDetails, BigInteger> tasks) {
        // An empty task vector is rejected here, after the fallback to native pattern times has
        // had its chance.
        if (tasks.isEmpty()) throw new IllegalArgumentException("ECO plan has no tasks");
        // Omni's pattern ledger is keyed by definition, so each definition may
        // appear only once.
        Set<AEItemKey> roots = new LinkedHashSet<>();
        // Two patterns sharing one definition item fail on roots.add even with valid amounts.
        tasks.forEach((pattern, amount) -> {
            if (pattern == null || pattern.getDefinition() == null || amount == null
                    || amount.signum() <= 0 || !roots.add(pattern.getDefinition()))
                throw new IllegalArgumentException("ECO task cannot be represented by Omni's pattern ledger");
        });
    }

    static Map<Integer, BigInteger> taskTotals(ECOExecutionPlan execution,
                                               Map<IPatternDetails, BigInteger> exactTotals) {
        // Working copy that each scheduled task draws down; the caller's map is left untouched.
        LinkedHashMap<IPatternDetails, BigInteger> remaining = new LinkedHashMap<>(exactTotals);
        LinkedHashMap<Integer, BigInteger> totals = new LinkedHashMap<>();
        LinkedHashMap<IPatternDetails, Integer> finalTasks = new LinkedHashMap<>();

        // Several task ids may share one pattern; each keeps its own scheduled
        // count and the last one receives any remaining exact tail.
        for (ECOExecutionPlan.TaskSpec task : execution.tasks()) {
            List<IPatternDetails> matches = remaining.keySet().stream()
                    .filter(pattern -> PlanIdentity.samePattern(task.pattern(), pattern)).toList();
            // Zero matches or more than one pattern matching the same task both abort.
            if (matches.size() != 1)
                throw new IllegalArgumentException("ECO task identity changed");
            IPatternDetails pattern = matches.getFirst();
            BigInteger amount = task.plannerTotalCount().toBigInteger();
            // For example, an exact 10 with tasks of 4 and 3 leaves 3, which is then added to the
            // later task, giving 4 and 6.
            BigInteger left = remaining.get(pattern).subtract(amount);
            // A schedule asking for more runs than the exact count allows is rejected rather than
            // clamped.
            if (left.signum() < 0)
                throw new IllegalArgumentException("ECO task vector exceeds exact task count");
            totals.put(task.id(), amount);
            remaining.put(pattern, left);
            finalTasks.put(pattern, task.id());
        }
        remaining.forEach((pattern, left) -> {
            Integer finalTask = finalTasks.get(pattern);
            // An exact pattern left unmatched by every schedule task has no task to carry it.
            if (finalTask == null) throw new IllegalArgumentException("ECO plan has an unscheduled exact task");
            if (left.signum() > 0) {
                // A multi-run allocation cannot be extended to cover the tail.
                if (execution.task(finalTask).inputAllocations().stream()
                        .anyMatch(allocation -> allocation.runs().size() != 1))
                    throw new IllegalArgumentException("ECO variable input allocation does not cover the exact tail");
                totals.merge(finalTask, left, BigInteger::add);
            }
        });
        // Keyed by task id; the immutable copy keeps the insertion order of neither map.
        return Map.copyOf(totals);
    }

    /** Builds a single-phase DAG execution from the plan's native pattern times. */
    private static ECOExecutionPlan nativeExecution(ICraftingPlan plan) {
        // Task ids run 0, 1, 2 in iteration order because each id is the list size before adding;
        // non-positive amounts get no task.
        ArrayList<ECOExecutionPlan.TaskSpec> tasks = new ArrayList<>();
        plan.patternTimes().forEach((pattern, amount) -> {
            if (amount > 0L) tasks.add(new ECOExecutionPlan.TaskSpec(
                    tasks.size(), PlanIdentity.patternIdentityFor(pattern), pattern,
                    ECOExecutionPlan.PatternRuntimeInfo.from(pattern), amount, 0,
                    ECOExecutionPlan.TaskKind.DAG));
        });
        var ids = tasks.stream().map(ECOExecutionPlan.TaskSpec::id).toList();
        // One DAG phase holds every task id, while the component phase lists every pattern key of
        // the plan, including those skipped as tasks.
        return new ECOExecutionPlan(PlanIdentity.of(plan), ExecutionMode.NATIVE, List.copyOf(tasks),
                List.of(new ECOExecutionPlan.PhaseSpec(0, 0, ECOExecutionSchedule.Type.DAG, ids, List.of(), List.of())),
                new ECOExecutionSchedule(List.of(new ECOExecutionSchedule.ComponentExecutionPhase(
                        0, ECOExecutionSchedule.Type.DAG, Set.copyOf(plan.patternTimes().keySet()), List.of()))));
    }

    /**
     * Holds the validated plan, schedule and per-task-id totals; the deferred maps and fuzzy ids
     * are immutable copies.
     */
    public record Prepared(ICraftingPlan original,
                           ECOExecutionPlan execution,
                           Map<Integer, BigInteger> taskTotals,
                           Map<AEKey, BigInteger> deferredStock,
                           Map<AEKey, BigInteger> deferredEmitted,
                           Set<ResourceLocation> fuzzyPlanningItemIds,
                           BigInteger theoreticalBytes,
                           UUID planningId) {
        /**
         * Sums task totals back per pattern, so several task ids sharing one pattern collapse into
         * one entry.
         */
        public Map<IPatternDetails, BigInteger> exactTasks() {
            LinkedHashMap<IPatternDetails, BigInteger> out = new LinkedHashMap<>();
            execution.tasks().forEach(task -> out.merge(task.pattern(), taskTotals.get(task.id()), BigInteger::add));
            return Map.copyOf(out);
        }
        public OmniExactCraftingState newExactState() {
            var state = OmniExactCraftingState.create(exactTasks(), Map.of());
            // Output still owed starts at the plan's full final output amount.
            state.setOutputRemaining(BigInteger.valueOf(original.finalOutput().amount()));
            return state;
        }
        public ICraftingPlan aelisProjection() {
            // Attaches the same exact per-pattern totals and final output to the original plan for
            // Aelis, with no extra map entries.
            return AelisExactCraftingPlanApi.attachExecutionMetadata(original,
                    BigInteger.valueOf(original.finalOutput().amount()), exactTasks(), Map.of());
        }
        public EcoOmniPlanExecution start(Iterable<IPatternDetails> patterns) {
            // Execution start is left to EcoOmniPlanExecution, which receives this record together
            // with the patterns.
            return EcoOmniPlanExecution.start(this, patterns);
        }
    }
}
