// Stand-in for AE2's ExecutingCraftingJob: a job running on a crafting CPU: its output, what it waits for, who asked.
package appeng.crafting.execution;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.crafting.inv.ListCraftingInventory;

import org.jetbrains.annotations.Nullable;

public class ExecutingCraftingJob {
    final ListCraftingInventory waitingFor = new ListCraftingInventory();
    final GenericStack finalOutput;
    long remainingAmount;
    @Nullable
    private final Integer playerId;

    public ExecutingCraftingJob(ICraftingPlan plan, @Nullable Integer playerId) {
        this.finalOutput = plan.finalOutput();
        this.remainingAmount = finalOutput.amount();
        this.playerId = playerId;
        waitingFor.insert(finalOutput.what(), finalOutput.amount(), appeng.api.config.Actionable.MODULATE);
    }
}
