/*
 * An AE2 networked block entity bound to the molecular core's registered type. It reports itself
 * as never formed and adds nothing else to its networked base.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The molecular core of an assembler matrix. */
public class AssemblerMatrixMolecularCoreBlockEntity extends AENetworkedBlockEntity {
    public AssemblerMatrixMolecularCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.ASSEMBLER_MATRIX_MOLECULAR_CORE_BE.get(), pos, state);
    }

    /** Only an assembler matrix forms its cores, and no matrix is built around this one here. */
    public boolean isFormed() {
        return false;
    }
}
