// Stand-in for AE2's AEBasePart: a part that knows the side and block entity it is mounted on.
package appeng.parts;

import appeng.api.networking.security.IActionHost;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public abstract class AEBasePart implements IPart, IActionHost {
    @Nullable
    private Direction side;
    private IPartHost host;
    private BlockEntity blockEntity;

    public void setPartHostInfo(@Nullable Direction side, IPartHost host, BlockEntity blockEntity) {
        this.side = side;
        this.host = host;
        this.blockEntity = blockEntity;
    }

    @Nullable
    public Direction getSide() {
        return side;
    }

    public IPartHost getHost() {
        return host;
    }

    public BlockEntity getBlockEntity() {
        return blockEntity;
    }
}
