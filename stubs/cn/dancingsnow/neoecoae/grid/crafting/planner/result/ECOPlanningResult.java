// Stand-in for NeoECOAE's ECOPlanningResult: a calculation's status, its AE2 plan, how each component was solved, and its exact amounts.
package cn.dancingsnow.neoecoae.grid.crafting.planner.result;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionContract;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionRequirement;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The exact amounts start as the plan's own long amounts; the planner sets larger ones when a plan does not fit in
 * longs.
 */
public final class ECOPlanningResult {
    private final PlanningStatus status;
    private final @Nullable CraftingPlan plan;
    private final ECOExecutionContract executionContract;
    private final ECOExecutionRequirement executionRequirement;
    private final List<ComponentResult> components;
    private final List<String> trace;
    private final int cycles;
    private final List<Integer> executionComponentOrder;
    private final long calculationNanos;
    private final @Nullable UUID planningId;
    private final String provenance;
    private BigInteger theoreticalBytes;
    private Map<IPatternDetails, PlannerAmount> exactPatternTimes = new LinkedHashMap<>();
    private Map<AEKey, PlannerAmount> exactUsedItems;
    private Map<AEKey, PlannerAmount> exactEmittedItems;
    private Map<AEKey, PlannerAmount> exactMissingItems;
    private Set<ResourceLocation> fuzzyPlanningItemIds = Set.of();

    public ECOPlanningResult(PlanningStatus status, @Nullable CraftingPlan plan, ECOExecutionContract executionContract,
            ECOExecutionRequirement executionRequirement, List<ComponentResult> components) {
        this(status, plan, executionContract, executionRequirement, List.of(), 0, components, List.of(), 0L, null, "");
    }

    public ECOPlanningResult(PlanningStatus status, @Nullable CraftingPlan plan, List<String> trace, int cycles,
            List<ComponentResult> components, List<Integer> executionComponentOrder, long calculationNanos,
            @Nullable UUID planningId, String provenance) {
        this(status, plan, new ECOExecutionContract(status == PlanningStatus.SUCCESS, null, Set.of(), planningId),
                ECOExecutionRequirement.NONE, trace, cycles, components, executionComponentOrder, calculationNanos,
                planningId, provenance);
    }

    private ECOPlanningResult(PlanningStatus status, @Nullable CraftingPlan plan, ECOExecutionContract executionContract,
            ECOExecutionRequirement executionRequirement, List<String> trace, int cycles, List<ComponentResult> components,
            List<Integer> executionComponentOrder, long calculationNanos, @Nullable UUID planningId, String provenance) {
        this.status = status;
        this.plan = plan;
        this.executionContract = executionContract;
        this.executionRequirement = executionRequirement;
        this.trace = trace;
        this.cycles = cycles;
        this.components = components;
        this.executionComponentOrder = executionComponentOrder;
        this.calculationNanos = calculationNanos;
        this.planningId = planningId;
        this.provenance = provenance;
        this.theoreticalBytes = BigInteger.valueOf(plan == null ? 0 : plan.bytes());
        if (plan != null) plan.patternTimes().forEach((pattern, times) -> exactPatternTimes.put(pattern, PlannerAmount.of(times)));
        this.exactUsedItems = amounts(plan == null ? new KeyCounter() : plan.usedItems());
        this.exactEmittedItems = amounts(plan == null ? new KeyCounter() : plan.emittedItems());
        this.exactMissingItems = amounts(plan == null ? new KeyCounter() : plan.missingItems());
    }

    private static Map<AEKey, PlannerAmount> amounts(KeyCounter counter) {
        var result = new LinkedHashMap<AEKey, PlannerAmount>();
        for (var entry : counter) result.put(entry.getKey(), PlannerAmount.of(entry.getLongValue()));
        return result;
    }

    public PlanningStatus status() { return status; }
    public @Nullable CraftingPlan plan() { return plan; }
    public ECOExecutionContract executionContract() { return executionContract; }
    public ECOExecutionRequirement executionRequirement() { return executionRequirement; }
    public List<ComponentResult> components() { return components; }
    public List<String> trace() { return trace; }
    public int cycles() { return cycles; }
    public List<Integer> executionComponentOrder() { return executionComponentOrder; }
    public long calculationNanos() { return calculationNanos; }
    public @Nullable UUID planningId() { return planningId; }
    public String provenance() { return provenance; }
    public BigInteger theoreticalBytes() { return theoreticalBytes; }
    public Map<IPatternDetails, PlannerAmount> exactPatternTimes() { return exactPatternTimes; }
    public Map<AEKey, PlannerAmount> exactUsedItems() { return exactUsedItems; }
    public Map<AEKey, PlannerAmount> exactEmittedItems() { return exactEmittedItems; }
    public Map<AEKey, PlannerAmount> exactMissingItems() { return exactMissingItems; }
    public Set<ResourceLocation> fuzzyPlanningItemIds() { return fuzzyPlanningItemIds; }

    public void setTheoreticalBytes(PlannerAmount bytes) {
        this.theoreticalBytes = bytes.toBigInteger();
    }

    public void setExactPatternTimes(Map<IPatternDetails, PlannerAmount> times) {
        this.exactPatternTimes = new LinkedHashMap<>(times);
    }

    public void setExactMaterials(Map<AEKey, PlannerAmount> used, Map<AEKey, PlannerAmount> emitted,
            Map<AEKey, PlannerAmount> missing) {
        this.exactUsedItems = new LinkedHashMap<>(used);
        this.exactEmittedItems = new LinkedHashMap<>(emitted);
        this.exactMissingItems = new LinkedHashMap<>(missing);
    }

    public void setFuzzyPlanningItemIds(Set<ResourceLocation> ids) {
        this.fuzzyPlanningItemIds = Set.copyOf(ids);
    }

    public record ComponentResult(int id, ComponentStatus status) {
    }

    public enum ComponentStatus {
        SOLVED,
        SOLVED_NOT_EMITTED,
        UNRESOLVED,
        UNSUPPORTED
    }
}
