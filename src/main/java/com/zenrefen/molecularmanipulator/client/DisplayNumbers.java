/*
 * Formats numbers for the GUI. exact uses Locale.ROOT, so grouping is always with commas. compact
 * scales by thousands and rounds to three significant digits.
 */
package com.zenrefen.molecularmanipulator.client;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Numbers as the GUI shows them: exact with digit grouping, or compact with a unit suffix. */
public final class DisplayNumbers {
    /**
     * The index is the number of thousand steps taken; past E the loop stops dividing, so a larger
     * value keeps more than three digits.
     */
    private static final String[] UNITS = { "", "K", "M", "G", "T", "P", "E" };

    private DisplayNumbers() { }

    /** 1234567 gives "1,234,567". */
    public static String exact(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Three significant digits after dividing by 1000 per unit step: 12300 gives "12.3K", 1234
     * gives "1.23K", 12.5 gives "12.5". Trailing zeros are dropped. A value that would round up
     * to 1000 takes the next unit, so 999999 gives "1M".
     */
    static String compact(double value) {
        int unit = 0;
        // The limit is 999.5 and not 1000, because a value from 999.5 up would round to 1000 at
        // scale 0.
        while (Math.abs(value) >= 999.5 && unit < UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        double magnitude = Math.abs(value);
        int scale = magnitude < 10 ? 2 : magnitude < 100 ? 1 : 0;
        // toPlainString keeps a value such as 100 from printing as 1E+2 after stripTrailingZeros.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                + UNITS[unit];
    }
}
