/*
 * Stores building snapshots on disk, one directory per UUID under the world's data folder.
 * index.nbt lists each entry's block offset and block state. When an entry has block entity data,
 * the index also records how many chunk files and uncompressed bytes hold that data. ChunkOutput
 * streams the data into gzip files of at most CHUNK_BYTES uncompressed bytes each, and ChunkInput
 * reads it back and is checked against the index. Index and manifest files are written to a
 * ".writing" sibling, forced to disk and then moved into place. exists and listArchives look only
 * for manifest.nbt.
 */
package com.zenrefen.molecularmanipulator.building;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

public final class BuildingArchiveStore {

    /**
     * Written to the index as "format" and to the manifest as "archive_format"; readers reject any
     * other value.
     */
    public static final int FORMAT = 1;
    /**
     * Uncompressed bytes per chunk file; for example, 600 KiB of data becomes three files of 256,
     * 256 and 88 KiB.
     */
    public static final int CHUNK_BYTES = 256 * 1024;
    /**
     * Entries per page for readPage; for example, 130 entries make three pages, the last holding
     * 2.
     */
    public static final int PAGE_ENTRIES = 64;
    private final Path root;

    public BuildingArchiveStore(Path root) {
        this.root = root;
    }

    public static BuildingArchiveStore forServer(MinecraftServer server) {
        return new BuildingArchiveStore(
                server.getWorldPath(LevelResource.ROOT).resolve("data/molecularmanipulator/buildings"));
    }

    private Path directory(UUID id) {
        return root.resolve(id.toString());
    }

    public boolean exists(UUID id) {
        return Files.isRegularFile(directory(id).resolve("manifest.nbt"));
    }

