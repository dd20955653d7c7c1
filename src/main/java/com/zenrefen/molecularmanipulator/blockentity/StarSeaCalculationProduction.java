/*
 * Inserts star signal into ME storage each tick and pays for it from a prepaid energy credit kept
 * between ticks. tick simulates the insert, tops the credit up from the energy source, then
 * inserts for real and charges the credit in proportion to what was accepted. inspect runs the
 * same checks with simulated energy and changes nothing. The owner saves and restores the credit
 * through energyCredit and restoreEnergyCredit.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.MEStorage;

import com.zenrefen.molecularmanipulator.ae2.StarSignalKey;

public final class StarSeaCalculationProduction {

    public static final double MAX_ENERGY_PER_TICK = Integer.MAX_VALUE;

    /**
     * Energy already extracted but not yet spent on inserted output.
     */
    private double paidEnergy;

    public enum Result {
        OUTPUT_FULL,
        NO_POWER,
        RUNNING
    }

    public double energyCredit() {
        return paidEnergy;
    }

    /**
     * Non-finite saved values become 0; finite ones are clamped to the range 0 to
     * MAX_ENERGY_PER_TICK.
     */
    public void restoreEnergyCredit(double savedEnergy) {
        paidEnergy = Double.isFinite(savedEnergy)
                ? Math.max(0, Math.min(MAX_ENERGY_PER_TICK, savedEnergy))
                : 0;
    }

    public Result tick(
            MEStorage storage,
            IEnergySource energy,
            IActionSource source,
            long bitsPerTick,
            double energyPerTick) {
        if (!canInsert(storage, source, bitsPerTick)) return Result.OUTPUT_FULL;
        // Only the shortfall is extracted; for example, cost 100 with credit 30 draws 70.
        double demand = energyPerTick - paidEnergy;
        if (demand > 0) {
            double extracted = energy.extractAEPower(demand, Actionable.MODULATE, PowerMultiplier.CONFIG);
            if (Double.isFinite(extracted) && extracted > 0) paidEnergy += Math.min(demand, extracted);
        }
        // If extraction fell short, the partial amount stays in the credit for the next tick.
        if (paidEnergy < energyPerTick) return Result.NO_POWER;

        long inserted = storage.insert(StarSignalKey.INSTANCE, bitsPerTick, Actionable.MODULATE, source);
        if (inserted <= 0) return Result.OUTPUT_FULL;
        // Charges by the fraction accepted; for example, 10 of 16 bits at cost 100 deducts 62.5.
        paidEnergy -= energyPerTick * ((double) inserted / bitsPerTick);
        return Result.RUNNING;
    }

    public Result inspect(
            MEStorage storage,
            IEnergySource energy,
            IActionSource source,
            long bitsPerTick,
            double energyPerTick) {
        if (!canInsert(storage, source, bitsPerTick)) return Result.OUTPUT_FULL;
        double demand = energyPerTick - paidEnergy;
        // A credit that already covers the cost counts as powered without querying the source.
        if (demand <= 0) return Result.RUNNING;
        double available = energy.extractAEPower(demand, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        return Double.isFinite(available) && available >= demand
                ? Result.RUNNING
                : Result.NO_POWER;
    }

    /**
     * True only when the whole amount would be accepted.
     */
    private static boolean canInsert(MEStorage storage, IActionSource source, long bitsPerTick) {
        return storage.insert(StarSignalKey.INSTANCE, bitsPerTick, Actionable.SIMULATE, source) == bitsPerTick;
    }
}
