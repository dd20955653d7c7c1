// Stand-in for NeoECOAE's ECODurabilityBatchModel: batches of a recipe whose tools each lose one point of durability per craft.
package cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import cn.dancingsnow.neoecoae.grid.crafting.execution.fastpath.state.reusable.ECOReusableStateModel;

import net.minecraft.world.item.ItemStack;

/**
 * A tool with uses left covers that many crafts, so n crafts take ceil(n / uses) fresh copies; a copy not used up
 * comes back worn by the crafts it ran. Other inputs and remainders scale with the crafts.
 */
public final class ECODurabilityBatchModel implements ECOReusableStateModel {
    private final List<ItemStack> tools;

    private ECODurabilityBatchModel(List<ItemStack> tools) {
        this.tools = tools;
    }

    /** Each after-state must be the same tool one point more worn, or nothing when that point breaks it. */
    public static Optional<ECODurabilityBatchModel> analyze(List<ItemStack> before, List<ItemStack> after) {
        if (before.isEmpty() || before.size() != after.size()) return Optional.empty();
        for (int i = 0; i < before.size(); i++) {
            var tool = before.get(i);
            var worn = after.get(i);
            if (!tool.isDamageableItem()) return Optional.empty();
            boolean breaks = tool.getMaxDamage() - tool.getDamageValue() == 1;
            if (breaks ? !worn.isEmpty() : worn.getItem() != tool.getItem() || worn.getDamageValue() != tool.getDamageValue() + 1) {
                return Optional.empty();
            }
        }
        return Optional.of(new ECODurabilityBatchModel(before.stream().map(ItemStack::copy).toList()));
    }

    private ItemStack tool(GenericStack stack) {
        for (var tool : tools) {
            if (stack.what() instanceof AEItemKey key && key.matches(tool)) return tool;
        }
        return null;
    }

    @Override
    public long maxBatchSize() {
        return Long.MAX_VALUE;
    }

    @Override
    public List<GenericStack> batchInputs(List<GenericStack> ordinaryInputs, long crafts) {
        var result = new ArrayList<GenericStack>();
        for (var stack : ordinaryInputs) {
            var tool = tool(stack);
            long amount = tool == null ? Math.multiplyExact(stack.amount(), crafts)
                    : Math.ceilDiv(crafts, tool.getMaxDamage() - tool.getDamageValue());
            result.add(new GenericStack(stack.what(), amount));
        }
        return List.copyOf(result);
    }

    @Override
    public List<GenericStack> batchRemainders(List<GenericStack> ordinaryRemainders, long crafts) {
        var result = new ArrayList<GenericStack>();
        for (var stack : ordinaryRemainders) result.add(new GenericStack(stack.what(), Math.multiplyExact(stack.amount(), crafts)));
        for (var tool : tools) {
            long partial = crafts % (tool.getMaxDamage() - tool.getDamageValue());
            if (partial > 0) {
                var worn = tool.copy();
                worn.setDamageValue(Math.toIntExact(worn.getDamageValue() + partial));
                result.add(new GenericStack(AEItemKey.of(worn), 1));
            }
        }
        return List.copyOf(result);
    }

    @Override
    public boolean requiresSecondStepProof() {
        return false;
    }

    @Override
    public boolean sameTransition(ECOReusableStateModel other) {
        return other instanceof ECODurabilityBatchModel model && model.tools.size() == tools.size()
                && java.util.stream.IntStream.range(0, tools.size())
                        .allMatch(i -> ItemStack.matches(tools.get(i), model.tools.get(i)));
    }
}
