/*
 * Paints a tab as three nested filled rectangles (border, rim and body), with colours taken from
 * the palette and the tab's state string, and supplies the matching text colour and centring.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import net.minecraft.client.gui.GuiGraphics;

public final class OsqTabs {
    public static final int TEXT_INSET = 5;

    private OsqTabs() {}

    /**
     * draw leaves the two bottom rows unpainted, so text centres within h - 2; for example, h 20
     * gives 9.
     */
    public static float textCenter(float h) { return (h - 2f) / 2f; }

    public static int textColor(OsqPalette p, String state) {
        return "disabled".equals(state) ? p.disT : p.ink;
    }

    public static void draw(GuiGraphics g, int x, int y, int w, int h, OsqPalette p, String state, boolean selected, boolean joined) {
        // A selected tab joined to its row is not drawn here.
        if (selected && joined) return;
        int border = p.dark ? p.ink4 : 0xFF696D88;
        int rim = p.dark ? p.disT : 0xFFADB0C4;
        // Selected overrides state; any state other than disabled or hover uses the raised colour.
        int body = selected ? p.card
            : "disabled".equals(state) ? p.dis
            : "hover".equals(state) ? (p.dark ? p.slot : p.sunk) : p.raise;
        // Each layer shrinks by one pixel at every side, so the border and rim show as one-pixel
        // outlines.
        g.fill(x, y, x + w, y + h - 2, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 3, rim);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 4, body);
    }
}
