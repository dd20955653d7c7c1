/*
 * Moves a crafting job's outputs into a destination. capacity simulates inserting the combined
 * primary and remainder outputs to find how many crafts would fit, and deliver then inserts them
 * for real, rolling back on a short insert. Both merge the two maps through combine, so an
 * overflowing sum throws ArithmeticException out of either method. network adapts an ME storage
 * and action source into the destination that both methods call.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.math.BigInteger;

final class MolecularAutoCraftOutput {
    /**
     * committed is false only when nothing stays in the destination. recovery lists the output
     * amounts still owed when some inserted items could not be pulled back, and is empty
     * otherwise.
     */
    record Delivery(boolean committed, Object2LongOpenHashMap<AEKey> recovery) {
    }

    static MolecularAutoCrafterHost.OutputDestination network(
            MEStorage storage, IActionSource source) {
        return new MolecularAutoCrafterHost.OutputDestination() {
            @Override
            public long insert(AEKey key, long amount, Actionable mode) {
                return storage.insert(key, amount, mode, source);
            }

            @Override
            public long extract(AEKey key, long amount) {
                // Extraction is always performed for real, since deliver uses it only to undo
                // inserts it has already made.
                return storage.extract(key, amount, Actionable.MODULATE, source);
            }
        };
    }

    // Largest number of crafts (up to maximum) whose combined outputs the destination would accept.
    static long capacity(
            Object2LongOpenHashMap<AEKey> primary,
            Object2LongOpenHashMap<AEKey> remainders,
            long crafts,
            long maximum,
            MolecularAutoCrafterHost.OutputDestination destination) {
        Object2LongOpenHashMap<AEKey> outputs = combine(primary, remainders);
        // Outputs are given per crafts crafts, so each key's request is scaled up to maximum
        // crafts and the accepted amount is scaled back to a craft count, keeping the smallest.
        // Example: 4 items per 2 crafts with maximum 10 asks for 20; if 9 are accepted, 9*2/4
        // floors to 4 crafts. With no outputs at all, maximum is returned.
        long result = maximum;
        for (var entry : outputs.object2LongEntrySet()) {
            long amount = entry.getLongValue();
            if (amount <= 0L || crafts <= 0L) {
                return 0L;
            }
            long requested = scaled(amount, maximum, crafts);
            long accepted;
            try {
                // Clamping keeps a destination that reports negative or excess acceptance within
                // 0..requested, and a throwing destination counts as having no room.
                accepted = Math.clamp(
                        destination.insert(entry.getKey(), requested, Actionable.SIMULATE), 0L, requested);
            } catch (RuntimeException exception) {
                return 0L;
            }
            result = Math.min(result, scaled(accepted, crafts, amount));
            if (result == 0L) {
                break;
            }
        }
        return result;
    }

    // Inserts all outputs; on a partial insert, pulls back what was inserted and reports what could not be undone.
    static Delivery deliver(
            Object2LongOpenHashMap<AEKey> primary,
            Object2LongOpenHashMap<AEKey> remainders,
            MolecularAutoCrafterHost.OutputDestination destination) {
        Object2LongOpenHashMap<AEKey> outputs = combine(primary, remainders);
        Object2LongOpenHashMap<AEKey> inserted = new Object2LongOpenHashMap<>();
        boolean complete = true;
        // The loop stops at the first key that is not fully accepted, so later keys are never
        // inserted.
        for (var entry : outputs.object2LongEntrySet()) {
            long accepted;
            try {
                accepted = Math.clamp(
                        destination.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE),
                        0L,
                        entry.getLongValue());
            } catch (RuntimeException exception) {
                accepted = 0L;
            }
            if (accepted > 0L) {
                inserted.put(entry.getKey(), accepted);
            }
            if (accepted != entry.getLongValue()) {
                complete = false;
                break;
            }
        }
        if (complete) {
            return new Delivery(true, new Object2LongOpenHashMap<>());
        }

        // Each recorded insert is pulled back, and whatever extract cannot return is recorded as
        // stuck in the destination.
        Object2LongOpenHashMap<AEKey> irreversible = new Object2LongOpenHashMap<>();
        for (var entry : inserted.object2LongEntrySet()) {
            long recovered;
            try {
                recovered = Math.clamp(
                        destination.extract(entry.getKey(), entry.getLongValue()),
                        0L,
                        entry.getLongValue());
            } catch (RuntimeException exception) {
                recovered = 0L;
            }
            if (recovered < entry.getLongValue()) {
                irreversible.put(entry.getKey(), entry.getLongValue() - recovered);
            }
        }
        if (irreversible.isEmpty()) {
            return new Delivery(false, new Object2LongOpenHashMap<>());
        }

        // Because some output is already in the destination, the delivery counts as committed and
        // recovery holds the rest. Example: with A=8 and B=4, B accepting only 1 stops the loop;
        // if A's 8 come back but B's 1 does not, recovery is A=8 and B=3.
        Object2LongOpenHashMap<AEKey> recovery = new Object2LongOpenHashMap<>();
        for (var entry : outputs.object2LongEntrySet()) {
            long missing = entry.getLongValue() - irreversible.getLong(entry.getKey());
            if (missing > 0L) {
                recovery.put(entry.getKey(), missing);
            }
        }
        return new Delivery(true, recovery);
    }

    private static Object2LongOpenHashMap<AEKey> combine(
            Object2LongOpenHashMap<AEKey> primary, Object2LongOpenHashMap<AEKey> remainders) {
        Object2LongOpenHashMap<AEKey> result = new Object2LongOpenHashMap<>(primary);
        for (var entry : remainders.object2LongEntrySet()) {
            result.put(entry.getKey(), Math.addExact(result.getLong(entry.getKey()), entry.getLongValue()));
        }
        return result;
    }

    /**
     * Computes amount*multiplier/divisor rounded down, falling back to BigInteger when the product
     * overflows and capping the result at Long.MAX_VALUE. Callers keep divisor positive.
     */
    private static long scaled(long amount, long multiplier, long divisor) {
        try {
            return Math.multiplyExact(amount, multiplier) / divisor;
        } catch (ArithmeticException exception) {
            return BigInteger.valueOf(amount)
                    .multiply(BigInteger.valueOf(multiplier))
                    .divide(BigInteger.valueOf(divisor))
                    .min(BigInteger.valueOf(Long.MAX_VALUE))
                    .longValueExact();
        }
    }

}
