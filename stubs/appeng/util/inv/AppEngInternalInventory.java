// Stand-in for AE2's AppEngInternalInventory: item slots that tell their host of each change and save to NBT.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Slots here take any stack with no filter or per-slot size limit, unlike AE2's inventory, which
 * can limit each slot and filter what goes in.
 */
public class AppEngInternalInventory implements InternalInventory {
    private final InternalInventoryHost host;
    private final NonNullList<ItemStack> stacks;
    private boolean notifyingChanges;

    public AppEngInternalInventory(@Nullable InternalInventoryHost host, int size) {
        this.host = host;
        this.stacks = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public AppEngInternalInventory(int size) {
        this(null, size);
    }

    public InternalInventoryHost getHost() {
        return host;
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    /** A change made while the host is being told of another one is not passed on. */
    protected void onContentsChanged(int slot) {
        if (host == null || notifyingChanges) return;
        notifyingChanges = true;
        host.onChangeInventory(this, slot);
        notifyingChanges = false;
    }

    /** Saves the filled slots under name, each with its slot number. */
    public void writeToNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < stacks.size(); slot++) {
            if (stacks.get(slot).isEmpty()) continue;
            CompoundTag entry = (CompoundTag) stacks.get(slot).save(registries);
            entry.putInt("Slot", slot);
            list.add(entry);
        }
        data.put(name, list);
    }

    public void readFromNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        for (int slot = 0; slot < stacks.size(); slot++) stacks.set(slot, ItemStack.EMPTY);
        ListTag list = data.getList(name, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < stacks.size()) stacks.set(slot, ItemStack.parseOptional(registries, entry));
        }
    }
}
