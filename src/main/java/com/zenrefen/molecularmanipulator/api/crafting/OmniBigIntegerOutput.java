/*
 * One output key with an amount that may exceed a long.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;

public record OmniBigIntegerOutput(AEKey key, BigInteger amount) {
}
