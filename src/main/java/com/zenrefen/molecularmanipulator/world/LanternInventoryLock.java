/*
 * Decides whether inventory input is refused while a player's lantern simulation is active. A
 * lantern counts as locked when it sits in the selected hotbar slot or the offhand slot of the
 * player's own inventory. Hotbar selection changes, container clicks, hotbar-key swaps and
 * creative slot writes are each checked against that rule. message shows a translated action-bar
 * notice at most once per second per player.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** While the simulation is active, a lantern in the selected or offhand slot cannot be moved. */
public final class LanternInventoryLock {
    public static final String MESSAGE_KEY = "message.molecularmanipulator.lantern_locked";
    private static final long MESSAGE_INTERVAL = TimeUnit.SECONDS.toNanos(1);
    /**
     * Weak keys let a player object that is no longer referenced drop out of the map; each access
     * synchronizes on the map itself.
     */
    private static final Map<Player, Long> LAST_MESSAGE = new WeakHashMap<>();

    private LanternInventoryLock() {}

    public static boolean locksMainHand(Player player) {
        return LanternSimulation.isActive(player) && isLantern(player.getMainHandItem());
    }

    public static boolean blocksSelection(Player player, int selected) {
        // Refuses only a change to a different slot, and only while the main hand holds a lantern.
        return selected != player.getInventory().selected && locksMainHand(player);
    }

    public static boolean isLantern(ItemStack stack) {
        return !stack.isEmpty() && SimulationLanternContent.isLantern(stack);
    }

    private static boolean isLockedHand(Player player, int inventorySlot) {
        Inventory inventory = player.getInventory();
        return (inventorySlot == inventory.selected || inventorySlot == Inventory.SLOT_OFFHAND)
                && isLantern(inventory.getItem(inventorySlot));
    }

    private static boolean isLockedSlot(Player player, Slot slot) {
        return slot != null && slot.container == player.getInventory()
                && isLockedHand(player, slot.getSlotIndex());
    }

    public static boolean blocksClick(Player player, AbstractContainerMenu menu,
            int slotId, int button, ClickType type) {
        // Ids outside the menu's slot list, such as a click outside the window, become a null
        // slot, and a null slot is never locked.
        Slot slot = slotId >= 0 && slotId < menu.slots.size() ? menu.getSlot(slotId) : null;
        return blocksClick(player, menu, slot, button, type);
    }

    /** Blocks any click on a locked slot, and hotbar-key swaps into or out of a locked hand. */
    public static boolean blocksClick(Player player, AbstractContainerMenu menu,
            Slot slot, int button, ClickType type) {
        if (!LanternSimulation.isActive(player)) return false;
        boolean lockedSlot = isLockedSlot(player, slot);
        // For a SWAP, the button holds the hotbar index or the offhand index being exchanged with
        // the clicked slot.
        if (type == ClickType.SWAP && (Inventory.isHotbarSlot(button) || button == Inventory.SLOT_OFFHAND)) {
            if (!lockedSlot && !isLockedHand(player, button)) return false;
            // A swap of a slot with the same inventory slot moves nothing, so it is let through.
            // Otherwise it is blocked: with the lantern in selected slot 0 and key 1 pressed over
            // slot 5, index 5 differs from 0.
            return slot == null || slot.container != player.getInventory() || slot.getSlotIndex() != button;
        }
        return lockedSlot;
    }

    /** A negative slot id blocks only lanterns; a locked slot may only be rewritten with the same stack. */
    public static boolean blocksCreativeChange(Player player, int slotId, ItemStack replacement) {
        if (!LanternSimulation.isActive(player)) return false;
        if (slotId < 0) return isLantern(replacement);
        // Slot ids below 1 or past the player menu's slots are not checked.
        if (slotId < 1 || slotId >= player.inventoryMenu.slots.size()) return false;
        Slot slot = player.inventoryMenu.getSlot(slotId);
        // Only a write that leaves the locked slot's stack unchanged passes.
        return isLockedSlot(player, slot) && !ItemStack.matches(slot.getItem(), replacement);
    }

    public static void message(Player player) {
        long now = System.nanoTime();
        synchronized (LAST_MESSAGE) {
            Long previous = LAST_MESSAGE.get(player);
            // A second call within one second of the last shown message returns without showing
            // anything or updating the time.
            if (previous != null && now - previous < MESSAGE_INTERVAL) return;
            LAST_MESSAGE.put(player, now);
        }
        // The true flag sends the text to the action bar rather than to chat.
        player.displayClientMessage(
                Component.translatable(MESSAGE_KEY), true);
    }
}
