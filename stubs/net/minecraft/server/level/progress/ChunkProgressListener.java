// Stand-in for Minecraft's ChunkProgressListener: told as spawn chunks load; the stand-in level reports nothing.
package net.minecraft.server.level.progress;

/**
 * Has none of Minecraft's callbacks, such as onStatusChange.
 */
public interface ChunkProgressListener {
}
