// Stand-in for AE2's IEnergyService: a grid's energy store, its usage figures and power injection.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;

public interface IEnergyService extends IEnergySource {
    double getIdlePowerUsage();

    double getChannelPowerUsage();

    double getAvgPowerUsage();

    double getAvgPowerInjection();

    boolean isNetworkPowered();

    double injectPower(double amount, Actionable mode);

    double getStoredPower();

    double getMaxStoredPower();

    double getEnergyDemand(double maximumValue);
}
