/*
 * Redraws three AE2 slot placeholder icons as bare outlines. The first time a source row is
 * needed, load reads the 16 x 16 cell at column 240 of AE2's states.png and converts it to ARGB.
 * stripTile then removes the tile's fill, and load merges the remaining pixels into horizontal
 * single-colour runs. The run lists are cached by source row. Later, draw emits each run as a
 * one-pixel-high quad. clear empties the cache so the next draw reloads from the texture.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import appeng.client.gui.Icon;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Draws AE2's slot placeholder icons as their outline pixels only, without the opaque 16 x 16 tile. */
public final class OsqSlotGhosts {
    private record Run(int x, int y, int width, int color) {}

    /**
     * Keyed by source texture row. A failed load caches an empty list, so it is not retried until
     * clear runs.
     */
    private static final Map<Integer, List<Run>> CACHE = new HashMap<>();

    private OsqSlotGhosts() {}

    public static boolean supports(Icon icon) {
        return icon == Icon.BACKGROUND_BLANK_PATTERN || icon == Icon.BACKGROUND_ENCODED_PATTERN
                || icon == Icon.BACKGROUND_SINGULARITY;
    }

    public static void clear() {
        CACHE.clear();
    }

    public static void draw(GuiGraphics graphics, Icon icon, int x, int y) {
        // Any icon other than the singularity or encoded pattern falls back to row 128, the
        // blank-pattern cell.
        int sourceY = icon == Icon.BACKGROUND_SINGULARITY ? 160
                : icon == Icon.BACKGROUND_ENCODED_PATTERN ? 112 : 128;
        List<Run> runs = CACHE.computeIfAbsent(sourceY, OsqSlotGhosts::load);
        if (runs.isEmpty()) return;
        // Each run adds four vertices to the gui render type as a quad. The flush at the end
        // submits them right away.
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = graphics.pose().last().pose();
        for (Run run : runs) {
            float left = x + run.x;
            float top = y + run.y;
            float right = left + run.width;
            float bottom = top + 1;
            buffer.addVertex(matrix, left, top, 0).setColor(run.color);
            buffer.addVertex(matrix, left, bottom, 0).setColor(run.color);
            buffer.addVertex(matrix, right, bottom, 0).setColor(run.color);
            buffer.addVertex(matrix, right, top, 0).setColor(run.color);
        }
        graphics.flush();
    }

    private static List<Run> load(int sourceY) {
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath("ae2", "textures/guis/states.png");
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(resource);
                NativeImage image = NativeImage.read(stream)) {
            // Row-major 16 x 16 buffer: index y * 16 + x.
            int[] pixels = new int[256];
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int abgr = image.getPixelRGBA(240 + x, sourceY + y);
                    // Swap the red and blue channels: ABGR to ARGB.
                    pixels[y * 16 + x] = (abgr & 0xff00ff00)
                            | ((abgr & 0xff) << 16)
                            | ((abgr >>> 16) & 0xff);
                }
            }
            int[] outline = stripTile(pixels);
            ArrayList<Run> runs = new ArrayList<>();
            for (int y = 0; y < 16; y++) {
                // Run-length pass: end advances while the colour repeats and x jumps to end. For
                // example, a row A A B followed by thirteen zeros gives runs (0, width 2, A) and
                // (2, width 1, B).
                for (int x = 0; x < 16; ) {
                    int color = outline[y * 16 + x];
                    int end = x + 1;
                    while (end < 16 && outline[y * 16 + end] == color) end++;
                    // Pixels with zero alpha, including every pixel stripTile cleared, produce no
                    // run.
                    if (color >>> 24 != 0) runs.add(new Run(x, y, end - x, color));
                    x = end;
                }
            }
            return List.copyOf(runs);
        } catch (Exception ex) {
            RateLimitedLog.warn(
                    "Cannot read native AE2 slot outline from {} at texture row {}", resource, sourceY, ex);
            return List.of();
        }
    }

    /** Clears the top row, the most frequent colour below it and the top-left colour, leaving the outline. */
    static int[] stripTile(int[] pixels) {
        if (pixels.length != 256) {
            throw new IllegalArgumentException("Expected a 16 x 16 AE2 icon");
        }
        // Counts only rows 1 to 15, because row 0 is cleared regardless of colour.
        Map<Integer, Integer> frequency = new HashMap<>();
        for (int y = 1; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                frequency.merge(pixels[y * 16 + x], 1, Integer::sum);
            }
        }
        // On a tie, which colour wins depends on the HashMap iteration order.
        int background = frequency.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .orElseThrow()
                .getKey();
        // The top-left pixel's colour is also cleared wherever it appears below the top row.
        int topEdge = pixels[0];
        // Works on a copy, so the caller's array is not modified.
        int[] result = pixels.clone();
        for (int i = 0; i < result.length; i++) {
            if (i < 16 || result[i] == background || result[i] == topEdge) result[i] = 0;
        }
        return result;
    }
}
