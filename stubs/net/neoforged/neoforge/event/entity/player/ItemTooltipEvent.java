// Stand-in for NeoForge's ItemTooltipEvent: posted on the game bus when an item stack's tooltip is built; listeners may change its lines.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    /**
     * Carries no player, tooltip flags or tooltip context, unlike NeoForge's event.
     */
    public ItemTooltipEvent(ItemStack itemStack, List<Component> toolTip) {
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The lines, the item's name first; the list can be changed. */
    public List<Component> getToolTip() {
        return toolTip;
    }
}
