// Stand-in for NeoECOAE's ECOBigOrderProgress: how much of a big order is delivered, and its stage.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import java.math.BigInteger;

public record ECOBigOrderProgress(BigInteger requested, BigInteger delivered, ECOBigOrderState state, String reason) {
}
