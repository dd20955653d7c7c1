/*
 * Builds the glowing halo geometry for the orrery's rings, along with the placement and speed
 * values other renderers read. The render overloads gate on effect level, then push each ring's
 * plane rotation from StarOrreryMotion and call renderRing. renderRing draws a band, a tubular
 * rail, travelling pulse packets and scan arcs at the ring's rail radius, in the ring's tier
 * colour. Every face goes through quad, which transforms the corners on the CPU with the current
 * pose and writes them twice with opposite winding. Shared state is limited to a per-thread
 * scratch quaternion and vector, and a concurrent cache of unit-circle tables keyed by segment
 * count.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Render helpers for the Star Orrery's ring halos. */
public final class StarOrreryEffects {
    public static final int RINGS = StarOrreryLayout.RINGS;
    /** Extra radius of the rail beyond the layout ring radius. */
    public static final double RAIL_CLEARANCE = 0.20;
    public static final float BELT_HALF_HEIGHT = 0.45f;
    public static final float BELT_RIM_HALF_HEIGHT = 0.57f;
    /**
     * Compared against the squared distance in isDetailed, so no square root is taken.
     */
    public static final double DETAIL_DISTANCE = 112.0;
    /** The crystal ornaments sit on the rail's centre plane. */
    public static final float EMBEDDED_CRYSTAL_Y = 0f;
    /** Internal render-only geometry ratios for the embedded crystalline ornaments. */
    public static final float EMBEDDED_CRYSTAL_VERTICAL_SCALE = 0.28f;
    public static final float EMBEDDED_CRYSTAL_TANGENT_SCALE = 0.40f;
    public static final float EMBEDDED_CRYSTAL_RADIAL_SCALE = 0.18f;

    private static final double TAU = Math.PI * 2.0;
    private static final float CORE_RIBBON_HALF_HEIGHT = 0.1215f;
    private static final float HALO_RIBBON_HALF_HEIGHT = 0.1995f;

    private static final int[] TIER_RGB = {0x63F2C4, 0xB88CFF, 0xFFD27D};
    private static final float PULSE_RATE = 0.30f;
    /**
     * Each thread gets its own scratch pair, which is overwritten on every use, so per-quad and
     * per-ring allocation is avoided.
     */
    private record Scratch(Quaternionf normal, Vector3f position) {}
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(
            () -> new Scratch(new Quaternionf(), new Vector3f()));

    private StarOrreryEffects() {}

    /**
     * Visibility depends only on the effect level; distanceSqr does not affect the result.
     */
    public static boolean effectsVisible(final int effectLevel, final double distanceSqr) {
        return effectLevel > 0;
    }

    public static boolean isDetailed(final int effectLevel, final double distanceSqr) {
        // Detail needs effect level 2 or more and a viewer closer than 112 blocks.
        return effectLevel > 1 && distanceSqr < DETAIL_DISTANCE * DETAIL_DISTANCE;
    }

    public static int visibleRings(final int litRings, final int effectLevel,
            final double distanceSqr) {
        if (!effectsVisible(effectLevel, distanceSqr)) return 0;
        return Math.clamp(litRings, 0, RINGS);
    }

    public static int tierColor(final int ring) {
        // tierOf's result indexes the three-entry colour table.
        return TIER_RGB[StarOrreryLayout.tierOf(ring)];
    }

    /** Signed belt speed: 0.5 / sqrt(ring + 1), alternating direction per ring. */
    public static float beltSpeed(final int ring) {
        if (ring < 0 || ring >= RINGS) throw new IndexOutOfBoundsException("Ring " + ring);
        // Speed falls with the square root of ring + 1, and odd rings turn the other way: ring 0
        // gives 0.5, ring 1 about -0.354, and ring 3 gives -0.25.
        return (float) (0.50 / Math.sqrt(ring + 1.0)) * (ring % 2 == 0 ? 1f : -1f);
    }

    public static float beltSpin(final int ring, final float time) {
        return beltSpeed(ring) * time;
    }

