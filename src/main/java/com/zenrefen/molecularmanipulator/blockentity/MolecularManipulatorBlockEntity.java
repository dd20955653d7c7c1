/*
 * A networked AE2 block entity for the Molecular Manipulator that only binds itself to its
 * registered type and adds no behaviour of its own.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The Molecular Manipulator, an ME machine with a menu. */
public class MolecularManipulatorBlockEntity extends AENetworkedBlockEntity {
    public MolecularManipulatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.MOLECULAR_MANIPULATOR_BE.get(), pos, state);
    }
}
