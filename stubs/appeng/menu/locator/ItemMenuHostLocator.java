// Stand-in for AE2's ItemMenuHostLocator: finds a menu host through an item the player carries.
package appeng.menu.locator;

import appeng.api.implementations.menuobjects.IMenuItem;
import appeng.api.implementations.menuobjects.ItemMenuHost;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface ItemMenuHostLocator extends MenuHostLocator {
    ItemStack locateItem(Player player);

    /** The inventory slot of the item, when it is in one. */
    @Nullable
    Integer getPlayerInventorySlot();

    @Override
    default <T> T locate(Player player, Class<T> hostInterface) {
        ItemStack stack = locateItem(player);
        if (!(stack.getItem() instanceof IMenuItem item)) return null;
        ItemMenuHost<?> host = item.getMenuHost(player, this, null);
        return hostInterface.isInstance(host) ? hostInterface.cast(host) : null;
    }
}
