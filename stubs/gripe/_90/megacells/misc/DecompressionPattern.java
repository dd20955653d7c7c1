// Stand-in for MEGA Cells' DecompressionPattern: one compressed item turned into its decompressed variant.
package gripe._90.megacells.misc;

import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

public class DecompressionPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public DecompressionPattern(AEItemKey definition, IInput input, GenericStack output) {
        this.definition = definition;
        this.inputs = new IInput[] {input};
        this.outputs = List.of(output);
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
}
