/*
 * A plain AE2 block entity for the well's port. It stores nothing and, on each call, looks up the
 * formed well that places a port at its position, returning null while none does.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.blockentity.AEBaseBlockEntity;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A Fabrication Well port. */
public class MatterFabricationPortBlockEntity extends AEBaseBlockEntity {
    public MatterFabricationPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.MATTER_FABRICATION_PORT_BE.get(), pos, state);
    }

    /** The formed well this port is part of, or null. */
    @Nullable
    public MatterFabricationBlockEntity getController() {
        return MatterFabricationBlockEntity.controllerOf(this, MatterFabricationStructure.PartType.PORT);
    }
}
