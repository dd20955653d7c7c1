/*
 * Draws the falling-glyph "rain" inside and around the Star Orrery core, and supplies the timing
 * values that drive it. renderRain and renderBuildingRain pick column positions and gate their
 * work on StarOrreryEffects' visibility and detail checks. For each row they derive a height, an
 * edge-faded alpha and a glyph index, then hand off to glyph, which turns a 15-bit mask into
 * coloured quads written through quad and vertex. AccretionClock is the only stateful part and
 * must be sampled once per frame so its elapsed time keeps accumulating.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Glyph rain and timing helpers for the Star Orrery core. */
public final class StarOrreryCoreEffects {
    public static final double RAIN_TOP = 5.8;
    /**
     * RAIN_TOP minus RAIN_BOTTOM is 37.3, the same wrap length that rainY writes out as a literal,
     * so the fade edges in renderRain line up with the wrap points.
     */
    public static final double RAIN_BOTTOM = -31.5;
    public static final float CYCLE_SECONDS = 8f;

    private static final double TAU = Math.PI * 2.0;
    private static final int ICE = 0xDBF6FF;
    private static final int BLUE = 0x71BFFF;
    private static final int VIOLET = 0xBF91FF;
    // 3x5 glyph masks: five 3-bit rows, top row in the highest bits.
    private static final int[] GLYPHS = {
            0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9,
            0x79CF, 0x79EF, 0x7292, 0x7BEF, 0x7BCF,
            0x2BED, 0x6BAE, 0x7927, 0x6B6E, 0x79A7,
            0x79A4, 0x2EAA, 0x55D5, 0x2AAA, 0x45D1
    };

    private StarOrreryCoreEffects() {}

    /** Rotation speed multiplier for the given activity level. */
    public static float accretionSpeed(int activity) {
        // Out-of-range activity is clamped first, so negatives act as 0 (speed 0.35) and anything
        // above 2 acts as 2.
        return switch (Math.clamp(activity, 0, 2)) {
            case 1 -> 1f;
            case 2 -> 2f;
            default -> 0.35f;
        };
    }

    /**
     * Accumulates animation time scaled by the activity speed, so pausing and
     * resuming continues from where it stopped.
     */
    public static final class AccretionClock {
        /**
         * Taking elapsed modulo this bound keeps it small enough that the float cast in sample
         * keeps its fractional precision.
         */
        private static final double LOOP_TURNS = 12_000.0;
        /**
         * NaN marks "never sampled", so the first call only records the time and does not advance.
         */
        private double last = Double.NaN;
        private double elapsed;
        private int activity;
        private boolean running;

        /**
         * The interval since the previous call is scaled by the activity and running flag stored
         * by that previous call; new values take effect only from the next interval. For example,
         * last=10, seconds=12 and stored activity 2 add 4 to elapsed. A clock that steps backwards
         * adds nothing, because of the max with zero.
         */
        public float sample(final double seconds, final int nextActivity, final boolean enabled) {
            if (!Double.isNaN(last) && running) {
                elapsed = (elapsed + Math.max(0.0, seconds - last)
                        * accretionSpeed(activity)) % LOOP_TURNS;
            }
            last = seconds;
            activity = Math.clamp(nextActivity, 0, 2);
            running = enabled;
            return (float) elapsed;
        }
    }

    public static float cyclePhase(final float time) {
        // Maps time onto [0,1) once per CYCLE_SECONDS; time 10 gives 10/8 = 1.25, so the phase is
        // 0.25.
        return (float) fract(time / (double) CYCLE_SECONDS);
    }

    /** Short sine pulse per part, active during one window of each four-second cycle. */
    public static float glitch(final int part, final float time) {
        // Each part is offset by 0.271 of the cycle, so parts glitch at different moments. The
        // active window is phase 0.78 to 0.87, which is 0.36 s of every 4 s. Across it the sine
        // rises from 0 to 1 at phase 0.825 and falls back to 0.
        final double phase = fract(time / 4.0 + part * 0.271);
        if (phase < 0.78 || phase >= 0.87) return 0f;
        return (float) Math.sin((phase - 0.78) / 0.09 * Math.PI);
    }

    /**
     * Deterministic, smoothly flowing streams that wrap over the 37.3-block
     * span from RAIN_TOP down to RAIN_BOTTOM.
     */
    public static double rainY(final int column, final int row, final float flowTime) {
        // Travel grows by 2.33125 per unit of flowTime, so heads fall steadily. Each later row is
        // 0.94 behind and so sits 0.94 higher until it wraps; column 0, row 0 at flowTime 0 gives
        // y = RAIN_TOP.
        final double travel = flowTime * 2.33125 + column * 5.713 - row * 0.94;
        return RAIN_TOP - fract(travel / 37.3) * 37.3;
    }

    public static int glyphMask(final int glyph) {
        // floorMod wraps negative indexes too, so -1 picks the last mask.
        return GLYPHS[Math.floorMod(glyph, GLYPHS.length)];
    }

