// Stand-in for AE2's MEStorageMenu: a terminal's menu over its host, with the player's inventory slots when bound.
package appeng.menu.me.common;

import appeng.menu.AEBaseMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class MEStorageMenu extends AEBaseMenu {
    public MEStorageMenu(MenuType<?> menuType, int id, Inventory ip, Object host, boolean bindInventory) {
        super(menuType, id, ip, host);
        if (bindInventory) createPlayerInventorySlots(ip);
    }
}
