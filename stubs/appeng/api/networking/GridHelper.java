// Stand-in for AE2's GridHelper: connects two grid nodes, joining their grids.
package appeng.api.networking;

import appeng.me.GridConnection;

public final class GridHelper {
    private GridHelper() {
    }

    /** Throws IllegalStateException when the nodes are the same or already connected. */
    public static IGridConnection createConnection(IGridNode a, IGridNode b) {
        return GridConnection.create(a, b, false);
    }
}
