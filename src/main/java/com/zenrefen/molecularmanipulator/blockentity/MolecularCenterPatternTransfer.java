/*
 * Moves exactly one item into an empty destination slot, either from another inventory slot or
 * from a storage cell, as a staged transaction. Each path simulates first, inserts into the
 * destination, re-checks the writable supplier and that the source is unchanged, then extracts for
 * real. On any failed check or runtime exception, the destination slot is cleared again, and for
 * inventories the source slot is restored from a snapshot. The writable supplier is polled several
 * times, so a condition that turns false partway through aborts the move.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import java.util.function.BooleanSupplier;

import net.minecraft.world.item.ItemStack;

public final class MolecularCenterPatternTransfer {

    private MolecularCenterPatternTransfer() {
    }

    /**
     * Returns true only when one item left sourceSlot and now sits alone in destinationSlot. Using
     * the same inventory at both ends is refused.
     */
    public static boolean fromInventory(InternalInventory source, int sourceSlot, InternalInventory destination,
                                        int destinationSlot, BooleanSupplier writable) {
        if (source == destination || sourceSlot < 0 || sourceSlot >= source.size()) {
            return false;
        }
        // The copied snapshot lets a rollback rebuild the exact original stack after a real
        // extraction has changed the slot.
        var original = source.getStackInSlot(sourceSlot).copy();
        if (original.isEmpty()) {
            return false;
        }
        var single = original.copyWithCount(1);
        // A simulated extraction must yield exactly one matching item, so locked or filtered slots
        // fail here before anything is staged.
        if (!ItemStack.matches(single, source.extractItem(sourceSlot, 1, true))) {
            return false;
        }
        // Source contents expected after success: a stack of 3 should leave 2, and a stack of 1
        // should leave an empty slot.
        var remaining = original.getCount() == 1 ? ItemStack.EMPTY : original.copyWithCount(original.getCount() - 1);
        boolean committed = false;
        boolean extractionStarted = false;
        boolean staged = false;
        try {
            if (!canStage(destination, destinationSlot, single, writable)) {
                return false;
            }
            staged = true;
            if (!destination.insertItem(destinationSlot, single.copy(), false).isEmpty()
                    || !ItemStack.matches(single, destination.getStackInSlot(destinationSlot))) {
                return false;
            }
            // Staging may have had side effects, so both the writable flag and the untouched
            // source stack are checked again before extracting.
            if (!writable.getAsBoolean() || !ItemStack.matches(original, source.getStackInSlot(sourceSlot))) {
                return false;
            }
            extractionStarted = true;
            var extracted = source.extractItem(sourceSlot, 1, false);
            committed = ItemStack.matches(single, extracted)
                    && ItemStack.matches(remaining, source.getStackInSlot(sourceSlot));
            return committed;
        } catch (RuntimeException ignored) {
            return false;
        } finally {
            // The source is restored before the destination is cleared. The nested finally still
            // clears the destination if the restore throws.
            if (!committed) {
                try {
                    if (extractionStarted) {
                        restoreSlot(source, sourceSlot, original);
                    }
                } finally {
                    if (staged) {
                        undoStage(destination, destinationSlot, single);
                    }
                }
            }
        }
    }

    /**
     * The amount stored in backing measures the outcome, while the real extraction goes through
     * mounted.
     */
    static boolean fromCell(StorageCell backing, MEStorage mounted, AEItemKey key, IActionSource actionSource,
                            InternalInventory destination, int destinationSlot, BooleanSupplier writable) {
        // Simulating an extraction of Long.MAX_VALUE reads how much of the key the cell holds.
        var before = backing.extract(key, Long.MAX_VALUE, Actionable.SIMULATE, actionSource);
        if (before <= 0 || mounted.extract(key, 1, Actionable.SIMULATE, actionSource) != 1) {
            return false;
        }
        var single = key.toStack(1);
        boolean committed = false;
        boolean extractionStarted = false;
        boolean staged = false;
        try {
            if (!canStage(destination, destinationSlot, single, writable)) {
                return false;
            }
            staged = true;
            if (!destination.insertItem(destinationSlot, single.copy(), false).isEmpty()
                    || !ItemStack.matches(single, destination.getStackInSlot(destinationSlot))) {
                return false;
            }
            if (!writable.getAsBoolean()
                    || backing.extract(key, Long.MAX_VALUE, Actionable.SIMULATE, actionSource) != before) {
                return false;
            }
            extractionStarted = true;
            // The returned amount is ignored; success is judged afterwards from the backing count.
            mounted.extract(key, 1, Actionable.MODULATE, actionSource);
        } catch (RuntimeException ignored) {
            // the outcome is judged from the backing cell's remaining amount below
        } finally {
            if (extractionStarted) {
                // Success means exactly one item left backing, for example 5 before and 4 after.
                // This also runs after an exception, so an extraction that completed before the
                // throw still counts.
                committed = backing.extract(key, Long.MAX_VALUE, Actionable.SIMULATE, actionSource) == before - 1;
            }
            if (!committed && staged) {
                undoStage(destination, destinationSlot, single);
            }
        }
        return committed;
    }

    private static boolean canStage(InternalInventory inventory, int slot, ItemStack single, BooleanSupplier writable) {
        // The slot must be in range, empty and accept the item in simulation, with writable true
        // both before and after.
        return writable.getAsBoolean() && slot >= 0 && slot < inventory.size()
                && inventory.getStackInSlot(slot).isEmpty()
                && inventory.insertItem(slot, single.copy(), true).isEmpty()
                && writable.getAsBoolean() && inventory.getStackInSlot(slot).isEmpty();
    }

    private static void undoStage(InternalInventory inventory, int slot, ItemStack single) {
        // The slot is cleared only if it still holds exactly the staged item, so other contents
        // are left alone.
        if (ItemStack.matches(single, inventory.getStackInSlot(slot))) {
            restoreSlot(inventory, slot, ItemStack.EMPTY);
        }
    }

    private static void restoreSlot(InternalInventory inventory, int slot, ItemStack snapshot) {
        try {
            inventory.setItemDirect(slot, snapshot.copy());
        } catch (RuntimeException failure) {
            // A failed write is swallowed only when the slot already holds the snapshot.
            if (!ItemStack.matches(snapshot, inventory.getStackInSlot(slot))) {
                throw failure;
            }
        }
    }
}
