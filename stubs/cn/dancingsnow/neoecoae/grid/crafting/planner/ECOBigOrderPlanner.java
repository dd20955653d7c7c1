// Stand-in for NeoECOAE's ECOBigOrderPlanner: plans one child job of a big order, here one level deep and at once.
package cn.dancingsnow.neoecoae.grid.crafting.planner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.PlanningStatus;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionContract;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionRequirement;

public final class ECOBigOrderPlanner {
    private ECOBigOrderPlanner() {
    }

    /** fatal: the goal cannot be planned at all; capacity: the plan does not fit the storage. */
    public record Answer(ECOPlanningResult result, boolean fatal, boolean capacity) {
    }

    /**
     * Plans up to candidate of the goal with the grid's first pattern for it, from the stock the grid holds now. The
     * job's bytes are counted per key as the amount over the key type's amount per byte, rounded up.
     */
    public static Future<Answer> begin(IGrid grid, AEKey goal, long candidate, long storage, ECOPlannerOptions options) {
        try {
            return CompletableFuture.completedFuture(plan(grid, goal, candidate, storage));
        } catch (ArithmeticException overflow) {
            return CompletableFuture.completedFuture(new Answer(failed(PlanningStatus.ERROR), false, true));
        }
    }

    private static Answer plan(IGrid grid, AEKey goal, long candidate, long storage) {
        IPatternDetails pattern = grid.getCraftingService().getCraftingFor(goal).stream().findFirst().orElse(null);
        if (pattern == null || candidate <= 0) return new Answer(failed(PlanningStatus.NO_PATTERN), true, false);
        long perCraft = 0;
        for (GenericStack output : pattern.getOutputs()) if (output.what().equals(goal)) perCraft += output.amount();
        long crafts = Math.max(1, candidate / perCraft);
        KeyCounter stock = grid.getStorageService().getInventory().getAvailableStacks();
        KeyCounter used = new KeyCounter();
        KeyCounter missing = new KeyCounter();
        long bytes = bytes(goal, Math.multiplyExact(crafts, perCraft));
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            GenericStack template = input.getPossibleInputs()[0];
            long needed = Math.multiplyExact(Math.multiplyExact(template.amount(), input.getMultiplier()), crafts);
            long available = Math.max(0, stock.get(template.what()) - used.get(template.what()));
            long taken = Math.min(needed, available);
            if (taken > 0) used.add(template.what(), taken);
            if (needed > taken) missing.add(template.what(), needed - taken);
            bytes = Math.addExact(bytes, bytes(template.what(), needed));
        }
        boolean complete = missing.isEmpty();
        CraftingPlan plan = new CraftingPlan(new GenericStack(goal, crafts * perCraft), bytes, !complete, false, used,
                new KeyCounter(), missing, Map.of(pattern, crafts));
        ECOPlanningResult result = new ECOPlanningResult(complete ? PlanningStatus.SUCCESS : PlanningStatus.MISSING_INGREDIENTS, plan,
                new ECOExecutionContract(complete), ECOExecutionRequirement.NONE,
                List.of(new ECOPlanningResult.ComponentResult(0, ECOPlanningResult.ComponentStatus.SOLVED)));
        return new Answer(result, false, bytes > storage);
    }

    private static long bytes(AEKey key, long amount) {
        return Math.ceilDiv(amount, (long) key.getType().getAmountPerByte());
    }

    private static ECOPlanningResult failed(PlanningStatus status) {
        return new ECOPlanningResult(status, null, new ECOExecutionContract(false), ECOExecutionRequirement.BLOCKED, List.of());
    }
}
