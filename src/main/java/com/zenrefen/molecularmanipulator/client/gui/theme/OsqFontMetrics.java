/*
 * Guards font metrics: scale returns design size over native size (15 over 8 gives 1.875), or 1 if
 * either is non-finite or not positive; baseline keeps finite values from 0 to 32 and otherwise
 * returns 7.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

final class OsqFontMetrics {
    private OsqFontMetrics() {}

    static float scale(float designSize, float nativeSize) {
        return Float.isFinite(designSize) && designSize > 0 && Float.isFinite(nativeSize) && nativeSize > 0
                ? designSize / nativeSize : 1.0F;
    }

    static float baseline(float value) {
        return Float.isFinite(value) && value >= 0 && value <= 32 ? value : 7.0F;
    }
}
