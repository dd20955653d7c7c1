/*
 * Reports occupied storage bytes as a BigInteger, so the count is not limited to the range of a
 * long.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import java.math.BigInteger;

public interface OmniCpuStorage {
	BigInteger omni$occupiedStorageBytes();
}
