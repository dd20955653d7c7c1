// Stand-in for Applied Enhancements' AelisCraftingBatch: the last batch a CPU sent for an output: crafts and inputs.
package com.appliedenhancements.api;

import java.math.BigInteger;
import java.util.Map;

import appeng.api.stacks.AEKey;

public record AelisCraftingBatch(BigInteger crafts, Map<AEKey, BigInteger> inputs) {
}
