// Stand-in for NeoECOAE's ECOStatefulBatchCalculator: picks the largest batch whose inputs, by the model, the stock holds.
package cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state;

import java.util.List;

import appeng.api.stacks.GenericStack;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.reusable.ECOReusableStateModel;

import org.jetbrains.annotations.Nullable;

public final class ECOStatefulBatchCalculator {
    private final ECOBatchDispatchContext context;
    private final ECOReusableStateModel model;

    public ECOStatefulBatchCalculator(ECOBatchDispatchContext context, ECOReusableStateModel model) {
        this.context = context;
        this.model = model;
    }

    public record Contract(long craftCount, List<GenericStack> inputs, List<GenericStack> remainders) {
    }

    /** The model's bound, kept so that one craft's inputs times the count fit in a long. */
    public long arithmeticBatchLimit() {
        var limit = model.maxBatchSize();
        for (var stack : context.inputItems()) limit = Math.min(limit, Long.MAX_VALUE / stack.amount());
        return limit;
    }

    @Nullable
    public Contract prepareBatch(ListCraftingInventory stock, long limit) {
        long low = 0;
        long high = Math.min(limit, arithmeticBatchLimit());
        while (low < high) {
            long mid = low + (high - low + 1) / 2;
            if (covered(stock, mid)) low = mid;
            else high = mid - 1;
        }
        if (low <= 0) return null;
        return new Contract(low, model.batchInputs(context.inputItems(), low),
                model.batchRemainders(context.containerItems(), low));
    }

    private boolean covered(ListCraftingInventory stock, long crafts) {
        try {
            for (var stack : model.batchInputs(context.inputItems(), crafts)) {
                if (stock.list.get(stack.what()) < stack.amount()) return false;
            }
            return true;
        } catch (ArithmeticException | IllegalArgumentException unfit) {
            return false;
        }
    }
}
