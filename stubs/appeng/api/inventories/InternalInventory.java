// Stand-in for AE2's InternalInventory: item slots with checked insert and extract.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory {
    /** An inventory with no slots. */
    static InternalInventory empty() {
        return new InternalInventory() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return ItemStack.EMPTY;
            }

            @Override
            public void setItemDirect(int slot, ItemStack stack) {
                throw new IndexOutOfBoundsException(slot);
            }
        };
    }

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

    /** This inventory as a vanilla container, for menu slots. */
    default net.minecraft.world.Container toContainer() {
        InternalInventory inventory = this;
        return new net.minecraft.world.Container() {
            @Override
            public int getContainerSize() {
                return inventory.size();
            }

            @Override
            public boolean isEmpty() {
                for (int slot = 0; slot < inventory.size(); slot++) {
                    if (!inventory.getStackInSlot(slot).isEmpty()) return false;
                }
                return true;
            }

            @Override
            public ItemStack getItem(int slot) {
                return inventory.getStackInSlot(slot);
            }

            @Override
            public ItemStack removeItem(int slot, int count) {
                return inventory.extractItem(slot, count, false);
            }

            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                ItemStack stack = inventory.getStackInSlot(slot);
                inventory.setItemDirect(slot, ItemStack.EMPTY);
                return stack;
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                inventory.setItemDirect(slot, stack);
            }

            @Override
            public boolean canPlaceItem(int slot, ItemStack stack) {
                return inventory.isItemValid(slot, stack);
            }

            @Override
            public void setChanged() {
            }

            @Override
            public void clearContent() {
                for (int slot = 0; slot < inventory.size(); slot++) inventory.setItemDirect(slot, ItemStack.EMPTY);
            }
        };
    }
}
