// Stand-in for NeoECOAE's ECOBigOrderRequest: what a big order asks for and how it is planned.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import java.math.BigInteger;
import java.util.Map;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;

public record ECOBigOrderRequest(AEKey goal, BigInteger requested, boolean forced, ECOPlannerOptions options,
                                 Map<AEKey, BigInteger> pendingPreview) {
}
