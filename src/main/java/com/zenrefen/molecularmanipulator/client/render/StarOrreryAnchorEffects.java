/*
 * Draws the star orrery anchor markers: a small shaded cube per slot, plus crosshair or
 * datum-frame lines depending on how far the camera is. Marker positions for the nine rings are
 * computed once from StarOrreryLayout, all facing north. render clamps the lit ring count and
 * delegates to renderRange, which can also be called directly for a sub-range of rings.
 * scanProgress gives each marker a time-based phase that drives the pulse, the travelling segment
 * highlight and the sweeping scan lines. A glow pass draws only faint scan lines on fully detailed
 * markers.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the star orrery anchor markers with distance-dependent detail and
 * an optional animated scan.
 */
public final class StarOrreryAnchorEffects {
    public static final double DETAIL_DISTANCE = 48.0;
    public static final double DATUM_DISTANCE = 112.0;
    public static final float CYCLE_SECONDS = 3.2F;
    private static final float EXTENT = 0.202F, GAP = 0.065F, WIDTH = 0.007F;
    private static final BlockPos[][] MARKERS = markers();

    private StarOrreryAnchorEffects() {
    }

    /**
     * Rings are indexed 0 to 8; slot counts per ring come from StarOrreryLayout.slotCount.
     */
    private static BlockPos[][] markers() {
        var result = new BlockPos[9][];
        for (int ring = 0; ring < result.length; ring++) {
            result[ring] = new BlockPos[StarOrreryLayout.slotCount(ring)];
            for (int slot = 0; slot < result[ring].length; slot++)
                result[ring][slot] = StarOrreryLayout.offset(Direction.NORTH, ring, slot);
        }
        return result;
    }

    static BlockPos marker(int ring, int slot) {
        return MARKERS[ring][slot];
    }

    /**
     * Compares squared distances so no square root is needed. Level 0 is beyond 112 blocks, level
     * 1 is from 48 up to 112, and level 2 is closer than 48. For example, a squared distance of
     * 2500 (50 blocks) is at least 48² = 2304 but below 12544, which gives level 1.
     */
    static int detailLevel(double distanceSqr) {
        if (distanceSqr >= DATUM_DISTANCE * DATUM_DISTANCE) return 0;
        return distanceSqr >= DETAIL_DISTANCE * DETAIL_DISTANCE ? 1 : 2;
    }

    /**
     * Counts fully detailed markers in the first lit rings and stops early once 12 are found. lit
     * must be at most 9 or MARKERS is indexed out of range.
     */
    static boolean hasParallelWork(int lit, Vec3 camera) {
        int detailed = 0;
        for (int ring = 0; ring < lit; ring++) {
            for (BlockPos marker : MARKERS[ring]) {
                double dx = camera.x - marker.getX();
                double dy = camera.y - marker.getY();
                double dz = camera.z - marker.getZ();
                if (detailLevel(dx * dx + dy * dy + dz * dz) == 2
                    && ++detailed >= 12) return true;
            }
        }
        return false;
    }

    public static int tierColor(int ring) {
        return StarOrreryEffects.tierColor(ring);
    }

    static float scanProgress(int ring, int slot, float time) {
        int count = MARKERS[ring].length;
        if (slot < 0 || slot >= count) throw new IndexOutOfBoundsException("Anchor slot " + slot);
        // The fractional result lies in [0, 1). Slots are offset by the golden-ratio fraction and
        // rings by 0.173, so neighbouring markers are out of step. For example, ring 0 and slot 0
        // at time 1.6 gives phase 0.5.
        double phase = time / (double) CYCLE_SECONDS - slot * 0.61803398875D - ring * 0.173D;
        return (float) (phase - Math.floor(phase));
    }

    /**
     * There are 24 datum segments, and the highlight sits at phase × 24 with wrap-around distance.
     * It fades linearly to nothing three segments away. For example, phase 0.25 puts travel at 6,
     * so segment 5 is at distance 1 and gets highlight 2/3. Segment 23 with travel 0.5 has raw
     * distance 22.5, which wraps to 1.5.
     */
    private static int segmentColor(int accent, int segment, float phase, boolean animated) {
        float travel = phase * 24.0F;
        float distance = Math.abs(segment - travel);
        distance = Math.min(distance, 24.0F - distance);
        float highlight = animated ? Math.max(0.0F, 1.0F - distance / 3.0F) : 0.0F;
        int body = mix(0x354047, accent, 0.70F);
        return mix(body, mix(accent, 0xFFF5DE, 0.28F), highlight);
    }

