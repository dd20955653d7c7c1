// Stand-in for Thunderbolt's TickProviderDispatchSchedule: remembers which providers were pushed to in the current tick.
package com.moakiee.thunderbolt.core.crafting.batch;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class TickProviderDispatchSchedule {
    private final Set<Object> used = Collections.newSetFromMap(new IdentityHashMap<>());
    private long tick = Long.MIN_VALUE;

    public void beginTick(long tick) {
        if (this.tick != tick) {
            this.tick = tick;
            used.clear();
        }
    }

    /** True the first time a provider is used in this tick. */
    boolean claim(Object provider) {
        return used.add(provider);
    }
}
