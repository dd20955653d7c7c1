// Stand-in for AE2's CraftingCpuHelper: takes one craft's inputs out of a CPU's inventory and prices a push in energy.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class CraftingCpuHelper {
    private CraftingCpuHelper() {
    }

    /**
     * Extracts each input slot from the first held variant that fits, adding the pattern's outputs and the
     * inputs' remainders to the two counters; returns null and puts everything back when a slot can't be filled.
     */
    @Nullable
    public static KeyCounter[] extractPatternInputs(IPatternDetails details, ICraftingInventory inventory, Level level,
            KeyCounter expectedOutputs, KeyCounter expectedContainerItems) {
        var inputs = details.getInputs();
        var extracted = new KeyCounter[inputs.length];
        for (int slot = 0; slot < inputs.length; slot++) {
            extracted[slot] = new KeyCounter();
            var input = inputs[slot];
            boolean found = false;
            for (GenericStack possible : input.getPossibleInputs()) {
                for (AEKey template : inventory.findFuzzyTemplates(possible.what())) {
                    if (!input.isValid(template, level)) continue;
                    long amount = possible.amount() * input.getMultiplier();
                    // A single template must hold the whole slot amount here; AE2 can fill one
                    // slot from several matching templates, so an input spread over variants fails
                    // here but not there.
                    if (inventory.extract(template, amount, Actionable.SIMULATE) < amount) continue;
                    inventory.extract(template, amount, Actionable.MODULATE);
                    extracted[slot].add(template, amount);
                    AEKey remainder = input.getRemainingKey(template);
                    if (remainder != null) expectedContainerItems.add(remainder, amount);
                    found = true;
                    break;
                }
                if (found) break;
            }
            if (!found) {
                reinjectPatternInputs(inventory, extracted);
                expectedContainerItems.reset();
                return null;
            }
        }
        for (GenericStack output : details.getOutputs()) expectedOutputs.add(output.what(), output.amount());
        return extracted;
    }

    public static void reinjectPatternInputs(ICraftingInventory inventory, KeyCounter[] inputs) {
        for (KeyCounter slot : inputs) {
            if (slot == null) continue;
            for (Object2LongMap.Entry<AEKey> entry : slot) inventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
        }
    }

    /** One unit of energy per whole unit of input pushed. */
    public static double calculatePatternPower(KeyCounter[] inputs) {
        double power = 0;
        for (KeyCounter slot : inputs) {
            for (Object2LongMap.Entry<AEKey> entry : slot) power += (double) entry.getLongValue() / entry.getKey().getAmountPerUnit();
        }
        return power;
    }
}
