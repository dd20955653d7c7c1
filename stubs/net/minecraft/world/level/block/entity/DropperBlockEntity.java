// Stand-in for Minecraft's DropperBlockEntity: a dispenser that drops its items.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class DropperBlockEntity extends DispenserBlockEntity {
    public DropperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.DROPPER, pos, state);
    }
}
