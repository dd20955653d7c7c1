// Stand-in for NeoForge's VanillaHopperItemHandler: the item handler NeoForge gives a hopper.
package net.neoforged.neoforge.items;

import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/**
 * Unlike NeoForge's, inserting never sets the hopper's cooldown.
 */
public class VanillaHopperItemHandler extends InvWrapper {
    public VanillaHopperItemHandler(HopperBlockEntity hopper) {
        super(hopper);
    }
}
