package com.zenrefen.molecularmanipulator.crafting.dispatch;

import java.math.BigInteger;

/**
 * Dispatch quota that is released through {@link #close()}.
 */
public interface OmniDispatchAllowance extends AutoCloseable {

    boolean capacityMode();

    long remainingCopies();

    boolean tryWork();

    boolean trySingle();

    /** Records the number of accepted copies. */
    void recordAccepted(BigInteger copies);

    /**
     * Redeclared without a checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
