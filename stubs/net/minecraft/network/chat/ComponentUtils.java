// Stand-in for Minecraft's ComponentUtils: a list of values shown as one comma-separated component.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static <T> MutableComponent formatList(Collection<? extends T> values, Function<T, Component> formatter) {
        MutableComponent result = Component.empty();
        boolean first = true;
        for (T value : values) {
            // The separator is unstyled here, whereas the game colours it gray.
            if (!first) result.append(", ");
            result.append(formatter.apply(value));
            first = false;
        }
        return result;
    }
}
