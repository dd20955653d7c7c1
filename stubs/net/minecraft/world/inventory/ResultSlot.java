// Stand-in for Minecraft's ResultSlot: a crafting result slot; taking from it uses up one of each grid item.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public ItemStack remove(int amount) {
        return super.remove(amount);
    }

    /** The stand-in player has no recipe book or statistics to update. */
    protected void checkTakeAchievements(ItemStack stack) {
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        // One of each grid item is used up with no leftovers here, while Minecraft puts recipe
        // remainders such as empty buckets back in the grid.
        for (int slot = 0; slot < craftSlots.getContainerSize(); slot++) craftSlots.removeItem(slot, 1);
        super.onTake(player, stack);
    }
}
