/*
 * Keeps a lazily built index of which pattern items sit in the first activeSlots slots of an
 * inventory, and which of those slots are empty. The query methods call ensure first, which
 * rebuilds everything whenever the inventory instance or the clamped slot count differs from the
 * last call. Between rebuilds, slotChanged must be called for each slot edit to keep slots, counts
 * and occupied in step. Items are compared by a key built from a one-item copy with the encoder
 * tag removed.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.BitSet;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PatternUploadIndex {

    private InternalInventory inventory;
    /**
     * Key per tracked slot, or null when the slot is empty; its length is the clamped active slot
     * count.
     */
    private AEItemKey[] slots = new AEItemKey[0];
    /**
     * Multiset of keys: with two slots holding the same pattern the count is 2, so clearing one
     * slot still leaves the key present.
     */
    private final Object2IntOpenHashMap<AEItemKey> counts = new Object2IntOpenHashMap<>();
    private final BitSet occupied = new BitSet();

    public boolean contains(InternalInventory source, int activeSlots, ItemStack pattern) {
        ensure(source, activeSlots);
        AEItemKey key = keyOf(pattern);
        return key != null && this.counts.containsKey(key);
    }

    public int firstEmptySlot(InternalInventory source, int activeSlots) {
        ensure(source, activeSlots);
        // nextClearBit returns the length if every tracked slot is filled; with 3 slots all set it
        // returns 3, which fails the bound and yields -1.
        int slot = this.occupied.nextClearBit(0);
        return slot < this.slots.length ? slot : -1;
    }

    public void slotChanged(InternalInventory source, int slot) {
        // Edits to another inventory, or to slots beyond the tracked count, are ignored.
        if (this.inventory != source || slot < 0 || slot >= this.slots.length) {
            return;
        }

        // The old key is removed before the new one is added, so putting the same pattern back
        // leaves its count unchanged.
        AEItemKey previous = this.slots[slot];
        if (previous != null) {
            int next = this.counts.getInt(previous) - 1;
            if (next == 0) {
                this.counts.removeInt(previous);
            } else {
                this.counts.put(previous, next);
            }
        }
        ItemStack current = source.getStackInSlot(slot);
        AEItemKey key = keyOf(current);
        this.slots[slot] = key;
        this.occupied.set(slot, !current.isEmpty());
        if (key != null) {
            this.counts.addTo(key, 1);
        }
    }

    public void invalidate() {
        this.inventory = null;
        this.slots = new AEItemKey[0];
        this.counts.clear();
        this.occupied.clear();
    }

    private void ensure(InternalInventory source, int activeSlots) {
        // For example, activeSlots 40 on a 36-slot inventory gives 36, and a negative value gives
        // 0.
        int size = Math.clamp(activeSlots, 0, source.size());
        // Only identity and size are checked, so slot edits made without slotChanged stay unseen
        // until the size or inventory changes.
        if (this.inventory == source && this.slots.length == size) {
            return;
        }
        // Clearing first leaves every new slot null, so the replay below only ever adds counts.
        invalidate();
        this.inventory = source;
        this.slots = new AEItemKey[size];
        for (int slot = 0; slot < size; slot++) {
            slotChanged(source, slot);
        }
    }

    public static AEItemKey keyOf(ItemStack stack) {
        return stack.isEmpty() ? null : AEItemKey.of(withoutEncoder(stack));
    }

    // Single-item copy with the encoding player's tag stripped from the custom data.
    public static ItemStack withoutEncoder(ItemStack stack) {
        // Count is forced to 1 so stack size never affects the key.
        ItemStack copy = stack.copyWithCount(1);
        CustomData data = copy.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            tag.remove("encodePlayer");
            // Dropping custom data that became empty lets a pattern whose only entry was the
            // encoder tag match one with no custom data.
            if (tag.isEmpty()) {
                copy.remove(DataComponents.CUSTOM_DATA);
            } else {
                copy.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
        }
        return copy;
    }
}
