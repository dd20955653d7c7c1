// Stand-in for Minecraft's ClientTooltipPositioner: where a screen's tooltip is placed; the stand-in draws no tooltips.
package net.minecraft.client.gui.screens.inventory.tooltip;

/**
 * Unlike Minecraft's, it declares no positionTooltip method.
 */
public interface ClientTooltipPositioner {
}
