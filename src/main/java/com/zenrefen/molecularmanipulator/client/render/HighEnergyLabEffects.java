/*
 * Builds the lab's light geometry out of thin quads: two ringed discs with orbiting motes joined
 * by braided cables, a supply route with moving motes, and a set of fading vertical beacon
 * columns. Callers issue two passes in one shared frame. The glow pass draws the discs, the
 * beacons and a faint three-lane halo along the route, while the plain pass draws only the bright
 * centre route and its motes. Every shape is reduced to straight segments, and each segment
 * becomes a pair of crossed quads.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.block.LabPlatformGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class HighEnergyLabEffects {
    private static final double TAU = Math.PI * 2D;
    private static final int VIOLET = 0xB858FA;
    private static final int GOLD = 0xFFE0AD;
    private static final int FEED = 0xA9F9E4;

    /**
     * Base points of 19 beacon columns as x, y, z in the scene frame.
     */
    private static final int[][] BEACONS = {
        {44, 22, 0}, {38, 20, 22}, {22, 16, 38}, {-22, 16, 38}, {-38, 20, 22},
        {-44, 23, 0}, {-38, 24, -22}, {-22, 32, -38}, {22, 32, -38}, {38, 25, -22},
        {66, 14, 11}, {46, 14, 54}, {-1, 14, 74}, {-45, 14, 51}, {-70, 14, 8},
        {-58, 14, -44}, {-10, 14, -65}, {44, 14, -53}, {69, 14, -23}
    };
    /**
     * Route used when the platform path is off: four points running from z 39 to 2 while rising
     * from 8 to 11.
     */
    private static final Vec3[] FEED_POINTS = {
        new Vec3(0.0D, 8.0D, 39.0D), new Vec3(0.0D, 9.0D, 28.0D),
        new Vec3(0.0D, 10.0D, 15.0D), new Vec3(0.0D, 11.0D, 2.0D)
    };

    private HighEnergyLabEffects() { }

    /**
     * Same as the full overload with the platform path off, so FEED_POINTS is used.
     */
    public static void render(PoseStack poses, VertexConsumer lines, boolean powered, float seconds,
            boolean fullDetail, boolean glow) {
        render(poses, lines, powered, seconds, fullDetail, glow, false);
    }

    public static void render(PoseStack poses, VertexConsumer lines, boolean powered, float seconds,
            boolean fullDetail, boolean glow, boolean platformPath) {
        if (!powered) {
            return;
        }
        // The path needs at least two points, since supply reads leg + 1.
        Vec3[] path = platformPath ? LabPlatformGeometry.SUPPLY_PATH : FEED_POINTS;
        if (!glow) {
            supply(poses.last(), lines, seconds, false, path);
            return;
        }
        holeLight(poses, lines, seconds, fullDetail);
        supply(poses.last(), lines, seconds, true, path);
        for (int[] beacon : BEACONS) {
            for (int i = 0; i < 24; i++) {
                // Each column stacks 24 segments of 2.8, reaching 67.2 above its base, with alpha
                // 60 × (1 − i/24)^1.7: 60 at the bottom, about 18 halfway, near zero at the top.
                float fade = (float) Math.pow(1.0D - i / 24.0D, 1.7D);
                Vec3 from = new Vec3(beacon[0], beacon[1] + i * 2.8D, beacon[2]);
                line(poses.last(), lines, from, from.add(0.0D, 2.8D, 0.0D), 0.025D, 0x9CECEB,
                    (int) (60.0F * fade));
            }
        }
    }

    static void holeLight(PoseStack poses, VertexConsumer lines, float seconds, boolean fullDetail) {
        // Segments per ring: 100 at full detail, 48 otherwise.
        int detail = fullDetail ? 100 : 48;
        for (boolean warm : new boolean[] {false, true}) {
            int rgb = warm ? GOLD : VIOLET;
            double center = warm ? 13.0D : -13.0D;
            // Nine rings per disc; the inner three are thicker and brighter.
            for (int ring = 0; ring < 9; ring++) {
                for (int i = 0; i < detail; i++) {
                    line(poses.last(), lines, accretion(center, ring, i * TAU / detail),
                        accretion(center, ring, (i + 1) * TAU / detail),
                        ring < 3 ? 0.034D : 0.022D, rgb, ring < 3 ? 165 : 92);
                }
                // Each mote orbits at 0.16 radians per second, rings offset by 0.871 radians from
                // one another; the modulo keeps the angle within one turn.
                double angle = (seconds * 0.16D + ring * 0.871D) % TAU;
                Vec3 mote = accretion(center, ring, angle);
                OmniRenderGeometry.sphere(poses.last(), lines, mote, 0.12F, 4, 8,
                    OmniRenderGeometry.argb(warm ? 0xFFF5DC : 0xE9CBFF, 240));
            }
        }
        // Seven cables run x from -6.5 to 6.3 between the discs at ±13, each phased by its index,
        // coloured violet to gold by t at the segment start.
        for (int cable = 0; cable < 7; cable++) {
            for (int i = 0; i < 40; i++) {
                double t = i / 40.0D;
                line(poses.last(), lines, coupling(t, cable), coupling((i + 1) / 40.0D, cable),
                    0.023D, mix(VIOLET, GOLD, t), 126);
            }
        }
    }

    private static Vec3 accretion(double center, int ring, double angle) {
        // Radius grows from 7 on ring 0 to 13.88 on ring 8; z is squashed to 0.82, y tips slightly
        // about height 12, and a sin(3·angle + 1.19·ring) term bends each ring.
        double radius = 7.0D + ring * 0.86D;
        double gravitationalLens = Math.sin(angle * 3.0D + ring * 1.19D);
        return new Vec3(center + Math.cos(angle) * radius
            + gravitationalLens * 0.60D,
            12.0D - Math.sin(angle) * radius * 0.10D
                + gravitationalLens * (0.20D + ring * 0.13D),
            Math.sin(angle) * radius * 0.82D
                + Math.cos(angle * 2.0D + ring * 1.19D) * (0.20D + ring * 0.12D));
    }

    private static Vec3 coupling(double t, int cable) {
        return new Vec3(-6.5D + t * 12.8D,
            12.0D + Math.sin(t * Math.PI * 4.0D + cable) * 1.25D,
            2.0D + Math.cos(t * Math.PI * 3.0D + cable) * 1.10D);
    }

    private static void supply(PoseStack.Pose pose, VertexConsumer lines, float seconds, boolean devices,
            Vec3[] path) {
        for (int side = -1; side <= 1; side++) {
            // The glow pass draws all three lanes, the centre as a wide faint halo; the plain pass
            // draws only the centre at full alpha.
            if (devices || side == 0) {
                for (int i = 0; i < path.length - 1; i++) {
                    // Side lanes sit 0.35 to either side in x and 0.12 higher.
                    Vec3 offset = new Vec3(side * 0.35D, side == 0 ? 0.0D : 0.12D, 0.0D);
                    line(pose, lines, path[i].add(offset), path[i + 1].add(offset),
                        devices ? 0.08D : 0.045D, side == 0 ? FEED : 0xB6A3EC, devices ? 50 : 255);
                }
            }
        }
        if (devices) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            // Five motes a fifth of the route apart, each crossing it every 1/0.3 ≈ 3.3 seconds;
            // with four points at 1 second, mote 0 sits at 0.3 × 3 = 0.9, 90% along the first leg.
            double position = ((seconds * 0.30D + i / 5.0D) % 1.0D) * (path.length - 1);
            int leg = (int) position;
            Vec3 mote = path[leg].lerp(path[leg + 1], position - leg);
            OmniRenderGeometry.sphere(pose, lines, mote, 0.17F, 4, 8, OmniRenderGeometry.argb(FEED, 240));
        }
    }

    /**
     * Blends each 8-bit RGB channel separately and drops alpha; mix(VIOLET, GOLD, 0.5) gives red
     * 184 + 71 × 0.5 → 219.
     */
    private static int mix(int from, int to, double t) {
        int rgb = 0;
        for (int shift : new int[] {16, 8, 0}) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            rgb |= (int) (a + (b - a) * t) << shift;
        }
        return rgb;
    }

    private static void line(PoseStack.Pose pose, VertexConsumer lines, Vec3 start, Vec3 end,
            double width, int rgb, int alpha) {
        // Emits one quad along each of two perpendicular offsets of length width, so the line
        // keeps thickness from any view and spans 2 × width across.
        Vec3 direction = end.subtract(start).normalize();
        // Crossing with the up axis would degenerate for near-vertical segments, so the x axis is
        // the helper there.
        Vec3 seed = Math.abs(direction.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 a = direction.cross(seed).normalize().scale(width);
        Vec3 b = direction.cross(a).normalize().scale(width);
        int color = OmniRenderGeometry.argb(rgb, alpha);
        for (Vec3 axis : new Vec3[] {a, b}) {
            vertex(pose, lines, start.add(axis), color);
            vertex(pose, lines, start.subtract(axis), color);
            vertex(pose, lines, end.subtract(axis), color);
            vertex(pose, lines, end.add(axis), color);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer lines, Vec3 point, int color) {
        // Writes position and colour only.
        lines.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(color);
    }
}
