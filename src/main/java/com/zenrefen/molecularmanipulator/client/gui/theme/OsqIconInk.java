/*
 * Finds where the visible pixels of a GUI sprite or an AE icon sit within its texture, so callers
 * can centre and fit the ink rather than the full frame. Each lookup resolves a texture file,
 * crops an AE icon out of its shared atlas, and passes the image to measure; results are memoised
 * per key in CENTERS. The cache empties whenever OsqFonts.resourceGeneration differs from the
 * value seen at the last lookup, which happens after clearInkMetrics.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import appeng.client.gui.Icon;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * The ink (alpha) centre of each icon, in fractions of the icon, measured from its texture
 * and cached until the font resource generation changes.
 */
public final class OsqIconInk {
    /**
     * x and y locate the ink centre as fractions of the image; aspect is the whole image's width
     * over height, and width is the ink's width as a fraction of the image.
     */
    public record Center(float x, float y, float aspect, float width) {
        public Center(float x, float y) {
            this(x, y, 1, 1);
        }

        public Center(float x, float y, float aspect) {
            this(x, y, aspect, 1);
        }

        /** The largest width at the icon's aspect ratio that fits inside the given box. */
        public float fitWidth(float width, float height) {
            return Math.min(width, height * aspect);
        }

        /**
         * Example: a 16 by 10 box at aspect 2 gives a width of min(16, 20) = 16 and a height of 8.
         */
        public float fitHeight(float width, float height) {
            return fitWidth(width, height) / aspect;
        }
    }
    private static final Map<String, Center> CENTERS = new HashMap<>();
    /**
     * Starts at Long.MIN_VALUE so the first lookup records OsqFonts' counter.
     */
    private static long generation = Long.MIN_VALUE;

    private OsqIconInk() {}

    /** Sprite ids resolve to {@code textures/gui/sprites/<path>.png} in their namespace. */
    public static Center center(String sprite) {
        // Example: "ns:icons/gear" reads ns:textures/gui/sprites/icons/gear.png.
        ResourceLocation id = ResourceLocation.parse(sprite);
        return center(sprite, ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "textures/gui/sprites/" + id.getPath() + ".png"), null);
    }

    public static Center center(Icon icon) {
        return center("ae-icon:" + icon.name(), Icon.TEXTURE, icon);
    }

    private static Center center(String key, ResourceLocation file, Icon icon) {
        long current = OsqFonts.resourceGeneration();
        if (generation != current) {
            CENTERS.clear();
            generation = current;
        }
        return CENTERS.computeIfAbsent(key, ignored -> {
            try (InputStream stream = Minecraft.getInstance().getResourceManager().open(file)) {
                BufferedImage image = ImageIO.read(stream);
                if (icon != null) {
                    // Icon coordinates lie on a 256 grid and are scaled to the real texture. At
                    // 512 pixels sx is 2, so an icon at x 16 that is 16 wide is cropped at 32 with
                    // a width of 32.
                    float sx = image.getWidth() / 256f;
                    float sy = image.getHeight() / 256f;
                    image = image.getSubimage(Math.round(icon.x * sx), Math.round(icon.y * sy),
                            Math.round(icon.width * sx), Math.round(icon.height * sy));
                }
                return measure(image);
            } catch (IOException exception) {
                // A read failure yields the image centre, and computeIfAbsent stores it, so the
                // file is not retried until the generation changes.
                RateLimitedLog.warn("OSQ cannot measure icon {} from {}", key, file, exception);
                return new Center(0.5F, 0.5F);
            }
        });
    }

    static Center measure(BufferedImage image) {
        int left = image.getWidth(), top = image.getHeight(), right = 0, bottom = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A pixel counts as ink when its alpha byte is non-zero; right and bottom are
                // exclusive bounds.
                if (image.getRGB(x, y) >>> 24 == 0) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + 1);
                bottom = Math.max(bottom, y + 1);
            }
        }
        float aspect = (float) image.getWidth() / image.getHeight();
        // right stays 0 only when no pixel has ink, which gives the centre with full width.
        // Example: a 16 by 16 image inked in columns 4 to 11 gives left 4 and right 12, so x =
        // 16/32 = 0.5 and width = 8/16 = 0.5.
        return right == 0 ? new Center(0.5F, 0.5F, aspect)
                : new Center((left + right) / (2f * image.getWidth()),
                (top + bottom) / (2f * image.getHeight()), aspect,
                (float) (right - left) / image.getWidth());
    }

}
