// Stand-in for NeoECOAE's ECORecipeClassifier: sorts a pattern by how its crafts may be batched.
package cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.classify;

import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;

public final class ECORecipeClassifier {
    private ECORecipeClassifier() {
    }

    /** NORMAL: every input is used up; CONTAINER: some inputs come back as container items. */
    public enum Type {
        NORMAL,
        CONTAINER
    }

    public record Execution(Type fastPathType) {
    }

    public static Execution classify(IPatternDetails pattern, List<GenericStack> containerItems) {
        return new Execution(containerItems.isEmpty() ? Type.NORMAL : Type.CONTAINER);
    }
}
