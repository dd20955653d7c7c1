// Stand-in for AE2's IGridNode: a node joined to a grid, with its owner and its connections.
package appeng.api.networking;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IGridNode {
    IGrid getGrid();

    Object getOwner();

    Level getLevel();

    /** The id of the player who placed the node's machine; null when unknown. */
    @Nullable
    UUID getOwningPlayerProfileId();

    List<IGridConnection> getConnections();

    /** The connections to adjacent nodes, made by placing blocks side by side. */
    List<IGridConnection> getInWorldConnections();

    double getIdlePowerUsage();

    /** Whether the grid has power for its machines. */
    boolean isOnline();

    /** Online; the stand-in grids have no channels to be short of. */
    default boolean isActive() {
        return isOnline();
    }
}