    public static void render(
        PoseStack poses, VertexConsumer out, int litRings, int effects, Vec3 camera,
        float time, boolean glow
    ) {
        // A glow pass needs effects level 2 or higher; otherwise nothing is drawn.
        if (out == null || glow && effects < 2) return;
        int lit = Math.clamp(litRings, 0, 9);
        renderRange(poses, out, 0, lit, effects, camera, time, glow);
    }

    static void renderRange(
        PoseStack poses, VertexConsumer out, int ringFrom, int ringTo, int effects, Vec3 camera,
        float time, boolean glow
    ) {
        // ringTo is not clamped here, so direct callers must keep ringFrom and ringTo within 0 to
        // 9.
        if (out == null || glow && effects < 2) return;
        var pose = poses.last();
        for (int ring = ringFrom; ring < ringTo; ring++) {
            for (int slot = 0; slot < MARKERS[ring].length; slot++) {
                BlockPos p = MARKERS[ring][slot];
                double dx = camera.x - p.getX(), dy = camera.y - p.getY(), dz = camera.z - p.getZ();
                int detail = detailLevel(dx * dx + dy * dy + dz * dz);
                // The glow pass only touches markers at full detail.
                if (glow && detail != 2) continue;
                float x = p.getX(), y = p.getY(), z = p.getZ();
                int accent = tierColor(ring);
                boolean animated = effects > 0;
                float phase = animated ? scanProgress(ring, slot, time) : 0.0F;
                if (glow) {
                    scan(pose, out, x, y, z, phase, 0.009F, accent, 28);
                    continue;
                }
                // Pulse rises from 0 at phase 0 to 1 at phase 0.5 and falls back, which grows the
                // cube radius from 0.033 to 0.042.
                float pulse = animated
                    ? 0.5F - 0.5F * (float) Math.cos(phase * Math.PI * 2.0D) : 0.0F;
                float radius = 0.033F + pulse * 0.009F;
                cell(pose, out, x, y, z, radius, accent, pulse);
                if (detail == 2) {
                    int segment = 0;
                    // 3 planes × 2 signs × 2 halves × 2 lines makes the 24 segments that
                    // segmentColor expects. Each edge of a square frame is split by a gap of ±GAP
                    // around the centre.
                    for (int plane = 0; plane < 3; plane++) for (int sign = -1; sign <= 1; sign += 2)
                        for (int half = -1; half <= 1; half += 2) {
                            float from = half < 0 ? -EXTENT : GAP;
                            float to = half < 0 ? -GAP : EXTENT;
                            planeLine(pose, out, x, y, z, plane, sign * EXTENT, from,
                                sign * EXTENT, to, segmentColor(accent, segment++, phase, animated));
                            planeLine(pose, out, x, y, z, plane, from, sign * EXTENT,
                                to, sign * EXTENT, segmentColor(accent, segment++, phase, animated));
                        }
                    // A short tick along the top edge, always drawn in the plain accent.
                    line(pose, out, x + 0.13F, y + EXTENT, z,
                        x + 0.19F, y + EXTENT, z, WIDTH, accent, 0xFF);
                    if (animated)
                        scan(pose, out, x, y, z, phase, 0.005F,
                            mix(accent, 0xFFF5DE, 0.22F), 0xFF);
                } else if (detail == 1) {
                    int color = mix(accent, 0xFFF5DE, pulse * 0.25F);
                    float r = 0.11F;
                    line(pose, out, x - r, y, z, x + r, y, z, WIDTH, color, 0xFF);
                    line(pose, out, x, y - r, z, x, y + r, z, WIDTH, color, 0xFF);
                    line(pose, out, x, y, z - r, x, y, z + r, WIDTH, color, 0xFF);
                }
            }
        }
    }

    /**
     * Plane 0 lies in XY, plane 1 in XZ and plane 2 in YZ. (a, b) and (c, d) are the endpoint
     * offsets within that plane.
     */
    private static void planeLine(
        PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, int plane,
        float a, float b, float c, float d, int rgb
    ) {
        switch (plane) {
            case 0 -> line(pose, out, x + a, y + b, z, x + c, y + d, z, WIDTH, rgb, 0xFF);
            case 1 -> line(pose, out, x + a, y, z + b, x + c, y, z + d, WIDTH, rgb, 0xFF);
            case 2 -> line(pose, out, x, y + a, z + b, x, y + c, z + d, WIDTH, rgb, 0xFF);
            default -> throw new IllegalArgumentException("Datum plane " + plane);
        }
    }

