// Stand-in for NeoECOAE's TerminalInventorySnapshot: a storage listing sampled once per game tick and shared by its readers.
package cn.dancingsnow.neoecoae.grid.crafting.display.terminal;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import appeng.api.stacks.KeyCounter;

public final class TerminalInventorySnapshot {
    private static final Map<Object, Sample> SAMPLES = new WeakHashMap<>();

    private TerminalInventorySnapshot() {
    }

    /** A storage whose terminal listing may be sampled. */
    public interface Source {
    }

    public record Sample(long gameTime, KeyCounter inventory) {
    }

    /**
     * Reads the listing through read, or reuses this tick's sample of the same source when shareWithinTick is set. With
     * copy set the listing is copied, so readers cannot change the shared sample.
     */
    public static synchronized Sample sample(Object source, long gameTime, boolean shareWithinTick, boolean copy,
            Supplier<KeyCounter> read) {
        Sample cached = SAMPLES.get(source);
        if (!shareWithinTick || cached == null || cached.gameTime() != gameTime) {
            cached = new Sample(gameTime, read.get());
            SAMPLES.put(source, cached);
        }
        if (!copy) return cached;
        KeyCounter listing = new KeyCounter();
        listing.addAll(cached.inventory());
        return new Sample(gameTime, listing);
    }
}
