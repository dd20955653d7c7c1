/*
 * Extends a CPU's long-limited inventory with a BigInteger overflow per key.
 * insertWithoutNotification and the wrapped view's insert fill the window up to Long.MAX_VALUE and
 * park the rest, extract drains overflow before the window, and refill moves overflow back once
 * the window has room. The wrapped view lets code work on window plus overflow through the normal
 * long interface and reports each real change to a listener. write and read cover only the
 * overflow.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A CPU's stock beyond a long: the CPU's own inventory is the window that AE2 sees, and what does not fit in it
 * waits here as overflow until the window has room again.
 */
public final class OmniExactInventory {
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private final Map<AEKey, BigInteger> overflow = new LinkedHashMap<>();

    public boolean isEmpty() {
        return overflow.isEmpty();
    }

    public void clear() {
        overflow.clear();
    }

    public Map<AEKey, BigInteger> overflow() {
        return Map.copyOf(overflow);
    }

    /** Window amount plus overflow. */
    public BigInteger amount(ICraftingInventory window, AEKey key) {
        // The window part is whatever a simulated extract of Long.MAX_VALUE returns.
        return BigInteger.valueOf(window.extract(key, Long.MAX_VALUE, Actionable.SIMULATE))
                .add(overflow.getOrDefault(key, BigInteger.ZERO));
    }

    public void insert(ListCraftingInventory window, AEKey key, BigInteger amount) {
        insertWithoutNotification(window, key, amount);
    }

    /** Fills the window up to Long.MAX_VALUE and keeps the rest as overflow. */
    public void insertWithoutNotification(ListCraftingInventory window, AEKey key, BigInteger amount) {
        if (amount.signum() <= 0) {
            return;
        }
        // Writes to window.list directly, bypassing the inventory's insert. Example: with
        // Long.MAX_VALUE - 10 held, inserting 25 puts 10 in the window and 15 in overflow.
        long room = Long.MAX_VALUE - window.list.get(key);
        long direct = amount.min(BigInteger.valueOf(room)).longValueExact();
        if (direct > 0L) {
            window.list.add(key, direct);
        }
        var rest = amount.subtract(BigInteger.valueOf(direct));
        if (rest.signum() > 0) {
            overflow.merge(key, rest, BigInteger::add);
        }
    }

    /** Takes from the overflow first, then from the window; a simulation changes nothing. */
    public BigInteger extract(ICraftingInventory window, AEKey key, BigInteger amount, Actionable mode) {
        var available = amount(window, key);
        // The amount taken is capped at what both parts hold, and a negative request counts as
        // zero.
        var taken = amount.max(BigInteger.ZERO).min(available);
        if (mode == Actionable.MODULATE && taken.signum() > 0) {
            var held = overflow.getOrDefault(key, BigInteger.ZERO);
            var fromOverflow = held.min(taken);
            // Overflow is drained first, so the window keeps its stock as long as possible.
            if (held.equals(fromOverflow)) {
                overflow.remove(key);
            } else {
                overflow.put(key, held.subtract(fromOverflow));
            }
            var fromWindow = taken.subtract(fromOverflow);
            // Takes the window share in long-sized parts because it is a BigInteger; since the
            // window holds at most a long, one pass normally suffices.
            while (fromWindow.signum() > 0) {
                long part = fromWindow.min(LONG_MAX).longValueExact();
                window.extract(key, part, Actionable.MODULATE);
                fromWindow = fromWindow.subtract(BigInteger.valueOf(part));
            }
        }
        return taken;
    }

    /** Moves overflow into the window where it has room; true when anything moved. */
    public boolean refill(ICraftingInventory window) {
        boolean moved = false;
        // Iterates over a copy of the keys because entries are removed or replaced inside the
        // loop.
        for (var key : List.copyOf(overflow.keySet())) {
            long room = Long.MAX_VALUE - window.extract(key, Long.MAX_VALUE, Actionable.SIMULATE);
            var held = overflow.get(key);
            long part = held.min(BigInteger.valueOf(room)).longValueExact();
            // A full window gives room 0, and the key stays in overflow until a later refill.
            if (part <= 0L) {
                continue;
            }
            window.insert(key, part, Actionable.MODULATE);
            if (held.equals(BigInteger.valueOf(part))) {
                overflow.remove(key);
            } else {
                overflow.put(key, held.subtract(BigInteger.valueOf(part)));
            }
            moved = true;
        }
        return moved;
    }

    public ICraftingInventory wrap(ListCraftingInventory window) {
        return wrap(window, key -> {
        });
    }

    /** A view over window and overflow; changes are reported to the listener. */
    public ICraftingInventory wrap(ICraftingInventory window, Consumer<AEKey> changed) {
        return new ICraftingInventory() {
            @Override
            public void insert(AEKey what, long amount, Actionable mode) {
                if (mode == Actionable.MODULATE && amount > 0L) {
                    // Room is measured with the same simulated extract as in amount, and anything
                    // past it goes to overflow. Simulated inserts and non-positive amounts change
                    // nothing and notify no one.
                    long room = Long.MAX_VALUE - window.extract(what, Long.MAX_VALUE, Actionable.SIMULATE);
                    long direct = Math.min(room, amount);
                    window.insert(what, direct, Actionable.MODULATE);
                    if (amount > direct) {
                        overflow.merge(what, BigInteger.valueOf(amount - direct), BigInteger::add);
                    }
                    changed.accept(what);
                }
            }

            @Override
            public long extract(AEKey what, long amount, Actionable mode) {
                // Delegates to the BigInteger extract, so overflow is drained first; the result
                // fits a long because the request was a long.
                long taken = OmniExactInventory.this.extract(window, what, BigInteger.valueOf(Math.max(0L, amount)), mode)
                        .longValueExact();
                if (mode == Actionable.MODULATE && taken > 0L) {
                    changed.accept(what);
                }
                return taken;
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
                // Overflow keys can serve as fuzzy templates even when the window holds none of
                // them.
                return OmniExactCraftingState.fuzzyTemplates(window, overflow.keySet(), input);
            }
        };
    }

    public ListTag write(HolderLookup.Provider registries) {
        return OmniExactCraftingState.writeAmounts(overflow, registries);
    }

    public void read(ListTag list, HolderLookup.Provider registries) {
        overflow.clear();
        for (var value : list) {
            var entry = (CompoundTag) value;
            var key = AEKey.fromTagGeneric(registries, entry);
            var amount = new BigInteger(entry.getString("amount"));
            // Entries whose key reads as null or whose amount is not positive are skipped, whereas
            // OmniExactCraftingState.read throws on a wrong key type.
            if (key != null && amount.signum() > 0) {
                overflow.merge(key, amount, BigInteger::add);
            }
        }
    }
}
