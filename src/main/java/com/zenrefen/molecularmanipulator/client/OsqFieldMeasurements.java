/*
 * Caches a text field's layout: the visible slice of a string from a scroll offset, its end, and
 * the pixel width up to the cursor. It also maps an x offset back to a character position. Both
 * `layout` and `positionAt` call `prepare` first, which resets the cache when the string, the font
 * or splitter identity, the generation or the scale key changes. `widthTo` measures the prefix
 * from the current display offset to a position once and stores it by char index. Any change of
 * display offset clears every stored width, because each width is relative to that offset.
 */
package com.zenrefen.molecularmanipulator.client;

import java.util.Arrays;

/** Memo for field layout and point hit testing. */
final class OsqFieldMeasurements {
    @FunctionalInterface
    interface Measure {
        float width(String text);
    }

    private String value;
    private Object font;
    private Object splitter;
    private long generation;
    private int scaleKey;
    private int display;
    private int cursor;
    private int width;
    private int end;
    /**
     * The arrays only grow, to the string length plus one so that index `value.length()` is valid;
     * a shorter string reuses the larger arrays.
     */
    private float[] widths = new float[0];
    private boolean[] measured = new boolean[0];
    private boolean laidOut;
    private String visibleText;
    private float cursorWidth;

    void layout(String value, int cursor, int display, int width, Object font, Object splitter,
            long generation, int scaleKey, Measure measure) {
        // The scroll offset is clamped so it never passes the cursor, e.g. display 7 with cursor 4
        // becomes 4.
        display = Math.clamp(display, 0, Math.min(cursor, value.length()));
        prepare(value, display, font, splitter, generation, scaleKey);
        // `prepare` clears `laidOut` on every reset, so this shortcut applies only when nothing
        // but unchanged cursor and width arrived.
        if (laidOut && this.cursor == cursor && this.width == width) return;

        // Scrolls forward one code point at a time until the text up to the cursor fits within
        // width minus 2 pixels. Each step resets the measured flags, so the widths are measured
        // again from the new offset.
        while (this.display < cursor && widthTo(cursor, measure) > width - 2) {
            resetDisplay(value.offsetByCodePoints(this.display, 1));
        }
        // `end` becomes the last code point boundary whose prefix width from the display offset is
        // at most `width`.
        int end = this.display;
        while (end < value.length()) {
            int next = value.offsetByCodePoints(end, 1);
            if (widthTo(next, measure) > width) break;
            end = next;
        }
        this.end = end;
        this.cursor = cursor;
        this.width = width;
        visibleText = value.substring(this.display, end);
        // The cursor width is capped at `end`, so a cursor beyond the visible slice is placed at
        // its right edge.
        cursorWidth = widthTo(Math.min(cursor, end), measure);
        laidOut = true;
    }

    /**
     * Returns the last code point boundary whose prefix width is at most x. Example: prefix widths
     * 5, 11, 18 and x = 12 give display + 2; an x below 5 gives display itself.
     */
    int positionAt(String value, int display, double x, Object font, Object splitter,
            long generation, int scaleKey, Measure measure) {
        prepare(value, display, font, splitter, generation, scaleKey);
        int position = Math.min(display, value.length());
        while (position < value.length()) {
            int next = value.offsetByCodePoints(position, 1);
            if (widthTo(next, measure) > x) break;
            position = next;
        }
        return position;
    }

    int display() { return display; }
    int end() { return end; }
    String visibleText() { return visibleText; }
    float cursorWidth() { return cursorWidth; }

    /**
     * Precondition: `prepare` has run and `position` lies between the display offset and the
     * string length. Stored widths are valid only for the current display offset.
     */
    float widthTo(int position, Measure measure) {
        if (!measured[position]) {
            widths[position] = measure.width(value.substring(display, position));
            measured[position] = true;
        }
        return widths[position];
    }

    private void prepare(String value, int display, Object font, Object splitter,
            long generation, int scaleKey) {
        // The font and the splitter are compared by identity, the string by content.
        if (!value.equals(this.value) || this.font != font || this.splitter != splitter
                || this.generation != generation || this.scaleKey != scaleKey) {
            this.value = value;
            this.font = font;
            this.splitter = splitter;
            this.generation = generation;
            this.scaleKey = scaleKey;
            if (widths.length < value.length() + 1) {
                widths = new float[value.length() + 1];
                measured = new boolean[widths.length];
            }
            resetDisplay(display);
        } else if (this.display != display) {
            resetDisplay(display);
        }
    }

    private void resetDisplay(int display) {
        this.display = display;
        Arrays.fill(measured, false);
        laidOut = false;
    }
}
