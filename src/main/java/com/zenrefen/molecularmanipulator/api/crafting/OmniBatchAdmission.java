/*
 * Caps a batch at maxCrafts and receives the delivery on commit. Its close declares no checked
 * exception.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

/** A provider's prepared room for a batch; closed whether or not it was committed. */
public interface OmniBatchAdmission extends AutoCloseable {
    long maxCrafts();

    void commit(OmniBatchDelivery delivery);

    @Override
    void close();
}
