/*
 * Places the simulation lantern block; BlockItem does all the work, with block and properties
 * passed straight to it.
 */
package com.zenrefen.molecularmanipulator.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/**
 * The simulation lantern in hand. Its BLOCK_STATE component holds LIT (see
 * SimulationLanternContent), which placing carries into the block.
 */
public final class SimulationLanternItem extends BlockItem {
    public SimulationLanternItem(Block block, Properties properties) {
        super(block, properties);
    }
}
