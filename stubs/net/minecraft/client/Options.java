// Stand-in for Minecraft's Options: the client settings the mod reads, at their defaults.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }
}