    private static void scan(
        PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, float phase,
        float width, int color, int alpha
    ) {
        // A triangle wave: -0.16 at phase 0, +0.16 at phase 0.5, and back. For example, phase 0.25
        // gives 1 - |0.5 - 1| = 0.5, so the position is 0.
        float position = -0.16F + 0.32F * (1.0F - Math.abs(phase * 2.0F - 1.0F));
        line(pose, out, x + position, y - 0.16F, z, x + position, y + 0.16F, z,
            width, color, alpha);
        line(pose, out, x, y + position, z - 0.16F, x, y + position, z + 0.16F,
            width, color, alpha);
    }

    /**
     * Six faces of an axis-aligned cube of half-size r. The -z, -x and bottom faces use the dark
     * shade, +z and +x use the side shade, and the top uses the brightest.
     */
    private static void cell(
        PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, float r,
        int accent, float pulse
    ) {
        int dark = mix(0x2C373E, accent, 0.65F);
        int side = mix(accent, 0xFFF5DE, 0.12F + pulse * 0.22F);
        int top = mix(accent, 0xFFF5DE, 0.30F + pulse * 0.26F);
        quad(pose, out, x - r, y - r, z - r, x + r, y - r, z - r, x + r, y + r, z - r, x - r, y + r, z - r, dark, 0xFF);
        quad(pose, out, x + r, y - r, z + r, x - r, y - r, z + r, x - r, y + r, z + r, x + r, y + r, z + r, side, 0xFF);
        quad(pose, out, x - r, y - r, z + r, x - r, y - r, z - r, x - r, y + r, z - r, x - r, y + r, z + r, dark, 0xFF);
        quad(pose, out, x + r, y - r, z - r, x + r, y - r, z + r, x + r, y + r, z + r, x + r, y + r, z - r, side, 0xFF);
        quad(pose, out, x - r, y + r, z - r, x + r, y + r, z - r, x + r, y + r, z + r, x - r, y + r, z + r, top, 0xFF);
        quad(pose, out, x - r, y - r, z + r, x + r, y - r, z + r, x + r, y - r, z - r, x - r, y - r, z - r, dark, 0xFF);
    }

    /**
     * Linear per-channel blend of 0xRRGGBB colours, where amount 0 gives a and 1 gives b; any
     * alpha bits are dropped. For example, mixing 0x000000 with 0xFF0000 at 0.5 gives red 128, so
     * 0x800000.
     */
    private static int mix(int a, int b, float amount) {
        int red = Math.round(((a >> 16) & 0xFF) * (1.0F - amount) + ((b >> 16) & 0xFF) * amount);
        int green = Math.round(((a >> 8) & 0xFF) * (1.0F - amount) + ((b >> 8) & 0xFF) * amount);
        int blue = Math.round((a & 0xFF) * (1.0F - amount) + (b & 0xFF) * amount);
        return red << 16 | green << 8 | blue;
    }

    /**
     * Draws a line as two crossed quads of half-width w, so it has visible area from more than one
     * angle. The widening axes are chosen by which coordinate changes: y and z when x varies, x
     * and z when y varies, and otherwise x and y.
     */
    private static void line(
        PoseStack.Pose pose, VertexConsumer out, float ax, float ay, float az,
        float bx, float by, float bz, float w, int rgb, int alpha
    ) {
        if (ax != bx) {
            quad(pose, out, ax, ay - w, az, bx, by - w, bz, bx, by + w, bz, ax, ay + w, az, rgb, alpha);
            quad(pose, out, ax, ay, az - w, bx, by, bz - w, bx, by, bz + w, ax, ay, az + w, rgb, alpha);
        } else if (ay != by) {
            quad(pose, out, ax - w, ay, az, bx - w, by, bz, bx + w, by, bz, ax + w, ay, az, rgb, alpha);
            quad(pose, out, ax, ay, az - w, bx, by, bz - w, bx, by, bz + w, ax, ay, az + w, rgb, alpha);
        } else {
            quad(pose, out, ax - w, ay, az, bx - w, by, bz, bx + w, by, bz, ax + w, ay, az, rgb, alpha);
            quad(pose, out, ax, ay - w, az, bx, by - w, bz, bx, by + w, bz, ax, ay + w, az, rgb, alpha);
        }
    }

    private static void quad(
        PoseStack.Pose pose, VertexConsumer out, float ax, float ay, float az, float bx,
        float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
        int rgb, int alpha
    ) {
        // Colour and alpha are packed by OmniRenderGeometry.argb, and all four vertices share it.
        int color = OmniRenderGeometry.argb(rgb, alpha);
        out.addVertex(pose, ax, ay, az).setColor(color);
        out.addVertex(pose, bx, by, bz).setColor(color);
        out.addVertex(pose, cx, cy, cz).setColor(color);
        out.addVertex(pose, dx, dy, dz).setColor(color);
    }
}
