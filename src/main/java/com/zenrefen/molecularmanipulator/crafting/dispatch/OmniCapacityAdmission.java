/*
 * Describes a handle that reports how many crafts a target can take and accepts a submitted
 * amount. UNAVAILABLE reports zero and throws if asked to submit. Close does nothing by default,
 * so handles fit try-with-resources.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import java.math.BigInteger;

public interface OmniCapacityAdmission extends AutoCloseable {

    OmniCapacityAdmission UNAVAILABLE = new OmniCapacityAdmission() {
        @Override
        public BigInteger maximumCrafts() {
            return BigInteger.ZERO;
        }

        @Override
        public BigInteger submit(BigInteger accepted) {
            throw new IllegalStateException("No capacity");
        }
    };

    BigInteger maximumCrafts();

    default boolean acceptsPartial() {
        return true;
    }

    default boolean defersWaiting() {
        return false;
    }

    default boolean allowsNativeSingleAfterRejection() {
        return false;
    }

    BigInteger submit(BigInteger accepted);

    @Override
    default void close() {
    }
}
