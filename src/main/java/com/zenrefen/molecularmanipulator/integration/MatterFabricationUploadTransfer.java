/*
 * Puts one pattern item into a destination inventory slot and consumes one blank for it, taking
 * the blank from a local inventory first and otherwise from an AE2 ME network. insert simulates
 * the pattern insertion, then takes a blank, then does the real insertion, and rolls back on
 * failure. Rollback restores a local slot directly, while a network blank goes back to the
 * network, else into local blanks, else to the recover consumer. Network lookup reuses the last
 * key found and then tries the plain item. After that it looks for component variants of the item,
 * using the grid's cached index when possible and otherwise the network's listing.
 */
package com.zenrefen.molecularmanipulator.integration;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.SupplierStorage;

import com.zenrefen.molecularmanipulator.integration.ae2.SupplierStorageAccess;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class MatterFabricationUploadTransfer {
    private final InternalInventory localBlanks;
    private final MEStorage network;
    private final IActionSource actionSource;
    private final Item blankItem;
    /**
     * Receives a blank during rollback when neither the network nor the local inventory will take
     * it back.
     */
    private final Consumer<ItemStack> recover;
    /**
     * The last network blank key found; it is reused while a simulated extraction still yields
     * one. It can become null when no blank is found.
     */
    private AEItemKey selectedNetworkBlank;

    MatterFabricationUploadTransfer(InternalInventory localBlanks, MEStorage network,
                                    IActionSource actionSource, Item blankItem,
                                    Consumer<ItemStack> recover) {
        this.localBlanks = localBlanks;
        this.network = network;
        this.actionSource = actionSource;
        this.blankItem = blankItem;
        this.recover = recover;
    }

    boolean hasBlank() {
        // Network checks here are only simulations, but they can update selectedNetworkBlank.
        return localBlankSlot() >= 0 || networkBlank() != null;
    }

    /** Simulates inserting the pattern into the destination before consuming a blank. */
    boolean insert(InternalInventory destination, int slot, ItemStack pattern) {
        // The pattern must be exactly one item, the slot must be in range and empty, and a
        // simulated insert must accept the whole stack before any blank is touched.
        if (pattern.isEmpty() || pattern.getCount() != 1 || slot < 0 || slot >= destination.size()
                || !destination.getStackInSlot(slot).isEmpty()
                || !destination.insertItem(slot, pattern.copy(), true).isEmpty()) {
            return false;
        }

        int localSlot = localBlankSlot();
        if (localSlot >= 0) {
            // A copy is taken before extraction so the finally block can restore the slot exactly.
            ItemStack original = localBlanks.getStackInSlot(localSlot).copy();
            boolean inserted = false;
            try {
                ItemStack consumed = localBlanks.extractItem(localSlot, 1, false);
                ItemStack remaining = original.getCount() == 1 ? ItemStack.EMPTY
                        : original.copyWithCount(original.getCount() - 1);
                // Checks that exactly one matching blank left the slot; for example, with 5
                // blanks, consumed must be 1 blank and the slot must now hold 4. Otherwise the
                // method returns false and the finally block restores the original stack.
                if (!ItemStack.matches(original.copyWithCount(1), consumed)
                        || !ItemStack.matches(remaining, localBlanks.getStackInSlot(localSlot))) {
                    return false;
                }
                return inserted = insertPattern(destination, slot, pattern);
            } finally {
                // Runs on a false result and on an exception alike, so a blank is never lost from
                // the local inventory.
                if (!inserted) localBlanks.setItemDirect(localSlot, original);
            }
        }

        AEItemKey key = networkBlank();
        // A real extraction must yield exactly one blank; otherwise nothing has been taken and
        // there is nothing to roll back.
        if (key == null || network.extract(key, 1, Actionable.MODULATE, actionSource) != 1) return false;
        boolean inserted = false;
        try {
            return inserted = insertPattern(destination, slot, pattern);
        } finally {
            // Rollback order: reinsert into the network, then into the local inventory, then hand
            // any remainder to recover.
            if (!inserted
                    && network.insert(key, 1, Actionable.MODULATE, actionSource) != 1) {
                ItemStack remainder = localBlanks.addItems(key.toStack(1));
                if (!remainder.isEmpty()) recover.accept(remainder);
            }
        }
    }

    private static boolean insertPattern(InternalInventory destination, int slot, ItemStack pattern) {
        boolean inserted = false;
        try {
            // Success needs the insertion to leave nothing over and the slot to then hold exactly
            // the pattern.
            return inserted = destination.insertItem(slot, pattern.copy(), false).isEmpty()
                    && ItemStack.matches(pattern, destination.getStackInSlot(slot));
        } finally {
            // Clears the slot only if it holds the pattern, so a failed insertion that left other
            // contents is not wiped.
            if (!inserted && ItemStack.matches(destination.getStackInSlot(slot), pattern)) {
                destination.setItemDirect(slot, ItemStack.EMPTY);
            }
        }
    }

    private int localBlankSlot() {
        for (int slot = 0; slot < localBlanks.size(); slot++) {
            ItemStack stack = localBlanks.getStackInSlot(slot);
            if (!stack.isEmpty() && stack.is(blankItem)) return slot;
        }
        return -1;
    }

    private AEItemKey networkBlank() {
        if (network == null) return null;
        if (selectedNetworkBlank != null
                && network.extract(selectedNetworkBlank, 1, Actionable.SIMULATE, actionSource) == 1) {
            return selectedNetworkBlank;
        }
        AEItemKey plain = AEItemKey.of(blankItem);
        if (network.extract(plain, 1, Actionable.SIMULATE, actionSource) == 1) {
            return selectedNetworkBlank = plain;
        }

        // When the action source's machine has a grid node and the network storage (unwrapped from
        // a SupplierStorage view) is the grid's own inventory, the grid's cached inventory is
        // searched instead of the network's listing.
        IGridNode node = actionSource.machine().map(IActionHost::getActionableNode).orElse(null);
        if (node != null) {
            IStorageService storage = node.getGrid().getStorageService();
            MEStorage backing = network instanceof SupplierStorage view
                    ? SupplierStorageAccess.delegate(view) : network;
            if (backing == storage.getInventory()) {
                AEItemKey indexed = componentBlank(storage.getCachedInventory(), plain);
                if (indexed != null) return selectedNetworkBlank = indexed;
            }
        }
        // Stores the result even when it is null, which clears a stale cached key.
        return selectedNetworkBlank = componentBlank(network.getAvailableStacks(), plain);
    }

    private AEItemKey componentBlank(KeyCounter listing, AEItemKey plain) {
        // IGNORE_ALL matches keys of the same item whatever their components. The plain key is
        // skipped because it was already tried, and a candidate needs a positive count and a
        // successful simulated extraction.
        for (Object2LongMap.Entry<AEKey> entry : listing.findFuzzy(plain, FuzzyMode.IGNORE_ALL)) {
            if (entry.getLongValue() > 0 && entry.getKey() instanceof AEItemKey key
                    && !key.equals(plain)
                    && network.extract(key, 1, Actionable.SIMULATE, actionSource) == 1) {
                return key;
            }
        }
        return null;
    }
}
