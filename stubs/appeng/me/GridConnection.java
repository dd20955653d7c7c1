// Stand-in for AE2's GridConnection: joins two nodes' grids into one, and splits them again when destroyed.
package appeng.me;

import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

/**
 * Links two distinct nodes that are not yet linked, adds itself to both nodes' lists and merges
 * their grids; destroy unlinks only once, then splits the grid.
 */
public class GridConnection implements IGridConnection {
    private final GridNode a;
    private final GridNode b;
    private final boolean inWorld;

    private GridConnection(GridNode a, GridNode b, boolean inWorld) {
        this.a = a;
        this.b = b;
        this.inWorld = inWorld;
    }

    public static GridConnection create(IGridNode first, IGridNode second, boolean inWorld) {
        if (!(first instanceof GridNode a) || !(second instanceof GridNode b) || a == b) {
            throw new IllegalStateException("Cannot connect a node to itself");
        }
        if (a.connections.stream().anyMatch(connection -> connection.getOtherSide(a) == b)) {
            throw new IllegalStateException("The nodes are already connected");
        }
        GridConnection connection = new GridConnection(a, b, inWorld);
        a.connections.add(connection);
        b.connections.add(connection);
        a.grid.merge(b.grid);
        return connection;
    }

    @Override
    public IGridNode getOtherSide(IGridNode node) {
        return node == a ? b : node == b ? a : null;
    }

    @Override
    public boolean isInWorld() {
        return inWorld;
    }

    @Override
    public void destroy() {
        if (!a.connections.remove(this)) return;
        b.connections.remove(this);
        if (a.grid != null) a.grid.splitFrom(b);
    }
}
