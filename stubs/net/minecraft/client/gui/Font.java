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
        return (int) Math.ceil(text.codePointCount(0, text.length()) * GLYPH_ADVANCE);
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
}
