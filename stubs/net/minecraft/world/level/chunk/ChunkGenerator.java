// Stand-in for Minecraft's ChunkGenerator: the terrain generator handed to pieces being placed; the stand-in generates no terrain.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
