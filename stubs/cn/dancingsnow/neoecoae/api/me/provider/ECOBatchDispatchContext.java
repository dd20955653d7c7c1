// Stand-in for NeoECOAE's ECOBatchDispatchContext: one craft of a pattern as a fast path sees it, with its job and level.
package cn.dancingsnow.neoecoae.api.me.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.classify.ECORecipeClassifier;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** inputCounters: one craft's inputs by slot; inputItems, outputs and containerItems: their totals as stacks. */
public record ECOBatchDispatchContext(IPatternDetails pattern, KeyCounter[] inputCounters, List<GenericStack> inputItems,
                                      List<GenericStack> outputs, List<GenericStack> containerItems,
                                      @Nullable Level level, @Nullable UUID craftingJobId,
                                      ECORecipeClassifier.Execution execution) {

    public static ECOBatchDispatchContext create(IPatternDetails pattern, KeyCounter[] unitInputs, KeyCounter unitOutputs,
            KeyCounter unitRemainders, @Nullable Level level, @Nullable UUID jobId) {
        var counters = new KeyCounter[unitInputs.length];
        var inputs = new KeyCounter();
        for (int i = 0; i < unitInputs.length; i++) {
            counters[i] = new KeyCounter();
            counters[i].addAll(unitInputs[i]);
            inputs.addAll(unitInputs[i]);
        }
        var containers = stacks(unitRemainders);
        return new ECOBatchDispatchContext(pattern, counters, stacks(inputs), stacks(unitOutputs), containers, level,
                jobId, ECORecipeClassifier.classify(pattern, containers));
    }

    private static List<GenericStack> stacks(KeyCounter counter) {
        var result = new ArrayList<GenericStack>();
        for (var entry : counter) {
            if (entry.getLongValue() > 0) result.add(new GenericStack(entry.getKey(), entry.getLongValue()));
        }
        return List.copyOf(result);
    }
}
