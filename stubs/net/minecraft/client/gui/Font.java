// Stand-in for Minecraft's Font: a fixed-width font, every glyph 6 units wide and lines 9 high, so layout code gets real numbers.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;

public class Font {
    public static final float GLYPH_ADVANCE = 6F;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> GLYPH_ADVANCE);

    public StringSplitter getSplitter() {
        return splitter;
    }
}
