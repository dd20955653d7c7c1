// Stand-in for AE2's IGridConnectedBlockEntity: a block entity with a main grid node.
package appeng.me.helpers;

import appeng.api.networking.IManagedGridNode;

public interface IGridConnectedBlockEntity {
    IManagedGridNode getMainNode();

    void saveChanges();
}
