// Stand-in for NeoECOAE's ECOExactCraftingPlan: a confirmed plan with its exact task counts, deferred materials and schedule.
package cn.dancingsnow.neoecoae.grid.crafting.planner.ae2;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.planner.compile.PlanIdentity;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionSchedule;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ExecutionMode;

import net.minecraft.resources.ResourceLocation;

/**
 * The AE2 side holds the plan's long amounts; what the exact amounts hold beyond them is deferred. Without a schedule
 * of the planner's own, the tasks run as one native phase.
 */
public final class ECOExactCraftingPlan implements ICraftingPlan {
    private final CraftingPlan plan;
    private final ECOExecutionPlan execution;
    private final Map<IPatternDetails, BigInteger> exactTasks = new LinkedHashMap<>();
    private final Map<AEKey, BigInteger> deferredStock;
    private final Map<AEKey, BigInteger> deferredEmitted;
    private final Set<ResourceLocation> fuzzy;
    private final BigInteger theoreticalBytes;

    public ECOExactCraftingPlan(ECOPlanningResult confirmed, boolean forced) {
        this.plan = confirmed.plan();
        confirmed.exactPatternTimes().forEach((pattern, times) -> {
            if (times.signum() > 0) exactTasks.put(pattern, times.toBigInteger());
        });
        this.deferredStock = excess(confirmed.exactUsedItems(), plan.usedItems());
        this.deferredEmitted = excess(confirmed.exactEmittedItems(), plan.emittedItems());
        this.fuzzy = confirmed.fuzzyPlanningItemIds();
        this.theoreticalBytes = confirmed.theoreticalBytes();
        var scheduled = confirmed.executionContract().executionPlan();
        this.execution = scheduled != null ? scheduled : nativeExecution();
    }

    public static long bounded(BigInteger amount) {
        return amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
    }

    private static Map<AEKey, BigInteger> excess(Map<AEKey, PlannerAmount> exact, KeyCounter listed) {
        var result = new LinkedHashMap<AEKey, BigInteger>();
        exact.forEach((key, amount) -> {
            var rest = amount.toBigInteger().subtract(BigInteger.valueOf(listed.get(key)));
            if (rest.signum() > 0) result.put(key, rest);
        });
        return result;
    }

    private ECOExecutionPlan nativeExecution() {
        var tasks = new java.util.ArrayList<ECOExecutionPlan.TaskSpec>();
        exactTasks.forEach((pattern, times) -> tasks.add(new ECOExecutionPlan.TaskSpec(tasks.size(),
                PlanIdentity.patternIdentityFor(pattern), pattern, ECOExecutionPlan.PatternRuntimeInfo.from(pattern),
                bounded(times), 0, ECOExecutionPlan.TaskKind.DAG, PlannerAmount.of(times), List.of())));
        var ids = tasks.stream().map(ECOExecutionPlan.TaskSpec::id).toList();
        return new ECOExecutionPlan(PlanIdentity.of(plan), ExecutionMode.NATIVE, List.copyOf(tasks),
                List.of(new ECOExecutionPlan.PhaseSpec(0, 0, ECOExecutionSchedule.Type.DAG, ids, List.of(), List.of())),
                new ECOExecutionSchedule(List.of(new ECOExecutionSchedule.ComponentExecutionPhase(0,
                        ECOExecutionSchedule.Type.DAG, Set.copyOf(exactTasks.keySet()), List.of()))));
    }

    public ECOExecutionPlan execution() { return execution; }
    public Map<IPatternDetails, BigInteger> exactTasks() { return Map.copyOf(exactTasks); }
    public Map<AEKey, BigInteger> deferredStock() { return Map.copyOf(deferredStock); }
    public Map<AEKey, BigInteger> deferredEmitted() { return Map.copyOf(deferredEmitted); }
    public Set<ResourceLocation> fuzzyPlanningItemIds() { return fuzzy; }
    public BigInteger theoreticalBytes() { return theoreticalBytes; }

    @Override public GenericStack finalOutput() { return plan.finalOutput(); }
    @Override public long bytes() { return plan.bytes(); }
    @Override public boolean simulation() { return plan.simulation(); }
    @Override public boolean multiplePaths() { return plan.multiplePaths(); }
    @Override public KeyCounter usedItems() { return plan.usedItems(); }
    @Override public KeyCounter emittedItems() { return plan.emittedItems(); }
    @Override public KeyCounter missingItems() { return plan.missingItems(); }
    @Override public Map<IPatternDetails, Long> patternTimes() { return plan.patternTimes(); }
}
