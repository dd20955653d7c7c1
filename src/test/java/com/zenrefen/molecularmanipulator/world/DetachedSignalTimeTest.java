/*
 * Checks, with a generator that always yields 0, that DetachedSignalTime first runs a slow phase
 * of MIN_PHASE_TICKS ticks that adds up to half that many local ticks, then a fast phase where
 * each advance gives 2 at scale 2, then turns slow again.
 */
package com.zenrefen.molecularmanipulator.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DetachedSignalTimeTest {
    @Test
    void slowAndFastPhasesAlternate() {
        // A generator of zeros starts slow, with phases of the shortest length.
        DetachedSignalTime time = new DetachedSignalTime(() -> 0L);
        int local = 0;
        for (int tick = 0; tick < DetachedSignalTime.MIN_PHASE_TICKS; tick++) local += time.advance();
        assertFalse(time.accelerated());
        assertEquals(DetachedSignalTime.MIN_PHASE_TICKS / 2, local);

        assertEquals(2, time.advance());
        assertTrue(time.accelerated());
        assertEquals(2F, time.scale());
        // Counts from 1 because the advance above was the fast phase's first tick, so the phase
        // must last exactly MIN_PHASE_TICKS advances.
        for (int tick = 1; tick < DetachedSignalTime.MIN_PHASE_TICKS; tick++) assertEquals(2, time.advance());
        assertEquals(0, time.advance());
        assertFalse(time.accelerated());
    }
}
