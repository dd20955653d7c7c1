// Stand-in for NeoECOAE's ECOExecutionPlanNbtCodec: saves an execution plan's mode, tasks and phases, and reads them back against live patterns.
package cn.dancingsnow.neoecoae.grid.crafting.execution.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import cn.dancingsnow.neoecoae.grid.crafting.planner.compile.PlanIdentity;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionSchedule;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ExecutionMode;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ECOExecutionPlanNbtCodec {
    private ECOExecutionPlanNbtCodec() {
    }

    public static CompoundTag encode(ECOExecutionPlan plan, HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        root.putString("mode", plan.mode().name());
        ListTag tasks = new ListTag();
        for (ECOExecutionPlan.TaskSpec task : plan.tasks()) {
            if (task.identity().kind() == PlanIdentity.Kind.OBJECT) throw new IllegalArgumentException("An object-only task cannot be saved");
            CompoundTag entry = new CompoundTag();
            entry.putInt("id", task.id());
            entry.putString("identity", task.identity().kind().name());
            entry.put("definition", task.pattern().getDefinition().toTagGeneric(registries));
            entry.putLong("amount", task.amount());
            entry.putInt("phase", task.phase());
            entry.putString("kind", task.kind().name());
            tasks.add(entry);
        }
        root.put("tasks", tasks);
        ListTag phases = new ListTag();
        for (ECOExecutionPlan.PhaseSpec phase : plan.phases()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("id", phase.id());
            entry.putInt("component", phase.componentId());
            entry.putString("type", phase.type().name());
            entry.putIntArray("tasks", ints(phase.taskIds()));
            entry.putIntArray("predecessors", ints(phase.predecessors()));
            entry.putIntArray("cycle", ints(phase.cycleTaskIds()));
            phases.add(entry);
        }
        root.put("phases", phases);
        return root;
    }

    /**
     * Each saved pattern is resolved through resolvePattern; one that does not resolve fails the read. The signature is
     * rebuilt from the output and the task counts; the schedule is left empty.
     */
    public static ECOExecutionPlan decode(CompoundTag root, HolderLookup.Provider registries, GenericStack output,
            Function<AEItemKey, IPatternDetails> resolvePattern) {
        List<ECOExecutionPlan.TaskSpec> tasks = new ArrayList<>();
        Map<PlanIdentity.PatternIdentity, Long> times = new LinkedHashMap<>();
        for (Tag value : root.getList("tasks", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.getInt("id") != tasks.size()) throw new IllegalArgumentException("Saved tasks are out of order");
            if (!(AEKey.fromTagGeneric(registries, entry.getCompound("definition")) instanceof AEItemKey definition)) {
                throw new IllegalArgumentException("Invalid saved pattern");
            }
            IPatternDetails pattern = resolvePattern.apply(definition);
            if (pattern == null) throw new IllegalArgumentException("Saved pattern is no longer available: " + definition);
            PlanIdentity.PatternIdentity identity = new PlanIdentity.PatternIdentity(
                    PlanIdentity.Kind.valueOf(entry.getString("identity")), definition);
            long amount = entry.getLong("amount");
            tasks.add(new ECOExecutionPlan.TaskSpec(tasks.size(), identity, pattern, ECOExecutionPlan.PatternRuntimeInfo.from(pattern),
                    amount, entry.getInt("phase"), ECOExecutionPlan.TaskKind.valueOf(entry.getString("kind"))));
            times.merge(identity, amount, Math::addExact);
        }
        List<ECOExecutionPlan.PhaseSpec> phases = new ArrayList<>();
        for (Tag value : root.getList("phases", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            phases.add(new ECOExecutionPlan.PhaseSpec(entry.getInt("id"), entry.getInt("component"),
                    ECOExecutionSchedule.Type.valueOf(entry.getString("type")), list(entry.getIntArray("tasks")),
                    list(entry.getIntArray("predecessors")), list(entry.getIntArray("cycle"))));
        }
        PlanIdentity.Signature signature = new PlanIdentity.Signature(output.what(), output.amount(), Map.copyOf(times),
                Map.of(), Map.of(), Map.of());
        return new ECOExecutionPlan(signature, ExecutionMode.valueOf(root.getString("mode")), List.copyOf(tasks),
                List.copyOf(phases), new ECOExecutionSchedule(List.of()));
    }

    private static int[] ints(List<Integer> values) {
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    private static List<Integer> list(int[] values) {
        return Arrays.stream(values).boxed().toList();
    }
}
