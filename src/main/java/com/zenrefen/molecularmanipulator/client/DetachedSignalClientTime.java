/*
 * Keeps the phase flag from the last time payload and turns it into the client tick scale.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.network.DetachedSignalTimePayload;

/** The realm's time phase as the server last reported it; the client tick rate follows it. */
public final class DetachedSignalClientTime {
    /**
     * volatile so a write from the thread that handles the payload is seen wherever scale() is
     * read; it is false until a payload arrives, so the scale starts at 0.5.
     */
    private static volatile boolean accelerated;

    private DetachedSignalClientTime() {
    }

    public static void receive(DetachedSignalTimePayload payload) {
        accelerated = payload.accelerated();
    }

    /** 2 in the fast phase and 0.5 in the slow one, as DetachedSignalTime.scale() on the server. */
    public static float scale() {
        return accelerated ? 2F : 0.5F;
    }
}
