// Stand-in for AE2's TickHandler: counts server ticks from NeoForge's server tick event.
package appeng.hooks.ticking;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class TickHandler {
    private static final TickHandler INSTANCE = new TickHandler();
    private long currentTick;

    private TickHandler() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, event -> currentTick++);
    }

    public static TickHandler instance() {
        return INSTANCE;
    }

    public long getCurrentTick() {
        return currentTick;
    }
}
