/*
 * Pushes building-transfer state to disk and throws IOException when it cannot confirm the result.
 * savePlayer() saves all players, reads the player's data file back, and compares its Inventory
 * list with the live inventory. checkpoint() saves the server, then re-serializes each chunk
 * touched by a placed layout and writes it through the chunk map, refusing any chunk whose
 * serialized form lacks a block entity present in the world at a layout position. Both methods are
 * static and share no state.
 */
package com.zenrefen.molecularmanipulator.building;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;

final class BuildingTransferPersistence {
    private BuildingTransferPersistence() {}

    static void savePlayer(ServerPlayer player) throws IOException {
        player.getInventory().setChanged();
        player.server.getPlayerList().saveAll();
        Path path = player.server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(player.getStringUUID() + ".dat");
        CompoundTag disk = BuildingArchiveStore.localNbt(path);
        // The live inventory is serialized into a fresh list and compared with the file's
        // Inventory list, so any difference, such as a package not yet written, aborts.
        if (!player.getInventory().save(new ListTag()).equals(disk.getList("Inventory", Tag.TAG_COMPOUND))) {
            throw new IOException("Building transfer receipt was not saved in the player's inventory");
        }
        // Forcing runs only once the on-disk inventory has matched.
        BuildingArchiveStore.force(path);
    }

    static void checkpoint(ServerLevel level, List<BuildingArchiveStore.Entry> layout,
                                  BlockPos anchor, Rotation rotation) throws IOException {
        level.getServer().saveEverything(true, true, true);
        HashSet<ChunkPos> chunks = new HashSet<>();
        // Layout offsets are rotated, then shifted by the anchor to world positions; the set
        // removes duplicates, so a footprint inside one chunk is written once.
        for (var entry : layout) chunks.add(new ChunkPos(anchor.offset(entry.offset().rotate(rotation))));
        ChunkMap storage = level.getChunkSource().chunkMap;
        try {
            for (ChunkPos pos : chunks) {
                LevelChunk chunk = level.getChunk(pos.x, pos.z);
                CompoundTag data = ChunkSerializer.write(level, chunk);
                // Posting the save event lets listeners add their data to the tag, as during a
                // normal chunk save.
                NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, level, data));
                HashSet<BlockPos> exports = new HashSet<>();
                for (Tag tag : data.getList("block_entities", Tag.TAG_COMPOUND)) {
                    CompoundTag entity = (CompoundTag) tag;
                    exports.add(new BlockPos(entity.getInt("x"), entity.getInt("y"),
                            entity.getInt("z")));
                }
                for (var e : layout) {
                    BlockPos p = anchor.offset(e.offset().rotate(rotation));
                    // A block entity present in the world but missing from block_entities would be
                    // lost from the saved chunk, so this chunk is not written.
                    if (new ChunkPos(p).equals(pos) && level.getBlockEntity(p) != null && !exports.contains(p)) {
                        throw new IOException("Native chunk save omitted a restored component at " + p);
                    }
                }
                // join() waits for each write; a failed write surfaces as CompletionException,
                // which is rewrapped below as an IOException carrying its cause.
                storage.write(pos, data).join();
            }
            storage.flushWorker();
        } catch (CompletionException e) {
            throw new IOException("Could not flush building transfer chunks", e.getCause());
        }
    }
}
