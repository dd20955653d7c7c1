// Stand-in for Minecraft's MultiPlayerGameMode: the client's inventory actions, on the local player's menus; a container click also reaches the server's menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class MultiPlayerGameMode {
    /** The click is made on the player's menu, then on the server's menu of the same id, as the container-click packet does. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        if (containerId != player.containerMenu.containerId) return;
        if (!(NetworkRegistry.clientPlayer() instanceof Player server) || server.containerMenu == null
                || server.containerMenu.containerId != containerId) {
            player.containerMenu.clicked(slotId, button, clickType, player);
            return;
        }
        // The stand-in client's menu holds the server's machines: a slot the client's click changed on the server's
        // menu too is shared, and is set back so that the server's click decides it.
        var before = server.containerMenu.slots.stream().map(slot -> slot.getItem().copy()).toList();
        player.containerMenu.clicked(slotId, button, clickType, player);
        for (int slot = 0; slot < before.size(); slot++) {
            if (!ItemStack.matches(before.get(slot), server.containerMenu.slots.get(slot).getItem())) {
                server.containerMenu.slots.get(slot).set(before.get(slot));
            }
        }
        server.containerMenu.clicked(slotId, button, clickType, server);
    }

    /** A creative change of one slot of the inventory menu. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slotId) {
        Player player = Minecraft.getInstance().player;
        // The slot is set on the client's own menu without any game-mode check; Minecraft's game
        // mode only sends the change to the server, and only in creative.
        if (player != null && slotId >= 0 && slotId < player.inventoryMenu.slots.size()) player.inventoryMenu.getSlot(slotId).set(stack);
    }

    public void handleCreativeModeItemDrop(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        // Minecraft's sends the drop to the server rather than dropping locally.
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
