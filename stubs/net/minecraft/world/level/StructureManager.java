// Stand-in for Minecraft's StructureManager: a level's view of its structure starts, handed to pieces being placed.
package net.minecraft.world.level;

/**
 * Empty in this stub, unlike Minecraft's StructureManager, which finds and checks structure
 * starts.
 */
public class StructureManager {
}
