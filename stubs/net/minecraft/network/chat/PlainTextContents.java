// Stand-in for Minecraft's PlainTextContents: literal text contents.
package net.minecraft.network.chat;

public interface PlainTextContents extends ComponentContents {
    static PlainTextContents create(String text) {
        // Always a new object, whereas the game reuses EMPTY for empty text.
        return new LiteralContents(text);
    }

    record LiteralContents(String text) implements PlainTextContents {
    }
}
