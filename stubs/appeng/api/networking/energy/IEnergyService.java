// Stand-in for AE2's IEnergyService: a grid's energy, drawn through IEnergySource.
package appeng.api.networking.energy;

public interface IEnergyService extends IEnergySource {
}
