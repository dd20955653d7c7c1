/*
 * Carries an AE key and amount that cannot drop as one normal item stack, kept in AE2's
 * wrapped-stack component, and pours it back into ME storage when used on a block. addDrop decides
 * for each entry whether a plain stack is enough or a wrapper is needed. onItemUseFirst inserts
 * the contents, and the tooltip lists them.
 */
package com.zenrefen.molecularmanipulator.item;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.ids.AEComponents;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AmountFormat;
import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

public final class RecoveredPatternInputItem extends Item {
    public RecoveredPatternInputItem(Properties properties) { super(properties); }

    public static void addDrop(AEKey key, long amount, List<ItemStack> drops) {
        // Zero or negative amounts add nothing to the drops.
        if (amount <= 0) return;
        // Only items that fit in one stack drop as themselves. For example, 40 of an item with a
        // max stack of 64 becomes a plain stack, while 100 of it, or any non-item key, is wrapped.
        // The int cast holds because amount is at most the stack size here.
        if (key instanceof AEItemKey itemKey && amount <= itemKey.getMaxStackSize()) {
            drops.add(itemKey.toStack((int) amount));
            return;
        }
        var stack = ModContent.RECOVERED_PATTERN_INPUT.toStack();
        stack.set(AEComponents.WRAPPED_STACK, new GenericStack(key, amount));
        drops.add(stack);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        var stored = stack.get(AEComponents.WRAPPED_STACK);
        var player = context.getPlayer();
        var level = context.getLevel();
        var pos = context.getClickedPos();
        // Empty wrappers, use without a player and protected positions pass to normal handling.
        if (stored == null || player == null || !level.mayInteract(player, pos)) return InteractionResult.PASS;
        // The client reports success without touching storage; insertion happens only on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        var storage = level.getCapability(AECapabilities.ME_STORAGE, pos, context.getClickedFace());
        if (storage == null) return InteractionResult.PASS;
        // MODULATE performs the insert for real and returns how much was accepted.
        long inserted = storage.insert(stored.what(), stored.amount(), Actionable.MODULATE, IActionSource.ofPlayer(player));
        // Full acceptance clears and consumes one wrapper. Partial acceptance keeps the remainder;
        // for example, 1000 stored with 600 accepted leaves 400. Zero accepted leaves the stack as
        // it is.
        if (inserted >= stored.amount()) {
            stack.remove(AEComponents.WRAPPED_STACK);
            stack.shrink(1);
        } else if (inserted > 0) {
            stack.set(AEComponents.WRAPPED_STACK, new GenericStack(stored.what(), stored.amount() - inserted));
        }
        // CONSUME is returned whenever storage was found, even if nothing was inserted, which ends
        // further use handling for this click.
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        var stored = stack.get(AEComponents.WRAPPED_STACK);
        if (stored == null) return;
        tooltip.add(Component.translatable("tooltip.molecularmanipulator.recovered_pattern_input.contents",
                stored.what().getDisplayName(), stored.what().formatAmount(stored.amount(), AmountFormat.FULL)));
        tooltip.add(Component.translatable("tooltip.molecularmanipulator.recovered_pattern_input.use"));
    }
}
