// Stand-in for AE2's InternalInventory: item slots with checked insert and extract.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Sets the slot without any check. */
    void setItemDirect(int slot, ItemStack stack);

    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /** Returns what did not fit. */
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (slot < 0 || slot >= size() || !isItemValid(slot, stack)) return stack;
        ItemStack current = getStackInSlot(slot);
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        int room = limit - current.getCount();
        if (room <= 0) return stack;
        int inserted = Math.min(room, stack.getCount());
        if (!simulate) setItemDirect(slot, stack.copyWithCount(current.getCount() + inserted));
        return inserted == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - inserted);
    }

    default ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || slot < 0 || slot >= size()) return ItemStack.EMPTY;
        ItemStack current = getStackInSlot(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        int extracted = Math.min(amount, Math.min(current.getCount(), current.getMaxStackSize()));
        if (!simulate) setItemDirect(slot, extracted == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - extracted));
        return current.copyWithCount(extracted);
    }

    /** Inserts into the slots in order; returns what did not fit. */
    default ItemStack addItems(ItemStack stack) {
        ItemStack remainder = stack;
        for (int slot = 0; slot < size() && !remainder.isEmpty(); slot++) remainder = insertItem(slot, remainder, false);
        return remainder;
    }
}
