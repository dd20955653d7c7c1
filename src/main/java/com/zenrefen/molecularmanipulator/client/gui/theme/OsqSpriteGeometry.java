/*
 * Computes destination rectangles paired with normalized source UVs for drawing a sprite at any
 * size. stretch maps the whole sprite onto one quad, and tile repeats it at native size. nineSlice
 * keeps the corners 1:1 and tiles the edges and centre, while frame stretches all nine cells
 * instead. The public methods share the private helpers tiled and quad. Each returns an immutable
 * list, which is empty when the destination has no area.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import java.util.ArrayList;
import java.util.List;

/** Pixel geometry for stretched, tiled and nine-sliced sprites. */
final class OsqSpriteGeometry {
    /** {@code u/v} are normalized sampling coordinates in the source sprite. */
    record Quad(int x, int y, int width, int height, float u0, float v0, float u1, float v1) {}

    private OsqSpriteGeometry() {}

    static List<Quad> stretch(int width, int height) {
        // A single quad with UV 0..1, so the sprite is scaled to fit the destination.
        return width <= 0 || height <= 0 ? List.of() : List.of(new Quad(0, 0, width, height, 0, 0, 1, 1));
    }

    static List<Quad> tile(int width, int height, int tileWidth, int tileHeight) {
        ArrayList<Quad> result = new ArrayList<>();
        // The tile itself is the source, so each copy samples from (0,0). A clipped edge tile
        // samples a cropped UV rather than squashing; for example, width 20 with tile 16 gives a
        // 16-wide quad with u1 = 1 and a 4-wide quad with u1 = 0.25.
        tiled(result, 0, 0, width, height, 0, 0, tileWidth, tileHeight, tileWidth, tileHeight);
        return List.copyOf(result);
    }

    static List<Quad> nineSlice(
            int width,
            int height,
            int sourceWidth,
            int sourceHeight,
            int left,
            int top,
            int right,
            int bottom) {
        if (width <= 0 || height <= 0) return List.of();
        ArrayList<Quad> result = new ArrayList<>();
        // Borders are capped at half the destination so opposite borders never overlap; for
        // example, width 10 with left 8 gives l = 5.
        int l = Math.min(left, width / 2);
        int r = Math.min(right, width / 2);
        int t = Math.min(top, height / 2);
        int b = Math.min(bottom, height / 2);
        // An exact source-size match needs no slicing at all.
        if (width == sourceWidth && height == sourceHeight) return stretch(width, height);
        // When one axis already matches the source size, only the other axis is sliced.
        if (height == sourceHeight) {
            // With a 16 x 16 source, borders of 4 and a 40 x 16 destination, this emits a left cap
            // 4 wide, middle tiles 12 wide at 4, 16 and 28, then a right cap at 36.
            quad(result, 0, 0, l, height, 0, 0, sourceWidth, sourceHeight);
            // The middle band tiles the source strip between the borders, sourceWidth - r - l
            // pixels wide and starting at u = l.
            tiled(result, l, 0, width - r - l, height, l, 0, sourceWidth - r - l, sourceHeight, sourceWidth, sourceHeight);
            quad(result, width - r, 0, r, height, sourceWidth - r, 0, sourceWidth, sourceHeight);
        } else if (width == sourceWidth) {
            quad(result, 0, 0, width, t, 0, 0, sourceWidth, sourceHeight);
            tiled(result, 0, t, width, height - b - t, 0, t, sourceWidth, sourceHeight - b - t, sourceWidth, sourceHeight);
            quad(result, 0, height - b, width, b, 0, sourceHeight - b, sourceWidth, sourceHeight);
        } else {
            // Emitted in this order: the top row's three cells, the bottom row's three cells, then
            // the middle row left, centre and right.
            quad(result, 0, 0, l, t, 0, 0, sourceWidth, sourceHeight);
            tiled(result, l, 0, width - r - l, t, l, 0, sourceWidth - r - l, t, sourceWidth, sourceHeight);
            quad(result, width - r, 0, r, t, sourceWidth - r, 0, sourceWidth, sourceHeight);
            quad(result, 0, height - b, l, b, 0, sourceHeight - b, sourceWidth, sourceHeight);
            tiled(result, l, height - b, width - r - l, b, l, sourceHeight - b,
                    sourceWidth - r - l, b, sourceWidth, sourceHeight);
            quad(result, width - r, height - b, r, b, sourceWidth - r, sourceHeight - b, sourceWidth, sourceHeight);
            tiled(result, 0, t, l, height - b - t, 0, t, l, sourceHeight - b - t, sourceWidth, sourceHeight);
            // The centre repeats the source's inner rectangle in both directions, clipping the
            // last row and column of tiles.
            tiled(result, l, t, width - r - l, height - b - t, l, t, sourceWidth - r - l, sourceHeight - b - t, sourceWidth, sourceHeight);
            tiled(result, width - r, t, r, height - b - t, sourceWidth - r, t, r, sourceHeight - b - t, sourceWidth, sourceHeight);
        }
        return List.copyOf(result);
    }

