package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import org.joml.Quaternionf;

/** Time-based ring orientation for the star orrery renderer. */
public final class StarOrreryMotion {

    /**
     * These are the seconds per full tumble for rings 0 to 8; every entry divides 12000, the
     * clock's wrap in seconds.
     */
    private static final int[] TUMBLE_SECONDS =
            {40, 48, 60, 75, 80, 96, 100, 120, 150};
    private static final int[] PRECESSION_SECONDS =
            {100, 120, 150, 160, 200, 240, 250, 300, 375};
    private static final double TAU = Math.PI * 2;
    /** Ten in-game days; every period divides it, so all phases wrap back to zero together. */
    private static final long CLOCK_TICKS = 24_000L * 10;

    private StarOrreryMotion() { }

    /** Seconds on the wrapped game clock, or 0 when motion is disabled. */
    public static float timeSeconds(long gameTime, float partialTick, int motionEffect) {
        // Wrapping before the float conversion keeps precision: 240000 ticks / 20 caps the value
        // at 12000 seconds.
        return motionEffect > 0
                ? (float) ((gameTime % CLOCK_TICKS + partialTick) / 20.0)
                : 0f;
    }

    /** Rotates the rest normal (+Y) onto the ring's plane normal given by yaw and pitch. */
    public static Quaternionf restRotation(Quaternionf out, double yawDegrees,
                                           double pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees), pitch = Math.toRadians(pitchDegrees);
        // Yaw 0 with pitch 0 aims the normal at +X; pitch 90 leaves it at +Y.
        return out.rotationTo(0, 1, 0, (float) (Math.cos(pitch) * Math.cos(yaw)),
                (float) Math.sin(pitch), (float) (Math.cos(pitch) * Math.sin(yaw)));
    }

    /** Rest orientation of a ring, plus precession and tumble while the ring is lit. */
    public static Quaternionf planeRotation(Quaternionf out, int ring, int convergingRings,
                                            float timeSeconds) {
        restRotation(out, StarOrreryLayout.yaw(ring), StarOrreryLayout.pitch(ring));
        // The clamp keeps indexes within the nine periods; rings at or past it stay at rest.
        if (ring >= Math.clamp(convergingRings, 0, 9)) return out;
        // Alternate rings turn in opposite directions.
        double direction = ring % 2 == 0 ? 1 : -1;
        // Both turns apply in the ring's rest frame: precession about its normal, tumble about its
        // X axis.
        return out.rotateY(phase(timeSeconds, PRECESSION_SECONDS[ring], -direction))
                .rotateX(phase(timeSeconds, TUMBLE_SECONDS[ring], direction));
    }

    private static float phase(float timeSeconds, int period, double clockwiseSign) {
        // 30 seconds into a 120-second period gives a quarter turn, pi/2.
        return (float) ((timeSeconds % period) * (TAU / period) * clockwiseSign);
    }
}
