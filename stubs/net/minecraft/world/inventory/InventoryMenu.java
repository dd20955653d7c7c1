// Stand-in for Minecraft's InventoryMenu: the player's own menu: crafting result, 2x2 grid, armour, main rows, hotbar and off hand.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        // A plain slot here, so the 2x2 grid crafts nothing, unlike Minecraft, whose result slot
        // follows the grid.
        addSlot(new Slot(new ResultContainer(), 0, 0, 0));
        TransientCraftingContainer grid = new TransientCraftingContainer(this, 2, 2);
        for (int i = 0; i < 4; i++) addSlot(new Slot(grid, i, 0, 0));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 0, 0));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 0, 0));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 0, 0));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 0, 0));
    }

    /** Shift-clicks move nothing here. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
