/*
 * Handheld terminal item that opens an AE2 item menu and records block bindings on its own stack.
 * A normal use, in the air or on a block, opens the BuildingTerminalMenu on the server. Host wraps
 * the item for AE2's menu system. A sneaking use on a block instead asks BuildingTerminal for a
 * bindable target and stores a binding list on the stack, capped at 64 entries. The result is
 * reported on the action bar, and the tooltip shows how many bindings the stack holds.
 */
package com.zenrefen.molecularmanipulator.item;

import appeng.api.implementations.menuobjects.IMenuItem;
import appeng.api.implementations.menuobjects.ItemMenuHost;
import appeng.menu.MenuOpener;
import appeng.menu.locator.ItemMenuHostLocator;
import appeng.menu.locator.MenuLocators;

import com.zenrefen.molecularmanipulator.menu.BuildingTerminalMenu;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class BuildingTerminalItem extends Item implements IMenuItem {
    public BuildingTerminalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Menus are opened only from the server; the hand locator lets the menu find this stack
        // again through the hand that holds it.
        if (!level.isClientSide()) {
            MenuOpener.open(BuildingTerminalMenu.TYPE, player, MenuLocators.forHand(player, hand));
        }
        // sidedSuccess gives SUCCESS on the client, which plays the swing, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var player = context.getPlayer();
        // A use on a block with no player behind it passes, so nothing opens.
        if (player == null) return InteractionResult.PASS;
        // Clicking a block without sneaking opens the terminal the same way an air click does.
        use(context.getLevel(), player, context.getHand());
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        var player = context.getPlayer();
        // Without sneaking this returns PASS, so the normal block and item use handling continues.
        if (player == null || !player.isShiftKeyDown()) return InteractionResult.PASS;

        var level = context.getLevel();
        if (!level.isClientSide()) {
            // findTarget returns null for blocks the terminal cannot bind, and that becomes the
            // unsupported message.
            var target = BuildingTerminal.findTarget(level, context.getClickedPos());
            String message;
            Object[] args = new Object[0];
            if (target == null) {
                message = "unsupported";
            } else if (!level.mayInteract(player, context.getClickedPos()) || !level.mayInteract(player, target.getBlockPos())) {
                message = "unavailable";
            } else {
                // The stored bindings are copied into a mutable list, and only saveBindings writes
                // them back.
                var bindings = new ArrayList<BuildingTerminal.Binding>(BuildingTerminal.bindings(stack));
                var binding = BuildingTerminal.binding(target);
                if (bindings.contains(binding)) {
                    message = "already_bound";
                } else if (bindings.size() >= 64) {
                    message = "full";
                } else {
                    // Each target keeps at most one binding: any older entry for the same target
                    // is dropped before the new one is appended, so binding it again replaces the
                    // entry instead of duplicating it.
                    bindings.removeIf(old -> old.target().equals(binding.target()));
                    bindings.add(binding);
                    BuildingTerminal.saveBindings(stack, bindings);
                    // Marks the player's inventory as changed after the stack data was rewritten.
                    player.getInventory().setChanged();
                    message = "bound";
                    // The bound message receives the block's name and the new binding count; for
                    // example, binding a third target passes 3.
                    args = new Object[]{target.getBlockState().getBlock().getName(), bindings.size()};
                }
            }
            // The suffix chosen above completes the translation key, and true shows the message
            // above the hotbar instead of in chat.
            player.displayClientMessage(Component.translatable("message.molecularmanipulator.building_terminal." + message, args), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public ItemMenuHost<?> getMenuHost(Player player, ItemMenuHostLocator locator, @Nullable BlockHitResult hitResult) {
        // Each call builds a new Host tied to the player and to the locator that found the stack.
        return new Host(this, player, locator);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.molecularmanipulator.building_terminal.bind").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.molecularmanipulator.building_terminal.open").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.molecularmanipulator.building_terminal.count", BuildingTerminal.bindings(stack).size())
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Host adds nothing to ItemMenuHost; it only fixes the generic type to this item.
     */
    public static final class Host extends ItemMenuHost<BuildingTerminalItem> {
        public Host(BuildingTerminalItem item, Player player, ItemMenuHostLocator locator) {
            super(item, player, locator);
        }
    }
}