    public static float beltSpin(final int ring, final int litRings, final float time) {
        validate(ring);
        // Rings at or beyond the lit count return 0, so unlit belts stand still.
        return ring < Math.clamp(litRings, 0, RINGS) ? beltSpin(ring, time) : 0f;
    }

    /** Source ring plus the 0.20-block rail clearance. */
    public static double railRadius(final int ring) {
        return StarOrreryLayout.radius(ring) + RAIL_CLEARANCE;
    }

    public static int embeddedCrystalCount(final int ring) {
        validate(ring);
        // Integer division gives 3 crystals on rings 0 to 2, 4 on rings 3 to 5, and 5 on rings 6
        // to 8.
        return 3 + ring / 3;
    }

    /** Evenly spaced angle with a per-ring offset, independent of belt rotation. */
    public static double embeddedCrystalAngle(final int ring, final int index) {
        final int count = embeddedCrystalCount(ring);
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Ornament " + index + " on ring " + ring);
        }
        // The half-step keeps index 0 off angle zero, and each ring adds 0.37 rad. On ring 0 with
        // three crystals, index 0 sits at TAU/6, about 1.047.
        return TAU * (index + 0.5) / count + ring * 0.37;
    }

    /** Layout ring radius plus 0.1 blocks. */
    public static double embeddedCrystalRadius(final int ring) {
        return StarOrreryLayout.radius(ring) + 0.10;
    }

    /** Yaw that aligns the crystal with the ring's tangent at its angle. */
    public static float embeddedCrystalYaw(final int ring, final int index) {
        return (float) (-embeddedCrystalAngle(ring, index) - Math.PI / 2.0);
    }

    public static float embeddedCrystalX(final int ring, final int index) {
        return (float) (Math.cos(embeddedCrystalAngle(ring, index))
                * embeddedCrystalRadius(ring));
    }

    /** All crystals share the rail's centre plane; the angle call validates the indices. */
    public static float embeddedCrystalY(final int ring, final int index) {
        embeddedCrystalAngle(ring, index);
        return EMBEDDED_CRYSTAL_Y;
    }

    public static float embeddedCrystalZ(final int ring, final int index) {
        return (float) (Math.sin(embeddedCrystalAngle(ring, index))
                * embeddedCrystalRadius(ring));
    }

    public static void render(final PoseStack poses, final VertexConsumer out, final int litRings,
            final int effectLevel, final double distanceSqr, final float time,
            final boolean detailed, final boolean glow) {
        // When effects are off, nothing is drawn and the plane-rotation overload is never reached.
        final int rings = visibleRings(litRings, effectLevel, distanceSqr);
        if (rings == 0) return;
        render(poses, out, rings, time, detailed, glow);
    }

    /**
     * Each table holds segments + 1 entries whose last entry repeats the first, so index + 1
     * lookups never need to wrap. Tables are shared by every caller and are only read.
     */
    private record Circle(float[] cos, float[] sin) {}
    private static final Map<Integer, Circle> CIRCLES = new ConcurrentHashMap<>();
    private static Circle circle(final int n) {
        return CIRCLES.computeIfAbsent(n, segments -> {
            final float[] cos = new float[segments + 1];
            final float[] sin = new float[segments + 1];
            for (int index = 0; index <= segments; index++) {
                final double angle = TAU * index / segments;
                cos[index] = (float) Math.cos(angle);
                sin[index] = (float) Math.sin(angle);
            }
            return new Circle(cos, sin);
        });
    }

    /** Up to nine tilted rings: rail, band, pulses and scan arcs. */
    public static void render(final PoseStack poses, final VertexConsumer out, final int litRings,
            final float time, final boolean detailed, final boolean glow) {
        // Clamping here means callers may pass any lit count.
        final int rings = Math.clamp(litRings, 0, RINGS);
        if (rings == 0 || out == null) return;

        // The same scratch quaternion is handed to planeRotation for every ring in the loop.
        final Quaternionf normal = SCRATCH.get().normal;
        for (int ring = 0; ring < rings; ring++) {
            // Push and pop keep each ring's rotation from compounding onto the next ring's.
            poses.pushPose();
            poses.mulPose(StarOrreryMotion.planeRotation(normal, ring, rings, time));
            renderRing(poses, out, ring, time, detailed, glow);
            poses.popPose();
        }
    }

    /** Renders one active ring in the tilted plane supplied by the caller. */
    public static void renderRing(final PoseStack poses, final VertexConsumer out, final int ring,
            final float time, final boolean detailed, final boolean glow) {
        validate(ring);
        final double radius = railRadius(ring);
        // The segment count is derived from the layout radius, not the rail radius.
        final int segments = railSegments(ring, detailed);
        final int rgb = tierColor(ring);
        final PoseStack.Pose pose = poses.last();
        // The glow pass draws a faint, wider rail and ribbon at alpha 4 and 2. The normal pass
        // draws a ribbon at half the core half-height and a thinner rail at alpha 164.
        if (glow) {
            tube(pose, out, radius + 0.005, 0.035f, segments, 4, argb(rgb, 4));
            band(pose, out, radius - 0.005, -HALO_RIBBON_HALF_HEIGHT, HALO_RIBBON_HALF_HEIGHT,
                    segments, argb(rgb, 2));
            // Pulses are positioned from the negated belt spin, the same angle scanArcs uses for
            // its spin term.
            pulses(pose, out, ring, -beltSpin(ring, time), time, detailed, true, rgb);
        } else {
            band(pose, out, radius - 0.015, -CORE_RIBBON_HALF_HEIGHT * 0.5f,
                    CORE_RIBBON_HALF_HEIGHT * 0.5f, segments, argb(rgb, 140));
            tube(pose, out, radius, 0.014f, segments, 4, argb(rgb, 164));
            pulses(pose, out, ring, -beltSpin(ring, time), time, detailed, false, rgb);
        }
        scanArcs(pose, out, ring, time, detailed, glow, rgb);
    }

    private static void scanArcs(final PoseStack.Pose pose, final VertexConsumer out,
            final int ring, final float time, final boolean detailed, final boolean glow,
            final int rgb) {
        final double radius = railRadius(ring) + 0.025;
        // Scan arcs drift against the sign of the belt speed.
        final double direction = -Math.signum(beltSpeed(ring));
        final double spin = -beltSpin(ring, time);
        final int bands = detailed ? 3 : 1;
        final int slices = detailed ? 6 : 3;
        final float height = glow
                ? 0.3f
                : 0.21f;
        for (int band = 0; band < bands; band++) {
            // Bands are spaced evenly around the ring. On top of the belt spin, each drifts a
            // further 0.48 rad per second of time.
            final double center = spin + direction * time * 0.48 + TAU * band / bands;
            final double span = 0.25 + ring * 0.008;
            for (int slice = 0; slice < slices; slice++) {
                // Slices trail behind the centre, opposite the drift direction. Slice 0 sits next
                // to the centre and gets the highest alpha: 188, then 178, and so on, or 14, 13
                // and so on in glow.
                final double from = center - direction * span * (slice + 1.0) / slices;
                final double to = center - direction * span * slice / slices;
                final int alpha = glow ? 14 - slice : 188 - slice * 10;
                arcFace(pose, out, radius, from, to, -height, height, argb(rgb, alpha));
            }
        }
        if (!detailed) return;
        // Integer division happens before the multiply: rings 0 to 2 get 8 scales, 3 to 5 get 12,
        // and 6 to 8 get 16.
        final int scales = 8 + ring / 3 * 4;
        for (int index = 0; index < scales; index++) {
            final double angle = spin + TAU * index / scales;
            // Dividing the arc half-width by the radius keeps each scale the same width in blocks
            // on every ring.
            final double half = (glow ? 0.09 : 0.045) / radius;
            final float tall = index % 2 == 0
                    ? 0.38f
                    : 0.27f;
            arcFace(pose, out, radius + 0.005, angle - half, angle + half,
                    -tall, tall, argb(rgb, glow ? 9 : 164));
        }
    }

    private static void arcFace(final PoseStack.Pose pose, final VertexConsumer out,
            final double radius, final double from, final double to,
            final float y1, final float y2, final int color) {
        // Builds one vertical quad on the circle of the given radius, between two angles and two
        // heights.
        final float fromCos = (float) (Math.cos(from) * radius);
        final float fromSin = (float) (Math.sin(from) * radius);
        final float toCos = (float) (Math.cos(to) * radius);
        final float toSin = (float) (Math.sin(to) * radius);
        quad(pose, out, fromCos, y1, fromSin, toCos, y1, toSin,
                toCos, y2, toSin, fromCos, y2, fromSin, color);
    }

    private static int railSegments(final int ring, final boolean detailed) {
        final double radius = StarOrreryLayout.radius(ring);
        // About 3 segments per block of radius when detailed, or 1.6 otherwise, clamped to 56..96
        // or 32..48. A radius of 10 detailed asks for 30 and gets 56.
        final int wanted = (int) Math.ceil(radius * (detailed ? 3.0 : 1.6));
        return Math.max(detailed ? 56 : 32, Math.min(detailed ? 96 : 48, wanted));
    }

    private static void pulses(final PoseStack.Pose pose, final VertexConsumer out,
            final int ring, final float spin, final float time, final boolean detailed,
            final boolean glow, final int rgb) {
        final int words = detailed ? 3 : 2;
        final int bytes = detailed ? 4 : 3;
        // Pulses travel against the belt: non-negative belt speed gives -1.
        final float direction = beltSpeed(ring) >= 0f ? -1f : 1f;
        // Outer rings move their pulses slightly faster, adding 0.015 rad per second per ring
        // index.
        final double travel = direction * (PULSE_RATE + ring * 0.015);
        final double radius = railRadius(ring);
        for (int word = 0; word < words; word++) {
            final double start = spin + TAU * word / words + time * travel;
            for (int index = 0; index < bytes; index++) {
                // Packets within a word sit 0.34 blocks of arc apart, trailing behind the word's
                // start.
                final double center = start - direction * index * 0.34 / radius;
                final int alpha = glow ? (index % 2 == 0 ? 12 : 7)
                        : (index % 2 == 0 ? 224 : 152);
                // Each packet is 0.2 long along the tangent, 0.11 tall and 0.046 thick radially.
                packet(pose, out, center, radius, 0.100f, 0.055f, 0.023f,
                        argb(rgb, alpha));
            }
        }
    }

    private static void band(final PoseStack.Pose pose, final VertexConsumer out,
            final double radius, final float y0, final float y1, final int segments, final int color) {
        // At least 8 quads, so a tiny segment count still closes a visible loop.
        final int divisions = Math.max(8, segments);
        final float r = (float) radius;
        final Circle unit = circle(divisions);
        for (int index = 0; index < divisions; index++) {
            final float c0 = unit.cos()[index], s0 = unit.sin()[index];
            final float c1 = unit.cos()[index + 1], s1 = unit.sin()[index + 1];
            quad(pose, out, c0 * r, y0, s0 * r, c1 * r, y0, s1 * r,
                    c1 * r, y1, s1 * r, c0 * r, y1, s0 * r, color);
        }
    }

    private static void tube(final PoseStack.Pose pose, final VertexConsumer out,
            final double radius, final float tubeRadius, final int segments, final int sides,
            final int color) {
        final int rings = Math.max(8, segments);
        // Cross-section sides are clamped to 3..8 so the phi table stays small.
        final int around = Math.max(3, Math.min(8, sides));
        final float centre = (float) radius;
        final Circle theta = circle(rings);
        final Circle phi = circle(around);
        for (int ring = 0; ring < rings; ring++) {
            final float c0 = theta.cos()[ring], s0 = theta.sin()[ring];
            final float c1 = theta.cos()[ring + 1], s1 = theta.sin()[ring + 1];
            for (int side = 0; side < around; side++) {
                final float pc0 = phi.cos()[side] * tubeRadius;
                final float y0 = phi.sin()[side] * tubeRadius;
                final float pc1 = phi.cos()[side + 1] * tubeRadius;
                final float y1 = phi.sin()[side + 1] * tubeRadius;
                // Distance from the ring axis for the two edges of this side; the tube's
                // cross-section lies in the radial-vertical plane.
                final float rr0 = centre + pc0, rr1 = centre + pc1;
                quad(pose, out, c0 * rr0, y0, s0 * rr0, c1 * rr0, y0, s1 * rr0,
                        c1 * rr1, y1, s1 * rr1, c0 * rr1, y1, s0 * rr1, color);
            }
        }
    }

    private static void packet(final PoseStack.Pose pose, final VertexConsumer out,
            final double angle, final double radius, final float half,
            final float height, final float thickness, final int color) {
        final float cos = (float) Math.cos(angle);
        final float sin = (float) Math.sin(angle);
        final float cx = cos * (float) radius;
        final float cz = sin * (float) radius;
        // t runs along the ring's tangent and r along its radius, each scaled to half the packet's
        // size in that direction.
        final float tx = -sin * half, tz = cos * half;
        final float rx = cos * thickness, rz = sin * thickness;
        // Eight-vertex prism, emitted as two-sided quads.
        final float ax = cx - tx - rx, az = cz - tz - rz;
        final float bx = cx + tx - rx, bz = cz + tz - rz;
        final float dx = cx - tx + rx, dz = cz - tz + rz;
        final float ex = cx + tx + rx, ez = cz + tz + rz;
        final float h = height;
        quad(pose, out, ax, -h, az, bx, -h, bz, bx, h, bz, ax, h, az, color);
        quad(pose, out, ex, -h, ez, dx, -h, dz, dx, h, dz, ex, h, ez, color);
        quad(pose, out, dx, -h, dz, ax, -h, az, ax, h, az, dx, h, dz, color);
        quad(pose, out, bx, -h, bz, ex, -h, ez, ex, h, ez, bx, h, bz, color);
        quad(pose, out, ax, h, az, bx, h, bz, ex, h, ez, dx, h, dz, color);
        quad(pose, out, dx, -h, dz, ex, -h, ez, bx, -h, bz, ax, -h, az, color);
    }

    private static void quad(final PoseStack.Pose pose, final VertexConsumer out,
            final float ax, final float ay, final float az, final float bx, final float by,
            final float bz, final float cx, final float cy, final float cz,
            final float dx, final float dy, final float dz, final int color) {
        // Corners are transformed on the CPU, so the plain addVertex overload below receives
        // positions already in pose space.
        final Matrix4f matrix = pose.pose();
        final Vector3f point = SCRATCH.get().position;
        // The scratch vector is overwritten by each transform, so each result is copied into
        // locals before the next corner.
        matrix.transformPosition(ax, ay, az, point);
        final float x0 = point.x, y0 = point.y, z0 = point.z;
        matrix.transformPosition(bx, by, bz, point);
        final float x1 = point.x, y1 = point.y, z1 = point.z;
        matrix.transformPosition(cx, cy, cz, point);
        final float x2 = point.x, y2 = point.y, z2 = point.z;
        matrix.transformPosition(dx, dy, dz, point);
        final float x3 = point.x, y3 = point.y, z3 = point.z;
        // Emit both windings so the face is visible from either side.
        out.addVertex(x0, y0, z0).setColor(color);
        out.addVertex(x1, y1, z1).setColor(color);
        out.addVertex(x2, y2, z2).setColor(color);
        out.addVertex(x3, y3, z3).setColor(color);
        out.addVertex(x3, y3, z3).setColor(color);
        out.addVertex(x2, y2, z2).setColor(color);
        out.addVertex(x1, y1, z1).setColor(color);
        out.addVertex(x0, y0, z0).setColor(color);
    }

    private static int argb(final int rgb, final int alpha) {
        return OmniRenderGeometry.argb(rgb, alpha);
    }

    private static void validate(final int ring) {
        // Rings outside 0..RINGS-1 throw instead of reaching layout lookups.
        if (ring < 0 || ring >= RINGS) throw new IndexOutOfBoundsException("Ring " + ring);
    }
}
