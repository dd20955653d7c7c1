/*
 * Lets crafting logic report that ECO dispatch is paused.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

public interface EcoCpuDispatchAccess {
    boolean ecoOmni$dispatchPaused();
}
