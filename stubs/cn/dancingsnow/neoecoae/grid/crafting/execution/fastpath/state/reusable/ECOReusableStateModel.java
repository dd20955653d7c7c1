// Stand-in for NeoECOAE's ECOReusableStateModel: how a batch's inputs and remainders grow with its crafts when some inputs come back.
package cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.reusable;

import java.util.List;

import appeng.api.stacks.GenericStack;

public interface ECOReusableStateModel {
    long maxBatchSize();

    List<GenericStack> batchInputs(List<GenericStack> ordinaryInputs, long crafts);

    List<GenericStack> batchRemainders(List<GenericStack> ordinaryRemainders, long crafts);

    boolean requiresSecondStepProof();

    boolean sameTransition(ECOReusableStateModel other);
}
