// Stand-in for AE2's EnergyService: a grid's stored AE energy, filled by injection and drawn by its machines; no channels, no averages over time.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;

/**
 * Keeps one stored-energy total with a maximum: injection fills it and returns the surplus, and
 * extraction drains it; the network counts as powered while any energy is stored.
 */
public class EnergyService implements IEnergyService {
    private final double maxStoredPower;
    private final java.util.function.DoubleSupplier idlePowerUsage;
    private double storedPower;

    public EnergyService(double maxStoredPower, java.util.function.DoubleSupplier idlePowerUsage) {
        this.maxStoredPower = maxStoredPower;
        this.idlePowerUsage = idlePowerUsage;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double extracted = Math.min(multiplier.multiply(amount), storedPower);
        if (mode == Actionable.MODULATE) storedPower -= extracted;
        return multiplier.divide(extracted);
    }

    /** Stores what fits; returns the rest. */
    @Override
    public double injectPower(double amount, Actionable mode) {
        double stored = Math.min(amount, maxStoredPower - storedPower);
        if (mode == Actionable.MODULATE) storedPower += stored;
        return amount - stored;
    }

    @Override
    public double getStoredPower() {
        return storedPower;
    }

    @Override
    public double getMaxStoredPower() {
        return maxStoredPower;
    }

    @Override
    public double getEnergyDemand(double maximumValue) {
        return Math.min(maximumValue, maxStoredPower - storedPower);
    }

    @Override
    public boolean isNetworkPowered() {
        return storedPower > 0;
    }

    @Override
    public double getIdlePowerUsage() {
        return idlePowerUsage.getAsDouble();
    }

    @Override
    public double getChannelPowerUsage() {
        return 0;
    }

    @Override
    public double getAvgPowerUsage() {
        return getIdlePowerUsage();
    }

    @Override
    public double getAvgPowerInjection() {
        return 0;
    }
}
