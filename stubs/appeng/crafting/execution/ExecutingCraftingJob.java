// Stand-in for AE2's ExecutingCraftingJob: a job running on a crafting CPU: its link, output, tasks, what it waits for, who asked.
package appeng.crafting.execution;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;

import org.jetbrains.annotations.Nullable;

public class ExecutingCraftingJob {
    final CraftingLink link;
    final ListCraftingInventory waitingFor = new ListCraftingInventory();
    final Map<IPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
    final GenericStack finalOutput;
    long remainingAmount;
    @Nullable
    private final Integer playerId;

    ExecutingCraftingJob(ICraftingPlan plan, CraftingLink link, @Nullable Integer playerId) {
        this.link = link;
        this.finalOutput = plan.finalOutput();
        this.remainingAmount = finalOutput.amount();
        this.playerId = playerId;
        plan.patternTimes().forEach((pattern, times) -> tasks.computeIfAbsent(pattern, ignored -> new TaskProgress()).value += times);
    }

    static class TaskProgress {
        long value;
    }
}
