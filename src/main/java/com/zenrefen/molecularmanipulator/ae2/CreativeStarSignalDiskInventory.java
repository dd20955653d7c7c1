/*
 * Acts as an endless AE2 storage cell for the star signal key alone: inserting or extracting that
 * key always succeeds for the full amount, every other key is refused, and nothing is actually
 * stored, which leaves persist with nothing to write.
 */
package com.zenrefen.molecularmanipulator.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class CreativeStarSignalDiskInventory implements StorageCell {
    /**
     * Integer.MAX_VALUE, 2147483647, is the amount listed to the network; extract never checks
     * against it.
     */
    private static final long REPORTED_AMOUNT = Integer.MAX_VALUE;

    private final ItemStack stack;

    public CreativeStarSignalDiskInventory(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // The mode is ignored, so simulated and real calls agree: asking for 500 gives 500, and
        // any other key gives 0.
        return what.equals(StarSignalKey.INSTANCE) ? amount : 0;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return what.equals(StarSignalKey.INSTANCE) ? amount : 0;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        out.add(StarSignalKey.INSTANCE, REPORTED_AMOUNT);
    }

    @Override
    public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
        return what.equals(StarSignalKey.INSTANCE);
    }

    @Override
    public CellState getStatus() {
        // Reported as full of types because it only ever holds this one key.
        return CellState.TYPES_FULL;
    }

    @Override
    public double getIdleDrain() {
        return 0;
    }

    @Override
    public void persist() {
    }

    @Override
    public boolean canFitInsideCell() {
        return false;
    }

    @Override
    public Component getDescription() {
        return this.stack.getHoverName();
    }
}
