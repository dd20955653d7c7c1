package com.zenrefen.molecularmanipulator.world;

import java.util.random.RandomGenerator;

/**
 * Alternates slow and fast phases, each lasting 100 to 300 real ticks.
 */
public final class DetachedSignalTime {
    public static final int MIN_PHASE_TICKS = 100;
    public static final int MAX_PHASE_TICKS = 300;

    private final RandomGenerator random;
    private boolean accelerated;
    private int phaseTicksRemaining;
    private int halfTickCredit;

    public DetachedSignalTime(RandomGenerator random) {
        this.random = random;
        this.accelerated = random.nextBoolean();
        this.phaseTicksRemaining = nextDuration();
    }

    /**
     * Advances one real tick and returns how many local ticks to run.
     * Slow mode runs a single local tick every two real ticks.
     * Fast mode runs two local ticks every real tick.
     */
    public int advance() {
        if (phaseTicksRemaining == 0) {
            accelerated = !accelerated;
            phaseTicksRemaining = nextDuration();
        }

        phaseTicksRemaining--;
        // Credit is kept in half ticks: slow adds 1, so it runs 0 then 1 tick; fast adds 4, so 2
        // per tick. A leftover half carries across phase changes: 1+4=5 gives 2 ticks with 1 kept.
        halfTickCredit += accelerated ? 4 : 1;
        int ticks = halfTickCredit / 2;
        halfTickCredit %= 2;
        return ticks;
    }

    public boolean accelerated() {
        return accelerated;
    }

    public float scale() {
        return accelerated ? 2F : 0.5F;
    }

    private int nextDuration() {
        // The upper bound is exclusive, so +1 makes 300 reachable.
        return random.nextInt(MIN_PHASE_TICKS, MAX_PHASE_TICKS + 1);
    }
}
