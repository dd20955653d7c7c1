/*
 * Holds one EcoOmniPlanExecution through get and set, and handles plans unless an implementer
 * overrides the true default.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

public interface EcoOmniPlanCpu {
    EcoOmniPlanExecution ecoOmni$getExecution();

    void ecoOmni$setExecution(EcoOmniPlanExecution execution);

    default boolean ecoOmni$handlesPlans() {
        return true;
    }
}
