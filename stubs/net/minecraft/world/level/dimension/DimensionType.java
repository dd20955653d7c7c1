// Stand-in for Minecraft's DimensionType: whether a dimension has skylight and a fixed time of day.
package net.minecraft.world.level.dimension;

/**
 * Two flags only; Minecraft's DimensionType has many more fields.
 */
public record DimensionType(boolean hasSkyLight, boolean hasFixedTime) {
}
