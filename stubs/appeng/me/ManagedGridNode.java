// Stand-in for AE2's ManagedGridNode: a machine's node; once created it is a grid of its own joined to its neighbours' nodes.
package appeng.me;

import java.util.Collection;

import appeng.api.AECapabilities;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ManagedGridNode implements IManagedGridNode {
    private final Object owner;
    @Nullable
    private final IGridNodeListener.Listener listener;
    private final java.util.List<Object> services = new java.util.ArrayList<>();
    private GridNode node;
    private double idlePowerUsage;
    private java.util.UUID owningPlayer;

    public ManagedGridNode(Object owner, @Nullable IGridNodeListener.Listener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void create(Level level, BlockPos pos) {
        if (node != null) return;
        node = new GridNode(owner, level, pos);
        node.idlePowerUsage = idlePowerUsage;
        node.owningPlayer = owningPlayer;
        node.services.addAll(services);
        node.listener = listener;
        new Grid().add(node);
        // Joins the nodes its exposed sides touch; a neighbour made later joins this one in turn.
        if (owner instanceof IInWorldGridNodeHost host) {
            for (Direction side : Direction.values()) {
                if (host.getGridNode(side) != node) continue;
                IInWorldGridNodeHost neighbour = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos.relative(side), null);
                IGridNode other = neighbour == null ? null : neighbour.getGridNode(side.getOpposite());
                if (other instanceof GridNode otherNode && otherNode != node && otherNode.grid != null
                        && node.connections.stream().noneMatch(connection -> connection.getOtherSide(node) == otherNode)) {
                    GridConnection.create(node, otherNode, true);
                }
            }
        }
        gridChanged(java.util.List.of(node));
    }

    @Override
    public void destroy() {
        if (node == null) return;
        GridNode removed = node;
        node = null;
        for (var connection : removed.getConnections()) connection.destroy();
        if (removed.grid != null) removed.grid.remove(removed);
    }

    @Override
    public IGridNode getNode() {
        return node;
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        idlePowerUsage = usagePerTick;
        if (node != null) node.idlePowerUsage = usagePerTick;
        return this;
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... flags) {
        // The stand-in grid has no channels, so no flag changes how the node joins it.
        return this;
    }

    @Override
    public void setOwningPlayer(Player player) {
        owningPlayer = player.getUUID();
        if (node != null) node.owningPlayer = owningPlayer;
    }

    @Override
    public <T> IManagedGridNode addService(Class<T> serviceClass, T service) {
        // Once the node exists, a service added here never reaches it in this stub, where AE2
        // throws instead.
        services.add(service);
        return this;
    }

    /** Tells the machines of these nodes that their grid changed. */
    static void gridChanged(Collection<GridNode> nodes) {
        for (GridNode changed : java.util.List.copyOf(nodes)) {
            if (changed.listener != null) changed.listener.onStateChanged(IGridNodeListener.State.GRID_BOOT);
        }
    }
}
