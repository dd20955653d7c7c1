// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory over the player's own menu; its slot clicks are its own.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), net.minecraft.network.chat.Component.empty());
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
        Player player = Minecraft.getInstance().player;
        // Clicks go straight to the menu; Minecraft's creative screen handles them itself,
        // reporting slot changes through the game mode.
        if (player != null) menu.clicked(slotId, button, clickType, player);
    }

    /** The stand-in client keeps no saved hotbars to load or save. */
    public static void handleHotbarLoadOrSave(Minecraft client, int index, boolean load, boolean save) {
    }
}
