// Stand-in for Minecraft's Style: colour and emphasis of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, false, false, false, false, null);
    public static final net.minecraft.resources.ResourceLocation DEFAULT_FONT = net.minecraft.resources.ResourceLocation.withDefaultNamespace("default");

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withColor(ChatFormatting format) {
        return format.getColor() == null ? this : withColor(format.getColor());
    }

    public Style withBold(Boolean value) {
        // A null value gives false here, whereas the game keeps null to mean "inherit from the
        // parent".
        return new Style(color, Boolean.TRUE.equals(value), italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, Boolean.TRUE.equals(value), underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, Boolean.TRUE.equals(value), strikethrough, obfuscated, clickEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event);
    }

    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style result = this;
        for (ChatFormatting format : formats) {
            result = switch (format) {
                case BOLD -> result.withBold(true);
                case ITALIC -> result.withItalic(true);
                case UNDERLINE -> result.withUnderlined(true);
                case STRIKETHROUGH -> new Style(result.color, result.bold, result.italic, result.underlined, true, result.obfuscated, result.clickEvent);
                case OBFUSCATED -> new Style(result.color, result.bold, result.italic, result.underlined, result.strikethrough, true, result.clickEvent);
                case RESET -> EMPTY;
                default -> result.withColor(format);
            };
        }
        return result;
    }

    public Style applyTo(Style parent) {
        // Emphasis flags OR with the parent's, so a false here never clears a parent's true,
        // whereas in the game an explicit false wins.
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, strikethrough || parent.strikethrough, obfuscated || parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }

    /** Glyphs of every font measure alike here (see Font), so the font is not kept. */
    public Style withFont(net.minecraft.resources.ResourceLocation font) {
        return this;
    }
}
