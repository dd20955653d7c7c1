/*
 * Draws a vertical fluid gauge and formats amounts for a readout. The gauge is a fluid texture
 * filled up from the bottom of an area inset by 2 pixels, with four tick marks on its right edge.
 * `draw` gets the fill height from `fillHeight` and tiles the fluid sprite in 16-pixel cells.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.stacks.AEFluidKey;
import appeng.client.gui.style.FluidBlitter;

import com.zenrefen.molecularmanipulator.client.gui.theme.OsqPalette;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import net.minecraft.client.gui.GuiGraphics;

/** Fluid fill gauge drawing and amount readout. */
final class OsqFluidGauge {
    private OsqFluidGauge() { }

    /**
     * A non-positive amount, capacity or height gives 0. Otherwise the fraction is capped at 1 and
     * rounded up, with a floor of 1 pixel. Example: amount 1 of 1000 in height 40 gives ceil(0.04)
     * = 1; amount 2500 of 1000 gives 40.
     */
    static int fillHeight(long amount, long capacity, int height) {
        return amount <= 0L || capacity <= 0L || height <= 0 ? 0 : Math.max(1,
                (int) Math.ceil(Math.min(1.0, (double) amount / capacity) * height));
    }

    /**
     * Amounts below 1000 are shown exactly. Larger amounts are rounded to three significant
     * digits, half up, before compacting, e.g. 12345 becomes 12300.
     */
    static String readout(long amount) {
        return amount < 1000L ? Long.toString(amount) : DisplayNumbers.compact(BigDecimal.valueOf(amount)
                .round(new MathContext(3, RoundingMode.HALF_UP)).doubleValue());
    }

    static void draw(GuiGraphics g, AEFluidKey fluid, long amount, long capacity,
            int x, int y, int width, int height, OsqPalette p) {
        int innerWidth = width - 4;
        int innerHeight = height - 4;
        // A null fluid draws no fill whatever the amount.
        int fill = fluid == null ? 0 : fillHeight(amount, capacity, innerHeight);
        // `surfaceY` is the top edge of the fill, measured up from the inner bottom at y + height
        // - 2.
        int surfaceY = y + height - 2 - fill;

        if (fill > 0) {
            g.flush();
            var blitter = FluidBlitter.create(fluid);
            int sx = blitter.getSrcX(), sy = blitter.getSrcY();
            int sw = blitter.getSrcWidth(), sh = blitter.getSrcHeight();
            for (int tileY = 0; tileY < fill; tileY += 16) {
                for (int tileX = 0; tileX < innerWidth; tileX += 16) {
                    // Edge tiles are clipped, and the source region shrinks by the same fraction,
                    // so a partial tile shows part of the sprite unsquashed. For example, w = 6
                    // with source width 16 takes 6 source pixels.
                    int w = Math.min(16, innerWidth - tileX);
                    int h = Math.min(16, fill - tileY);
                    blitter.copy()
                            .src(sx, sy, Math.round(sw * w / 16f), Math.round(sh * h / 16f))
                            .dest(x + 2 + tileX, surfaceY + tileY, w, h)
                            .blit(g);
                }
            }
        }

        for (int tick = 1; tick <= 4; tick++) {
            // Ticks sit at 1/5 to 4/5 of the inner height, e.g. offsets 8, 16, 24 and 32 for 40
            // pixels. Ticks at or below the fluid surface take the contrasting colour: ink on a
            // dark palette, `invT` otherwise.
            int lineY = y + 2 + Math.round(innerHeight * tick / 5f);
            g.fill(x + width - 10, lineY, x + width - 2, lineY + 1,
                    lineY >= surfaceY ? (p.dark ? p.ink : p.invT) : p.ink3);
        }
    }
}
