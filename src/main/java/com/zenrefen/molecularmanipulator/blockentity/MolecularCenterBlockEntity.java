/*
 * Controller of the Sequence Array. It registers its MolecularCenterLogic as the node's crafting
 * provider, exposes that logic's patterns to pattern terminals, and allows external pattern
 * changes only while formed. formed is recomputed from MolecularCenterStructure on onReady and
 * every twentieth game tick and is never saved, so after loading it is false until onReady runs.
 * Machine effect settings travel to the client in the data stream and, together with the logic's
 * patterns, persist in the tag.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.helpers.patternprovider.PatternContainer;

import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Sequence Array controller. It checks its structure when it becomes ready and once a second.
 */
public class MolecularCenterBlockEntity extends SequenceWirelessMachineBlockEntity implements MachineEffectHost, PatternContainer {
    /** How a controller's remote (Sequence wireless) connection stands. */
    public enum QuantumLinkState {
        EMPTY, CONNECTED, CONNECTED_BUILD_ONLY, SEARCHING, QUANTUM_CONFLICT, WIRED_CONFLICT, REMOTE_MISSING,
        ACCESS_DENIED, REMOTE_OFFLINE, CONNECTION_ERROR, STRUCTURE_INCOMPLETE
    }

    /**
     * Built from this controller during field initialisation, before the constructor body
     * registers it as a service.
     */
    private final MolecularCenterLogic logic = new MolecularCenterLogic(this);
    private final MachineEffectSettings machineEffects = new MachineEffectSettings();
    private boolean formed;

    public MolecularCenterBlockEntity(BlockPos pos, BlockState state) {
        // Idle power is read from config twice: once by the supplier handed to the superclass, and
        // once as the node's idle usage at construction.
        super(ModContent.MOLECULAR_CENTER_CONTROLLER_BE.get(), pos, state, () -> ModConfig.IDLE_POWER.get());
        // Registering the logic as an ICraftingProvider is what lets the grid see the array's
        // patterns.
        getMainNode().setIdlePowerUsage(ModConfig.IDLE_POWER.get()).addService(ICraftingProvider.class, logic);
    }

    @Override
    public MachineEffectSettings getMachineEffects() {
        return machineEffects;
    }

    public MolecularCenterLogic getLogic() {
        return logic;
    }

    public boolean isFormed() {
        return formed;
    }

    @Override
    public IGrid getGrid() {
        return getMainNode().getGrid();
    }

    @Override
    public InternalInventory getTerminalPatternInventory() {
        return logic.getFullPatternInventory();
    }

    /** Patterns may be moved in or out only while the structure stands still and whole. */
    public boolean canMutateExternalPatterns() {
        // isBuilding, isDismantling and isStructureUpdating always return false here, so this
        // reduces to formed.
        return formed && !isBuilding() && !isDismantling() && !isStructureUpdating();
    }

    /** A pattern of a type the array runs that decodes in this level; decoding a broken pattern may throw. */
    public boolean isSupportedExternalPattern(ItemStack pattern) {
        // isSupportedPattern runs first, so patterns of other types are never decoded.
        return MolecularCenterLogic.isSupportedPattern(pattern) && PatternDetailsHelper.decodePattern(pattern, level) != null;
    }

    /** A formed array on a grid takes the patterns encoded on that grid. */
    public boolean isAutomaticPatternUploadEnabled() {
        return formed;
    }

    public boolean canAcceptExternalPatternUpload() {
        // An upload needs the same conditions as any other external pattern change.
        return canMutateExternalPatterns();
    }

    public boolean canAcceptExternalPatternUpload(ItemStack pattern) {
        return canAcceptExternalPatternUpload() && isSupportedExternalPattern(pattern);
    }

    /** Refreshes the upload index and the decoded patterns after a slot was written from outside. */
    public void onPatternInventoryChanged(int slot) {
        logic.invalidateUploadIndex();
        logic.updatePatterns();
        saveChanges();
    }

    @Override
    protected boolean linkFormed() {
        return formed;
    }

    /** The controller builds no structure itself; its parts are placed by hand or by a package. */
    public boolean isBuilding() {
        return false;
    }

    public boolean isDismantling() {
        return false;
    }

    /** The structure check runs in one call, so it is never in progress between calls. */
    public boolean isStructureUpdating() {
        return false;
    }

    /** A change of formation asks the grid to take or drop the patterns it offers. */
    public void refreshStructure() {
        boolean wasFormed = formed;
        formed = MolecularCenterStructure.complete(level, worldPosition,
                getBlockState().getValue(HorizontalDirectionalBlock.FACING));
        // The grid is asked to refresh its pattern list only when formation actually changes, not
        // on every once-a-second check.
        if (formed != wasFormed) ICraftingProvider.requestUpdate(getMainNode());
    }

    /** The layout a package folds and deploys, whether or not the structure stands now. */
    public MolecularCenterStructure.StructureLayout getConstructionOriginLayout() {
        // STANDARD is returned whether or not the structure is formed, unlike the anchor layout.
        return MolecularCenterStructure.StructureLayout.STANDARD;
    }

    /** The layout whose parts this controller owns: none until it is formed. */
    public MolecularCenterStructure.StructureLayout getControllerAnchorLayout() {
        return formed ? MolecularCenterStructure.StructureLayout.STANDARD : MolecularCenterStructure.StructureLayout.NONE;
    }

    @Override
    public void onReady() {
        super.onReady();
        // formed is refreshed first, so the pattern update and the link refresh both see the
        // current structure.
        refreshStructure();
        logic.updatePatterns();
        refreshRemoteConnection();
    }

    public void serverTick() {
        // Twenty game ticks is once a second at the normal tick rate.
        if (level.getGameTime() % 20L == 0L) {
            refreshStructure();
            refreshRemoteConnection();
        }
    }

    /** The effect override reaches the client with the block entity's data. */
    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        // Written after the superclass data, so readFromStream must read in the same order.
        machineEffects.write(data);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        // read runs on the left of ||, so the effect data is always consumed even when the
        // superclass has already reported a change.
        return machineEffects.read(data) || changed;
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        logic.writeToNBT(tag, registries);
        machineEffects.save(tag);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        logic.readFromNBT(tag, registries);
        machineEffects.load(tag);
    }
}
