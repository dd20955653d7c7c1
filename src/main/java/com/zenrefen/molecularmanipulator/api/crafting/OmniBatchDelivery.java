/*
 * Carries the request and lets the provider answer by accepting it or by rejecting it with a
 * reason.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

/** A batch handed to a provider, which must either accept it whole or reject it. */
public interface OmniBatchDelivery {
    OmniBatchRequest request();

    void accept();

    void reject(RejectReason reason);

    enum RejectReason {
        /** The provider's capacity changed since it was prepared; the CPU tries no single push. */
        CAPACITY_CHANGED,
        /**
         * Any rejection other than a change in capacity.
         */
        REFUSED
    }
}
