// Stand-in for AE2's Grid: the nodes joined by connections, with the grid's storage, crafting and energy services.
package appeng.me;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageProvider;
import appeng.api.networking.storage.IStorageService;
import appeng.api.storage.MEStorage;
import appeng.api.config.Actionable;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;
import appeng.me.storage.NetworkStorage;

public class Grid implements IGrid {
    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final StorageService storage = new StorageService(new NetworkStorage(this::mountedStorages));
    private final CraftingService crafting = new CraftingService();
    /** The stand-in grid stores whatever energy is injected into it. */
    private final EnergyService energy = new EnergyService(Double.MAX_VALUE,
            () -> nodes.stream().mapToDouble(node -> node.idlePowerUsage).sum());

    void add(GridNode node) {
        node.grid = this;
        nodes.add(node);
        for (Object service : node.services) {
            if (service instanceof ICraftingProvider provider) crafting.addProvider(provider);
            if (service instanceof CraftingCPUCluster cpu) crafting.addCpu(cpu);
        }
        storage.invalidateCache();
    }

    void remove(GridNode node) {
        nodes.remove(node);
        for (Object service : node.services) {
            if (service instanceof ICraftingProvider provider) crafting.removeProvider(provider);
            if (service instanceof CraftingCPUCluster cpu) crafting.removeCpu(cpu);
        }
        node.grid = null;
        storage.invalidateCache();
    }

    /** The crafting service's storage, then the storages that the storage providers of the nodes mount now. */
    private List<MEStorage> mountedStorages() {
        List<MEStorage> mounted = new ArrayList<>();
        crafting.mountInventories(mounted::add);
        for (GridNode node : nodes) {
            for (Object service : node.services) {
                if (service instanceof IStorageProvider provider) provider.mountInventories(mounted::add);
            }
        }
        return mounted;
    }

    /** Takes over the other grid's nodes and energy. */
    void merge(Grid other) {
        if (other == this) return;
        energy.injectPower(other.energy.extractAEPower(other.energy.getStoredPower(), Actionable.MODULATE,
                appeng.api.config.PowerMultiplier.ONE), Actionable.MODULATE);
        for (GridNode node : List.copyOf(other.nodes)) {
            other.remove(node);
            add(node);
        }
        ManagedGridNode.gridChanged(nodes);
    }

    /** After a connection is gone: the nodes no longer reached from the given one form a new grid. */
    void splitFrom(GridNode node) {
        Set<GridNode> reached = new LinkedHashSet<>();
        ArrayDeque<GridNode> queue = new ArrayDeque<>(List.of(node));
        while (!queue.isEmpty()) {
            GridNode next = queue.poll();
            if (!reached.add(next)) continue;
            for (IGridConnection connection : next.connections) queue.add((GridNode) connection.getOtherSide(next));
        }
        if (reached.size() == nodes.size()) return;
        Grid split = new Grid();
        for (GridNode moved : reached) {
            remove(moved);
            split.add(moved);
        }
        ManagedGridNode.gridChanged(nodes);
        ManagedGridNode.gridChanged(split.nodes);
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return List.copyOf(nodes);
    }

    /** The machines of the class whose nodes are in this grid. */
    @Override
    public <T> Set<T> getMachines(Class<T> machineClass) {
        Set<T> machines = new LinkedHashSet<>();
        for (GridNode node : nodes) {
            // Subclasses of the class match too in this stub, unlike AE2, which files machines by
            // their exact class.
            if (machineClass.isInstance(node.owner)) machines.add(machineClass.cast(node.owner));
        }
        return machines;
    }

    @Override
    public Set<Class<?>> getMachineClasses() {
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (GridNode node : nodes) classes.add(node.owner.getClass());
        return classes;
    }

    @Override
    public <T> Set<T> getActiveMachines(Class<T> machineClass) {
        Set<T> machines = new LinkedHashSet<>();
        for (GridNode node : nodes) {
            if (node.owner.getClass() == machineClass && node.isActive()) machines.add(machineClass.cast(node.owner));
        }
        return machines;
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