    /**
     * Keeps subdirectories whose name parses as a UUID and that contain manifest.nbt, skipping the
     * rest; a missing root gives an empty list.
     */
    public List<UUID> listArchives() throws IOException {
        if (!Files.exists(root)) return List.of();
        try (Stream<Path> paths = Files.list(root)) {
            return paths.filter(Files::isDirectory)
                    .map(path -> {
                        try {
                            return UUID.fromString(path.getFileName().toString());
                        } catch (IllegalArgumentException ignored) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .filter(this::exists)
                    .toList();
        }
    }

    public void writeSnapshot(UUID id, List<Entry> entries, HolderLookup.Provider registries)
            throws IOException {
        writeSnapshot(id, entries.size(), entries::get, registries);
    }

    /**
     * Entries are fetched one index at a time, so the caller need not hold all the data at once.
     * Chunk files are written as each entry is reached, and index.nbt is written last, so its
     * presence marks a finished snapshot.
     */
    public void writeSnapshot(
            UUID id,
            int size,
            EntryReader entries,
            HolderLookup.Provider registries) throws IOException {
        Path directory = directory(id);
        Files.createDirectories(directory);
        // An existing index means a finished snapshot, so a second write fails instead of
        // replacing it.
        if (Files.exists(directory.resolve("index.nbt"))) {
            throw new IOException("Snapshot already exists: " + id);
        }
        CompoundTag index = new CompoundTag();
        index.putInt("format", FORMAT);
        ListTag list = new ListTag();
        long total = 0;
        for (int i = 0; i < size; i++) {
            Entry entry = entries.read(i);
            CompoundTag descriptor = new CompoundTag();
            descriptor.putLong("offset", entry.offset().asLong());
            descriptor.put("state", NbtUtils.writeBlockState(entry.state()));
            // Entries without data get no chunks or bytes keys; readEntry sees a count of 0 and
            // decodes them with null data.
            if (entry.data() != null) {
                ChunkOutput chunks = new ChunkOutput(directory, i);
                try (DataOutputStream output = new DataOutputStream(chunks)) {
                    NbtIo.write(entry.data(), output);
                }
                descriptor.putInt("chunks", chunks.count);
                descriptor.putLong("bytes", chunks.total);
                // addExact throws ArithmeticException instead of wrapping if the byte total
                // exceeds the long range.
                total = Math.addExact(total, chunks.total);
            }
            list.add(descriptor);
        }
        index.put("entries", list);
        index.putLong("native_bytes", total);
        // native_bytes is the sum of uncompressed data bytes over all entries.
        atomicNbt(directory.resolve("index.nbt"), index);
    }

    /**
     * Rejects an index unless the format matches, the entries list exists, and each entry has a
     * long offset and a compound state. Offsets must also be unique. Where chunks is present,
     * bytes must be positive and chunks must equal bytes divided by CHUNK_BYTES rounded up; for
     * example, 300000 bytes needs 2 chunks.
     */
    public CompoundTag readIndex(UUID id) throws IOException {
        CompoundTag index = localNbt(directory(id).resolve("index.nbt"));
        if (index.getInt("format") != FORMAT || !index.contains("entries", Tag.TAG_LIST)) {
            throw new IOException("Unsupported or incomplete building archive index");
        }
        HashSet<Long> positions = new HashSet<>();
        for (Tag tag : index.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) tag;
            if (!entry.contains("offset", Tag.TAG_LONG)
                    || !entry.contains("state", Tag.TAG_COMPOUND)
                    || !positions.add(entry.getLong("offset"))) {
                throw new IOException("Invalid or duplicate archived block position");
            }
            if (entry.contains("chunks")
                    && (entry.getLong("bytes") <= 0
                    || entry.getInt("chunks")
                    != Math.ceilDiv(entry.getLong("bytes"), CHUNK_BYTES))) {
                throw new IOException("Invalid native byte chunk index");
            }
        }
        return index;
    }

    /**
     * Reads only offsets and states, never chunk files, so every Entry has null data; the result
     * is immutable.
     */
    public List<Entry> readLayout(UUID id, HolderLookup.Provider registries) throws IOException {
        ListTag descriptors = readIndex(id).getList("entries", Tag.TAG_COMPOUND);
        ArrayList<Entry> entries = new ArrayList<>(descriptors.size());
        for (int i = 0; i < descriptors.size(); i++) {
            entries.add(decode(descriptors.getCompound(i), registries, null));
        }
        return List.copyOf(entries);
    }

    /**
     * Rereads and validates the whole index on every call; readPage and readSnapshot read it once
     * per call instead.
     */
    public Entry readEntry(UUID id, int index, HolderLookup.Provider registries)
            throws IOException {
        ListTag entries = readIndex(id).getList("entries", Tag.TAG_COMPOUND);
        if (index < 0 || index >= entries.size()) throw new IndexOutOfBoundsException(index);
        return readEntry(id, index, entries.getCompound(index), registries);
    }

    /**
     * Streams the chunk files through the NBT reader. Trailing bytes after the compound, or a byte
     * count that differs from the index, throw IOException.
     */
    public Entry readEntry(
            UUID id,
            int index,
            CompoundTag descriptor,
            HolderLookup.Provider registries) throws IOException {
        CompoundTag data = null;
        int count = descriptor.getInt("chunks");
        if (count > 0) {
            ChunkInput chunks = new ChunkInput(directory(id), index, count);
            try (DataInputStream input = new DataInputStream(chunks)) {
                data = NbtIo.read(input, NbtAccounter.unlimitedHeap());
                if (chunks.read() != -1 || chunks.total != descriptor.getLong("bytes")) {
                    throw new IOException("Native block entity byte length differs from its index");
                }
            }
        }
        return decode(descriptor, registries, data);
    }

    private static Entry decode(
            CompoundTag descriptor,
            HolderLookup.Provider registries,
            CompoundTag data) {
        return new Entry(BlockPos.of(descriptor.getLong("offset")),
                NbtUtils.readBlockState(
                        registries.lookupOrThrow(Registries.BLOCK),
                        descriptor.getCompound("state")),
                data);
    }

    /**
     * Page p covers indices p*64 up to min(size, (p+1)*64) minus 1. An archive with no entries has
     * zero pages, so every page number throws.
     */
    public List<Entry> readPage(UUID id, int page, HolderLookup.Provider registries)
            throws IOException {
        ListTag descriptors = readIndex(id).getList("entries", Tag.TAG_COMPOUND);
        if (page < 0 || page >= Math.ceilDiv(descriptors.size(), PAGE_ENTRIES)) {
            throw new IndexOutOfBoundsException(page);
        }
        ArrayList<Entry> result = new ArrayList<>();
        for (int i = page * PAGE_ENTRIES; i < Math.min(descriptors.size(), (page + 1)
                * PAGE_ENTRIES); i++) result.add(readEntry(id, i, descriptors.getCompound(i),
                registries));
        return result;
    }

    /**
     * Loads every entry including all chunk data, in index order.
     */
    public List<Entry> readSnapshot(UUID id, HolderLookup.Provider registries)
            throws IOException {
        ListTag descriptors = readIndex(id).getList("entries", Tag.TAG_COMPOUND);
        ArrayList<Entry> result = new ArrayList<>(descriptors.size());
        for (int i = 0; i < descriptors.size(); i++) {
            result.add(readEntry(id, i, descriptors.getCompound(i), registries));
        }
        return result;
    }

    public CompoundTag readManifest(UUID id) throws IOException {
        CompoundTag manifest = localNbt(directory(id).resolve("manifest.nbt"));
        if (manifest.getInt("archive_format") != FORMAT) {
            throw new IOException("Unsupported building archive format");
        }
        return manifest;
    }

    /**
     * Stamps archive_format on a copy, so the caller's tag is left unchanged.
     */
    public void writeManifest(UUID id, CompoundTag manifest) throws IOException {
        CompoundTag saved = manifest.copy();
        saved.putInt("archive_format", FORMAT);
        atomicNbt(directory(id).resolve("manifest.nbt"), saved);
    }

    /**
     * update receives a copy, never current itself; the copy is saved and returned.
     */
    public CompoundTag updateManifest(
            UUID id,
            CompoundTag current,
            Consumer<CompoundTag> update) throws IOException {
        CompoundTag next = current.copy();
        update.accept(next);
        writeManifest(id, next);
        return next;
    }

    /**
     * Reads gzip-compressed NBT with no size limit on accounting.
     */
    public static CompoundTag localNbt(Path path) throws IOException {
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    /**
     * Because the temporary file is forced to disk before the move, readers find either the old
     * file or the complete new one, as long as the move is atomic.
     */
    private static void atomicNbt(Path target, CompoundTag tag) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".writing");
        NbtIo.writeCompressed(tag, temporary);
        force(temporary);
        replace(temporary, target);
    }

