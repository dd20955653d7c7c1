// Stand-in for AE2's IManagedGridNode: the grid node a machine owns, created once it is in a level.
package appeng.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    void create(Level level, BlockPos pos);

    void destroy();

    @Nullable
    IGridNode getNode();

    /** The grid of the node; null before the node is created. */
    @Nullable
    default IGrid getGrid() {
        IGridNode node = getNode();
        return node == null ? null : node.getGrid();
    }

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setFlags(GridFlags... requireChannel);

    /** Whether the node is on a grid that powers it. */
    default boolean isActive() {
        return getNode() != null && getNode().isActive();
    }

    void setOwningPlayer(net.minecraft.world.entity.player.Player player);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);
}
