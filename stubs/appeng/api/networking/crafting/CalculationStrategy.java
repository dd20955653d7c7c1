// Stand-in for AE2's CalculationStrategy: whether a calculation may report missing items.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
    REPORT_MISSING_ITEMS,
    CRAFT_LESS
}
