/*
 * Recognises the creative star signal disk item for AE2's cell system and hands back a
 * CreativeStarSignalDiskInventory for it; the handler holds no state, so the private constructor
 * leaves INSTANCE as the only object.
 */
package com.zenrefen.molecularmanipulator.ae2;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.world.item.ItemStack;

public final class CreativeStarSignalDiskHandler implements ICellHandler {
    public static final CreativeStarSignalDiskHandler INSTANCE = new CreativeStarSignalDiskHandler();

    private CreativeStarSignalDiskHandler() {
    }

    @Override
    public boolean isCell(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModContent.CREATIVE_STAR_SIGNAL_DISK.get());
    }

    @Override
    public StorageCell getCellInventory(ItemStack stack, ISaveProvider saveProvider) {
        // A stack rejected by isCell gives null; otherwise each call builds a new inventory that
        // keeps only the stack.
        return this.isCell(stack) ? new CreativeStarSignalDiskInventory(stack) : null;
    }
}
