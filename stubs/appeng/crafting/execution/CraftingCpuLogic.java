// Stand-in for AE2's CraftingCpuLogic: a crafting CPU's job, its held inventory, and returns inserted into it.
package appeng.crafting.execution;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ListCraftingInventory;

import org.jetbrains.annotations.Nullable;

public class CraftingCpuLogic {
    private final ListCraftingInventory inventory = new ListCraftingInventory();
    private final Set<Consumer<AEKey>> listeners = new LinkedHashSet<>();
    @Nullable
    private ExecutingCraftingJob job;

    /** Starts a job unless one is running. */
    public boolean trySubmitJob(ICraftingPlan plan, @Nullable Integer playerId) {
        if (job != null) return false;
        job = new ExecutingCraftingJob(plan, playerId);
        return true;
    }

    public boolean hasJob() {
        return job != null;
    }

    /** Accepts only what the job waits for; the final output counts down the job and ends it at zero. */
    public long insert(AEKey what, long amount, Actionable type) {
        if (what == null || job == null) return 0;
        long waiting = job.waitingFor.extract(what, amount, Actionable.SIMULATE);
        if (waiting <= 0) return 0;
        long accepted = Math.min(amount, waiting);
        if (type == Actionable.MODULATE) {
            job.waitingFor.extract(what, accepted, Actionable.MODULATE);
            if (what.equals(job.finalOutput.what())) {
                job.remainingAmount = Math.max(0, job.remainingAmount - accepted);
                postChange(what);
                if (job.remainingAmount == 0) job = null;
            } else {
                inventory.insert(what, accepted, Actionable.MODULATE);
                postChange(what);
            }
        }
        return accepted;
    }

    public ListCraftingInventory getInventory() {
        return inventory;
    }

    public void addListener(Consumer<AEKey> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<AEKey> listener) {
        listeners.remove(listener);
    }

    private void postChange(AEKey what) {
        for (Consumer<AEKey> listener : listeners) listener.accept(what);
    }
}
