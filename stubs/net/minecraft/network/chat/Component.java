// Stand-in for Minecraft's Component: chat text, literal or translatable, with siblings and style.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The text as the en_us language shows it, siblings included. */
    @Override
    default String getString() {
        StringBuilder builder = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) builder.append(sibling.getString());
        return builder.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    /** The text's code points in order, each with this component's style. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return sink -> {
            for (int i = 0, position = 0; i < text.length(); position++) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(position, getStyle(), codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /** The stand-in shows a key binding by its name, as the game does for an unbound one. */
    static MutableComponent keybind(String name) {
        return translatable(name);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }
}
