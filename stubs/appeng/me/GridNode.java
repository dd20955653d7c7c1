// Stand-in for AE2's GridNode: a machine's node in a level, its connections and the grid they join it to.
package appeng.me;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A node at a level position that holds its connections and grid; it counts as online only when it
 * has a grid whose energy service reports power.
 */
public class GridNode implements IGridNode {
    final Object owner;
    final Level level;
    final BlockPos pos;
    final List<IGridConnection> connections = new ArrayList<>();
    final List<Object> services = new ArrayList<>();
    double idlePowerUsage;
    UUID owningPlayer;
    appeng.api.networking.IGridNodeListener.Listener listener;
    Grid grid;

    GridNode(Object owner, Level level, BlockPos pos) {
        this.owner = owner;
        this.level = level;
        this.pos = pos;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public UUID getOwningPlayerProfileId() {
        return owningPlayer;
    }

    @Override
    public List<IGridConnection> getConnections() {
        return List.copyOf(connections);
    }

    @Override
    public List<IGridConnection> getInWorldConnections() {
        return connections.stream().filter(IGridConnection::isInWorld).toList();
    }

    @Override
    public double getIdlePowerUsage() {
        return idlePowerUsage;
    }

    @Override
    public boolean isOnline() {
        return grid != null && grid.getEnergyService().isNetworkPowered();
    }
}
