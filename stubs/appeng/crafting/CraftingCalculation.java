// Stand-in for AE2's CraftingCalculation: plans one level of crafting for an output from the grid's first pattern for it.
package appeng.crafting;

import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import net.minecraft.world.level.Level;

public class CraftingCalculation {
    private final IGrid grid;
    private final GenericStack output;

    public CraftingCalculation(Level level, IGrid grid, ICraftingSimulationRequester requester, GenericStack output,
            CalculationStrategy strategy) {
        // The level, requester and strategy are ignored; AE2 uses the strategy to decide whether
        // to report missing inputs or craft less.
        this.grid = grid;
        this.output = output;
    }

    /** Crafts the output with its first pattern as often as needed; inputs the grid lacks are missing. */
    public ICraftingPlan run() {
        var used = new KeyCounter();
        var missing = new KeyCounter();
        var pattern = grid.getCraftingService().getCraftingFor(output.what()).stream().findFirst().orElse(null);
        if (pattern == null) {
            missing.add(output.what(), output.amount());
            return new CraftingPlan(output, 0, true, false, used, new KeyCounter(), missing, Map.of());
        }
        long perCraft = pattern.getOutputs().stream().filter(stack -> stack.what().equals(output.what()))
                .mapToLong(GenericStack::amount).sum();
        long times = (output.amount() + perCraft - 1) / perCraft;
        for (var input : pattern.getInputs()) {
            // Only each slot's first possible input is taken, and nothing is planned for inputs
            // the grid lacks; AE2 tries the alternatives and plans sub-crafts.
            var first = input.getPossibleInputs()[0];
            used.add(first.what(), first.amount() * input.getMultiplier() * times);
        }
        var storage = grid.getStorageService().getInventory();
        for (var entry : used) {
            long available = storage.extract(entry.getKey(), entry.getLongValue(), Actionable.SIMULATE, IActionSource.empty());
            if (available < entry.getLongValue()) missing.add(entry.getKey(), entry.getLongValue() - available);
        }
        return new CraftingPlan(output, used.size() * 8L + times, !missing.isEmpty(), false, used, new KeyCounter(),
                missing, Map.of(pattern, times));
    }
}
