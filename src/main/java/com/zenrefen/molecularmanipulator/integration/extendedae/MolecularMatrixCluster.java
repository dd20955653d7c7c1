/*
 * Declares what a matrix cluster exposes for molecular crafting: registering a molecular core
 * block entity, checking whether one is present, reporting batch limits in general or for one
 * pattern against the inputs on hand, validating a reusable batch plan against a cartridge id, and
 * flushing outputs once CPU accounting is done.
 */
package com.zenrefen.molecularmanipulator.integration.extendedae;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import com.zenrefen.molecularmanipulator.blockentity.AssemblerMatrixMolecularCoreBlockEntity;
import com.zenrefen.molecularmanipulator.crafting.MolecularReusableBatchPlan;
import com.zenrefen.molecularmanipulator.integration.ae2.MolecularBatchCraftingProvider;

import java.util.UUID;

public interface MolecularMatrixCluster {
    void molecularmanipulator$registerCore(AssemblerMatrixMolecularCoreBlockEntity core);

    boolean molecularmanipulator$hasCore();

    long molecularmanipulator$getBatchLimit();

    /**
     * Pattern-specific limit, which may be lower than the general limit when the available inputs
     * cannot supply a full batch.
     */
    long molecularmanipulator$getBatchLimit(IPatternDetails details, KeyCounter availableInputs);

    MolecularBatchCraftingProvider.ReusableValidation molecularmanipulator$validateReusableBatch(IPatternDetails details, MolecularReusableBatchPlan plan, UUID reusableCartridgeId);

    void molecularmanipulator$flushOutputsAfterCpuAccounting();
}
