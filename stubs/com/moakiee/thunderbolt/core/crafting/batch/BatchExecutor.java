// Stand-in for Thunderbolt's BatchExecutor: pushes a job's tasks to the pattern's batch providers from the CPU's inventory.
package com.moakiee.thunderbolt.core.crafting.batch;

import java.util.IdentityHashMap;
import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.service.CraftingService;

import com.moakiee.thunderbolt.api.crafting.batch.BatchJobView;
import com.moakiee.thunderbolt.api.crafting.batch.IBatchCraftingProvider;

public final class BatchExecutor {
    private BatchExecutor() {
    }

    public record Result(long dispatchedCopies, int consumedCpuOps) {
    }

    /**
     * Each task goes to the pattern's batch providers not yet used this tick, as many copies as the task, the copy
     * budget, the provider's capacity and the inventory's inputs allow. The CPU operations spent stay within maximum.
     */
    public static Result runBatchOnly(int maximum, BatchCpuAccounting.Mode mode, CraftingService crafting,
            IEnergyService energy, BatchJobView job, ListCraftingInventory inventory,
            Map<IPatternDetails, IdentityHashMap<ICraftingProvider, Boolean>> batched, Runnable markDirty,
            Map<ICraftingProvider, Long> providerLimits, int maxPushes, long copies, boolean simulate,
            TickProviderDispatchSchedule schedule) {
        long dispatched = 0;
        int ops = 0;
        int pushes = 0;
        var tasks = job.taskIterator();
        while (tasks.hasNext() && ops < maximum && dispatched < copies && pushes < maxPushes) {
            var task = tasks.next();
            var pattern = task.details();
            for (var provider : crafting.getProviders(pattern)) {
                if (!(provider instanceof IBatchCraftingProvider endpoint) || provider.isBusy()
                        || !schedule.claim(provider)) {
                    continue;
                }
                long count = Math.min(Math.min(task.getValue(), copies - dispatched),
                        Math.min(endpoint.getBatchCapacity(pattern), providerLimits.getOrDefault(provider, Long.MAX_VALUE)));
                if (mode == BatchCpuAccounting.Mode.LINEAR) count = Math.min(count, maximum - ops);
                var unit = unitInputs(pattern, inventory);
                if (unit == null) break;
                count = Math.min(count, available(unit, inventory));
                if (count <= 0) continue;
                if (simulate) return new Result(count, 0);
                long accepted = count - endpoint.pushBatch(pattern, unit, count, job);
                pushes++;
                if (accepted <= 0) continue;
                for (var slot : unit) {
                    for (var entry : slot) inventory.extract(entry.getKey(), entry.getLongValue() * accepted, Actionable.MODULATE);
                }
                for (var output : pattern.getOutputs()) job.insertWaitingFor(output.what(), output.amount() * accepted);
                task.setValue(task.getValue() - accepted);
                batched.computeIfAbsent(pattern, ignored -> new IdentityHashMap<>()).put(provider, true);
                dispatched += accepted;
                ops += mode == BatchCpuAccounting.Mode.LINEAR ? (int) Math.min(accepted, maximum - ops) : 1;
                markDirty.run();
                if (task.getValue() == 0 || ops >= maximum || dispatched >= copies) break;
            }
        }
        return new Result(dispatched, ops);
    }

    /** One copy's inputs, taking for each slot the first possible input the inventory holds. */
    private static KeyCounter[] unitInputs(IPatternDetails pattern, ListCraftingInventory inventory) {
        var inputs = pattern.getInputs();
        var unit = new KeyCounter[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            unit[i] = new KeyCounter();
            for (var possible : inputs[i].getPossibleInputs()) {
                if (inventory.list.get(possible.what()) > 0) {
                    unit[i].add(possible.what(), possible.amount() * inputs[i].getMultiplier());
                    break;
                }
            }
            if (unit[i].isEmpty()) return null;
        }
        return unit;
    }

    private static long available(KeyCounter[] unit, ListCraftingInventory inventory) {
        var totals = new KeyCounter();
        for (var slot : unit) totals.addAll(slot);
        long copies = Long.MAX_VALUE;
        for (var entry : totals) copies = Math.min(copies, inventory.list.get(entry.getKey()) / entry.getLongValue());
        return copies;
    }
}
