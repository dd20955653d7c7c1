// Stand-in for NeoForge's IItemExtension: the hooks NeoForge adds to items.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public interface IItemExtension {
    default InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    default boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return false;
    }

    /** The stack size limit, read from the stack's component unless an item overrides it. */
    default int getMaxStackSize(ItemStack stack) {
        return stack.getOrDefault(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, 1);
    }
}
