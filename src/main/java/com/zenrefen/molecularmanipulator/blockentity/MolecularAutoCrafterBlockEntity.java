package com.zenrefen.molecularmanipulator.blockentity;

import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Molecular Auto Crafter: nine pattern slots, each run or paused, and where its crafts go.
 * outputSides holds one bit per world direction, by its 3D data value.
 */
public class MolecularAutoCrafterBlockEntity extends AENetworkedBlockEntity implements MolecularAutoCrafterHost,
        InternalInventoryHost {
    public enum OutputMode { NETWORK, ADJACENT }

    public static final int PATTERN_SLOTS = 9;

    private final AppEngInternalInventory patterns = new AppEngInternalInventory(this, PATTERN_SLOTS);
    private int enabledMask;
    private int outputSides;
    private OutputMode outputMode = OutputMode.NETWORK;

    public MolecularAutoCrafterBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.MOLECULAR_AUTO_CRAFTER_BE.get(), pos, state);
    }

    public AppEngInternalInventory getPatterns() {
        return patterns;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        saveChanges();
    }

    public int getEnabledMask() {
        return enabledMask;
    }

    public int getOutputSides() {
        return outputSides;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }

    public void toggleSlot(int slot) {
        if (slot < 0 || slot >= PATTERN_SLOTS) return;
        enabledMask ^= 1 << slot;
        saveChanges();
    }

    public void toggleOutputSide(int direction) {
        if (direction < 0 || direction >= 6) return;
        outputSides ^= 1 << direction;
        saveChanges();
    }

    public void toggleOutputMode() {
        outputMode = outputMode == OutputMode.NETWORK ? OutputMode.ADJACENT : OutputMode.NETWORK;
        saveChanges();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        patterns.writeToNBT(tag, "patterns", registries);
        tag.putInt("enabled", enabledMask);
        tag.putInt("output_sides", outputSides);
        tag.putString("output_mode", outputMode.name());
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        patterns.readFromNBT(tag, "patterns", registries);
        enabledMask = tag.getInt("enabled");
        outputSides = tag.getInt("output_sides");
        outputMode = "ADJACENT".equals(tag.getString("output_mode")) ? OutputMode.ADJACENT : OutputMode.NETWORK;
    }
}
