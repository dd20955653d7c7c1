/*
 * Holds a batch plan's craft count and its per-slot input plans. addProvidedInputs gives what one
 * slot needs put in for a number of crafts, and expectedRemainders sums what every slot hands
 * back. The two differ by mode: consumable input scales with the crafts, while invariant input and
 * damage groups go in once whatever the count.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The crafts a reusable molecular batch was planned for, and per input slot what goes in and what comes back: a
 * consumable is used up each craft, an invariant input goes in once and comes back as it was, and damageable tools go
 * in whole and come back worn or not at all.
 */
public final class MolecularReusableBatchPlan {
    private final long crafts;
    private final InputPlan[] inputs;

    public MolecularReusableBatchPlan(long crafts, InputPlan[] inputs) {
        this.crafts = crafts;
        this.inputs = inputs;
    }

    public long crafts() {
        return crafts;
    }

    /** What all slots give back after the given crafts. */
    public KeyCounter expectedRemainders(long crafts) {
        var result = new KeyCounter();
        for (var input : inputs) {
            input.addCheckpointRemainders(result, crafts);
        }
        return result;
    }

    public enum InputMode {
        CONSUMABLE,
        INVARIANT_REUSABLE,
        DETERMINISTIC_DAMAGE
    }

    /** count tools of key, each used uses times, come back as finalKey; a null finalKey means they break. */
    public record DamageGroup(AEItemKey key, long count, long uses, @Nullable AEItemKey finalKey) {
    }

    public record InputPlan(AEKey key, long amount, InputMode mode, @Nullable AEKey remainder, List<DamageGroup> groups) {
        public InputPlan(AEKey key, long amount, InputMode mode, @Nullable AEKey remainder) {
            this(key, amount, mode, remainder, List.of());
        }

        public static InputPlan deterministicDamage(List<DamageGroup> groups) {
            // The plan is keyed by the first group's tool, so groups must not be empty, since
            // getFirst throws on an empty list; amount is a nominal 1 because the groups carry the
            // real counts.
            return new InputPlan(groups.getFirst().key(), 1, InputMode.DETERMINISTIC_DAMAGE, null, List.copyOf(groups));
        }

        public void addProvidedInputs(KeyCounter target, long crafts) {
            switch (mode) {
                // Math.multiplyExact throws ArithmeticException instead of wrapping: 3 per craft
                // over 4 crafts adds 12, but a product past Long.MAX_VALUE fails.
                case CONSUMABLE -> target.add(key, Math.multiplyExact(amount, crafts));
                case INVARIANT_REUSABLE -> target.add(key, amount);
                case DETERMINISTIC_DAMAGE -> groups.forEach(group -> target.add(group.key(), group.count()));
            }
        }

        public void addCheckpointRemainders(KeyCounter target, long crafts) {
            switch (mode) {
                case CONSUMABLE -> {
                    if (remainder != null) target.add(remainder, Math.multiplyExact(amount, crafts));
                }
                case INVARIANT_REUSABLE -> target.add(remainder, amount);
                case DETERMINISTIC_DAMAGE -> groups.forEach(group -> {
                    if (group.finalKey() != null) target.add(group.finalKey(), group.count());
                });
            }
        }
    }
}
