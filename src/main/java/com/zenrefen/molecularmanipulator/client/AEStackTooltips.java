/*
 * Replaces the first tooltip line of any item stack that unwraps to an AE2 generic stack with the
 * wrapped key's display name, then appends a translated line with the exact amount. Other stacks
 * keep their tooltip unchanged.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.stacks.GenericStack;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Shows the wrapped AE2 stack's name and required amount in the tooltip of wrapped item stacks. */
@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class AEStackTooltips {
    private AEStackTooltips() {
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        GenericStack stack = GenericStack.unwrapItemStack(event.getItemStack());
        if (stack == null) {
            return;
        }
        if (event.getToolTip().isEmpty()) {
            event.getToolTip().add(stack.what().getDisplayName());
        } else {
            event.getToolTip().set(0, stack.what().getDisplayName());
        }
        event.getToolTip().add(Component.translatable("gui.molecularmanipulator.jei_required_count",
                DisplayNumbers.exact(stack.amount())));
    }
}