    /** Nine stretched cells: the borders sample the source's border bands, the centre its middle. */
    static List<Quad> frame(
            int width,
            int height,
            int sourceWidth,
            int sourceHeight,
            int left,
            int top,
            int right,
            int bottom) {
        if (width <= 0 || height <= 0) return List.of();
        int l = Math.min(left, width / 2);
        int r = Math.min(right, width / 2);
        int t = Math.min(top, height / 2);
        int b = Math.min(bottom, height / 2);
        // Destination edges use the capped borders, but the source edges below use the uncapped
        // ones. A capped border therefore squeezes the full source band into fewer pixels.
        int[] x = {0, l, width - r, width};
        int[] y = {0, t, height - b, height};
        int[] u = {0, left, sourceWidth - right, sourceWidth};
        int[] v = {0, top, sourceHeight - bottom, sourceHeight};
        ArrayList<Quad> result = new ArrayList<>(9);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int w = x[col + 1] - x[col];
                int h = y[row + 1] - y[row];
                // Empty cells are skipped. For example, width 4 with both side borders 3 caps each
                // to 2, so the centre column is 0 wide and the list has at most six cells.
                if (w <= 0 || h <= 0) continue;
                result.add(new Quad(x[col], y[row], w, h,
                        (float)u[col] / sourceWidth, (float)v[row] / sourceHeight,
                        (float)u[col + 1] / sourceWidth, (float)v[row + 1] / sourceHeight));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Steps across the area in tileWidth by tileHeight blocks, and each block samples the source
     * from (u, v). An empty area returns before the tile-size check, so a non-positive tile throws
     * only when there is something to fill.
     */
    private static void tiled(List<Quad> out, int x, int y, int width, int height,
                              int u, int v, int tileWidth, int tileHeight, int sourceWidth, int sourceHeight) {
        if (width <= 0 || height <= 0) return;
        if (tileWidth <= 0 || tileHeight <= 0) throw new IllegalArgumentException("Non-positive sprite tile size");
        for (int dx = 0; dx < width; dx += tileWidth) {
            for (int dy = 0; dy < height; dy += tileHeight) {
                // The last column and row are clipped to the remaining width and height, and quad
                // shrinks their UV span by the same amount.
                quad(out, x + dx, y + dy, Math.min(tileWidth, width - dx), Math.min(tileHeight, height - dy),
                        u, v, sourceWidth, sourceHeight);
            }
        }
    }

    /**
     * The UV span covers exactly width by height source pixels from (u, v), each divided by the
     * source size, so sampling stays 1:1 and is not stretched.
     */
    private static void quad(List<Quad> out, int x, int y, int width, int height,
                             int u, int v, int sourceWidth, int sourceHeight) {
        if (width <= 0 || height <= 0) return;
        out.add(new Quad(x, y, width, height,
                (float)u / sourceWidth, (float)v / sourceHeight,
                (float)(u + width) / sourceWidth, (float)(v + height) / sourceHeight));
    }
}
