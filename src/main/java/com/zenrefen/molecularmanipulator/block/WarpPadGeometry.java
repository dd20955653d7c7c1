/*
 * Loads the warp pad's layout once, at class initialization, from a bundled JSON resource. It
 * exposes this as hit-test surfaces (keys, pearl, activation), glyph UV rows, a standing offset
 * and collision shapes for each part and facing. Parts form a 3×3×3 grid numbered by partIndex,
 * and offsetX, offsetY and offsetZ reverse that numbering. worldPoint rotates north-frame
 * coordinates into a facing and canonicalPoint undoes it, so a converted point can be tested
 * against the JSON surfaces. Static fields initialize in declaration order, so DATA must stay
 * first.
 */
package com.zenrefen.molecularmanipulator.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WarpPadGeometry {
    /**
     * A surface as read from the JSON: vertices, normal, bounding box, center and UV corner rows,
     * all in the north frame.
     */
    public record Surface(Vec3[] vertices, Vec3 normal, AABB bounds, Vec3 center, double[][] uvCorners) {}

    /**
     * Every field below reads from this. A missing or unreadable resource throws here and fails
     * class initialization.
     */
    private static final JsonObject DATA = read();
    public static final Surface[] KEYS = surfaces(DATA.getAsJsonArray("keys"));
    public static final Surface PEARL = surface(DATA.getAsJsonObject("pearl"));
    public static final Surface ACTIVATION = surface(DATA.getAsJsonObject("activation"));
    public static final double[][] GLYPH_UV = pairs(DATA.getAsJsonArray("glyphUV"));
    public static final Vec3 STANDING_OFFSET = vector(DATA.getAsJsonObject("standing").getAsJsonArray("position"));
    /**
     * Built last because shapes() reads DATA and the offset helpers. Indexed first by quarter
     * turns, then by part.
     */
    private static final VoxelShape[][] SHAPES = shapes();

    private WarpPadGeometry() {
    }

    public static VoxelShape shape(int part, Direction facing) { return SHAPES[quarterTurns(facing)][part]; }
    /**
     * Maps offsets of -1..1 on each axis to 0..26, with x varying fastest, then z, then y. For
     * example, (0,0,0) gives 9+3+1 = 13, and (1,-1,-1) gives 2. The three offset methods reverse
     * this: part 2 gives x 1, z -1, y -1.
     */
    public static int partIndex(int dx, int dy, int dz) { return (dy + 1) * 9 + (dz + 1) * 3 + dx + 1; }
    public static int offsetX(int part) { return part % 3 - 1; }
    public static int offsetZ(int part) { return part / 3 % 3 - 1; }
    public static int offsetY(int part) { return part / 9 - 1; }
    public static BlockPos offset(int part) { return new BlockPos(offsetX(part), offsetY(part), offsetZ(part)); }
    /**
     * Quarter turns from north, used as the first SHAPES index. Vertical directions throw.
     */
    public static int quarterTurns(Direction facing) { return switch (facing) { case NORTH -> 0; case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> throw new IllegalArgumentException("Horizontal facing required"); }; }

    /**
     * Rotates a point about the vertical line through x = 0.5, z = 0.5 and leaves y alone. For
     * example, facing EAST sends (0, y, 0) to (1, y, 0) and (1, y, 0) to (1, y, 1).
     */
    public static Vec3 worldPoint(Vec3 canonical, Direction facing) {
        double x = canonical.x, z = canonical.z;
        return switch (facing) {
            case NORTH -> canonical;
            case EAST -> new Vec3(1.0D - z, canonical.y, x);
            case SOUTH -> new Vec3(1.0D - x, canonical.y, 1.0D - z);
            case WEST -> new Vec3(z, canonical.y, 1.0D - x);
            default -> throw new IllegalArgumentException("Horizontal facing required");
        };
    }

    /**
     * Undoes worldPoint. A quarter turn is reversed by the opposite quarter turn, so EAST and WEST
     * swap. NORTH (identity) and SOUTH (half turn) are their own inverses.
     */
    public static Vec3 canonicalPoint(Vec3 worldRelative, Direction facing) {
        return worldPoint(worldRelative, switch (facing) { case EAST -> Direction.WEST; case WEST -> Direction.EAST; default -> facing; });
    }

    /**
     * Returns the first key whose box, grown by 1/16, contains the point and whose plane through
     * its center lies within 0.1 along the normal. That is a true distance only if the normal has
     * unit length. Overlapping keys resolve to the lower index, and -1 means no key matched.
     */
    public static int keyAt(Vec3 point) {
        for (int i = 0; i < KEYS.length; i++) {
            Surface key = KEYS[i];
            if (key.bounds.inflate(1.0D / 16.0D).contains(point) && Math.abs(point.subtract(key.center).dot(key.normal)) < 0.1D) return i;
        }
        return -1;
    }

    public static boolean pearlAt(Vec3 point) { return PEARL.bounds.inflate(1.0D / 16.0D).contains(point); }
    /**
     * Activation uses a looser margin than the keys and pearl: 0.04 of a block sideways and 0.08
     * vertically, against 1/16.
     */
    public static boolean activationAt(Vec3 point) { return ACTIVATION.bounds.inflate(1.0D / 25.0D, 1.0D / 12.5D, 1.0D / 25.0D).contains(point); }

    private static VoxelShape[][] shapes() {
        // Parts that don't appear in the JSON keep an empty shape rather than null.
        VoxelShape[][] result = new VoxelShape[4][27];
        for (int f = 0; f < 4; f++) Arrays.fill(result[f], Shapes.empty());
        for (JsonElement value : DATA.getAsJsonArray("parts")) {
            JsonObject part = value.getAsJsonObject();
            int index = part.get("index").getAsInt(); BlockPos offset = offset(index);
            for (Direction facing : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                int f = quarterTurns(facing);
                // Rotates the center of the part's cell, then shifts back half a block to find the
                // cell the part lands in. For example, offset (1, 0, -1) facing EAST has center
                // (1.5, -0.5), which rotates to (1.5, 1.5) and gives cell (1, 1).
                Vec3 rotatedOffset = worldPoint(Vec3.atLowerCornerOf(offset).add(0.5D, 0.0D, 0.5D), facing).add(-0.5D, 0.0D, -0.5D);
                // Rounding absorbs floating-point error, so the rotated cell maps to an exact
                // index.
                int worldPart = partIndex((int) Math.round(rotatedOffset.x), offset.getY(), (int) Math.round(rotatedOffset.z));
                VoxelShape shape = Shapes.empty();
                for (JsonElement boxValue : part.getAsJsonArray("boxes")) {
                    JsonArray box = boxValue.getAsJsonArray();
                    // Box corners are in sixteenths of a block relative to the part. Adding the
                    // offset puts them in the structure frame, so the whole layout rotates as one
                    // piece.
                    Vec3 a = worldPoint(new Vec3(box.get(0).getAsDouble() / 16.0D + offset.getX(), box.get(1).getAsDouble() / 16.0D + offset.getY(), box.get(2).getAsDouble() / 16.0D + offset.getZ()), facing);
                    Vec3 b = worldPoint(new Vec3(box.get(3).getAsDouble() / 16.0D + offset.getX(), box.get(4).getAsDouble() / 16.0D + offset.getY(), box.get(5).getAsDouble() / 16.0D + offset.getZ()), facing);
                    // Rotation can swap which corner is smaller, hence the min and max.
                    // Subtracting the rotated cell makes the box local to the block that holds
                    // this part.
                    shape = Shapes.or(shape, Shapes.box(Math.min(a.x, b.x) - rotatedOffset.x, Math.min(a.y, b.y) - offset.getY(), Math.min(a.z, b.z) - rotatedOffset.z, Math.max(a.x, b.x) - rotatedOffset.x, Math.max(a.y, b.y) - offset.getY(), Math.max(a.z, b.z) - rotatedOffset.z));
                }
                result[f][worldPart] = shape.optimize();
            }
        }
        return result;
    }

    /**
     * Reads the JSON as UTF-8; try-with-resources closes the stream on every path.
     */
    private static JsonObject read() {
        try (InputStream input = WarpPadGeometry.class.getResourceAsStream("/assets/molecularmanipulator/warp_pad/geometry.json")) {
            if (input == null) throw new IllegalStateException("Missing warp-pad geometry resource");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) { throw new IllegalStateException("Could not read warp-pad geometry", error); }
    }

    private static Surface[] surfaces(JsonArray array) {
        Surface[] result = new Surface[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = surface(array.get(i).getAsJsonObject());
        return result;
    }

    private static Surface surface(JsonObject object) {
        JsonArray vertices = object.getAsJsonArray("vertices"); Vec3[] points = new Vec3[vertices.size()];
        for (int i = 0; i < points.length; i++) points[i] = vector(vertices.get(i).getAsJsonArray());
        JsonArray bounds = object.getAsJsonArray("bounds");
        return new Surface(points, vector(object.getAsJsonArray("normal")), new AABB(vector(bounds.get(0).getAsJsonArray()), vector(bounds.get(1).getAsJsonArray())), vector(object.getAsJsonArray("center")), pairs(object.getAsJsonArray("uvCorners")));
    }

    /**
     * Reads only the first three entries, as x, y and z.
     */
    private static Vec3 vector(JsonArray array) { return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()); }

    /**
     * Each row keeps the length given in the JSON, so the result can be ragged.
     */
    private static double[][] pairs(JsonArray array) {
        double[][] result = new double[array.size()][];
        for (int i = 0; i < result.length; i++) {
            JsonArray values = array.get(i).getAsJsonArray(); result[i] = new double[values.size()];
            for (int j = 0; j < values.size(); j++) result[i][j] = values.get(j).getAsDouble();
        }
        return result;
    }
}
