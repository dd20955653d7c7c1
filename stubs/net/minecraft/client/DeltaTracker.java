// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn; the stand-in draws no frames.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };

    default float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0F;
    }

    default float getGameTimeDeltaTicks() {
        return 0F;
    }
}
