// Stand-in for AE2's AENetworkedBlockEntity: a block entity whose main node joins a grid once it is ready, and acts through it.
package appeng.blockentity.grid;

import java.util.EnumSet;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.orientation.BlockOrientation;
import appeng.api.util.AECableType;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.me.ManagedGridNode;
import appeng.me.helpers.IGridConnectedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AENetworkedBlockEntity extends AEBaseBlockEntity implements IGridConnectedBlockEntity, IActionHost, IInWorldGridNodeHost {
    private final ManagedGridNode mainNode = new ManagedGridNode(this, this::onMainNodeStateChanged);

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

    /** The sides cables may join; all of them unless the machine says otherwise. */
    public EnumSet<Direction> getGridConnectableSides(BlockOrientation orientation) {
        return EnumSet.allOf(Direction.class);
    }

    /** The main node on the sides that may be joined, else null. */
    @Override
    public IGridNode getGridNode(Direction dir) {
        return getGridConnectableSides(BlockOrientation.get(getBlockState())).contains(dir) ? mainNode.getNode() : null;
    }

    public AECableType getCableConnectionType(Direction direction) {
        return AECableType.SMART;
    }

    /** Called when the main node's grid changes. */
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
    }

    @Override
    public void setOwner(Player player) {
        mainNode.setOwningPlayer(player);
    }

    @Override
    public void loadTag(net.minecraft.nbt.CompoundTag data, net.minecraft.core.HolderLookup.Provider registries) {
        // Only the base data is read here; AE2 also loads the main node's saved data at this point
        // and saves it in saveAdditional, which this stub does in neither place.
        super.loadTag(data, registries);
    }

    @Override
    public void saveAdditional(net.minecraft.nbt.CompoundTag data, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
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
