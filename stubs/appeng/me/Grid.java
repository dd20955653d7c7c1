// Stand-in for AE2's Grid: a set of nodes with the grid's storage, crafting and energy services.
package appeng.me;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;
import appeng.me.storage.CompositeStorage;

public class Grid implements IGrid {
    private final Set<ManagedGridNode.GridNode> nodes = new LinkedHashSet<>();
    private final StorageService storage = new StorageService(new CompositeStorage(new HashMap<>()));
    private final CraftingService crafting = new CraftingService();
    /** The stand-in grid stores whatever energy is injected into it. */
    private final EnergyService energy = new EnergyService(Double.MAX_VALUE,
            () -> nodes.stream().mapToDouble(node -> node.idlePowerUsage).sum());

    void add(ManagedGridNode.GridNode node) {
        node.grid = this;
        nodes.add(node);
    }

    void remove(ManagedGridNode.GridNode node) {
        nodes.remove(node);
        node.grid = null;
    }

    @Override
    public ICraftingService getCraftingService() {
        return crafting;
    }

    @Override
    public IStorageService getStorageService() {
        return storage;
    }

    @Override
    public IEnergyService getEnergyService() {
        return energy;
    }
}
