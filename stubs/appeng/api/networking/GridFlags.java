// Stand-in for AE2's GridFlags: the needs a grid node declares.
package appeng.api.networking;

/**
 * Only two flags here; AE2's enum has more, such as MULTIBLOCK and PREFERRED.
 */
public enum GridFlags {
    REQUIRE_CHANNEL, DENSE_CAPACITY
}
