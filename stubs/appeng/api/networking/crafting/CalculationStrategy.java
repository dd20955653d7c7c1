// Stand-in for AE2's CalculationStrategy: how a crafting calculation treats missing items; the mod only names the type.
package appeng.api.networking.crafting;

/**
 * There are no constants here, so no value of this type can exist; AE2's enum has
 * REPORT_MISSING_ITEMS and CRAFT_LESS.
 */
public enum CalculationStrategy {
}
