// Stand-in for AE2's IPatternDetails: a decoded pattern, its inputs and outputs, and how its inputs are pushed.
package appeng.api.crafting;

import java.util.List;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IPatternDetails {
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    default GenericStack getPrimaryOutput() {
        return getOutputs().getFirst();
    }

    default boolean supportsPushInputsToExternalInventory() {
        return true;
    }

    /** Pushes every extracted input, slot by slot. */
    default void pushInputsToExternalInventory(KeyCounter[] inputHolder, PatternInputSink inputSink) {
        for (KeyCounter inputs : inputHolder) {
            for (Object2LongMap.Entry<AEKey> input : inputs) inputSink.pushInput(input.getKey(), input.getLongValue());
        }
    }

    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        boolean isValid(AEKey input, Level level);

        @Nullable
        AEKey getRemainingKey(AEKey template);
    }

    @FunctionalInterface
    interface PatternInputSink {
        void pushInput(AEKey key, long amount);
    }
}
