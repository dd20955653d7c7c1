/*
 * Base for structure controllers with a wireless link: it builds a SequenceWirelessLink for itself
 * with the subclass's idle power. Each refreshRemoteConnection call reports CONNECTED or
 * STRUCTURE_INCOMPLETE to the link, chosen by linkFormed. The link is disconnected when the chunk
 * unloads or the block entity is removed, and it is stored in the same tag as the machine.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessHost;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessLink;

import java.util.function.DoubleSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A structure controller that a memory card or the wireless panel can link to a Sequence wireless
 * hub. The link is saved with the machine and refreshed whenever the structure is checked.
 */
public abstract class SequenceWirelessMachineBlockEntity extends AENetworkedBlockEntity implements SequenceWirelessHost {
    private final SequenceWirelessLink wirelessLink;

    protected SequenceWirelessMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, DoubleSupplier idlePower) {
        super(type, pos, state);
        // The subclass's idle power supplier goes to the link; the Omni core, for example, passes
        // one that always yields 0.
        wirelessLink = new SequenceWirelessLink(this, idlePower);
    }

    /** Whether the structure stands; until it does the link reports STRUCTURE_INCOMPLETE. */
    protected abstract boolean linkFormed();

    @Override
    public SequenceWirelessLink getWirelessLink() {
        return wirelessLink;
    }

    @Override
    public void refreshRemoteConnection() {
        // The states come from MolecularCenterBlockEntity's QuantumLinkState; a subclass decides
        // only whether it is formed.
        wirelessLink.update(false, linkFormed()
                ? MolecularCenterBlockEntity.QuantumLinkState.CONNECTED
                : MolecularCenterBlockEntity.QuantumLinkState.STRUCTURE_INCOMPLETE);
    }

    @Override
    public void onChunkUnloaded() {
        wirelessLink.disconnect();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        wirelessLink.disconnect();
        super.setRemoved();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The link's data is written into the machine's own tag, after the base class data.
        wirelessLink.save(tag);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        wirelessLink.load(tag);
    }
}
