// Stand-in for Minecraft's MultiPlayerGameMode: the client's inventory actions, applied straight to the local player's menus.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        if (containerId == player.containerMenu.containerId) player.containerMenu.clicked(slotId, button, clickType, player);
    }

    /** A creative change of one slot of the inventory menu. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slotId) {
        Player player = Minecraft.getInstance().player;
        if (player != null && slotId >= 0 && slotId < player.inventoryMenu.slots.size()) player.inventoryMenu.getSlot(slotId).set(stack);
    }

    public void handleCreativeModeItemDrop(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player != null) player.drop(stack, true);
    }

    /** Swaps an inventory slot with the selected hotbar slot. */
    public void handlePickItem(int inventorySlot) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        var inventory = player.getInventory();
        ItemStack picked = inventory.getItem(inventorySlot);
        inventory.setItem(inventorySlot, inventory.getSelected());
        inventory.setItem(inventory.selected, picked);
    }
}
