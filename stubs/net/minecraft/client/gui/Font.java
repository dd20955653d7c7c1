// Stand-in for Minecraft's Font: a fixed-width font, every glyph 6 units wide and lines 9 high, so layout code gets real numbers.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public static final float GLYPH_ADVANCE = 6F;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> GLYPH_ADVANCE);

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int width(String text) {
        // Every code point is counted here, § formatting codes included, while the game's width
        // skips those codes.
        return (int) Math.ceil(text.codePointCount(0, text.length()) * GLYPH_ADVANCE);
    }

    /** The longest start of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int glyphs = (int) (maxWidth / GLYPH_ADVANCE);
        return text.codePointCount(0, text.length()) <= glyphs ? text : text.substring(0, text.offsetByCodePoints(0, glyphs));
    }

    public int width(FormattedCharSequence text) {
        int[] glyphs = {0};
        text.accept((position, style, codePoint) -> {
            glyphs[0]++;
            return true;
        });
        return (int) Math.ceil(glyphs[0] * GLYPH_ADVANCE);
    }

    /** Draws nothing; returns the x where the text ends. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        return (int) x + width(text);
    }

    /** Draws nothing; returns the x where the text ends. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL
    }

    /**
     * The text wrapped into lines no wider than maxWidth: at line breaks, then at the last space
     * that fits, or inside a word longer than a line.
     */
    public java.util.List<FormattedCharSequence> split(net.minecraft.network.chat.Component text, int maxWidth) {
        java.util.List<FormattedCharSequence> lines = new java.util.ArrayList<>();
        int perLine = Math.max(1, (int) (maxWidth / GLYPH_ADVANCE));
        for (String paragraph : text.getString().split("\n", -1)) {
            int[] codePoints = paragraph.codePoints().toArray();
            int start = 0;
            do {
                int end = Math.min(codePoints.length, start + perLine);
                if (end < codePoints.length) {
                    for (int i = end; i > start; i--) {
                        if (codePoints[i] == ' ') {
                            end = i;
                            break;
                        }
                    }
                }
                // Every line takes the root style here, while the game keeps each part's own style
                // across the split.
                lines.add(net.minecraft.network.chat.Component.literal(new String(codePoints, start, end - start))
                        .setStyle(text.getStyle()).getVisualOrderText());
                start = end < codePoints.length && codePoints[end] == ' ' ? end + 1 : end;
            } while (start < codePoints.length);
        }
        return lines;
    }
}
