// Stand-in for AE2's TickRateModulation: how a ticking grid machine asks its next tick to come.
package appeng.api.networking.ticking;

/**
 * Only three of AE2's values are here: IDLE, SAME and URGENT are absent.
 */
public enum TickRateModulation {
    SLEEP,
    SLOWER,
    FASTER
}
