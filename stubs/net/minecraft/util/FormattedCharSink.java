// Stand-in for Minecraft's FormattedCharSink: takes one styled code point; false stops the sequence.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
