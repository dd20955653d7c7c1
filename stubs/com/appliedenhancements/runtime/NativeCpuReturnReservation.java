// Stand-in for Applied Enhancements' NativeCpuReturnReservation: awaits one push's outputs during the push, so returns that come back at once are taken.
package com.appliedenhancements.runtime;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import org.jetbrains.annotations.Nullable;

public final class NativeCpuReturnReservation {
    private NativeCpuReturnReservation() {
    }

    /** What was waited for before, and what the push adds. */
    public record Reservation(KeyCounter before, KeyCounter reserved) {
    }

    /** Adds the push's outputs to the waiting list; null when an amount would not fit. */
    @Nullable
    public static Reservation reserve(KeyCounter waiting, KeyCounter patternOutputs, KeyCounter containerOutputs) {
        var reserved = new KeyCounter();
        reserved.addAll(patternOutputs);
        reserved.addAll(containerOutputs);
        var before = new KeyCounter();
        for (var entry : reserved) {
            long current = waiting.get(entry.getKey());
            if (entry.getLongValue() < 0 || entry.getLongValue() > Long.MAX_VALUE - current) return null;
            before.set(entry.getKey(), current);
        }
        for (var entry : reserved) waiting.add(entry.getKey(), entry.getLongValue());
        return new Reservation(before, reserved);
    }

    /** Takes back what did not come back during the push; returns what did, or null when nothing did. */
    @Nullable
    public static KeyCounter release(KeyCounter waiting, Reservation reservation) {
        var returned = new KeyCounter();
        for (var entry : reservation.reserved()) {
            var key = entry.getKey();
            long current = waiting.get(key);
            long settled = Math.max(0, Math.min(entry.getLongValue(), reservation.before().get(key) + entry.getLongValue() - current));
            waiting.set(key, current - (entry.getLongValue() - settled));
            if (waiting.get(key) == 0) waiting.remove(key);
            if (settled > 0) returned.add(key, settled);
        }
        return returned.isEmpty() ? null : returned;
    }

    /** The part of a newly awaited amount that did not already come back. */
    public static long remainingToPost(KeyCounter settled, AEKey key, long amount) {
        long already = Math.min(settled.get(key), amount);
        if (already > 0) settled.remove(key, already);
        return amount - already;
    }
}
