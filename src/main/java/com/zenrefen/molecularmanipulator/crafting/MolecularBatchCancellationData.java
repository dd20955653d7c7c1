/*
 * Keeps, with the world, the set of crafting job ids that were cancelled while their molecular
 * batches might still be running. markCanceled adds an id and resumePersisted removes it, each
 * marking the data dirty only when the set changed. The data is always fetched from the
 * overworld's storage, so every dimension shares one set. load and save turn the set into a list
 * of UUID tags and back.
 */
package com.zenrefen.molecularmanipulator.crafting;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** The crafting jobs cancelled while molecular batches of theirs may still be running, kept with the world. */
public final class MolecularBatchCancellationData extends SavedData {
    private static final String DATA_NAME = "molecularmanipulator_batch_cancellations";
    private static final Factory<MolecularBatchCancellationData> FACTORY = new Factory<>(
            MolecularBatchCancellationData::new, MolecularBatchCancellationData::load);

    /**
     * Insertion-ordered, with no duplicates, so ids are saved in the order they were cancelled.
     */
    private final Set<UUID> canceled = new LinkedHashSet<>();

    public static void markCanceled(Level level, UUID jobId) {
        // Only a server level with a non-null id does anything; adding an id already present
        // leaves the data clean.
        if (level instanceof ServerLevel server && jobId != null && get(server).canceled.add(jobId)) {
            get(server).setDirty();
        }
    }

    /** A job restored after a restart runs again, so its batches are no longer cancelled. */
    public static void resumePersisted(Level level, UUID jobId) {
        // Removing an id that was never cancelled changes nothing and does not mark the data
        // dirty.
        if (level instanceof ServerLevel server && jobId != null && get(server).canceled.remove(jobId)) {
            get(server).setDirty();
        }
    }

    private static MolecularBatchCancellationData get(ServerLevel level) {
        // Created empty on first use, or read from disk through load.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static MolecularBatchCancellationData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new MolecularBatchCancellationData();
        // Each UUID is stored as an int-array tag; entries of other tag types are not read.
        for (var value : tag.getList("canceled", Tag.TAG_INT_ARRAY)) {
            data.canceled.add(NbtUtils.loadUUID(value));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        canceled.forEach(id -> list.add(NbtUtils.createUUID(id)));
        tag.put("canceled", list);
        return tag;
    }
}
