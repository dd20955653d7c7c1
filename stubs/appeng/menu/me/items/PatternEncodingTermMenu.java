// Stand-in for AE2's PatternEncodingTermMenu: the pattern encoding terminal's menu, whose encode leaves the new pattern in the host's encoded slot.
package appeng.menu.me.items;

import appeng.helpers.IPatternTerminalMenuHost;
import appeng.menu.me.common.MEStorageMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/**
 * encode has an empty body here; in AE2 it writes a pattern into the encoded slot.
 */
public class PatternEncodingTermMenu extends MEStorageMenu {
    public PatternEncodingTermMenu(MenuType<?> menuType, int id, Inventory ip, IPatternTerminalMenuHost host,
            boolean bindInventory) {
        super(menuType, id, ip, host, bindInventory);
    }

    /** The stand-in terminal has no encoding grid: the pattern a player encodes is put in the encoded slot as it is. */
    public void encode() {
    }
}
