// Stand-in for NeoECOAE's ECOExecutionRuntime: runs an execution plan's phases in order for a CPU that keeps the task counts itself.
package cn.dancingsnow.neoecoae.grid.crafting.execution.job;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToLongFunction;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOExactInventory;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionPlan;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * A phase is open once every phase before it has no task left; its tasks with crafts left are the candidates. The
 * remaining counts come from the CPU; the overrides given to a query take their place for the task ids they hold. The
 * runtime keeps the crafts accepted per task.
 */
public final class ECOExecutionRuntime {
    private final ECOExecutionPlan plan;
    private final Map<Integer, IPatternDetails> bindings;
    private final IntToLongFunction remaining;
    private final Map<Integer, BigInteger> accepted = new LinkedHashMap<>();

    private ECOExecutionRuntime(ECOExecutionPlan plan, Map<Integer, IPatternDetails> bindings, IntToLongFunction remaining) {
        this.plan = plan;
        this.bindings = bindings;
        this.remaining = remaining;
    }

    public record DispatchCandidate(int taskId, IPatternDetails pattern, int phaseIndex) {
    }

    public static ECOExecutionRuntime forExternalCpu(ECOExecutionPlan plan, Map<Integer, IPatternDetails> bindings,
            IntToLongFunction remaining) {
        return new ECOExecutionRuntime(plan, bindings, remaining);
    }

    public static ECOExecutionRuntime restoreExternalCpu(ECOExecutionPlan plan, Map<Integer, IPatternDetails> bindings,
            IntToLongFunction remaining, CompoundTag tag, HolderLookup.Provider registries) {
        var runtime = new ECOExecutionRuntime(plan, bindings, remaining);
        for (var key : tag.getAllKeys()) runtime.accepted.put(Integer.parseInt(key), new BigInteger(tag.getString(key)));
        return runtime;
    }

    private long left(int taskId, Map<Integer, Long> overrides) {
        var override = overrides.get(taskId);
        return override != null ? override : remaining.applyAsLong(taskId);
    }

    private boolean phaseDone(ECOExecutionPlan.PhaseSpec phase, Map<Integer, Long> overrides) {
        return phase.taskIds().stream().allMatch(id -> left(id, overrides) <= 0);
    }

    public List<DispatchCandidate> candidates(Map<Integer, Long> overrides) {
        var result = new ArrayList<DispatchCandidate>();
        for (int index = 0; index < plan.phases().size(); index++) {
            var phase = plan.phases().get(index);
            if (!phase.predecessors().stream().allMatch(p -> phaseDone(plan.phases().get(p), overrides))) continue;
            for (var id : phase.taskIds()) {
                if (left(id, overrides) > 0) result.add(new DispatchCandidate(id, bindings.get(id), index));
            }
        }
        return result;
    }

    public boolean isComplete(Map<Integer, Long> overrides) {
        return plan.tasks().stream().allMatch(task -> left(task.id(), overrides) <= 0);
    }

    /** The CPU reserves its tasks' inputs itself; the runtime holds back nothing more. */
    public long reservedInputAmount(AEKey key, Map<Integer, Long> overrides) {
        return 0;
    }

    /** Amounts a cycle needs to start again; plans here keep none back. */
    public Map<AEKey, BigInteger> exactProtectedStartupSeed(@Nullable DispatchCandidate candidate) {
        return Map.of();
    }

    public BigInteger exactAllowance(DispatchCandidate candidate, BigInteger remaining) {
        return remaining.max(BigInteger.ZERO);
    }

    /** At most as many crafts as the snapshot holds one craft's inputs for. */
    public long limitCycleBatch(DispatchCandidate candidate, KeyCounter[] unitInputs, ECOExactInventory snapshot, long upper) {
        var limit = BigInteger.valueOf(upper);
        var totals = new KeyCounter();
        for (var slot : unitInputs) totals.addAll(slot);
        for (var entry : totals) {
            if (entry.getLongValue() > 0) {
                limit = limit.min(snapshot.amount(entry.getKey()).divide(BigInteger.valueOf(entry.getLongValue())));
            }
        }
        return limit.longValueExact();
    }

    public void onAcceptedExact(DispatchCandidate candidate, BigInteger count, KeyCounter[] unitInputs) {
        accepted.merge(candidate.taskId(), count, BigInteger::add);
    }

    public void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        accepted.forEach((id, count) -> tag.putString(Integer.toString(id), count.toString()));
    }
}
