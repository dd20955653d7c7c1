// Stand-in for Minecraft's AirItem: the item of the empty stack.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's AirItem, the description id comes from the item registry rather than from the
 * block.
 */
public class AirItem extends Item {
    private final Block block;

    public AirItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
