// Stand-in for AE2's IInWorldGridNodeHost: a block entity that exposes grid nodes on its sides, for cables to join.
package appeng.api.networking;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInWorldGridNodeHost {
    @Nullable
    IGridNode getGridNode(Direction dir);
}
