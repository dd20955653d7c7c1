// Stand-in for NeoECOAE's ECOFastPathFacade: the fast-path contract of its crafting CPUs: a provider's fast path, a stateful calculator, energy reservations.
package cn.dancingsnow.neoecoae.api.me;

import appeng.api.networking.crafting.ICraftingProvider;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;
import cn.dancingsnow.neoecoae.api.me.provider.ECOParallelCraftingProviders;
import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.ECOStatefulBatchCalculator;
import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.reusable.ECOReusableStateModel;

import org.jetbrains.annotations.Nullable;

public final class ECOFastPathFacade {
    private ECOFastPathFacade() {
    }

    /** Energy set aside for one dispatch: committed once it is spent, or refunded. */
    public interface Reservation {
        void commit();

        void refund();
    }

    /** The provider itself when it is a fast path, else the one registered for its class. */
    @Nullable
    public static ECOFastPathDispatchProvider resolveProvider(ICraftingProvider provider) {
        return provider instanceof ECOFastPathDispatchProvider fastPath ? fastPath
                : ECOParallelCraftingProviders.fastPath(provider);
    }

    /** Null when the model allows no batch at all. */
    @Nullable
    public static ECOStatefulBatchCalculator prepareStatefulCalculator(ECOBatchDispatchContext context,
            ECOReusableStateModel model) {
        return model.maxBatchSize() < 1 ? null : new ECOStatefulBatchCalculator(context, model);
    }
}
