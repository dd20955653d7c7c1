// Stand-in for AE2's ItemMenuHost: the host of a menu opened through a carried item, valid while the item stays there.
package appeng.api.implementations.menuobjects;

import appeng.menu.locator.ItemMenuHostLocator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ItemMenuHost<T extends Item> {
    private final T item;
    private final Player player;
    private final ItemMenuHostLocator locator;

    public ItemMenuHost(T item, Player player, ItemMenuHostLocator locator) {
        this.item = item;
        this.player = player;
        this.locator = locator;
    }

    public T getItem() {
        return item;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemStack() {
        return locator.locateItem(player);
    }

    @Nullable
    public Integer getPlayerInventorySlot() {
        return locator.getPlayerInventorySlot();
    }

    /** While the item the menu was opened with is still where the locator points. */
    public boolean isValid() {
        return getItemStack().is(item);
    }
}
