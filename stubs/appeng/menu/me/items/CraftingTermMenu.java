// Stand-in for AE2's CraftingTermMenu: the crafting terminal's menu, acting for the terminal's machine.
package appeng.menu.me.items;

import appeng.api.networking.security.IActionSource;
import appeng.menu.AEBaseMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public abstract class CraftingTermMenu extends AEBaseMenu {
    private final IActionSource actionSource;

    protected CraftingTermMenu(MenuType<?> type, int id, Inventory playerInventory, Object host, IActionSource actionSource) {
        super(type, id, playerInventory, host);
        this.actionSource = actionSource;
    }

    public IActionSource getActionSource() {
        return actionSource;
    }
}