    /**
     * force(true) flushes both content and metadata to the storage device.
     */
    static void force(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /**
     * When the file system cannot move atomically, it falls back to a plain replacing move, which
     * is not atomic.
     */
    private static void replace(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Chunk numbers count from 0 within each entry.
     */
    private static Path chunk(Path directory, int entry, int chunk) {
        return directory.resolve("entry-" + entry + "-" + chunk + ".nbt.gz");
    }

    /**
     * Supplies the entry at an index; its IOException propagates out of writeSnapshot.
     */
    @FunctionalInterface
    public interface EntryReader {
        Entry read(int index) throws IOException;
    }

    /**
     * Buffers up to CHUNK_BYTES and writes each full buffer as its own gzip file; count is the
     * number of files written and total is the uncompressed byte count.
     */
    private static final class ChunkOutput extends OutputStream {
        final Path directory;
        final int entry;
        final byte[] buffer = new byte[CHUNK_BYTES];
        int used;
        int count;
        long total;

        ChunkOutput(Path directory, int entry) {
            this.directory = directory;
            this.entry = entry;
        }

        @Override
        public void write(int value) throws IOException {
            buffer[used++] = (byte) value;
            total++;
            if (used == buffer.length) {
                flushChunk();
            }
        }

        /**
         * Splits writes at buffer boundaries; for example, 300000 bytes into an empty buffer fills
         * 262144 bytes, flushes chunk 0 and keeps 37856 bytes.
         */
        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            while (length > 0) {
                int amount = Math.min(length, buffer.length - used);
                System.arraycopy(data, offset, buffer, used, amount);
                used += amount;
                offset += amount;
                length -= amount;
                total += amount;
                if (used == buffer.length) {
                    flushChunk();
                }
            }
        }

        /**
         * An empty buffer writes nothing, so closing after an exact multiple of CHUNK_BYTES adds
         * no empty file; count rises only after the move succeeds.
         */
        private void flushChunk() throws IOException {
            if (used == 0) return;
            Path target = chunk(directory, entry, count);
            Path temporary = target.resolveSibling(target.getFileName() + ".writing");
            try (GZIPOutputStream gzip = new GZIPOutputStream(Files.newOutputStream(temporary))) {
                gzip.write(buffer, 0, used);
            }
            force(temporary);
            replace(temporary, target);
            count++;
            used = 0;
        }

        /**
         * Flushes the partial last chunk; without this call the tail of the data would never reach
         * disk.
         */
        @Override
        public void close() throws IOException {
            flushChunk();
        }
    }

    /**
     * Joins chunk files 0 to count minus 1 in order; total counts bytes handed out, for comparison
     * with the index.
     */
    private static final class ChunkInput extends InputStream {
        final Path directory;
        final int entry;
        final int count;
        int next;
        long total;
        InputStream current;

        ChunkInput(Path directory, int entry, int count) {
            this.directory = directory;
            this.entry = entry;
            this.count = count;
        }

        /**
         * Closes the current file and opens the next; after the last one it returns false and
         * leaves current null.
         */
        private boolean advance() throws IOException {
            if (current != null) current.close();
            if (next == count) {
                current = null;
                return false;
            }
            current = new GZIPInputStream(
                    Files.newInputStream(chunk(directory, entry, next++)));
            return true;
        }

        /**
         * When one chunk ends, reading moves on to the next; -1 is returned only after every chunk
         * is exhausted.
         */
        @Override
        public int read() throws IOException {
            do {
                if (current == null && !advance()) return -1;
                int value = current.read();
                if (value != -1) {
                    total++;
                    return value;
                }
            } while (advance());
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero-length request returns 0 before any file is opened.
            if (length == 0) return 0;
            do {
                if (current == null && !advance()) return -1;
                int amount = current.read(buffer, offset, length);
                if (amount != -1) {
                    total += amount;
                    return amount;
                }
            } while (advance());
            return -1;
        }

        @Override
        public void close() throws IOException {
            if (current != null) current.close();
        }
    }

    /**
     * data is the entry's block entity NBT, or null when it has none.
     */
    public record Entry(BlockPos offset, BlockState state, @Nullable CompoundTag data) {}
}
