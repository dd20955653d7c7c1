// Stand-in for Minecraft's ServerChunkCache: the chunk source of a server level, with its chunk tickets.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final java.util.List<Ticket> tickets = new java.util.ArrayList<>();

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

    /** The chunk if it is loaded, without loading it. */
    public net.minecraft.world.level.chunk.LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    /** Keeps the chunks within the radius loaded, loading them now, until the ticket is removed. */
    public <T> void addRegionTicket(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int radius, T value) {
        tickets.add(new Ticket(type, pos, radius, value));
        for (int x = pos.x - radius; x <= pos.x + radius; x++) {
            for (int z = pos.z - radius; z <= pos.z + radius; z++) level.setChunkLoaded(x, z, true);
        }
    }

    public <T> void removeRegionTicket(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int radius, T value) {
        // Chunks this ticket loaded stay loaded here, while Minecraft lets them unload once no
        // ticket holds them.
        tickets.remove(new Ticket(type, pos, radius, value));
    }

    private record Ticket(TicketType<?> type, net.minecraft.world.level.ChunkPos pos, int radius, Object value) {
    }
}
