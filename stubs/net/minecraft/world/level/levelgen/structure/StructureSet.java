// Stand-in for Minecraft's StructureSet: a set of structures sharing a placement, held in a worldgen registry.
package net.minecraft.world.level.levelgen.structure;

/**
 * Empty here; Minecraft's StructureSet holds its structures and their placement.
 */
public class StructureSet {
}
