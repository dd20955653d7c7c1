package com.zenrefen.molecularmanipulator.block;

/** The observation ports on the four sides of the engine shell's middle layer. */
public final class StarComputationObservationPortBlock extends StarComputationEngineCasingBlock {
}
