// Stand-in for AE2's AmountFormat: how an amount is written for a player.
package appeng.api.stacks;

/**
 * Only FULL is here; AE2 also has SLOT and SLOT_LARGE_FONT.
 */
public enum AmountFormat {
    FULL
}
