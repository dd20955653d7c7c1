// Stand-in for AE2's IGrid: a network of nodes and its services.
package appeng.api.networking;

import java.util.Set;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    ICraftingService getCraftingService();

    IStorageService getStorageService();

    IEnergyService getEnergyService();

    Iterable<IGridNode> getNodes();

    <T> Set<T> getMachines(Class<T> machineClass);

    /** The classes of the machines on the grid. */
    Set<Class<?>> getMachineClasses();

    /** The machines of exactly this class whose nodes are active. */
    <T> Set<T> getActiveMachines(Class<T> machineClass);
}
