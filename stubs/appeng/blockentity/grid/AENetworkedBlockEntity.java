// Stand-in for AE2's AENetworkedBlockEntity: a block entity whose main node joins a grid once it is ready, and acts through it.
package appeng.blockentity.grid;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.me.ManagedGridNode;
import appeng.me.helpers.IGridConnectedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AENetworkedBlockEntity extends AEBaseBlockEntity implements IGridConnectedBlockEntity, IActionHost, IInWorldGridNodeHost {
    private final ManagedGridNode mainNode = new ManagedGridNode(this);

    public AENetworkedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    /** The main node, on every side. */
    @Override
    public IGridNode getGridNode(net.minecraft.core.Direction dir) {
        return mainNode.getNode();
    }

    @Override
    public void onReady() {
        super.onReady();
        mainNode.create(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        mainNode.destroy();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        mainNode.destroy();
    }
}
