// Stand-in for Minecraft's ChunkMap: writes chunk NBT to the level's chunk storage, one gzip file per chunk.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final Path folder;

    public ChunkMap(Path folder) {
        this.folder = folder;
    }

    /** The file a chunk is stored in. */
    public Path chunkFile(ChunkPos pos) {
        return folder.resolve("c." + pos.x + "." + pos.z + ".nbt");
    }

    /**
     * Writes synchronously to its own gzip file and returns a completed future, where Minecraft
     * queues the write for a shared region file.
     */
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(data, chunkFile(pos));
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<java.util.Optional<CompoundTag>> read(ChunkPos pos) {
        Path file = chunkFile(pos);
        try {
            return CompletableFuture.completedFuture(Files.exists(file)
                    ? java.util.Optional.of(NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()))
                    : java.util.Optional.empty());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public void flushWorker() {
    }
}
