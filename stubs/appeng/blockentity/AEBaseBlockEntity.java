// Stand-in for AE2's AEBaseBlockEntity: a block entity with AE2's ready, save and owner hooks.
package appeng.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AEBaseBlockEntity extends BlockEntity {
    private boolean loaded;

    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** AE2 readies a block entity once it is in a loaded level on the server. */
    @Override
    public void onLoad() {
        super.onLoad();
        loaded = true;
        if (level != null && !level.isClientSide()) scheduleInit();
    }

    /** A loaded block entity that is un-removed is readied again. */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (loaded && level != null && !level.isClientSide()) scheduleInit();
    }

    /** Queues the block entity's readying; the stand-in readies it at once. */
    protected void scheduleInit() {
        onReady();
    }

    public void onReady() {
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        loadTag(tag, registries);
    }

    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public void saveChanges() {
        // The block entity is marked changed at once in this stub; AE2 only flags the chunk dirty
        // right away and defers the full setChanged to the end of the server tick.
        setChanged();
    }

    /** The item that stands for this block entity's block. */
    protected net.minecraft.world.item.Item getItemFromBlockEntity() {
        return getBlockState().getBlock().asItem();
    }

    /**
     * Lets the block take state from this block entity's changes, then sends the block entity to
     * clients.
     */
    public void markForUpdate() {
        if (level == null || isRemoved()) return;
        BlockState state = getBlockState();
        BlockState updated = state.getBlock() instanceof appeng.block.AEBaseEntityBlock<?> block ? block.blockStateFor(state, this) : state;
        if (updated != state) level.setBlock(worldPosition, updated, net.minecraft.world.level.block.Block.UPDATE_ALL);
        else level.sendBlockUpdated(worldPosition, state, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /** The name the block shows. */
    public net.minecraft.network.chat.Component getName() {
        return getBlockState().getBlock().getName();
    }

    public net.minecraft.core.GlobalPos getGlobalPos() {
        return net.minecraft.core.GlobalPos.of(level.dimension(), worldPosition);
    }

    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity() {
        return this;
    }

    /** Sends the block entity to clients; the stand-in client shares the server's block entity, so only the block update goes out. */
    public void markForClientUpdate() {
        if (level != null && !isRemoved()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
    }

    /** What a client update carries; subclasses add to it in the order they read it back. */
    protected void writeToStream(net.minecraft.network.RegistryFriendlyByteBuf data) {
    }

    /** Reads a client update; true when something the client shows changed. */
    protected boolean readFromStream(net.minecraft.network.RegistryFriendlyByteBuf data) {
        return false;
    }

    /** Settings copied onto a memory card or the dismantled item. */
    public void exportSettings(appeng.util.SettingsFrom mode, net.minecraft.core.component.DataComponentMap.Builder builder,
            @org.jetbrains.annotations.Nullable Player player) {
    }

    public void importSettings(appeng.util.SettingsFrom mode, net.minecraft.core.component.DataComponentMap data,
            @org.jetbrains.annotations.Nullable Player player) {
    }

    /** Empties what the block entity holds, before it is removed without drops. */
    public void clearContent() {
    }

    /** Called with the player who placed the block. */
    public void setOwner(Player player) {
    }
}
