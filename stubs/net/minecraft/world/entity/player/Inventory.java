// Stand-in for Minecraft's Inventory: the 36 main slots, armour, off hand and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() {
        return 9;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    /** A scroll moves the selection one hotbar slot, wrapping around. */
    public void swapPaint(double direction) {
        int step = (int) Math.signum(direction);
        selected = Math.floorMod(selected - step, getSelectionSize());
    }

    /** Takes one item, or the whole stack, out of the selected slot. */
    public ItemStack removeFromSelected(boolean fullStack) {
        ItemStack stack = getSelected();
        return stack.isEmpty() ? ItemStack.EMPTY : removeItem(selected, fullStack ? stack.getCount() : 1);
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) return compartment.get(slot);
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack split = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return split;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                if (compartment.get(i) == stack) {
                    compartment.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return -1;
    }

    /** Merges into matching stacks first, then fills free slots; what fits leaves the given stack. */
    public boolean add(ItemStack stack) {
        // Stacks merge only into the main slots in index order here, while Minecraft first tries
        // the selected slot and the off hand, and treats damaged items and creative players apart.
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack)) player.drop(stack, false);
    }

    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        placeItemBackInInventory(stack);
    }

    public int countItem(Item item) {
        int count = 0;
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack own : compartment) if (!own.isEmpty() && ItemStack.isSameItemSameComponents(own, stack)) return true;
        }
        return false;
    }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) if (!stack.isEmpty()) return false;
        }
        return true;
    }

    public void clearContent() {
        for (NonNullList<ItemStack> compartment : compartments) compartment.clear();
    }

    /**
     * This is empty here, while Minecraft's Inventory.setChanged counts each change.
     */
    public void setChanged() {
    }

    public net.minecraft.nbt.ListTag save(net.minecraft.nbt.ListTag list) {
        net.minecraft.core.HolderLookup.Provider registries = player.level() == null ? null : player.level().registryAccess();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) continue;
            int stored = slot < INVENTORY_SIZE ? slot : slot < SLOT_OFFHAND ? 100 + slot - INVENTORY_SIZE : 150;
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putByte("Slot", (byte) stored);
            list.add(stack.save(registries, tag));
        }
        return list;
    }

    public void load(net.minecraft.nbt.ListTag list) {
        clearContent();
        net.minecraft.core.HolderLookup.Provider registries = player.level() == null ? null : player.level().registryAccess();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
            int stored = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(registries, tag);
            if (stored < INVENTORY_SIZE) items.set(stored, stack);
            else if (stored >= 100 && stored < 104) armor.set(stored - 100, stack);
            else if (stored == 150) offhand.set(0, stack);
        }
    }
}
