// Stand-in for Minecraft's EditBox: a one-line text field with its value, cursor, selection and length limit; drawing does nothing.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    /** No text is typed on the stand-in client, so the value stays empty. */
    private final String value = "";
    private int cursor;
    private int highlight;

    public EditBox(Font font, int x, int y, int width, int height, Component hint) {
        super(x, y, width, height, hint);
    }

    public String getValue() {
        return value;
    }

    /**
     * The limit is ignored here, while the game also cuts a longer value down to it; the value
     * here is always empty anyway.
     */
    public void setMaxLength(int maxLength) {
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void moveCursorTo(int position, boolean extendSelection) {
        cursor = Math.clamp(position, 0, value.length());
        if (!extendSelection) setHighlightPos(cursor);
    }

    public void setHighlightPos(int position) {
        highlight = Math.clamp(position, 0, value.length());
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursor, highlight), Math.max(cursor, highlight));
    }

    public void setBordered(boolean bordered) {
    }

    public void setTextColor(int color) {
    }

    public void setTextColorUneditable(int color) {
    }

    public void setTextShadow(boolean shadow) {
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
