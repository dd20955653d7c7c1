/*
 * Classifies a pattern input by what the pattern says remains of it after one craft, giving a
 * mode, the number of crafts it survives and its final key. A DETERMINISTIC_DAMAGE result lets a
 * planner count a tool's remaining uses instead of treating the tool as used up.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class MolecularReusableInputAdapters {
    private MolecularReusableInputAdapters() {
    }

    public enum Mode {
        CONSUMABLE,
        INVARIANT_REUSABLE,
        DETERMINISTIC_DAMAGE,
        UNSUPPORTED
    }

    /** safeCrafts: how many crafts the input lasts; finalKey: what is left of it after them. */
    public record Analysis(Mode mode, long safeCrafts, @Nullable AEKey finalKey) {
    }

    /** A damageable item may come back from a craft a little more worn, the same tool each time. */
    public static boolean isDeterministicDamageCandidate(AEKey key) {
        return key instanceof AEItemKey item && item.toStack().isDamageableItem();
    }

    /**
     * An input that leaves nothing is consumed; one that comes back unchanged is reusable; a tool of at most
     * maxDurability that comes back one point more worn lasts its remaining durability and then breaks. Anything else
     * is unsupported.
     */
    public static Analysis analyze(IPatternDetails.IInput input, AEItemKey key, Level level, int maxDurability) {
        var remaining = input.getRemainingKey(key);
        if (remaining == null) {
            return new Analysis(Mode.CONSUMABLE, Long.MAX_VALUE, null);
        }
        if (remaining.equals(key)) {
            return new Analysis(Mode.INVARIANT_REUSABLE, Long.MAX_VALUE, key);
        }
        var tool = key.toStack();
        // Every test is needed: same item, exactly one more damage point per craft, and a max
        // damage within the caller's limit. A remainder that loses two points or turns into
        // another item falls through to UNSUPPORTED.
        if (isDeterministicDamageCandidate(key) && tool.getMaxDamage() <= maxDurability
                && remaining instanceof AEItemKey worn && worn.getItem() == key.getItem()
                && worn.toStack().getDamageValue() == tool.getDamageValue() + 1) {
            // Example: max damage 100 and damage 40 gives 60 crafts. The final key is null because
            // the tool breaks after its last craft.
            return new Analysis(Mode.DETERMINISTIC_DAMAGE, tool.getMaxDamage() - tool.getDamageValue(), null);
        }
        return new Analysis(Mode.UNSUPPORTED, 0, null);
    }

    /** The actual key is the planned tool at another wear, and it still wears deterministically in this input. */
    public static boolean isDeterministicDamageVariant(IPatternDetails.IInput input, AEKey planned, AEKey actual,
            Level level) {
        // Passing Integer.MAX_VALUE lifts the durability limit, so only how the actual key wears
        // in this input decides.
        return planned instanceof AEItemKey plannedItem && actual instanceof AEItemKey actualItem
                && plannedItem.getItem() == actualItem.getItem() && isDeterministicDamageCandidate(actual)
                && analyze(input, actualItem, level, Integer.MAX_VALUE).mode() == Mode.DETERMINISTIC_DAMAGE;
    }
}
