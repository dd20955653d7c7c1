package com.zenrefen.molecularmanipulator.client.gui.theme;

/** Row-snapped scroll offsets for vertical lists. */
public final class OsqScrollList {
    private OsqScrollList() {}

    public static int visibleRows(int height, int rowHeight) {
        // Never below one row, even when height is smaller than rowHeight; a zero rowHeight throws
        // ArithmeticException.
        return Math.max(1, height / rowHeight);
    }

    public static int maxScroll(int rows, int height, int rowHeight) {
        // E.g. 10 rows, height 50, rowHeight 12: 4 visible, so max is 6 * 12 = 72.
        return Math.max(0, rows - visibleRows(height, rowHeight)) * rowHeight;
    }

    public static int clamp(double scroll, int rows, int height, int rowHeight) {
        // Snaps to the nearest whole row; e.g. 17 with rowHeight 12 rounds to 12.
        int whole = (int)Math.round(scroll / rowHeight) * rowHeight;
        return Math.clamp(whole, 0, maxScroll(rows, height, rowHeight));
    }

    /** Each wheel step moves at least one row; fractional deltas round away from zero. */
    public static int scroll(double current, double wheel, int rows, int height, int rowHeight) {
        // E.g. wheel 0.3 gives 1 step and -2.2 gives -3. A positive wheel lowers the offset.
        int steps = wheel == 0 ? 0 : (int)Math.copySign(Math.max(1, Math.ceil(Math.abs(wheel))), wheel);
        return clamp(current - steps * rowHeight, rows, height, rowHeight);
    }
}
