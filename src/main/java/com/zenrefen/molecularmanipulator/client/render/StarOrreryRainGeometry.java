/*
 * Builds the layout data for the orrery's glyph rain and the byte records that carry it. columns()
 * lays out three groups of vertical columns: a core circle of 6 or 12, a few columns on each lit
 * orbit plane for up to nine rings, and columns on three fixed pedestal radii. Each Column
 * serializes itself into COLUMN_BYTES with write. writeTemplates packs per-glyph stroke rectangles
 * for four pixel sizes. maxQuads gives a quad bound for the same lit and detail inputs, and its
 * building count mirrors what columns() produces.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class StarOrreryRainGeometry {
    /**
     * Six doubles plus four ints is 64 bytes, in the same order that Column.write puts them.
     */
    static final int COLUMN_BYTES = Double.BYTES * 6 + Integer.BYTES * 4;
    static final int GLYPHS = 20;
    static final int MAX_STROKES = 10;
    /**
     * One 32-byte header slot plus ten 32-byte stroke slots gives each glyph record 352 bytes.
     */
    static final int GLYPH_SLOTS = MAX_STROKES + 1;
    /**
     * Four pixel sizes × 20 glyphs × 352 bytes = 28160, the total that writeTemplates fills.
     */
    static final int TEMPLATE_BYTES = 28160;
    private static final double TAU = Math.PI * 2.0;

    private StarOrreryRainGeometry() {
    }

    static List<Column> columns(int lit, boolean highDetail) {
        // With nothing lit there are no columns, matching maxQuads returning 0.
        if (lit <= 0) return List.of();
        int columns = highDetail ? 12 : 6;
        ArrayList<Column> result = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            double angle = TAU * i / columns;
            // The radius wobbles between about 3.01 and 3.49 so the core circle is not perfectly
            // round.
            double radius = 3.25 + 0.24 * Math.sin(i * 2.3);
            // (-sin, cos) is the unit tangent of the circle at this angle. Core columns have
            // building flag 0, and column and sequence are both i. Columns 0, 3, 6 and 9 get
            // 0xBF91FF and the rest get 0x71BFFF.
            result.add(new Column(
                    Math.cos(angle) * radius, Math.sin(angle) * radius,
                    -Math.sin(angle), Math.cos(angle), StarOrreryCoreEffects.RAIN_TOP, StarOrreryCoreEffects.RAIN_BOTTOM, 0, i, i,
                    i % 3 == 0 ? 0xBF91FF : 0x71BFFF));
        }
        int ringColumns = highDetail ? 4 : 2;
        int sequence = 0;
        // Caps at nine rings, the same cap that maxQuads applies with Math.min(lit, 9).
        for (int ring = 0; ring < Math.min(lit, 9); ring++) {
            Quaternionf plane = StarOrreryMotion.restRotation(new Quaternionf(),
                    StarOrreryLayout.yaw(ring), StarOrreryLayout.pitch(ring));
            double radius = StarOrreryLayout.radius(ring) + 0.72;
            for (int column = 0; column < ringColumns; column++) {
                // Odd rings shift their columns by a quarter of the spacing, so neighbouring rings
                // do not line up.
                double angle = TAU * (column + (ring % 2) * 0.25) / ringColumns;
                Vector3f point = plane.transform(new Vector3f((float) (Math.cos(angle) * radius), 0.0F,
                        (float) (Math.sin(angle) * radius)));
                double distance = Math.hypot(point.x, point.z);
                // The ground level depends on horizontal distance. For example, a point 8 blocks
                // out lands on -36.75.
                double ground = distance <= 6.7 ? -34.00
                        : distance <= 10.0 ? -36.75
                        : -38.25;
                // The top stays at least 5 above the ground and 3.6 above the orbit point.
                double top = Math.max(ground + 5.0, point.y + 3.6);
                // The column is 12 long plus 0.3 per ring, clamped so it never dips below ground.
                // For example, ring 2 with top -30 gives max(ground, -42.6).
                double bottom = Math.max(ground, top - 12.0 - ring * 0.30);
                // sequence keeps counting across ring and pedestal columns, so every building
                // column gets a distinct number.
                result.add(building(point.x, point.z, top, bottom, sequence++, column, StarOrreryEffects.tierColor(ring)));
            }
        }
        double[] radii = {9.0, 13.1, 16.55};
        double[] bases = {-36.75, -35.38, -36.10};
        int pedestalColumns = highDetail ? 8 : 4;
        for (int ring = 0; ring < radii.length; ring++) {
            // Pedestal ring r takes tier r*3, capped by the highest lit tier. With lit=2 the three
            // rings get tiers 0, 1 and 1.
            int color = StarOrreryEffects.tierColor(Math.min(ring * 3, lit - 1));
            for (int column = 0; column < pedestalColumns; column++) {
                double angle = TAU * column / pedestalColumns;
                double x = Math.cos(angle) * radii[ring];
                double z = Math.sin(angle) * radii[ring];
                double base = bases[ring];
                if (ring == 1) {
                    // the middle ring sits on a tilted rim
                    base -= z * Math.sin(StarOrreryPedestalMotion.DIAL_TILT);
                    z *= Math.cos(StarOrreryPedestalMotion.DIAL_TILT);
                }
                // Pedestal columns always span 10 blocks up from their base.
                result.add(building(x, z, base + 10.0, base, sequence++, column, color));
            }
        }
        // Callers get an unmodifiable list.
        return List.copyOf(result);
    }

    private static Column building(double x, double z, double top, double bottom, int sequence, int column, int color) {
        // The tangent is the radial direction (x, z) turned a quarter turn in the horizontal
        // plane, then normalized. Building columns carry flag 1.
        Vec3 tangent = new Vec3(-z, 0.0, x).normalize();
        return new Column(x, z, tangent.x, tangent.z, top, bottom, 1, column, sequence, color);
    }

    static int maxQuads(int lit, boolean highDetail, boolean singleFace) {
        if (lit <= 0) return 0;
        int core = highDetail ? 12 : 6;
        // This matches the building columns from columns(): ring columns plus three pedestal rings
        // of 8 or 4.
        int buildings = Math.min(lit, 9) * (highDetail ? 4 : 2) + (highDetail ? 24 : 12);
        // For example, lit=3, low detail, two-faced: core 6, buildings 18, giving (6·7 + 18·3)·10
        // = 960 quads.
        return ((core * (singleFace ? 1 : highDetail ? 12 : 7)
                + buildings * (singleFace ? 1 : highDetail ? 6 : 3)) * MAX_STROKES);
    }

    // Per glyph: a 32-byte header holding the stroke count, then up to ten strokes of four doubles.
    static void writeTemplates(ByteBuffer target) {
        // Each pixel size writes a full block of 20 glyph records in sequence. The buffer needs
        // TEMPLATE_BYTES of room from its position.
        for (double pixel : new double[]{0.105, 0.13, 0.09, 0.115}) {
            for (int glyph = 0; glyph < GLYPHS; glyph++) {
                int start = target.position();
                int count = 0;
                // This skips the header. The stroke count is only known after the rows are
                // scanned.
                target.position(start + 32);
                int mask = StarOrreryCoreEffects.glyphMask(glyph);
                for (int y = 0; y < 5; y++) {
                    // The mask holds five rows of three bits, with row 0 in the highest three
                    // bits.
                    int bits = mask >> ((5 - 1 - y) * 3) & 0b111;
                    for (int x = 0; x < 3; x++) {
                        // Bit 2 is the leftmost pixel, x=0.
                        if ((bits & 1 << 3 - 1 - x) != 0) {
                            int runEnd = x + 1;
                            // Adjacent set bits merge into one stroke. For example, row 0b110
                            // gives a single stroke from x=0 to 2.
                            while (runEnd < 3
                                    && (bits & 1 << 3 - 1 - runEnd) != 0) runEnd++;
                            // A stroke is start x, end x trimmed by 0.018, top y, and
                            // -pixel+0.018. With pixel 0.1 and a run from 0 to 2, this gives
                            // -0.15, 0.032, -y·0.1 and -0.082.
                            target.putDouble((x - 1.5) * pixel)
                                    .putDouble((runEnd - 1.5) * pixel - 0.018)
                                    .putDouble(-y * pixel)
                                    .putDouble(-pixel + 0.018);
                            count++;
                            // Jumps past the run, because the loop's x++ then lands on the first
                            // pixel after it.
                            x = runEnd - 1;
                        }
                    }
                }
                // The absolute putDouble writes the count without moving the position. A row holds
                // at most two runs (0b101), so the count never exceeds MAX_STROKES.
                target.putDouble(start, count);
                // Every record advances a fixed 352 bytes, whatever its stroke count, so records
                // can be found by index.
                target.position(start + 352);
            }
        }
    }

    record Column(double x, double z, double tangentX, double tangentZ, double top, double bottom, int building, int column, int sequence, int rgb) {
        void write(ByteBuffer target) {
            target.putDouble(x).putDouble(z).putDouble(tangentX).putDouble(tangentZ).putDouble(top).putDouble(bottom)
                    .putInt(building).putInt(column).putInt(sequence).putInt(rgb);
        }
    }
}