    /** Draws falling glyph columns on a ring inside the core. */
    public static void renderRain(final PoseStack poses, final VertexConsumer out,
            final int lit, final int quality, final double distanceSqr,
            final float flowTime, final boolean glow) {
        if (out == null || lit <= 0 || !StarOrreryEffects.effectsVisible(quality, distanceSqr)) return;
        final boolean detailed = StarOrreryEffects.isDetailed(quality, distanceSqr);
        final int columns = detailed ? 12 : 6;
        // The glow pass draws only the head row of each column.
        final int maxRows = glow ? 1 : (detailed ? 12 : 7);
        for (int column = 0; column < columns; column++) {
            final double angle = TAU * column / columns;
            final Vec3 tangent = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
            // The radius wobbles per column between about 3.01 and 3.49.
            final double radius = 3.25 + 0.24 * Math.sin(column * 2.3);
            for (int row = 0; row < maxRows; row++) {
                final double y = rainY(column, row, flowTime);
                // Alpha ramps up over the first 1.2 blocks inside either bound; y = RAIN_TOP - 0.6
                // gives 0.5, and y exactly at RAIN_TOP gives 0 and is skipped.
                final double edgeFade = Math.min(1.0, Math.min(RAIN_TOP - y, y - RAIN_BOTTOM)
                        / 1.2);
                // Non-glow alpha drops by 12 per row, so row 11 starts from 108 before the edge
                // fade.
                final int alpha = (int) ((glow ? 32 : 240 - row * 12) * Math.max(0.0, edgeFade));
                if (alpha <= 0) continue;
                // The time term changes the glyph twice per unit of flowTime, while the column and
                // row terms keep neighbours from showing the same glyph.
                final int glyph = column * 7 + row * 11 + (int) Math.floor(flowTime * 2.0);
                final Vec3 origin = new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                // The head row is ICE, and every third column trails VIOLET instead of BLUE.
                final int color = row == 0 ? ICE : (column % 3 == 0 ? VIOLET : BLUE);
                glyph(poses.last(), out, origin, tangent, glyphMask(glyph),
                        glow ? 0.13 : 0.105, color, alpha);
            }
        }
    }

    /**
     * Draws vertical glyph streams around each lit ring's rest plane and
     * around the three pedestal radii.
     */
    public static void renderBuildingRain(final PoseStack poses, final VertexConsumer out,
            final int lit, final int quality, final double distanceSqr,
            final float flowTime, final float ringTime, final boolean glow) {
        if (out == null || lit <= 0 || !StarOrreryEffects.effectsVisible(quality, distanceSqr)) return;
        final boolean detailed = StarOrreryEffects.isDetailed(quality, distanceSqr);
        final int metalColumns = detailed ? 4 : 2;
        final int pedestalColumns = detailed ? 8 : 4;
        final int maxRows = glow ? 1 : (detailed ? 6 : 3);
        final PoseStack.Pose pose = poses.last();
        int sequence = 0;

        // At most nine rings get streams, and only rings below the lit count.
        for (int ring = 0; ring < Math.min(lit, 9); ring++) {
            final Quaternionf plane = StarOrreryMotion.restRotation(
                    new Quaternionf(), StarOrreryLayout.yaw(ring), StarOrreryLayout.pitch(ring));
            final double radius = StarOrreryLayout.radius(ring) + 0.72;
            final int color = StarOrreryEffects.tierColor(ring);
            for (int column = 0; column < metalColumns; column++) {
                // Odd rings shift their columns by a quarter of the spacing so streams on adjacent
                // rings do not line up.
                final double angle = TAU * (column + (ring % 2) * 0.25) / metalColumns;
                // A point on the flat ring circle is rotated into the ring's rest plane, so
                // local.y is its height after the tilt.
                final Vector3f local = plane.transform(new Vector3f(
                        (float) (Math.cos(angle) * radius),
                        0f, (float) (Math.sin(angle) * radius)));
                // Streams start above the floor beneath them and never fall below it.
                final double floor = buildFloorY(Math.hypot(local.x, local.z));
                // The top is at least 5 above the floor and 3.6 above the ring point. For example,
                // at horizontal radius 8 with local.y 1 on ring 0, top = max(-31.75, 4.6) = 4.6
                // and bottom = max(-36.75, -7.4) = -7.4.
                double top = floor + 5.0;
                top = Math.max(top, local.y + 3.6);
                final double bottom = Math.max(floor, top - 12.0
                        - ring * 0.3);
                rainColumn(pose, out, local.x, local.z, top,
                        bottom,
                        flowTime, sequence++, column, maxRows, color, glow);
            }
        }
        // The two arrays are parallel: entry i is the radius and base height of pedestal shell i.
        final double[] pedestalRadii = {9.0, 13.1, 16.55};
        final double[] pedestalHeights = {-36.75, -35.38, -36.1};
        for (int shellIndex = 0; shellIndex < pedestalRadii.length; shellIndex++) {
            // Shells take the tier colour of rings 0, 3 and 6, capped at lit-1. The lit > 0 guard
            // at the top keeps that index from going negative.
            final int color = StarOrreryEffects.tierColor(Math.min(shellIndex * 3, lit - 1));
            for (int column = 0; column < pedestalColumns; column++) {
                final double angle = TAU * column / pedestalColumns;
                final double shellRadius = pedestalRadii[shellIndex];
                final double sx = Math.cos(angle) * shellRadius;
                double sz = Math.sin(angle) * shellRadius;
                double bottom = pedestalHeights[shellIndex];
                if (shellIndex == 1) {
                    // The middle pedestal is tilted about the x axis.
                    bottom -= sz * Math.sin(StarOrreryPedestalMotion.DIAL_TILT);
                    // Foreshortens z to match the tilt, so the stream base follows the tilted
                    // circle.
                    sz *= Math.cos(StarOrreryPedestalMotion.DIAL_TILT);
                }
                // Each pedestal stream spans the 10 blocks above its base.
                rainColumn(pose, out, sx, sz, bottom + 10.0,
                        bottom, flowTime, sequence++, column, maxRows, color, glow);
            }
        }
    }

