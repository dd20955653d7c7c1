// Stand-in for Minecraft's DefaultTooltipPositioner: the tooltip placed beside the mouse.
package net.minecraft.client.gui.screens.inventory.tooltip;

/**
 * Computes no position here.
 */
public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }
}
