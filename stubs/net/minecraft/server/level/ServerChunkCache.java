// Stand-in for Minecraft's ServerChunkCache: the chunk source of a server level.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level, ChunkMap chunkMap) {
        this.level = level;
        this.chunkMap = chunkMap;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The stand-in's chunks have nothing of their own to tick. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    /** The chunk if it is loaded, without loading it; null otherwise. */
    public net.minecraft.world.level.chunk.LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }
}
