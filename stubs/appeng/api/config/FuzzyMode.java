// Stand-in for AE2's FuzzyMode: how far apart in damage two fuzzy-matched items may be.
package appeng.api.config;

public enum FuzzyMode {
    IGNORE_ALL(-1),
    PERCENT_99(0),
    PERCENT_75(25),
    PERCENT_50(50),
    PERCENT_25(75);

    public final float breakPoint;
    public final float percentage;

    FuzzyMode(float percentage) {
        this.percentage = percentage;
        this.breakPoint = percentage / 100F;
    }

    public int calculateBreakPoint(int maxDamage) {
        return (int) (percentage * maxDamage / 100F);
    }
}
