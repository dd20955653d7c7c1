/*
 * Declares accessors for a parent order's progress and its problem text.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderProgress;

public interface EcoOmniParentOrderCpu {
    ECOBigOrderProgress ecoOmni$parentProgress();

    String ecoOmni$parentProblem();
}
