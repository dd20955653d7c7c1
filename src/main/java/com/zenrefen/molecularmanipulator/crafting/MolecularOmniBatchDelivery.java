/*
 * Records a provider's single answer to an omni batch request. Both accept and reject go through
 * settle, which throws if the delivery was already accepted, rejected or sealed, so exactly one
 * answer can ever land. After seal both answer methods throw, while accepted and rejection still
 * report what was recorded.
 */
package com.zenrefen.molecularmanipulator.crafting;

import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchDelivery;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchRequest;

import org.jetbrains.annotations.Nullable;

/** A batch handed to a provider: it ends accepted or rejected once, and nothing changes it once sealed. */
public final class MolecularOmniBatchDelivery implements OmniBatchDelivery {
    private final OmniBatchRequest request;
    private boolean accepted;
    @Nullable
    private Rejection rejection;
    private boolean sealed;

    public record Rejection(RejectReason reason) {
    }

    public MolecularOmniBatchDelivery(OmniBatchRequest request) {
        this.request = request;
    }

    @Override
    public OmniBatchRequest request() {
        return request;
    }

    @Override
    public void accept() {
        settle();
        accepted = true;
    }

    @Override
    public void reject(RejectReason reason) {
        settle();
        rejection = new Rejection(reason);
    }

    private void settle() {
        if (sealed || accepted || rejection != null) {
            throw new IllegalStateException("Omni batch delivery already settled");
        }
    }

    public boolean accepted() {
        return accepted;
    }

    @Nullable
    public Rejection rejection() {
        return rejection;
    }

    /**
     * Sealing does not clear an earlier answer; it only blocks later ones.
     */
    public void seal() {
        sealed = true;
    }
}
