// Stand-in for Minecraft's FormattedCharSequence: styled code points in display order, handed one by one to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
