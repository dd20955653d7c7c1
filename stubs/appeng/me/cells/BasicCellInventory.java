// Stand-in for AE2's BasicCellInventory: a basic cell's contents, limited by bytes and types, with the void card's overflow.
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.core.definitions.AEItems;
import appeng.items.storage.BasicStorageCell;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class BasicCellInventory implements StorageCell {
    private final BasicStorageCell cellType;
    private final ItemStack stack;
    private final AEKeyType keyType;
    private final IUpgradeInventory upgrades;
    private final boolean hasVoidUpgrade;
    /**
     * Starts empty in this stub, while AE2's cell loads its contents from the item stack.
     */
    private final KeyCounter storedAmounts = new KeyCounter();
    private long storedItemCount;

    public BasicCellInventory(BasicStorageCell cellType, ItemStack stack, IUpgradeInventory upgrades) {
        this.cellType = cellType;
        this.stack = stack;
        this.keyType = cellType.getKeyType();
        this.upgrades = upgrades;
        this.hasVoidUpgrade = upgrades.isInstalled(AEItems.VOID_CARD);
    }

    public IUpgradeInventory getUpgradesInventory() {
        return upgrades;
    }

    public long getTotalBytes() {
        return cellType.getBytes(stack);
    }

    public long getBytesPerType() {
        return cellType.getBytesPerType(stack);
    }

    public long getTotalItemTypes() {
        return cellType.getTotalTypes(stack);
    }

    public long getStoredItemTypes() {
        return storedAmounts.size();
    }

    public long getStoredItemCount() {
        return storedItemCount;
    }

    /** Units that still fit in the last, partly used byte. */
    public long getUnusedItemCount() {
        long partial = storedItemCount % keyType.getAmountPerByte();
        return partial == 0 ? 0 : keyType.getAmountPerByte() - partial;
    }

    public long getUsedBytes() {
        long bytesForItems = (storedItemCount + getUnusedItemCount()) / keyType.getAmountPerByte();
        return getStoredItemTypes() * getBytesPerType() + bytesForItems;
    }

    public long getFreeBytes() {
        return getTotalBytes() - getUsedBytes();
    }

    public long getRemainingItemCount() {
        long remaining = getFreeBytes() * keyType.getAmountPerByte() + getUnusedItemCount();
        return Math.max(0, remaining);
    }

    public long getRemainingItemTypes() {
        long byStorage = getFreeBytes() / getBytesPerType();
        long byTotal = getTotalItemTypes() - getStoredItemTypes();
        return Math.min(byStorage, byTotal);
    }

    public boolean canHoldNewItem() {
        long free = getFreeBytes();
        return (free > getBytesPerType() || free == getBytesPerType() && getUnusedItemCount() > 0) && getRemainingItemTypes() > 0;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (amount <= 0 || !keyType.contains(what)) return 0;
        long remaining = getRemainingItemCount();
        if (storedAmounts.get(what) <= 0) {
            if (!canHoldNewItem()) return hasVoidUpgrade ? amount : 0;
            // A new type first pays its byte cost.
            remaining -= getBytesPerType() * keyType.getAmountPerByte();
            if (remaining <= 0) return hasVoidUpgrade ? amount : 0;
        }
        long stored = Math.min(amount, remaining);
        if (mode == Actionable.MODULATE && stored > 0) {
            storedAmounts.add(what, stored);
            storedItemCount += stored;
        }
        // The void card destroys what does not fit.
        return hasVoidUpgrade ? amount : stored;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long stored = storedAmounts.get(what);
        long extracted = Math.min(stored, Math.max(0, amount));
        if (mode == Actionable.MODULATE && extracted > 0) {
            if (extracted == stored) storedAmounts.remove(what);
            else storedAmounts.remove(what, extracted);
            storedItemCount -= extracted;
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        out.addAll(storedAmounts);
    }

    @Override
    public CellState getStatus() {
        if (getStoredItemTypes() == 0) return CellState.EMPTY;
        if (canHoldNewItem()) return CellState.NOT_EMPTY;
        if (getRemainingItemCount() > 0) return CellState.TYPES_FULL;
        return CellState.FULL;
    }

    @Override
    public double getIdleDrain() {
        return cellType.getIdleDrain();
    }

    /**
     * Saves nothing in this stub, while AE2's cell writes its contents back to the item stack.
     */
    @Override
    public void persist() {
    }

    @Override
    public Component getDescription() {
        return stack.getHoverName();
    }
}
