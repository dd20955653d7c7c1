// Stand-in for Minecraft's TickRateManager: whether a level's ticks run normally or are frozen.
package net.minecraft.world;

public class TickRateManager {
    private boolean frozen;

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean runsNormally() {
        return !frozen;
    }
}
