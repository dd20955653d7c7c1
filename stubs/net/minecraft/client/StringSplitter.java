// Stand-in for Minecraft's StringSplitter: measures text by adding up the width of each code point.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(Component text) {
        String string = text.getString();
        // The root style is used for every code point here, while the game gives each part of the
        // text its own style.
        Style style = text.getStyle();
        float width = 0;
        for (int i = 0; i < string.length(); ) {
            int codePoint = string.codePointAt(i);
            width += widthProvider.getWidth(codePoint, style);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
