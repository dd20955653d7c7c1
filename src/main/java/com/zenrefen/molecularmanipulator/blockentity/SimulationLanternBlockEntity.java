/*
 * Keeps SimulationLanternLights in step with loaded lantern block entities: each adds its position
 * for its level when loaded and removes it when removed, on client and server alike.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;
import com.zenrefen.molecularmanipulator.world.SimulationLanternLights;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Registers its lantern in SimulationLanternLights while it is loaded, on both sides. */
public class SimulationLanternBlockEntity extends BlockEntity {
    public SimulationLanternBlockEntity(BlockPos pos, BlockState state) {
        super(SimulationLanternContent.BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        SimulationLanternLights.add(level, worldPosition);
    }

    /** Runs when the block is broken and when its chunk unloads. */
    @Override
    public void setRemoved() {
        super.setRemoved();
        // Skipped when the block entity never had a level.
        if (level != null) SimulationLanternLights.remove(level, worldPosition);
    }
}
