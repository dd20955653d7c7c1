// Stand-in for Minecraft's LevelStem: a dimension's type and generator as the dimension JSON gives them; unread here.
package net.minecraft.world.level.dimension;

/**
 * Empty here; Minecraft's LevelStem holds a dimension type and a chunk generator.
 */
public final class LevelStem {
}
