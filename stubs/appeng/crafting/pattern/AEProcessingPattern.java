// Stand-in for AE2's AEProcessingPattern: a processing pattern, its sparse slots and their condensed inputs and outputs.
package appeng.crafting.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class AEProcessingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final GenericStack[] sparseInputs;
    private final GenericStack[] sparseOutputs;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public AEProcessingPattern(AEItemKey definition, GenericStack[] sparseInputs, GenericStack[] sparseOutputs) {
        this.definition = definition;
        this.sparseInputs = sparseInputs.clone();
        this.sparseOutputs = sparseOutputs.clone();
        this.inputs = condense(sparseInputs).stream().map(Input::new).toArray(IInput[]::new);
        this.outputs = condense(sparseOutputs);
        if (outputs.isEmpty()) throw new IllegalArgumentException("Processing pattern has no outputs");
    }

    /** Sums equal keys, keeping the order of first appearance and skipping empty slots. */
    private static List<GenericStack> condense(GenericStack[] sparse) {
        Map<AEKey, Long> totals = new LinkedHashMap<>();
        for (GenericStack stack : sparse) if (stack != null) totals.merge(stack.what(), stack.amount(), Long::sum);
        List<GenericStack> condensed = new ArrayList<>();
        totals.forEach((key, amount) -> condensed.add(new GenericStack(key, amount)));
        return List.copyOf(condensed);
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    public GenericStack[] getSparseInputs() {
        return sparseInputs;
    }

    public GenericStack[] getSparseOutputs() {
        return sparseOutputs;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEProcessingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    @Override
    public String toString() {
        return "AEProcessingPattern" + Arrays.toString(sparseInputs) + "->" + Arrays.toString(sparseOutputs);
    }

    /** One unit of the key per template, multiplied by the condensed amount. */
    private static final class Input implements IInput {
        private final GenericStack[] template;
        private final long multiplier;

        private Input(GenericStack stack) {
            this.template = new GenericStack[] {new GenericStack(stack.what(), 1)};
            this.multiplier = stack.amount();
        }

        @Override
        public GenericStack[] getPossibleInputs() {
            return template;
        }

        @Override
        public long getMultiplier() {
            return multiplier;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return Objects.equals(input, template[0].what());
        }

        @Override
        @Nullable
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
