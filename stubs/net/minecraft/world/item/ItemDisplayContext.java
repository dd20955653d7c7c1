// Stand-in for Minecraft's ItemDisplayContext: where an item is shown, which picks its model transform.
package net.minecraft.world.item;

/**
 * Holds only two of the display contexts Minecraft defines.
 */
public enum ItemDisplayContext {
    FIXED,
    GUI
}
