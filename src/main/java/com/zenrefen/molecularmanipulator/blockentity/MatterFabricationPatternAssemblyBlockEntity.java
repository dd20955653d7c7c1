/*
 * A plain AE2 block entity for the well's pattern assembly. It holds no state of its own and, on
 * each call, searches for a formed well that places a pattern assembly at this position.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.blockentity.AEBaseBlockEntity;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A Fabrication Well pattern assembly. */
public class MatterFabricationPatternAssemblyBlockEntity extends AEBaseBlockEntity {
    public MatterFabricationPatternAssemblyBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.MATTER_FABRICATION_PATTERN_ASSEMBLY_BE.get(), pos, state);
    }

    /** The formed well this pattern assembly is part of, or null. */
    @Nullable
    public MatterFabricationBlockEntity getController() {
        return MatterFabricationBlockEntity.controllerOf(this, MatterFabricationStructure.PartType.PATTERN_ASSEMBLY);
    }
}
