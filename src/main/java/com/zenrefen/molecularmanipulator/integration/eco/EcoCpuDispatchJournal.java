/*
 * Parses stored ECO dispatch NBT into an energy credit and any held state. Only a compound with
 * version 1 is parsed; anything else is kept whole as held with zero credit.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import java.math.BigDecimal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public record EcoCpuDispatchJournal(BigDecimal credit, @Nullable Tag held) {
    public static final String NBT_KEY = "molecularmanipulator:ecoDispatch";

    private static final EcoCpuDispatchJournal EMPTY = new EcoCpuDispatchJournal(BigDecimal.ZERO, null);

    public static EcoCpuDispatchJournal read(@Nullable Tag tag) {
        if (tag == null) {
            return EMPTY;
        }
        if (!(tag instanceof CompoundTag legacy) || legacy.getInt("version") != 1) {
            return new EcoCpuDispatchJournal(BigDecimal.ZERO, tag.copy());
        }
        try {
            // Credit is stored as a decimal string; a malformed string throws
            // NumberFormatException, an IllegalArgumentException, which the catch below handles.
            var credit = legacy.contains("credit") ? new BigDecimal(legacy.getString("credit")) : BigDecimal.ZERO;
            if (credit.signum() < 0) {
                throw new IllegalArgumentException("Negative ECO energy credit");
            }
            // A suspended or pending-intent journal keeps the compound minus its credit as held,
            // so the credit is not stored in two places.
            if (legacy.getBoolean("suspended") || legacy.contains("intent")) {
                var held = legacy.copy();
                held.remove("credit");
                return new EcoCpuDispatchJournal(credit, held);
            }
            return new EcoCpuDispatchJournal(credit, null);
        } catch (IllegalArgumentException failure) {
            // An unreadable journal is kept whole as held state with no credit.
            return new EcoCpuDispatchJournal(BigDecimal.ZERO, tag.copy());
        }
    }

    @Nullable
    public Tag held() {
        return held;
    }
}