    /** Representative lower shell y-coordinate at one core-local radius. */
    private static double buildFloorY(final double radius) {
        // Steps down in three bands by horizontal distance from the core axis.
        if (radius <= 6.7) {
            return -34.0;
        }
        if (radius <= 10.0) {
            return -36.75;
        }
        return -38.25;
    }

    private static void rainColumn(final PoseStack.Pose pose, final VertexConsumer out,
            final double x, final double z, final double top, final double bottom,
            final float flowTime, final int sequence, final int column,
            final int maxRows, final int color, final boolean glow) {
        final double span = top - bottom;
        // The head sweeps from top to bottom once per 12 units of flowTime; the 0.1618 step per
        // sequence staggers the streams.
        final double head = top - fract(flowTime / 12.0 + sequence * 0.1618) * span;
        // The tangent is perpendicular to the radial direction in the horizontal plane, so glyphs
        // face outward.
        final Vec3 tangent = new Vec3(-z, 0.0, x).normalize();
        for (int row = 0; row < maxRows; row++) {
            // Rows trail below the head by 0.82 each. Rows outside the span are skipped rather
            // than wrapped.
            final double y = head - row * 0.82;
            if (y <= bottom + 0.12 || y >= top) continue;
            final double edge = Math.min(1.0, Math.min(top - y, y - bottom) / 1.2);
            // Alpha falls by 17 per row, so row 5 starts from 111 before the edge fade.
            final int alpha = (int) ((glow ? 20 : 196 - row * 17) * Math.max(0.0, edge));
            if (alpha <= 0) continue;
            final int glyph = sequence * 11 + column * 7 + row * 13
                    + (int) Math.floor(flowTime * 2.0);
            glyph(pose, out, new Vec3(x, y, z), tangent, glyphMask(glyph),
                    glow ? 0.115 : 0.09, color, alpha);
        }
    }

    /** Writes one five-row glyph as one quad per run of lit pixels in a row. */
    static void glyph(final PoseStack.Pose pose, final VertexConsumer out,
            final Vec3 origin, final Vec3 tangent, final int mask,
            final double pixel, final int color, final int alpha) {
        for (int row = 0; row < 5; row++) {
            // Row 0 reads bits 14 to 12 and row 4 reads bits 2 to 0; bit 2 of each row is the
            // leftmost column.
            final int bits = (mask >> ((4 - row) * 3)) & 0b111;
            for (int col = 0; col < 3; col++) {
                // Adjacent lit pixels in a row are merged into one quad. With bits 0b110, the run
                // covers columns 0 to 1 and end stops at 2.
                if ((bits & (1 << (2 - col))) == 0) continue;
                int end = col + 1;
                while (end < 3 && (bits & (1 << (2 - end))) != 0) end++;
                // Columns are centred on origin, spanning -1.5 to +1.5 pixels along the tangent,
                // and rows step downward from origin.
                final Vec3 a = origin.add(tangent.scale((col - 1.5) * pixel))
                        .add(0.0, -row * pixel, 0.0);
                // The 0.018 trimmed from the right and bottom edges leaves a thin gap between
                // neighbouring runs and rows.
                final Vec3 b = origin.add(tangent.scale((end - 1.5) * pixel - 0.018))
                        .add(0.0, -row * pixel, 0.0);
                quad(pose, out, a, b, b.add(0.0, -pixel + 0.018, 0.0),
                        a.add(0.0, -pixel + 0.018, 0.0), color, alpha);
                // Setting col to end - 1 means the loop increment resumes just past the run.
                col = end - 1;
            }
        }
    }

    private static void quad(final PoseStack.Pose pose, final VertexConsumer out,
            final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 d,
            final int rgb, final int alpha) {
        final int argb = OmniRenderGeometry.argb(rgb, alpha);
        vertex(pose, out, a, argb);
        vertex(pose, out, b, argb);
        vertex(pose, out, c, argb);
        vertex(pose, out, d, argb);
    }

    private static void vertex(final PoseStack.Pose pose, final VertexConsumer out,
            final Vec3 point, final int argb) {
        // addVertex with the pose applies its transform to the point before the colour is set.
        out.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(argb);
    }

    private static double fract(final double value) {
        // Always returns a value in [0,1), including for negative input: -0.25 gives 0.75.
        return value - Math.floor(value);
    }
}
