// Stand-in for Minecraft's Rarity: the name colour of an item.
package net.minecraft.world.item;

/**
 * Carries no name colour, unlike Minecraft's Rarity.
 */
public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
