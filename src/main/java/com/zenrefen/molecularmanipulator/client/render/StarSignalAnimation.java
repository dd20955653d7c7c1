/*
 * Maps tick time onto one of 64 frames stacked vertically in a 16×1024 strip, looping every 32
 * ticks.
 */
package com.zenrefen.molecularmanipulator.client.render;

public final class StarSignalAnimation {
    public static final int FRAME_SIZE = 16;
    public static final int FRAME_COUNT = 64;
    public static final int TEXTURE_HEIGHT = FRAME_SIZE * FRAME_COUNT;
    public static final int CYCLE_TICKS = 32;

    private StarSignalAnimation() {
    }

    public static int frameAt(double gameTicks) {
        if (!Double.isFinite(gameTicks)) throw new IllegalArgumentException("Animation time must be finite");
        double phase = gameTicks % CYCLE_TICKS;
        // The % operator keeps the sign, so a negative time is shifted back into 0–32.
        if (phase < 0) phase += CYCLE_TICKS;
        // At two frames per tick, 10.0 ticks gives frame 20. The min keeps rounding at the cycle's
        // end inside the strip.
        return Math.min(FRAME_COUNT - 1, (int) (phase * FRAME_COUNT / CYCLE_TICKS));
    }
}
