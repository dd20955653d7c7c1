// Stand-in for AE2's ManagedGridNode: a machine's node, which starts out as a grid of its own.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class ManagedGridNode implements IManagedGridNode {
    private final Object owner;
    private GridNode node;
    private double idlePowerUsage;

    public ManagedGridNode(Object owner) {
        this.owner = owner;
    }

    @Override
    public void create(Level level, BlockPos pos) {
        if (node != null) return;
        node = new GridNode(owner, idlePowerUsage);
        new Grid().add(node);
    }

    @Override
    public void destroy() {
        if (node == null) return;
        node.grid.remove(node);
        node = null;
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
    public IManagedGridNode setFlags(appeng.api.networking.GridFlags... requireChannel) {
        // The stand-in grid has no channels, so no flag changes how the node joins it.
        return this;
    }

    static final class GridNode implements IGridNode {
        final Object owner;
        double idlePowerUsage;
        Grid grid;

        GridNode(Object owner, double idlePowerUsage) {
            this.owner = owner;
            this.idlePowerUsage = idlePowerUsage;
        }

        @Override
        public IGrid getGrid() {
            return grid;
        }
    }
}
