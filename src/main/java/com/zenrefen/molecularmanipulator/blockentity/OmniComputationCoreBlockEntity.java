package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Omni Computation core. It checks its structure when it becomes ready and once a second, and
 * counts the crafting calculations planned through it.
 */
public class OmniComputationCoreBlockEntity extends SequenceWirelessMachineBlockEntity {
    private boolean formed;
    private int activeMaterialCalculations;

    public OmniComputationCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.OMNI_COMPUTATION_CORE_BE.get(), pos, state, () -> 0.0);
    }

    public boolean isStructureFormed() {
        return formed;
    }

    @Override
    protected boolean linkFormed() {
        return formed;
    }

    /** Only the structure core is registered, so a core is never a single block. */
    public boolean isSingleBlock() {
        return false;
    }

    /** The core builds no structure itself; its parts are placed by hand or by a package. */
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

    /** The core holds no crafting CPU of its own, so no job runs on it. */
    public int getActiveJobCount() {
        return 0;
    }

    public int getActiveMaterialCalculations() {
        return activeMaterialCalculations;
    }

    public void beginMaterialCalculation() {
        activeMaterialCalculations++;
    }

    public void finishMaterialCalculation(long nanos) {
        activeMaterialCalculations = Math.max(0, activeMaterialCalculations - 1);
    }

    public void refreshStructureNow() {
        formed = OmniComputationStructure.complete(level, worldPosition,
                getBlockState().getValue(HorizontalDirectionalBlock.FACING));
    }

    public OmniComputationStructure.StructureLayout getFoldingLayout() {
        return OmniComputationStructure.StructureLayout.STANDARD;
    }

    /** With no crafting CPU there is nothing held that removal would need to give back. */
    public void prepareRemovalRecovery() {
    }

    @Override
    public void onReady() {
        super.onReady();
        refreshStructureNow();
        refreshRemoteConnection();
    }

    public void serverTick() {
        if (level.getGameTime() % 20L == 0L) {
            refreshStructureNow();
            refreshRemoteConnection();
        }
    }
}
